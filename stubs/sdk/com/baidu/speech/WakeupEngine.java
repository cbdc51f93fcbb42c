package com.baidu.speech;

import android.content.Context;

import com.standin.Microphone;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Baidu speech SDK stand-in: the "wp" wake-word engine. Between wp.start and wp.stop
 * it listens to the Microphone stand-in; when the next queued utterance is one of the wake words
 * of the kws-file it takes it and reports wp.data. It checks when started and whenever something
 * is said. The kws-file is a plain list of wake words, one a line ("#" starts a comment line),
 * in the app's assets.
 */
class WakeupEngine extends Engine {

    private final Context context;
    private final List<String> words = new ArrayList<>();
    private boolean running;

    private final Runnable listen = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            String word = Microphone.takeIfOneOf(words);
            if (word != null) {
                report("wp.data", json("errorCode", 0, "word", word.trim()));
            }
        }
    };

    /** Microphone calls this on the speaker's thread; the check runs on the main looper */
    private final Runnable heard = new Runnable() {
        @Override
        public void run() {
            handler.post(listen);
        }
    };

    WakeupEngine(Context context) {
        this.context = context;
    }

    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        if ("wp.start".equals(name)) {
            if (running) return;
            loadWords(params);
            running = true;
            Microphone.addListener(heard);
            report("wp.enter", null);
            handler.post(listen);
        } else if ("wp.stop".equals(name)) {
            if (!running) return;
            running = false;
            Microphone.removeListener(heard);
            report("wp.exit", null);
        }
    }

    private void loadWords(String params) {
        words.clear();
        try {
            String file = new JSONObject(params).getString("kws-file");
            String asset = file.replaceFirst("^assets:///", "");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(asset), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        words.add(line.trim());
                    }
                }
            } finally {
                reader.close();
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("wake-word file not readable: " + params, e);
        }
    }
}
