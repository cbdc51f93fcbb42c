package com.baidu.speech;

/**
 * Stand-in for the Baidu speech SDK's event listener: receives the events an engine reports.
 */
public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
