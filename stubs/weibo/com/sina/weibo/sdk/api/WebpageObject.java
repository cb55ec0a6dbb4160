// Stand-in for the Sina Weibo SDK (not served on Maven Central): a shared web page.
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
