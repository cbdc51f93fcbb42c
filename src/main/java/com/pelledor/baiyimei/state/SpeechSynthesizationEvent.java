/*
 * Shares a speaking flag through a static field behind one lazily created instance. configure
 * overwrites the flag, so an event obtained earlier still reports the latest call's value:
 * configure(true) followed by configure(false) makes both references answer false.
 */
package com.pelledor.baiyimei.state;

public class SpeechSynthesizationEvent {
    private static SpeechSynthesizationEvent instance = null;
    private static boolean speaking = false;
    private SpeechSynthesizationEvent() {}
    /**
     * speaking starts false and each call replaces it. Every returned reference reads the same
     * static value.
     */
    public static SpeechSynthesizationEvent configure(boolean speaking) {
        SpeechSynthesizationEvent.speaking = speaking;
        if (instance == null) {
            instance = new SpeechSynthesizationEvent();
        }
        return instance;
    }
    public boolean isSpeaking() {
        return speaking;
    }
}
