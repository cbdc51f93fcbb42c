/*
 * Wraps the speech SDK's "asr" engine as a lazily built singleton that turns speech into text.
 * startRecognition, stopRecognition and cancelRecognition send commands, and the engine's replies
 * arrive in onEvent. The recognizing flag stops duplicate starts and is cleared by cancel, a
 * successful partial result, a valid finish or an error. Each session posts SpeechRecognitionEvent
 * so WakeupService pauses and resumes wake-word detection. A recognized phrase goes to
 * BackendResponseHandler, and the Bluetooth mic is released unless bluetoothMicEnabled is set. A
 * BluetoothEvent subscription connects or disconnects the headset.
 */
package com.pelledor.baiyimei.speech;

import android.Manifest;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.audio.PermissionUtil;
import com.pelledor.baiyimei.botbackend.BackendResponseHandler;
import com.pelledor.baiyimei.state.SpeechRecognitionEvent;
import com.pelledor.baiyimei.state.BluetoothEvent;
import com.pelledor.baiyimei.state.ToastEvent;
import com.pelledor.baiyimei.state.VolumeChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * speech recognition service that turns user's speech into text.
 */
public class RecognitionManager implements EventListener{

    /**
     * Optional; every use checks for null.
     */
    private RecognitionCallback callback;

    /**
     * -1 in a field means it was not parsed.
     */
    private class VolumeInfo {
        private String json;
        private int volumePercent = -1;
        private int volume = -1;
    }

