/*
 * Keeps one shared, static record of a Bluetooth headset and routes the microphone over Bluetooth
 * SCO for speech input. connectHeadset fetches the adapter and asks for a HEADSET profile proxy.
 * The proxy arrives later in profileListener, which stores the first connected device and posts
 * events. startMic and stopMic switch SCO routing and the MediaUtil stream type, and each does
 * nothing unless a device is recorded and SCO is in the opposite state. audioFocusListener pauses
 * playback and stops or starts the mic as focus changes. AppState.applicationContext must be set
 * before connectHeadset or isScoOn runs.
 */
package com.pelledor.baiyimei.speech;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.state.BluetoothEvent;
import com.pelledor.baiyimei.state.MessageEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Management helper for bluetooth audio
 */
public class BluetoothMicManager {

    /**
     * Only cleared, in disconnectHeadset; nothing shown here sets it.
     */
    public static String recognitionParams;
    public static String lastResult;

    /**
     * Name and address are copied from the first connected device in profileListener and reset to
     * null by disconnectHeadset, but not by onServiceDisconnected.
     */
    public static String headsetName;
    public static String headsetAddress;
    /**
     * Non-null means a headset is known; isHeadsetConnected, startMic and stopMic all depend on
     * it.
     */
    public static BluetoothDevice connectedDevice;

    /**
     * Proxy from onServiceConnected, closed and cleared in disconnectHeadset.
     */
    private static BluetoothHeadset headsetProfile;
    private static BluetoothAdapter bluetoothAdapter;
    private static AudioManager audioManager;


    private static int STATE_IDLE = 0;
    private static int STATE_CONNECTED = 1;
    private static int STATE_STREAMING = 2;

