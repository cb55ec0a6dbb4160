package com.britevio.eccalc.ichat.bean.redpacket;

/**
 * One translated segment: src the source, dst the translation.
 */
public class TransResultBean {

    private String dst;

    public String getDst() {
        return dst;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }
}
