// Stand-in for the Sina Weibo SDK (not served on Maven Central): a request to the Weibo app.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String transaction;
    public String packageName;
}
