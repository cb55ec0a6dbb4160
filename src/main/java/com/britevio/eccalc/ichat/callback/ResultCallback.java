/*
 * Three-way callback: a success value, a failure object, or an error message string.
 */
package com.britevio.eccalc.ichat.callback;

public interface ResultCallback {
    void onSuccess(Object result);

    void onFailure(Object error);

    void onError(String error);
}
