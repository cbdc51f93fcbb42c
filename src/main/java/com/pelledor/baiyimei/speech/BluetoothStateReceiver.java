/*
 * Turns headset connection-state broadcasts into BluetoothEvent posts on EventBus, where
 * RecognitionManager connects or disconnects the headset; WakeupService registers it.
 */
package com.pelledor.baiyimei.speech;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.state.BluetoothEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * receiver that receives bluetooth headset connection state broadcasts.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra counts as disconnected, and every state other than connected, such as
        // connecting or disconnecting, posts false.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        if(state == BluetoothProfile.STATE_CONNECTED){
            EventBus.getDefault().post(BluetoothEvent.configure(true));
            Logger.debug("Bluetooth headset connected!");
        } else {
            EventBus.getDefault().post(BluetoothEvent.configure(false));
            Logger.debug("Bluetooth headset disconnected!");
        }
    }

}
