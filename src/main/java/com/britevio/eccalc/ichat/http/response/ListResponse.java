/*
 * Adds a typed list payload to the base code and message. getInstance returns it, and it is null
 * until setItems runs.
 */
package com.britevio.eccalc.ichat.http.response;

import java.util.List;

public class ListResponse<T> extends BaseResponse {

    private List<T> items;

    public List<T> getInstance() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
