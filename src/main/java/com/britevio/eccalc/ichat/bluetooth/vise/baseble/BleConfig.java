/*
 * Holds the timing and limit settings that BleManager shares with every scan and connection. It is
 * one mutable object whose setters return this, so calls can be chained, for example
 * BleManager.config().setScanTimeout(10000).setConnectRetryCount(1). DeviceScanCallback and
 * DeviceMirror keep a reference to it and read the values each time they start a scan, a connect
 * attempt or an operation, so a change takes effect at the next such start.
 */
package com.britevio.eccalc.ichat.bluetooth.vise.baseble;

/**
 * Timing of scans, connections and GATT operations (milliseconds), and how often they are
 * retried. A time of -1 or 0 turns the matching timer off.
 */
public class BleConfig {

    /**
     * 20 s per scan. DeviceScanCallback starts the timeout only for values above 0, so 0 or less
     * scans until stopScan.
     */
    private int scanTimeout = 20000;
    private int scanRepeatInterval = -1;
    private int connectTimeout = 10000;
    private int operateTimeout = 5000;
    /**
     * Counts retries after the first attempt. connectFailed retries while the attempt count is at
     * most this value, so 3 gives up to 4 attempts.
     */
    private int connectRetryCount = 3;
    private int connectRetryInterval = 1000;
    /**
     * The same rule applies to each GATT operation: 3 allows up to 4 starts, but only while the
     * device stays connected.
     */
    private int operateRetryCount = 3;
    private int operateRetryInterval = 1000;
    /**
     * 0 or less means no limit, because BleManager only evicts connections while this value is
     * above 0.
     */
    private int maxConnectCount = 5;

    public int getScanTimeout() {
        return scanTimeout;
    }

    public BleConfig setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
        return this;
    }

    public int getScanRepeatInterval() {
        return scanRepeatInterval;
    }

    /** After a scan times out, scan again after this long (-1: never). */
    public BleConfig setScanRepeatInterval(int scanRepeatInterval) {
        this.scanRepeatInterval = scanRepeatInterval;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public BleConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public int getOperateTimeout() {
        return operateTimeout;
    }

    public BleConfig setOperateTimeout(int operateTimeout) {
        this.operateTimeout = operateTimeout;
        return this;
    }

    public int getConnectRetryCount() {
        return connectRetryCount;
    }

    public BleConfig setConnectRetryCount(int connectRetryCount) {
        this.connectRetryCount = connectRetryCount;
        return this;
    }

    public int getConnectRetryInterval() {
        return connectRetryInterval;
    }

    public BleConfig setConnectRetryInterval(int connectRetryInterval) {
        this.connectRetryInterval = connectRetryInterval;
        return this;
    }

    public int getOperateRetryCount() {
        return operateRetryCount;
    }

    public BleConfig setOperateRetryCount(int operateRetryCount) {
        this.operateRetryCount = operateRetryCount;
        return this;
    }

    public int getOperateRetryInterval() {
        return operateRetryInterval;
    }

    public BleConfig setOperateRetryInterval(int operateRetryInterval) {
        this.operateRetryInterval = operateRetryInterval;
        return this;
    }

    public int getMaxConnectCount() {
        return maxConnectCount;
    }

    /** How many devices may stay connected at once; connecting one more drops the oldest. */
    public BleConfig setMaxConnectCount(int maxConnectCount) {
        this.maxConnectCount = maxConnectCount;
        return this;
    }
}
