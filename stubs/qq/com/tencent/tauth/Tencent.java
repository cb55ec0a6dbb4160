// Stand-in for the Tencent QQ connect SDK (not served on Maven Central): the QQ API. Neither the QQ app nor
// the network is reached: a share reports an error to its listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public class Tencent {
    public static final int ERROR_QQ_NOT_AVAILABLE = -6;

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Null without an app id, as the real SDK answers. */
    public static Tencent createInstance(String appId, Context context) {
        if (TextUtils.isEmpty(appId) || context == null) {
            return null;
        }
        return new Tencent(appId, context);
    }

    public String getAppId() {
        return appId;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener == null) {
            return;
        }
        if (params == null || TextUtils.isEmpty(params.getString("targetUrl"))) {
            listener.onError(new UiError(-5, "targetUrl is empty", null));
            return;
        }
        listener.onError(new UiError(ERROR_QQ_NOT_AVAILABLE, "QQ sharing is not available in this build", null));
    }
}
