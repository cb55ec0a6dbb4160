/*
 * Holds the source text, translated text and audio URL of one voice translation.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Result of a voice translation.
 */
public class TranslateAudioBean {

    private String origText;
    private String destText;
    /**
     * audioUrl is only a string reference; this class never fetches the audio.
     */
    private String audioUrl;

    public String getOrigText() {
        return origText;
    }

    public void setOrigText(String origText) {
        this.origText = origText;
    }

    public String getDestText() {
        return destText;
    }

    public void setDestText(String destText) {
        this.destText = destText;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }
}
