package com.britevio.eccalc.ichat.bean;

import java.io.Serializable;

/**
 * A language of the translator: type its code, lang its shown name, flag its flag image.
 */
public class LangBean implements Serializable {

    private String type;
    private String lang;
    private String flag;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    private static final long serialVersionUID = 1L;
}
