package com.pelledor.baiyimei.state;

/**
 * text is fixed at construction and may be null if the caller passes null.
 */
public class TextHolder {
    private String text;
    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
