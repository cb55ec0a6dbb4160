/*
 * Adds a single typed payload to the base code and message, and getInstance returns it.
 */
package com.britevio.eccalc.ichat.http.response;

public class DataResponse<T> extends BaseResponse {

    private T data;

    public T getInstance(){
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
