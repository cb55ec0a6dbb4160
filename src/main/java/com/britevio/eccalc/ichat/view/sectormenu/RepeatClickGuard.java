/*
 * Reports whether a call comes within intervalMillis of the previous one; every call resets the
 * reference time, so steady rapid clicking keeps being rejected.
 */
package com.britevio.eccalc.ichat.view.sectormenu;

/**
 * 防止重复点击
 */
public class RepeatClickGuard {
    // 上一次点击的时间
    private long lastClickTime = 0;
    // 防重复保护的时间间隔
    private int intervalMillis;


    public RepeatClickGuard(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public boolean isRepeatClick() {
        boolean flag = (System.currentTimeMillis() - lastClickTime) <= intervalMillis;
        lastClickTime = System.currentTimeMillis();
        return flag;
    }

}
