package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the invite QR-code call: url is what the code holds.
 */
public class InviteQRCodeBean {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
