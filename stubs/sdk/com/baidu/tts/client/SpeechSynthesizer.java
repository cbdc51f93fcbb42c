package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu TTS SDK's SpeechSynthesizer: it makes no sound. speak() queues the
 * utterance and reports its progress to the listener through the main looper (synthesize start
 * and finish, speech start, progress, speech finish), one utterance after another; stop() drops
 * the ones not yet reported. The texts whose speech started are kept for tests
 * (getSpokenTexts()).
 */
public class SpeechSynthesizer {

    public static final String PARAM_AUDIO_RATE = "audio_rate";
    public static final String AUDIO_BITRATE_OPUS_18K = "opus_18k";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_PITCH = "pitch";
    public static final String PARAM_VOLUME = "volume";
    public static final String PARAM_VOCODER_OPTIM_LEVEL = "vocoder_optim_level";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "speech_model_file";

    private static SpeechSynthesizer instance;
    private static final List<String> spokenTexts = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechSynthesizerListener listener;

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    /** texts whose speech has started, oldest first (stand-in record for tests) */
    public static List<String> getSpokenTexts() {
        synchronized (spokenTexts) {
            return new ArrayList<>(spokenTexts);
        }
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    // 没有声音输出，所以以下设置都不起作用
    public void setContext(Context context) {
    }

    public void setAppId(String appId) {
    }

    public void setApiKey(String apiKey, String secretKey) {
    }

    public void setAudioStreamType(int streamType) {
    }

    public void setParam(String key, String value) {
    }

    public void initTts(TtsMode mode) {
    }

    public void loadEnglishModel(String textModelFile, String speechModelFile) {
    }

    public void freeCustomResource() {
    }

    /**
     * queues the text; returns 0 (queued).
     */
    public int speak(final String text, final String utteranceId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.onSynthesizeStart(utteranceId);
                listener.onSynthesizeFinish(utteranceId);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (spokenTexts) {
                    spokenTexts.add(text);
                }
                if (listener == null) return;
                listener.onSpeechStart(utteranceId);
                listener.onSpeechProgressChanged(utteranceId, text.length());
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.onSpeechFinish(utteranceId);
            }
        });
        return 0;
    }

    /**
     * drops the utterances not yet reported; no finish is reported for them.
     */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        stop();
    }
}
