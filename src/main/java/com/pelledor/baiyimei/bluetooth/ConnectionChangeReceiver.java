/*
 * Listens for connectivity changes and posts a BluetoothDialog event when the active network is
 * available and AppState shows neither an open dialog nor a Bluetooth connection.
 */
package com.pelledor.baiyimei.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.state.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);



            NetworkInfo wifiInfo = connectMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null) wifiInfo.getState();




        // 网络可用且蓝牙未连接时发送BluetoothDialog事件
        if (null != connectMgr.getActiveNetworkInfo()) {
            if (connectMgr.getActiveNetworkInfo().isAvailable()) {
                if (!AppState.dialogShown && !AppState.bluetoothConnected)
                {

                    // dialogShown is already false here and stays false, so each qualifying
                    // broadcast posts another event until other code sets the flag.
                    AppState.dialogShown = false;
                    EventBus.getDefault().post(new MessageEvent("BluetoothDialog"));
                }

            }
        }

    }

}
