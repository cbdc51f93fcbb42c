/*
 * Handles audio and media-button broadcasts for the Bluetooth headset. A noisy-audio broadcast
 * shows a toast. A play, pause or play-pause key press starts a headset connection when
 * BluetoothMicManager has no connected device; otherwise it posts BLUETOOTH2CLICK over EventBus.
 * The other listed actions change nothing. After handling, the broadcast is aborted so
 * lower-priority receivers of an ordered broadcast don't see it.
 */
package com.pelledor.baiyimei.bluetooth;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.pelledor.baiyimei.speech.BluetoothMicManager;
import com.pelledor.baiyimei.state.MessageEvent;

import org.greenrobot.eventbus.EventBus;

@SuppressLint("InlinedApi")
public class MusicIntentReceiver extends BroadcastReceiver {

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            this.context = context;


            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Toast.makeText(context, "Headphones disconnected.", Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                // A media-button intent without a key event leaves event null, and the resulting
                // exception ends in the catch block below.
                KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                // Only key-down acts, so a press and its release trigger one action.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return;

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                        if (BluetoothMicManager.connectedDevice == null)
                        {
                            BluetoothMicManager.connectHeadset();
                            // This return skips abortBroadcast, so while no headset is connected
                            // the key press still reaches later receivers.
                            return;
                        }else {
                            EventBus.getDefault().post(new MessageEvent("BLUETOOTH2CLICK"));
                        }
                        break;
                    }
                }

            } else if (intent.getAction().equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
                intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", 0);

            } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            } else if (intent.getAction().equals("android.intent.action.UPDATE_SUSPEND_TIME_BY_HAND")) {

            }

            abortBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

}
