/*
 * Checked exception thrown when storage has too little space to write, always carrying the same
 * fixed message.
 */
package com.briribex.common.storage;

/**
 * 存储空间不足异常.
 */
public class StorageFullException extends Exception {

    private static final long serialVersionUID = -360543214883668013L;

    public StorageFullException() {
        super("存储空间不足，无法写入");
    }
}
