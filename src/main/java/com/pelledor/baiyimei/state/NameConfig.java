package com.pelledor.baiyimei.state;

public class NameConfig {
    private static NameConfig instance = null;
    private static String name;
    private NameConfig() {}
    /**
     * The static name is replaced on every call, null included.
     */
    public static NameConfig configure(String name) {
        NameConfig.name = name;
        if (instance == null) {
            instance = new NameConfig();
        }
        return instance;
    }
    public String getName() {
        return name;
    }
}
