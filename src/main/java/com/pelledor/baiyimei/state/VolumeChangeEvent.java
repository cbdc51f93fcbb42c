/*
 * Shares a volume value in a static field behind a single lazily created instance, which configure
 * returns after storing the new value; the class has the default public constructor, and instances
 * made with it read the same static value.
 */
package com.pelledor.baiyimei.state;

public class VolumeChangeEvent {

    private static VolumeChangeEvent instance = null;
    private static float volume;

    /**
     * volume is static, so each call replaces the value every instance returns.
     */
    public static VolumeChangeEvent configure(float volume) {
        VolumeChangeEvent.volume = volume;
        if (instance == null) {
            instance = new VolumeChangeEvent();
        }
        return instance;
    }

    public float getVolume() {
        return volume;
    }
}
