package com.pelledor.baiyimei.state;

public class VolumeConfig {
    private static VolumeConfig instance = null;
    private static boolean enabled;
    private static int level;

    private VolumeConfig() {}

    /**
     * Both values are static and replaced on every call, so every caller reads the latest pair.
     */
    public static VolumeConfig configure(boolean enabled, int level) {
        VolumeConfig.enabled = enabled;
        VolumeConfig.level = level;
        if (instance == null) {
            instance = new VolumeConfig();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLevel() {
        return level;
    }
}
