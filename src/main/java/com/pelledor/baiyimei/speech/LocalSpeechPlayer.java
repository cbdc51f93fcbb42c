package com.pelledor.baiyimei.speech;

import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.state.ToastEvent;
import com.pelledor.baiyimei.state.SpeechSynthesizationEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 本地语音合成（AppState.useNewSpeech 为 false 时与讯飞识别一起使用），用系统的 TextToSpeech 朗读。
 * 每段朗读有自己的 utteranceId；从请求朗读到引擎报告读完（UtteranceProgressListener.onDone）或被
 * stop() 取消之前都算“正在朗读”。读完后在主线程上：调用 PlayCompleteCallback、恢复因朗读暂停的音乐、
 * speakWithFlag(text, true) 时发出 SpeechSynthesizationEvent(false) 让主界面继续听用户说话
 * （与 BaiduSpeechSynthesizer 的 ID_HAS_TODO / ID_SEND_EVENT 相同）。
 */
public class LocalSpeechPlayer {
    public interface PlayCompleteCallback {
        void onComplete();
    }

    // 播报模式（天气、聊天等整段内容的朗读）稍慢，其余提示语用正常语速
    private static final float READ_OUT_RATE = 0.9f;
    private static final float NORMAL_RATE = 1.0f;

    private static LocalSpeechPlayer instance;
    // 蓝牙耳机已连接：SCO 打开时用通话音频流，经耳机播出
    private static boolean bluetoothMode;
    private static int nextId = 1;

    /**
     * 一段朗读：读完后的回调，以及读完后是否继续识别
     */
    private static class Utterance {
        final String text;
        final PlayCompleteCallback callback;
        final boolean sendEvent;
        int stream;
        float rate;

        Utterance(String text, PlayCompleteCallback callback, boolean sendEvent) {
            this.text = text;
            this.callback = callback;
            this.sendEvent = sendEvent;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    private boolean initialized;
    private boolean readOutMode;
    // 已交给引擎、还没读完的朗读，按请求先后
    private final Map<String, Utterance> pending = new LinkedHashMap<>();
    // 引擎初始化完成前被拒绝的朗读，onInit 后再交给引擎
    private final List<String> waiting = new ArrayList<>();

    private LocalSpeechPlayer() {
        createEngine();
    }

    public static synchronized LocalSpeechPlayer getInstance() {
        if (instance == null) {
            instance = new LocalSpeechPlayer();
        }
        return instance;
    }

    /**
     * 蓝牙耳机连接（true）或断开（false）时由主界面调用
     */
    public static void setBluetoothMode(boolean bluetooth) {
        bluetoothMode = bluetooth;
    }

    /**
     * true：播报整段内容（天气、聊天回复），语速稍慢；false：操作前的提示语，正常语速
     */
    public synchronized void setPlayMode(boolean readOut) {
        readOutMode = readOut;
    }

    public synchronized boolean isPlaying() {
        return !pending.isEmpty();
    }

    public boolean isSpeaking() {
        return isPlaying();
    }

    /**
     * 朗读 text，读完后在主线程调用 callback
     */
    public void play(String text, PlayCompleteCallback callback) {
        speak(text, callback);
    }

    public void speak(String text, PlayCompleteCallback callback) {
        request(new Utterance(text, callback, false));
    }

    /**
     * sendEvent 为 true 时读完继续识别（发出 SpeechSynthesizationEvent(false)）
     */
    public void speakWithFlag(String text, boolean sendEvent) {
        request(new Utterance(text, null, sendEvent));
    }

    /**
     * 停止朗读；未读完的回调不再调用。暂停的音乐照常恢复。
     */
    public void stop() {
        synchronized (this) {
            if (pending.isEmpty()) return;
            pending.clear();
            waiting.clear();
            if (tts != null) {
                tts.stop();
            }
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                resumeMedia();
            }
        });
    }

    /**
     * 系统 TextToSpeech 不能在一句中间暂停，暂停即停止
     */
    public void pause() {
        stop();
    }

    /**
     * 释放引擎；之后再朗读时重新创建
     */
    public synchronized void release() {
        pending.clear();
        waiting.clear();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        initialized = false;
    }

