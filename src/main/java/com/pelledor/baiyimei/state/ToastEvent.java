/*
 * Shares one message string through a static field and a single lazily created instance;
 * getMessage returns whatever the latest configure call stored.
 */
package com.pelledor.baiyimei.state;

public class ToastEvent {
    private static ToastEvent instance = null;
    private static String message;
    private ToastEvent() {}
    /**
     * The static message is replaced on every call, null included.
     */
    public static ToastEvent configure(String message) {
        ToastEvent.message = message;
        if (instance == null) {
            instance = new ToastEvent();
        }
        return instance;
    }
    public String getMessage() {
        return message;
    }
}
