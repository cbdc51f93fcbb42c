/*
 * Shares one recognition flag through a static field and a single lazily created instance.
 * configure sets the flag and returns the instance, and isActive reports the latest value to every
 * holder.
 */
package com.pelledor.baiyimei.state;

public class SpeechRecognitionEvent {
    private static SpeechRecognitionEvent instance = null;
    private static boolean active = false;
    private SpeechRecognitionEvent() {}
    /**
     * active is false until the first call. Each call overwrites it for every holder.
     */
    public static SpeechRecognitionEvent configure(boolean active) {
        SpeechRecognitionEvent.active = active;
        if (instance == null) {
            instance = new SpeechRecognitionEvent();
        }
        return instance;
    }
    public boolean isActive() {
        return active;
    }
}
