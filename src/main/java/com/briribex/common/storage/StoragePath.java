/*
 * Pairs a resolved file path with a status code. StorageUtil treats status 1 as low remaining
 * space and shows a warning for it.
 */
package com.briribex.common.storage;

/**
 * 包含存储路径与状态.
 */
public class StoragePath {
    private String path;
    private int status;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
