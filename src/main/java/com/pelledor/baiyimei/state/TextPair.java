package com.pelledor.baiyimei.state;

/**
 * Two texts posted together, e.g. ("FmLoading", row index) for FMListActivity.
 */
public class TextPair {
    private String first, second;

    public TextPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
