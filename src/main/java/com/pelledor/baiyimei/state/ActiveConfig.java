package com.pelledor.baiyimei.state;

public class ActiveConfig {
    private static ActiveConfig instance = null;
    private static boolean active = false;
    private ActiveConfig() {}
    /**
     * active is false until the first call. Each call overwrites it for every holder.
     */
    public static ActiveConfig configure(boolean active) {
        ActiveConfig.active = active;
        if (instance == null) {
            instance = new ActiveConfig();
        }
        return instance;
    }
    public boolean isActive() {
        return active;
    }
}
