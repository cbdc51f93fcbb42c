package com.baidu.tts.client;

/**
 * Stand-in for the Baidu TTS SDK's error report (passed to SpeechSynthesizerListener.onError).
 */
public class SpeechError {
    public int code;
    public String description;
}
