// Stand-in for the Sina Weibo SDK (not served on Maven Central): the Weibo app's answer to a request.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public String transaction;
    public int errCode;
    public String errMsg;
}
