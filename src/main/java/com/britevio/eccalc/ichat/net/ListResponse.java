package com.britevio.eccalc.ichat.net;

import java.util.List;

/**
 * items stays null until setItems is called, so callers must allow for null.
 */
public class ListResponse<T> extends BaseResponse {
    /**
     * 返回的数据
     */
    private List<T> items;

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
