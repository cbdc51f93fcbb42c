package com.pelledor.baiyimei.state;

/**
 * Read-only flag. The constructor sets it true and there is no setter.
 */
public class FlagHolder {
    private boolean enabled;
    public FlagHolder() {
        this.enabled = true;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
