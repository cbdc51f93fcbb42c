package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.standin.Microphone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the iFlytek MSC SDK's SpeechRecognizer: startListening() hears the next utterance
 * queued on the Microphone stand-in and reports it through the main looper (onBeginOfSpeech, then,
 * once it has been said 300 ms later, onVolumeChanged, onEndOfSpeech and one last onResult with the
 * iFlytek ws/cw/w JSON); with nothing queued it reports onBeginOfSpeech and then onError 10118 (no speech).
 */
public class SpeechRecognizer {

    /** a voice at a steady, moderate level (the SDK's volume runs 0..30) */
    private static final int VOLUME = 12;
    /** how long saying an utterance takes */
    private static final long SPEAKING_MS = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean listening;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        recognizer.handler.post(() -> listener.onInit(0));
        return recognizer;
    }

    /** 结果总是 JSON，其余参数对替身无影响 */
    public void setParameter(String key, String value) {
    }

    /**
     * Unlike the SDK's startListening, which returns an error code, this one returns nothing, so
     * every outcome, including no speech, reaches the caller only through the listener.
     */
    public void startListening(final RecognizerListener listener) {
        listening = true;
        final String heard = Microphone.take();
        handler.post(listener::onBeginOfSpeech);
        if (heard == null) {
            handler.post(() -> {
                listening = false;
                listener.onError(new SpeechError(10118, "您好像没有说话哦"));
            });
            return;
        }
        // 用户说完这句话要一点时间
        handler.postDelayed(() -> listener.onVolumeChanged(VOLUME, new byte[0]), SPEAKING_MS);
        handler.postDelayed(listener::onEndOfSpeech, SPEAKING_MS);
        handler.postDelayed(() -> {
            listening = false;
            listener.onResult(new RecognizerResult(result(heard)), true);
        }, SPEAKING_MS);
    }

    /** 停止录音；已听到的话照常给出结果 */
    public void stopListening() {
    }

    /** 取消：不再回调 */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        listening = false;
    }

    public boolean isListening() {
        return listening;
    }

    public void destroy() {
        cancel();
    }

    /**
     * takes the hot words (one a line); returns 0 and reports the upload as done.
     */
    public int updateLexicon(final String name, String content, final LexiconListener listener) {
        handler.post(() -> listener.onLexiconUpdated(name, null));
        return 0;
    }

    private static String result(String text) {
        try {
            JSONObject word = new JSONObject().put("sc", 0).put("w", text);
            JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(word));
            return new JSONObject().put("sn", 1).put("ls", true).put("bg", 0).put("ed", 0)
                    .put("ws", new JSONArray().put(ws)).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
