/*
 * Wraps one string as an EventBus event, for example "BluetoothDialog" or "BLUETOOTH2CLICK".
 */
package com.pelledor.baiyimei.state;

public class MessageEvent {
    private String message;

    public MessageEvent(String message) {
        this.message = message;
    }
    public String getMessage() {
        return message;
    }
}
