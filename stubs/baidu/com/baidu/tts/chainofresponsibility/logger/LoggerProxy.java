// Stand-in for the Baidu TTS SDK (not served on Maven Central): whether the SDK logs.
package com.baidu.tts.chainofresponsibility.logger;

public class LoggerProxy {
    private static volatile boolean printable;

    public static void printable(boolean enabled) {
        printable = enabled;
    }

    public static boolean isPrintable() {
        return printable;
    }
}
