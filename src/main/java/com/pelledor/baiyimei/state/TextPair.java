package com.pelledor.baiyimei.state;

/**
 * No constructor or setter assigns the fields, so both getters always return null.
 */
public class TextPair {
    private String first, second;

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