    /**
     * On a JSON error the stack trace is printed and defaults remain; if "volume-percent" is
     * absent both fields stay -1, since getInt throws before "volume" is read.
     */
    private VolumeInfo parseVolume(String json) {
        VolumeInfo vol = new VolumeInfo();
        vol.json = json;
        try {
            JSONObject object = new JSONObject(json);
            vol.volumePercent = object.getInt("volume-percent");
            vol.volume = object.getInt("volume");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vol;
    }


    private EventManager eventManager;
    /**
     * The same JSON string goes with start, stop and cancel.
     */
    private String recognitionParams = "{\"accept-audio-data\":false,\"disable-punctuation\":false,\"accept-audio-volume\":true,\"pid\":1536,\"sound_end\":0x7f070005,\"sound_cancel\":0x7f070000,\"sound_error\":0x7f070001}";

    private boolean recognizing;

    private static RecognitionManager instance;

    /**
     * Needs AppState.applicationContext to be set, and registers on EventBus for onBluetoothEvent.
     */
    private RecognitionManager() {
        this.eventManager = EventManagerFactory.create(AppState.applicationContext, "asr");
        this.eventManager.registerListener(this);
        EventBus.getDefault().register(this);
    }

    /**
     * Built on first call; after release the next call builds a new instance with a new engine.
     */
    public static RecognitionManager getInstance(){
        if(instance == null){
            instance = new RecognitionManager();
        }
        return instance;
    }

    /**
     * Codes 1 to 9 give fixed messages; any other code keeps the default text with the number
     * appended, e.g. 12 gives that text followed by 12.
     */
    public String getErrorMessage(int errorCode) {
        String msg = "未知错误:" + errorCode;
        switch (errorCode) {
            case 1:
                msg = "连接超时";
                break;
            case 2:
                msg = "网络问题";
                break;
            case 3:
                msg = "音频问题";
                break;
            case 4:
                msg = "服务端错误";
                break;
            case 5:
                msg = "其它客户端错误";
                break;
            case 6:
                msg = "没有语音输入";
                break;
            case 7:
                msg = "没有匹配的识别结果";
                break;
            case 8:
                msg = "引擎忙";
                break;
            case 9:
                msg = "权限不足";
                break;
        }
        return msg;
    }

    public void setCallback(RecognitionCallback callback) {
        this.callback = callback;
    }

    /**
     * starts the recognition.
     */
    public void startRecognition(){
        // Permission is requested on every call, even while already recognizing.
        PermissionUtil.requestPermissionIfMissing(Manifest.permission.RECORD_AUDIO);
        if(!this.recognizing){
            AppState.speechFinished = false;
            // Set before sending, so a repeated call is ignored. SpeechRecognitionEvent true then pauses
            // wake-word detection in WakeupService.
            this.recognizing = true;

            eventManager.send("asr.start", this.recognitionParams, null, 0, 0);
            EventBus.getDefault().post(SpeechRecognitionEvent.configure(true));

            Logger.info("Speech recognition started");
        }
    }

    /**
     * stops the recognition.
     */
    public void stopRecognition(){
        if(this.recognizing){
            // Leaves recognizing set. A successful asr.partial, a valid asr.finish or an asr.error
            // clears it later.
            eventManager.send("asr.stop", this.recognitionParams, null, 0, 0);
        }
    }

    /**
     * cancels the recognition.
     */
    public void cancelRecognition(){
        // Unlike stop, cancel clears recognizing at once and posts false, so wake-word detection
        // restarts immediately.
        if(this.recognizing){
            eventManager.send("asr.cancel", this.recognitionParams, null, 0, 0);
            this.recognizing = false;
            EventBus.getDefault().post(SpeechRecognitionEvent.configure(false));
            Logger.info("Speech recognition canceled");

            if (AppState.autoResumeEnabled && MediaUtil.isPaused() && !MediaUtil.autoResume)
                MediaUtil.startPlayback();

            // The SCO mic stays on only when bluetoothMicEnabled is set.
            if(!AppState.bluetoothMicEnabled){
                BluetoothMicManager.stopMic();
            }
        }
    }

    /**
     * returns whether the recognizer is running.
     */
    public boolean isRecognizing(){
        return this.recognizing;
    }

    /**
     * releases the recognizer.
     */
    public void release(){
        // After this the object must not be used again, since eventManager is null; getInstance
        // builds a fresh one.
        this.eventManager.unregisterListener(this);
        this.eventManager = null;
        instance = null;
        EventBus.getDefault().unregister(this);
    }


    /**
     * Priority 1 runs before default-priority BluetoothEvent subscribers on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onBluetoothEvent(BluetoothEvent bluetooth) {
        if (bluetooth.isConnected()) {
            BluetoothMicManager.connectHeadset();
        } else {
            BluetoothMicManager.disconnectHeadset();
        }
    }

    /**
     * event handler for speech recognition results.
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        if (name.equals("asr.ready")) {
            // 引擎准备完毕
            if(this.callback != null){
                this.callback.onReady();
            }
        } else if (name.equals("asr.partial")) {
            // 识别相关的结果都在这里
            RecognitionResult recognitionResult = RecognitionResult.parse(params);
            String[] results = recognitionResult.getResults();
            // Only a successful partial result ends the session, and only its first result string
            // is passed on.
            if(recognitionResult.isSuccess()) {
                EventBus.getDefault().post(SpeechRecognitionEvent.configure(false));
                Logger.info("Speech recognition success! raw result: %s", results[0]);
                recognizing = false;
                // Marks playback to resume after focus loss, once the backend reply is handled.
                AppState.resumeAfterFocusLoss = true;
                if(!AppState.bluetoothMicEnabled){
                    BluetoothMicManager.stopMic();
                }
                BackendResponseHandler.handleUserText(results[0]);
            }
        } else if (name.equals("asr.finish")) {
            // 识别结束， 结束录音
            if(!AppState.bluetoothMicEnabled){
                BluetoothMicManager.stopMic();
            }
            EventBus.getDefault().post(SpeechRecognitionEvent.configure(false));

            RecognitionResult completeInfo = RecognitionResult.parse(params);
            if (completeInfo.isValid()) {
                if(this.callback != null) {
                    this.callback.onFinish();
                }
                // The volume comes from the finish JSON and is -1 if its fields are missing.
                EventBus.getDefault().post(VolumeChangeEvent.configure(parseVolume(completeInfo.getJson()).volume));
                recognizing = false;
                AppState.voiceSessionActive = false;
                // Unlike the cancel and error branches, this does not check MediaUtil.isPaused
                // before starting playback.
                if (AppState.autoResumeEnabled && !MediaUtil.autoResume && !AppState.recognitionLocked)
                    MediaUtil.startPlayback();
            }
        } else if (name.equals("asr.error")) {
            // 识别错误
            if(!AppState.bluetoothMicEnabled){
                BluetoothMicManager.stopMic();
            }

            // An error ends recognition, so the next start request is heard.
            recognizing = false;
            AppState.voiceSessionActive = false;
            if (AppState.autoResumeEnabled && MediaUtil.isPaused() && !MediaUtil.autoResume  && !AppState.recognitionLocked)
                MediaUtil.startPlayback();

        } else if (name.equals("asr.end")) {
            // 识别一段话的录音结束
            if(!AppState.bluetoothMicEnabled){
                // Recording has ended, but recognizing is left set for asr.partial, asr.finish or
                // asr.error to clear.
                BluetoothMicManager.stopMic();
            }

            EventBus.getDefault().post(SpeechRecognitionEvent.configure(false));
        } else if (name.equals("asr.volume")) {
            // 返回音量
            VolumeInfo vol = parseVolume(params);
            // Posts the parsed volume, or -1 when params is not valid JSON.
            EventBus.getDefault().post(VolumeChangeEvent.configure(vol.volume));

        }
    }

    /**
     * onReady fires on asr.ready and onFinish only on a valid asr.finish.
     */
    public interface RecognitionCallback {
        void onReady();
        void onFinish();
    }

}
