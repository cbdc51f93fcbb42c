/*
 * Holds either an int value or an enabled flag. The int constructor sets enabled to false, and the
 * boolean constructor leaves value at 0.
 */
package com.pelledor.baiyimei.state;

public class ValueHolder {
    private int value;
    private boolean enabled;

    public ValueHolder(int value) {
        this.value = value;
        this.enabled = false;
    }

    public ValueHolder(boolean isOpen) {
        this.enabled = isOpen;
    }

    public int getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
