/*
 * Carries three public String fields, label, subtitle and detail, with no constructor logic.
 */
package com.britevio.eccalc.ichat.events;

/**
 * 传递数据的实体类
 */
public class ThreeStringBean {
    public String label;
    public String subtitle;
    public String detail;
}
