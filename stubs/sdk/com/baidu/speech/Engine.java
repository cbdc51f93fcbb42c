package com.baidu.speech;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the Baidu speech SDK stand-in: listener list and event delivery shared by the engines.
 * Events go out through the main looper, one message each, in the order they were reported.
 */
abstract class Engine implements EventManager {

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    void report(final String name, final String params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onEvent(name, params, null, 0, 0);
                }
            }
        });
    }

    /** builds a JSON object from key/value pairs */
    static String json(Object... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
