package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek MSC SDK's hot-word upload listener (error null = uploaded).
 */
public interface LexiconListener {
    void onLexiconUpdated(String lexiconId, SpeechError error);
}
