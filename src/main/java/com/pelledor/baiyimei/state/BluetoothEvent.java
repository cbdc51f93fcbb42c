/*
 * Holds one shared connection flag: configure stores the value in a static field and returns a
 * single lazily created instance, so every holder reads whatever the latest call stored.
 */
package com.pelledor.baiyimei.state;

public class BluetoothEvent {
    private static BluetoothEvent instance = null;
    private static boolean connected;

    private BluetoothEvent() {}

    /**
     * The connected flag is static, so every call overwrites it for the one shared instance.
     */
    public static BluetoothEvent configure(boolean connected) {
        BluetoothEvent.connected = connected;
        if (instance == null) {
            instance = new BluetoothEvent();
        }
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }
}
