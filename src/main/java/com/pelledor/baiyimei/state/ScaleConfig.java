package com.pelledor.baiyimei.state;

public class ScaleConfig {

    private static ScaleConfig instance = null;
    private static float scale;

    /**
     * scale is static, so each call replaces the value every instance returns.
     */
    public static ScaleConfig configure(float scale) {
        ScaleConfig.scale = scale;
        if (instance == null) {
            instance = new ScaleConfig();
        }
        return instance;
    }

    public float getScale() {
        return scale;
    }
}
