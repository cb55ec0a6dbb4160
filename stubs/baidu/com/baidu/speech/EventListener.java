// Stand-in for the Baidu speech SDK (not served on Maven Central): the listener of recognizer
// events (name, JSON params, payload).
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
