package com.pelledor.baiyimei.state;

public class ToggleConfig {
    private static ToggleConfig instance = null;
    public static boolean enabled = false;
    private ToggleConfig() {}
    /**
     * Overwrites the public static flag on every call. Code can also assign enabled directly
     * without calling this.
     */
    public static ToggleConfig configure(boolean enabled) {
        ToggleConfig.enabled = enabled;
        if (instance == null) {
            instance = new ToggleConfig();
        }
        return instance;
    }
    public boolean getEnabled() {
        return enabled;
    }
}
