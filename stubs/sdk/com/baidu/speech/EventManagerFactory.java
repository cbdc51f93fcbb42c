package com.baidu.speech;

import android.content.Context;

/**
 * Stand-in for the Baidu speech SDK's engine factory: "asr" gives the recognizer stand-in,
 * "wp" the wake-word stand-in.
 */
public class EventManagerFactory {

    public static EventManager create(Context context, String name) {
        if ("asr".equals(name)) {
            return new AsrEngine();
        }
        if ("wp".equals(name)) {
            return new WakeupEngine(context);
        }
        throw new IllegalArgumentException("unknown engine: " + name);
    }
}
