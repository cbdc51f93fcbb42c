package com.baidu.tts.client;

/**
 * Stand-in for the Baidu TTS SDK's engine mode.
 */
public enum TtsMode {
    /**
     * Only ONLINE exists here, unlike the SDK's TtsMode, which also offers MIX.
     */
    ONLINE
}