    /**
     * Registered by startMic and requestAudioFocus; reacts to focus changes by pausing or resuming
     * playback and moving the mic.
     */
    private static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Full gain resumes playback only when auto-resume is on, playback is paused,
            // MediaUtil.autoResume is false and focus is not locked.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // resume paused playback
                if (AppState.autoResumeEnabled && MediaUtil.isPaused() && !MediaUtil.autoResume && !AppState.focusLocked)
                    MediaUtil.startPlayback();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (MediaUtil.isPlayingNow()) {
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // On permanent loss, playing media is paused and both resume flags are set so
                // later code can restart it; then SCO is stopped.
                if (MediaUtil.isPlayingNow()) {
                    MediaUtil.pausePlayback();
                    AppState.resumeAfterFocusLoss = true;
                    MediaUtil.autoResume = true;
                }
                // stop
                stopMic();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (MediaUtil.isPlayingNow()) {
                    MediaUtil.pausePlayback();
                    MediaUtil.autoResume = true;
                }
                startMic();
            } else if (focusChange == 0) {
                if (MediaUtil.isPlayingNow()) {
                    MediaUtil.pausePlayback();
                    MediaUtil.autoResume = true;
                }
            } else if (focusChange > 0) {
                startMic();
            }
        }
    };


    /**
     * Called asynchronously after connectHeadset's getProfileProxy request; only the HEADSET
     * profile is handled.
     */
    private static BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                headsetProfile = (BluetoothHeadset) proxy;

                if (headsetProfile == null) return;

                if(AppState.bluetoothMicEnabled){
                    AppState.voiceSessionActive = false;
                    // Runs 11 times (0 through 10); each startMic call returns false at once while
                    // no device is recorded or once SCO is already on.
                    for(int i=0; i<=10; i++) {
                        BluetoothMicManager.startMic();
                    }
                }

                List<BluetoothDevice> connectedDevices = headsetProfile.getConnectedDevices();

                // Only the first device in the list is used; with an empty list nothing is
                // recorded and no event is posted.
                if (!connectedDevices.isEmpty()) {
                    connectedDevice = connectedDevices.get(0);
                    if(connectedDevice != null) {
                        headsetAddress = connectedDevice.getAddress();
                        headsetName = connectedDevice.getName();
                        EventBus.getDefault().post(new MessageEvent("BluetoothDialog"));
                    }

                    Logger.debug("BluetoothHeadset MAC address: %s", BluetoothMicManager.getHeadsetAddress());
                    // RecognitionManager reacts by calling connectHeadset, which returns at once
                    // because connectedDevice is now set, so no second proxy is requested.
                    EventBus.getDefault().post(BluetoothEvent.configure(true));
                }
            }
        }


        @Override
        public void onServiceDisconnected(int profile) {
            // Name and address are kept here; only disconnectHeadset clears them.
            if (profile == BluetoothProfile.HEADSET) {
                headsetProfile = null;
                connectedDevice = null;
            }
        }
    };

    /**
     * Sets the audio mode if the audio manager is available.
     *
     * @param mode one of the {@link AudioManager} modes.
     */
    public static void setAudioMode(int mode) {
        if (audioManager != null) {
            audioManager.setMode(mode);
        }
    }

    /**
     * Connect and Initialize BluetoothHeadset mic.
     */
    public static boolean connectHeadset() {


        // Fetched here so startMic and the volume methods have a manager once a headset is
        // connected.
        if (audioManager == null) {
            audioManager = (AudioManager) AppState.applicationContext.getSystemService(Context.AUDIO_SERVICE);
        }

        // true only when a device is already known; otherwise the proxy request below is
        // asynchronous and false is returned while it is pending.
        if (connectedDevice != null) {
            return true;
        }

        // Below API 18 the static default adapter is used; from API 18 it comes from
        // BluetoothManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            BluetoothManager btManager = (BluetoothManager) AppState.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = btManager.getAdapter();
        }
        if (bluetoothAdapter != null) {
            // Any earlier proxy is closed before a new one is requested.
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            bluetoothAdapter.getProfileProxy(AppState.applicationContext, profileListener, BluetoothProfile.HEADSET);
        }

        return false;
    }

    /**
     * Disconnect BluetoothHeadset mic.
     */
    public static void disconnectHeadset() {
        // Must run before connectedDevice is cleared, because stopMic returns early when no
        // headset is connected.
        stopMic();

        if (headsetProfile != null) {
            try {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        connectedDevice = null;
        headsetProfile = null;
        bluetoothAdapter = null;

        headsetAddress = null;
        lastResult = null;
        recognitionParams = null;
        headsetName = null;
    }

    /**
     * tells whether bluetooth headset is connected.
     */
    public static boolean isHeadsetConnected() {
        return connectedDevice != null;
    }

    /**
     * get the address of connected bluetooth device.
     */
    public static String getHeadsetAddress() {
        // Returns an empty string rather than null when no headset is recorded.
        if (isHeadsetConnected()) {
            return connectedDevice.getAddress();
        } else {
            return "";
        }
    }


    /**
     * Start bluetooth mic recording.
     */
    public static boolean startMic() {
        // Returning false when SCO is already on makes repeated calls harmless. Because of
        // short-circuiting, isScoOn runs whenever a device is known and fetches audioManager if
        // needed.
        if (isHeadsetConnected() == false || isScoOn()) return false;

        Log.e("测试", "startMic");

        if (audioManager != null) {
            // Asks for transient focus and then full focus on the voice-call stream, both with the
            // same listener.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        }

        audioManager.setMode(AudioManager.MODE_NORMAL);
        // SCO is started and routed, and the speakerphone turned off, so the headset microphone
        // carries the audio.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        audioManager.setSpeakerphoneOn(false);

        // MediaUtil is switched to the voice-call stream while SCO is on.
        MediaUtil.setStreamType(AudioManager.STREAM_VOICE_CALL);

        return true;
    }

    /**
     * Stop bluetooth mic recording.
     */
    public static boolean stopMic() {
        // Does nothing unless a device is known, SCO is on and recognition is not locked.
        if (isHeadsetConnected() == false || isScoOn() == false || AppState.recognitionLocked) return false;

        Log.e("测试", "stopMic");

        AppState.voiceSessionActive = false;

        audioManager.setMode(AudioManager.MODE_NORMAL);
        // Audio is sent back to A2DP before SCO is torn down.
        audioManager.setBluetoothA2dpOn(true);
        audioManager.setSpeakerphoneOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);

        // The stream type goes back to music only on devices whose Build.BRAND equals the checked
        // string; on others MediaUtil keeps the voice-call stream.
        if (Build.BRAND.equals("Xiaomi")) {
            MediaUtil.setStreamType(AudioManager.STREAM_MUSIC);
        }

        return true;
    }

    /**
     * Makes the same two focus requests as startMic, without changing routing.
     */
    public static void requestAudioFocus() {
        if (audioManager != null) {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        }
    }


    /**
     * Fetches audioManager on first use, so later startMic and stopMic calls find it set.
     */
    public static boolean isScoOn() {
        if (audioManager == null) {
            // Fetched lazily here, which requires AppState.applicationContext to be set.
            audioManager = (AudioManager) AppState.applicationContext.getSystemService(Context.AUDIO_SERVICE);
            return audioManager.isBluetoothScoOn();
        }
        return audioManager.isBluetoothScoOn();
    }

    /**
     * The volume methods use audioManager directly, so connectHeadset or isScoOn must have run
     * first.
     */
    public static void increaseVolume() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    public static void decreaseVolume() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    public static void setVolumeToMax() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
    }

    public static void setVolumeToQuarter() {
        // Integer division: a maximum of 15 gives 3, and a maximum below 4 gives 0.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4, AudioManager.FLAG_SHOW_UI);
    }

}
