package com.pelledor.baiyimei.state;

public class ConfigHolder {
    private static ConfigHolder instance = null;
    private static boolean flag;

    private ConfigHolder() {}

    /**
     * The flag is static, so every call overwrites it for the one shared instance.
     */
    public static ConfigHolder configure(boolean flag) {
        ConfigHolder.flag = flag;
        if (instance == null) {
            instance = new ConfigHolder();
        }
        return instance;
    }

    public boolean getFlag() {
        return flag;
    }
}
