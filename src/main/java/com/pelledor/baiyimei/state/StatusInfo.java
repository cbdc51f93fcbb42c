/*
 * Holds a snapshot of a Bluetooth device's state: connection, pairing, visibility, level, name and
 * mute. The fields are public and mutable, so the getters return whatever was last written to them
 * directly.
 */
package com.pelledor.baiyimei.state;

public class StatusInfo {
    public boolean ready, connected, paired, discoverable, pairable, muted;
    public int level;
    public String name;

    public StatusInfo(boolean connected, boolean paired, boolean discoverable, boolean pairable, int level, String name, boolean muted) {
        // ready is not a parameter; it starts false and can change only through a direct write to
        // the field.
        this.ready = false;
        this.connected = connected;
        this.paired = paired;
        this.discoverable = discoverable;
        this.pairable = pairable;
        this.level = level;
        this.name = name;
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isDiscoverable() {
        return discoverable;
    }

    public boolean isPairable() {
        return pairable;
    }

    public boolean isReady() {
        return ready;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }
}
