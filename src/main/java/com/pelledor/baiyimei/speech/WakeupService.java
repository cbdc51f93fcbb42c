/*
 * Runs wake-word detection in an Android service through the speech SDK's "wp" engine, and uses a
 * timer to keep the Bluetooth SCO mic on while a headset is idle. onCreate connects the headset,
 * creates the engine and listener, builds the keyword config, starts detection, then registers on
 * EventBus and for headset broadcasts and schedules the timer. wp.enter and wp.exit set running; a
 * wp.data event with errorCode 0 wakes the screen and opens MainActivity or, while navigating,
 * posts a message. SpeechRecognitionEvent stops detection during recognition and restarts it
 * afterwards. onDestroy undoes the registrations and may restart paused playback.
 */
package com.pelledor.baiyimei.speech;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.activity.MainActivity;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.audio.PermissionUtil;
import com.pelledor.baiyimei.state.SpeechRecognitionEvent;
import com.pelledor.baiyimei.state.MessageEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * service that hosts the wake-word detection system.
 */
public class WakeupService extends Service {

    /**
     * Set only by wp.enter and wp.exit, so it lags behind startWakeup and stopWakeup.
     */
    private boolean running;
    /**
     * Set when wp.start is sent and cleared when wp.stop is sent, so a stop asked for before
     * wp.enter arrives is still sent.
     */
    private boolean requested;
    private EventManager eventManager;
    private EventListener wakeupListener;
    private String wakeupConfig;
    private BluetoothStateReceiver bluetoothReceiver;

    /**
     * Cancelled and set to null in onDestroy.
     */
    private Timer wakeupTimer = new Timer();
    /**
     * Alternates between 0 and 1 and is not reset when a tick fails the checks.
     */
    private int tickCount = 0;

    /**
     * starts wake-word detection.
     */
    public void startWakeup(){
        // Only running is checked, so a second call before wp.enter sends wp.start again.
        if(!isRunning()){
            eventManager.send("wp.start", wakeupConfig, null, 0, 0);
            requested = true;
        }
    }

    /**
     * stops wake-word detection.
     */
    public void stopWakeup(){
        // Checks requested too, so a stop sent before wp.enter arrives still reaches the engine.
        if(isRunning() || requested){
            eventManager.send("wp.stop", null, null, 0, 0);
            requested = false;
        }
    }

    /**
     * tells whether wake-word detection is running.
     */
    public boolean isRunning(){
        return this.running;
    }

    /**
     * pauses wake-word detection while speech recognition is active and resumes it afterwards.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cooperateWithRecognition(SpeechRecognitionEvent activeConfig) {
        if(activeConfig.isActive()){
            stopWakeup();
        } else{
            startWakeup();
        }
    }

    /**
     * method to execute after wake-word is detected.
     */
    public void onWakeWordDetected() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; the lock is released at once
        // because only the wake-up is needed.
        @SuppressWarnings("deprecation")
        final PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass()
                        .getName());

        // Wake up the phone
        wl.acquire();
        wl.release();

        if(AppState.isNavigating){
            // if currently navigating, post the wake-up event instead of opening the main screen.
            EventBus.getDefault().post(new MessageEvent("NavingWakeUp"));
        } else {
            // if not navigating, start the MainActivity.
            Intent intent = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("start voice recognition", true);
            startActivity(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so binding gives no interface; the call only requests the permission.
        PermissionUtil.requestPermissionIfMissing(Manifest.permission.RECORD_AUDIO);
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the asynchronous headset proxy request before the engine is set up.
        BluetoothMicManager.connectHeadset();
        eventManager = EventManagerFactory.create(this, "wp");
        eventManager.registerListener(wakeupListener = new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                try {
                    if ("wp.data".equals(name)) {
                        // A nonzero errorCode, or wake-up switched off, is only logged.
                        int errorCode = new JSONObject(params).getInt("errorCode");
                        if(errorCode == 0 && AppState.wakeupEnabled) {
                            onWakeWordDetected();
                        }
                        Logger.debug("WakeupService got errorCode: %s", errorCode);
                    } else if ("wp.enter".equals(name)) {
                        running = true;
                        Logger.info("Wakeup started");
                    } else if ("wp.exit".equals(name)) {
                        running = false;
                        Logger.info("Wakeup stopped");
                    }
                } catch (JSONException e) {
                    Logger.error("Wakeup event params is not in json format!!!");
                }
            }
        });

        try {
            wakeupConfig = new JSONObject().put("kws-file", "assets:///WakeUp.bin").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Detection starts before this service is on EventBus, so SpeechRecognitionEvent posts
        // made earlier are not received.
        startWakeup();
        EventBus.getDefault().register(this);

        // register bluetooth state receiver
        this.bluetoothReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(this.bluetoothReceiver, filter);

        // check the headset mic state regularly.
        wakeupTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // stop bluetooth mic if bluetooth adapter is disabled
                if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    if(BluetoothMicManager.isScoOn()
                            && !BaiduRecognizer.getInstance().isListening()
                            && !RecognitionManager.getInstance().isRecognizing()){
                        BluetoothMicManager.stopMic();
                    }
                }

                // start bluetooth mic on every second tick if the headset is connected and idle
                if(!BluetoothMicManager.isScoOn()
                        && !AppState.recognitionLocked
                        && BluetoothMicManager.isHeadsetConnected()
                        && !BaiduRecognizer.getInstance().isListening()
                        && !LocalSpeechPlayer.getInstance().isPlaying()
                        && !RecognitionManager.getInstance().isRecognizing()
                        && !BaiduSpeechSynthesizer.getInstance().isSpeaking() ){
                    // Needs two qualifying ticks: e.g. a qualifying tick at 1.5 s sets 1, and the
                    // next qualifying tick, at 2.5 s or later, starts the mic.
                    if(tickCount == 0){
                        tickCount ++;
                    } else {
                        tickCount = 0;
                        BluetoothMicManager.startMic();
                    }
                }
            }
        }, 1500, 1000);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends wp.stop if the engine runs or was asked to start, and stops its events reaching
        // this service.
        stopWakeup();
        eventManager.unregisterListener(wakeupListener);
        Log.e("wakeup", "destroy");
        EventBus.getDefault().unregister(this);
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(this.bluetoothReceiver);
        if(this.wakeupTimer!=null){
            this.wakeupTimer.cancel();
            this.wakeupTimer = null;
        }

        // stopMic still does nothing while recognition is locked.
        if(BluetoothMicManager.isScoOn()){
            BluetoothMicManager.stopMic();
        }

        // Playback resumes only when auto-resume is on, media is paused, no speech component is
        // active and the Bluetooth mic is neither enabled nor in SCO.
        if (AppState.autoResumeEnabled && MediaUtil.isPaused() && !MediaUtil.autoResume
                && !AppState.recognitionLocked && !AppState.ttsBusy
                && !RecognitionManager.getInstance().isRecognizing() && !BaiduSpeechSynthesizer.getInstance().isSpeaking()
                && !BaiduRecognizer.getInstance().isListening() && !LocalSpeechPlayer.getInstance().isPlaying()
                && !AppState.bluetoothMicEnabled && !BluetoothMicManager.isScoOn() ){
            MediaUtil.startPlayback();
        }
    }
}
