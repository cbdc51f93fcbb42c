/*
 * Carries a single text string, set once through the constructor and read back through getText.
 */
package com.pelledor.baiyimei.state;

/**
 * text is fixed at construction and may be null if the caller passes null.
 */
public class ProgressEvent {
    private String text;
    public ProgressEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
