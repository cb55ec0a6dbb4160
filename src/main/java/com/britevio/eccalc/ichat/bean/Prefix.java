/*
 * Stores one list entry: an id, the numeric dialling code, the country code and one display name
 * per language. It has no logic of its own.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * A country of the phone-prefix list: prefix the dialling code, countryCode the ISO code, the
 * names in each language.
 */
public class Prefix {

    private int id;
    /**
     * prefix is an int, so leading zeros or a plus sign are not kept; a code such as 44 is stored
     * as the number 44.
     */
    private int prefix;
    private String countryCode;
    /**
     * There is one name field per language, and nothing here picks one by locale, so the caller
     * chooses zh, en or esperanto itself.
     */
    private String zh;
    private String en;
    private String esperanto;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPrefix() {
        return prefix;
    }

    public void setPrefix(int prefix) {
        this.prefix = prefix;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getZh() {
        return zh;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getEsperanto() {
        return esperanto;
    }

    public void setEsperanto(String esperanto) {
        this.esperanto = esperanto;
    }
}
