/*
 * Carries three ints, id, pushhome and state, with plain accessors. All three read 0 until set,
 * and the class is Serializable without a declared serialVersionUID.
 */
package com.britevio.eccalc.ichat.bean;

import java.io.Serializable;

/**
 * 直播 审核
 * */
public class ExamineLiveBean implements Serializable {

    private int id;
    private int pushhome;
    private int state;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPushhome() {
        return pushhome;
    }

    public void setPushhome(int pushhome) {
        this.pushhome = pushhome;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
