/*
 * Records why an image load failed: a category from FailType and the throwable behind it, both set
 * once in the constructor.
 */
package com.britevio.eccalc.ichat.imageloader;

/**
 * Provides information about failed loading
 * 失败原因
 */
public class FailReason {

    private final FailType type;
    private final Throwable cause;

    public FailReason(FailType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    public enum FailType {

        IO_ERROR,
        //uri为空
        URI_EMPTY,

        UNKNOWN
    }

}
