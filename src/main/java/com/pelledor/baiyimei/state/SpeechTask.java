/*
 * Describes one text to speak, with playback flags and at most one completion source. The two
 * callback constructors set either the synthesizer callback or the local player callback, with
 * started, autoRepeat and cached true and muted false. The flag constructor leaves both callbacks
 * null. clearSource drops one callback depending on AppState.useNewSpeech.
 */
package com.pelledor.baiyimei.state;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.speech.BaiduSpeechSynthesizer;
import com.pelledor.baiyimei.speech.LocalSpeechPlayer;

public class SpeechTask {
    private String text;
    private boolean started, autoRepeat, muted, cached;
    private BaiduSpeechSynthesizer.SpeakCallback voice;
    private LocalSpeechPlayer.PlayCompleteCallback player;
    public SpeechTask(String text, BaiduSpeechSynthesizer.SpeakCallback voice) {
        this.text = text;
        this.voice = voice;
        this.autoRepeat = true;
        this.started = true;
        this.muted = false;
        this.cached = true;
    }
    /**
     * Same defaults as the constructor above, but only player is set, so getVoice returns null.
     */
    public SpeechTask(String text, LocalSpeechPlayer.PlayCompleteCallback player) {
        this.text = text;
        this.player = player;
        this.autoRepeat = true;
        this.started = true;
        this.muted = false;
        this.cached = true;
    }
    /**
     * No callback is set here, so getPlayer and getVoice both return null for tasks built this
     * way.
     */
    public SpeechTask(String text, boolean started, boolean autoRepeat, boolean muted, boolean cached) {
        this.text = text;
        this.cached = cached;
        this.started = started;
        this.autoRepeat = autoRepeat;
        this.muted = muted;
    }
    public String getText() {
        return this.text;
    }
    public boolean isStarted() {
        return started;
    }
    public boolean isAutoRepeat() {
        return autoRepeat;
    }
    public boolean isMuted() {
        return muted;
    }
    public boolean isCached() {
        return cached;
    }
    public LocalSpeechPlayer.PlayCompleteCallback getPlayer() {
        return this.player;
    }
    public BaiduSpeechSynthesizer.SpeakCallback getVoice() {
        return this.voice;
    }

    /**
     * Clears only the source that matches AppState.useNewSpeech at call time, so a task built with the
     * other callback keeps it.
     */
    public void clearSource() {
        if (AppState.useNewSpeech) {
            this.voice = null;
        } else {
            this.player = null;
        }
    }
}
