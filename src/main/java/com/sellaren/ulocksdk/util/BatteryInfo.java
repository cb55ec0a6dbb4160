package com.sellaren.ulocksdk.util;

/**
 * One cached reading of a lock (BatteryCache): the value and the epoch milliseconds it was taken.
 */
public class BatteryInfo {
    public Integer battery;
    public Long timestamp;
}
