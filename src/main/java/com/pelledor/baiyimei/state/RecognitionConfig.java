package com.pelledor.baiyimei.state;

public class RecognitionConfig {
    private static RecognitionConfig instance = null;
    private static boolean listening = false;
    private RecognitionConfig() {}
    /**
     * listening starts false and each call replaces it. Every returned reference reads the same
     * static value.
     */
    public static RecognitionConfig configure(boolean listening) {
        RecognitionConfig.listening = listening;
        if (instance == null) {
            instance = new RecognitionConfig();
        }
        return instance;
    }
    public boolean isListening() {
        return listening;
    }
}
