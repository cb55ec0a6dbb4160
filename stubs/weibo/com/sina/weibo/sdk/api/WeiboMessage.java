// Stand-in for the Sina Weibo SDK (not served on Maven Central): a message holding one shared object.
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public BaseMediaObject mediaObject;
}
