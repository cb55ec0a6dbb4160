package com.briribex.data.bean;

import com.briribex.common.net.JsonUtil;

import java.io.Serializable;

/**
 * Base of the library's beans: serializable, and printed as JSON (so a list of beans prints as a
 * JSON array).
 */
public class BaseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }
}
