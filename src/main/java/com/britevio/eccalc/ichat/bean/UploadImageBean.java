package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the image upload call.
 */
public class UploadImageBean {

    private boolean success;
    private int successCount;
    /** What was stored, by kind (the upload server's reply, as in UploadFileResult). */
    private UploadFileResult.Data data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public UploadFileResult.Data getData() {
        return data;
    }

    public void setData(UploadFileResult.Data data) {
        this.data = data;
    }
}
