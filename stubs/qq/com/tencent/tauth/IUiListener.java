// Stand-in for the Tencent QQ connect SDK (not served on Maven Central): results of a QQ call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
