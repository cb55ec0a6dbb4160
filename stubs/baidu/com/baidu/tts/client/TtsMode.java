// Stand-in for the Baidu TTS SDK (not served on Maven Central): online, mixed or offline synthesis.
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE,
    MIX,
    OFFLINE
}
