/*
 * Holds the from and to language fields and the list of TransResultBean entries of a text
 * translation reply.
 */
package com.britevio.eccalc.ichat.bean;

import com.britevio.eccalc.ichat.bean.redpacket.TransResultBean;
import java.util.List;

/**
 * Reply of the text translation call.
 */
public class TranslateBean {

    private String from;
    private String to;
    /**
     * trans_result is null until set, and the getter returns it without a copy.
     */
    private List<TransResultBean> trans_result;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public List<TransResultBean> getTrans_result() {
        return trans_result;
    }

    public void setTrans_result(List<TransResultBean> trans_result) {
        this.trans_result = trans_result;
    }
}
