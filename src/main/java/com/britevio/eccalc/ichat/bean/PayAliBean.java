/*
 * Holds the three string fields of the order reply: a return code, the order string and the trade
 * number, with no logic.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the Alipay order call: orderInfo is handed to the pay SDK.
 */
public class PayAliBean {

    /**
     * returncode is a String, so checks against it compare text, not numbers.
     */
    private String returncode;
    private String orderInfo;
    /**
     * out_trade_no keeps the underscored form in its field and accessor names.
     */
    private String out_trade_no;

    public String getReturncode() {
        return returncode;
    }

    public void setReturncode(String returncode) {
        this.returncode = returncode;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }
}
