/*
 * Wraps a result code, a success flag and the TranslateAudioBean data of a voice upload.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the voice-upload-for-translation call.
 */
public class TranslateUploadBean {

    private int resultCode;
    private boolean success;
    /**
     * data is null until set.
     */
    private TranslateAudioBean data;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * This boolean getter is named getSuccess, not isSuccess as in the other beans here.
     */
    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public TranslateAudioBean getData() {
        return data;
    }

    public void setData(TranslateAudioBean data) {
        this.data = data;
    }
}
