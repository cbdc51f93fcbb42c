/*
 * Reacts to Bluetooth ACL link broadcasts and shares the result through static fields on AppState
 * and BluetoothMicManager. On ACL_CONNECTED it checks whether the device matches the one
 * BluetoothMicManager has stored, by name in recognitionParams and address in lastResult. A match
 * shows a toast, sets bluetoothConnected and schedules a headset connect. Any other device is
 * recorded as the headset and gets a delayed connect plus a BluetoothDialog event. On
 * ACL_DISCONNECTED both AppState flags are cleared.
 */
package com.pelledor.baiyimei.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.audio.ToastUtil;
import com.pelledor.baiyimei.speech.BluetoothMicManager;
import com.pelledor.baiyimei.state.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class BluetoothDeviceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device;
        String action = intent.getAction();
        if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                // Both stored values must be non-null and both must match, so a device with the
                // right name but another address goes to the else branch.
                if (BluetoothMicManager.lastResult != null && BluetoothMicManager.recognitionParams != null && BluetoothMicManager.recognitionParams.equals(device.getName()) && BluetoothMicManager.lastResult.equals(device.getAddress())){
                        ToastUtil.show("蓝牙设备已激活", Toast.LENGTH_SHORT);
                        AppState.bluetoothConnected = true;
                        // connectedDevice is filled only when empty, so the first device stored
                        // there stays until other code clears it.
                        if (BluetoothMicManager.connectedDevice == null) { BluetoothMicManager.connectedDevice = device; }
                        // Resets dialogShown and connects 2 s later on the main looper, without
                        // holding the thread running onReceive.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() { AppState.dialogShown = false; BluetoothMicManager.connectHeadset(); }
                        }, 2000);
                        // Returning here keeps a recognised device from also posting
                        // BluetoothDialog below.
                        return;
                } else {
                    BluetoothMicManager.headsetAddress = device.getAddress();
                    BluetoothMicManager.headsetName = device.getName();
                    if (BluetoothMicManager.connectedDevice == null) { BluetoothMicManager.connectedDevice = device; }
                }
            }
            // Reached for unknown devices and for intents with no device extra. 2 s later, on the
            // main looper, it connects, then passes BluetoothDialog to c.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppState.dialogShown = false;
                    BluetoothMicManager.connectHeadset();
                    EventBus.getDefault().post(new MessageEvent("BluetoothDialog"));
                }
            }, 2000);
        } else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
            AppState.dialogShown = false;
            AppState.bluetoothConnected = false;
        }
    }
}
