/*
 * Tracks Bluetooth SCO audio state for the microphone path, using flags in AppState and calls into
 * BluetoothMicManager. When SCO drops after being requested, it notifies the close callback, or
 * sets scoPending when no callback is set. If the mic is still wanted and not busy, it marks SCO
 * as requested again and restarts the mic. When SCO comes up and BluetoothMicManager confirms it
 * is on, the open listener is told and scoPending is cleared.
 */
package com.pelledor.baiyimei.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.speech.BluetoothMicManager;

public class ScoStateReceiver extends BroadcastReceiver {
    public interface ScoListener { void onScoOpened(); }
    public interface ScoCallback { void onScoClosed(); }
    /**
     * Static, so a listener set once is seen by each receiver instance the system creates.
     */
    private static ScoListener listener;
    private static ScoCallback callback;
    public static void reset() { ScoStateReceiver.callback = null; ScoStateReceiver.listener = null; }
    public static void setListener(ScoListener listener) { ScoStateReceiver.listener = listener; }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                // A missing state extra defaults to disconnected and takes that branch.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                switch (state) {
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        Log.e("测试","SCO断开");

                        if (AppState.scoRequested) {
                            if (ScoStateReceiver.callback != null) ScoStateReceiver.callback.onScoClosed();
                            else AppState.scoPending = true;
                        }

                        if (AppState.micWanted && !AppState.micBusy) {
                            AppState.scoRequested = true;
                            // The bound is inclusive, so startMic is called 11 times in a row.
                            for (int i = 0; i <= 10; i++)
                            {
                                Log.e("测试",""+i);
                                BluetoothMicManager.startMic();
                            }
                        }





                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        if (BluetoothMicManager.isScoOn()) {
                            Log.e("测试","SCO打开");
                            if (ScoStateReceiver.listener != null) ScoStateReceiver.listener.onScoOpened();
                            AppState.scoPending = false;

                        }

                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
