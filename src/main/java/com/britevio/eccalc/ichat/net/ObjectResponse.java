package com.britevio.eccalc.ichat.net;

/**
 * data stays null until setData is called, so callers must allow for null.
 */
public class ObjectResponse<T> extends BaseResponse {
    /**
     * 返回的数据
     */
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
