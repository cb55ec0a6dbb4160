package com.briribex.activity.application;

import java.lang.reflect.Method;

/**
 * Heap hints for the Dalvik/ART runtime (dalvik.system.VMRuntime, reached by reflection since it
 * is not public API). A runtime without the method ignores the hint.
 */
final class HeapConfig {

    private HeapConfig() {
    }

    static void setMinimumHeapSize(long size) {
        invoke("setMinimumHeapSize", long.class, size);
    }

    static void setTargetHeapUtilization(float utilization) {
        invoke("setTargetHeapUtilization", float.class, utilization);
    }

    private static void invoke(String name, Class<?> type, Object value) {
        try {
            Class<?> runtimeClass = Class.forName("dalvik.system.VMRuntime");
            Object runtime = runtimeClass.getMethod("getRuntime").invoke(null);
            Method method = runtimeClass.getMethod(name, type);
            method.invoke(runtime, value);
        } catch (Throwable e) {
            // not offered by this runtime
        }
    }
}
