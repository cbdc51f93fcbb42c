package com.baidu.speech;

/**
 * Stand-in for the Baidu speech SDK's event manager: one engine ("asr" or "wp") that takes
 * commands through send() and reports events to its listeners.
 */
public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
