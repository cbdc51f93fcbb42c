/*
 * An event object whose only state is an enabled flag, read through getEnabled; every instance
 * answers true.
 */
package com.pelledor.baiyimei.state;

/**
 * Read-only flag. The constructor sets it true and there is no setter.
 */
public class CallCancelEvent {
    private boolean enabled;
    public CallCancelEvent() {
        this.enabled = true;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
