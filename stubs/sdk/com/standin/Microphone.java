package com.standin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device microphone: what the user says next. A test (or the host) queues
 * utterances with say(); the recognizer stand-ins (Baidu asr, iFlytek) take the next one when
 * they start listening, and the Baidu wake-word stand-in (wp) takes one only if it is a wake word.
 */
public final class Microphone {

    private static final Deque<String> utterances = new ArrayDeque<>();
    /** engines that listen all the time (wake-word) are told when something is said */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private Microphone() {
    }

    /**
     * queues what the recognizers hear next.
     */
    public static void say(String utterance) {
        synchronized (utterances) {
            utterances.addLast(utterance);
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    /**
     * returns and removes the next utterance, or null if nothing was said.
     */
    public static String take() {
        synchronized (utterances) {
            return utterances.pollFirst();
        }
    }

    /**
     * returns and removes the next utterance only if it is one of the given words, else null.
     */
    public static String takeIfOneOf(List<String> words) {
        synchronized (utterances) {
            String next = utterances.peekFirst();
            if (next != null && words.contains(next.trim())) {
                return utterances.pollFirst();
            }
            return null;
        }
    }

    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }
}