    private synchronized void createEngine() {
        final TextToSpeech[] created = new TextToSpeech[1];
        final TextToSpeech engine = new TextToSpeech(AppState.applicationContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                onEngineInit(created, status);
            }
        });
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(final String utteranceId) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        finish(utteranceId);
                    }
                });
            }

            @Override
            public void onError(final String utteranceId) {
                Logger.error("本地语音合成出错：utteranceId=%s", utteranceId);
                EventBus.getDefault().post(ToastEvent.configure("语音合成出错：本地语音引擎朗读失败"));
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        finish(utteranceId);
                    }
                });
            }
        });
        created[0] = engine;
        tts = engine;
    }

    private void onEngineInit(TextToSpeech[] created, int status) {
        List<String> failed = new ArrayList<>();
        synchronized (this) {
            // release() 之后旧引擎的通知不再处理；created[0] 为 null 时是构造中的当前引擎（初始化失败会在构造时就通知）
            if (created[0] != null && created[0] != tts) return;
            initialized = true;
            if (status == TextToSpeech.SUCCESS && tts != null) {
                tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                for (String id : waiting) {
                    Utterance u = pending.get(id);
                    if (u != null && send(id, u) != TextToSpeech.SUCCESS) {
                        failed.add(id);
                    }
                }
            } else {
                Logger.error("本地语音引擎初始化失败：status=%s", status);
                if (!waiting.isEmpty()) {
                    EventBus.getDefault().post(ToastEvent.configure("语音合成出错：本地语音引擎不可用"));
                }
                failed.addAll(waiting);
            }
            waiting.clear();
        }
        for (String id : failed) {
            fail(id);
        }
    }

    private void request(Utterance u) {
        final String id;
        int result;
        synchronized (this) {
            id = "local_" + (nextId++);
            if (TextUtils.isEmpty(u.text)) {
                // 没有可读的内容，当作立即读完
                pending.put(id, u);
                result = TextToSpeech.ERROR;
            } else {
                if (tts == null) {
                    createEngine();
                }
                u.stream = bluetoothMode && BluetoothMicManager.isScoOn()
                        ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
                u.rate = readOutMode ? READ_OUT_RATE : NORMAL_RATE;
                pending.put(id, u);
                result = send(id, u);
                if (result != TextToSpeech.SUCCESS && !initialized) {
                    // 引擎还没连上，初始化完成后再读
                    waiting.add(id);
                    return;
                }
            }
        }
        if (result != TextToSpeech.SUCCESS) {
            if (!TextUtils.isEmpty(u.text)) {
                Logger.error("本地语音合成出错：errorCode=%s", result);
                EventBus.getDefault().post(ToastEvent.configure("语音合成出错：errorCode=" + result));
            }
            fail(id);
        }
    }

    private int send(String id, Utterance u) {
        tts.setSpeechRate(u.rate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle params = new Bundle();
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, u.stream);
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
            return tts.speak(u.text, TextToSpeech.QUEUE_ADD, params, id);
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(u.stream));
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
            return tts.speak(u.text, TextToSpeech.QUEUE_ADD, params);
        }
    }

    /**
     * 没能朗读的一段照读完处理（回调照常调用），稍后在主线程进行
     */
    private void fail(final String id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finish(id);
            }
        });
    }

    /**
     * 主线程：一段朗读结束。已被 stop() 取消的忽略。
     */
    private void finish(String id) {
        Utterance u;
        synchronized (this) {
            u = pending.remove(id);
        }
        if (u == null) return;
        if (u.callback != null) {
            u.callback.onComplete();
        }
        resumeMedia();
        if (u.sendEvent) {
            EventBus.getDefault().post(SpeechSynthesizationEvent.configure(false));
        }
    }

    /**
     * 朗读期间 MediaUtil 不会开始播放（只标记为暂停），读完后在这里恢复
     */
    private void resumeMedia() {
        if (!isPlaying() && AppState.autoResumeEnabled && MediaUtil.isPaused() && !MediaUtil.autoResume
                && !AppState.inCall && !AppState.suppressAutoResume) {
            MediaUtil.startPlayback();
        }
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
