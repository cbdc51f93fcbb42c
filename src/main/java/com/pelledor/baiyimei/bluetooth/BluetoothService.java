/*
 * Runs as an unbound service that looks for a Bluetooth device named deviceName and hands it to
 * BluetoothController for pairing and connecting. onCreate gets the adapter, gives the controller
 * the handler below, registers the receiver, starts discovery and checks bonded devices; a bonded
 * match is connected and paired at once. During discovery the receiver stores a found match and
 * pairs it. When discovery finishes, it connects connectedDevice unless the controller reports
 * stateConnecting or stateConnected. The handler re-pairs under the same state check, and
 * onDestroy unregisters the receiver and disconnects.
 */
package com.pelledor.baiyimei.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.audio.BluetoothController;
import com.pelledor.baiyimei.audio.MediaUtil;

import java.util.Set;

public class BluetoothService extends Service {

    private BluetoothAdapter adapter;
    private BluetoothDevice connectedDevice;

    private BluetoothController connectionManager;
    public final String deviceName = "DaDaKit";
    public final int stateConnecting = 2;
    public final int stateConnected = 3;
    private final String logTag = "测试";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try{


        // BluetoothManager exists only from API 18 (JELLY_BEAN_MR2), so older systems fall back to
        // the static default adapter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } else {

            BluetoothManager bluetoothManager = (BluetoothManager) AppState.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        }
            connectionManager = BluetoothController.getInstance(AppState.applicationContext);
        // handler and receiver are field initialisers, so both already exist when onCreate runs.
        connectionManager.setHandler(handler);

        //为收到蓝牙的广播指定广播过滤器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");//蓝牙搜索结束
        intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");//状态改变的广播
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(receiver, intentFilter);

        //查找当前已配对的蓝牙设备
        adapter.startDiscovery();
        // The discovery started on the line above keeps running only when no bonded device carries
        // deviceName, since each bonded match cancels it.
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();//已经配对的过的设备
        // Every bonded device named deviceName is connected and paired; with several matches,
        // connectedDevice ends up as the last one.
        for (BluetoothDevice device : pairedDevices) {
            if (device.getName() != null && device.getName().equals(deviceName)) {
                connectedDevice = device;
                Log.e("测试", "成功");
                Toast.makeText(BluetoothService.this, "连接成功", Toast.LENGTH_SHORT).show();
                adapter.cancelDiscovery();
                connectionManager.connect(device);
                connectionManager.pairDevice(device.getAddress());
            }
        }

        MediaUtil.listenPhoneState();
        }catch (Exception e)
        {
            // Any exception stops the rest of setup; for example, listenPhoneState is skipped when
            // the adapter or controller step throws.
            Log.e("测试","======"+e);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        BluetoothController.getInstance(this).disconnect();
    }

    //收到蓝牙广播处理的广播接收器
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            Log.d(logTag, "mBluetoothReceiver action =" + action);

            // Actions other than the two handled below are only logged.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //查找到一个设备
                BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only a device named deviceName is kept in connectedDevice; others are ignored.
                if (found == null || found.getName() == null) {
                    return;
                }

                Log.d(logTag, "name=" + found.getName() + "address=" + found.getAddress());

                String foundName = found.getName();

                if (foundName != null && foundName.equals(deviceName)) {
                    connectedDevice = found;
                    Log.e("测试", "成功");
                    Toast.makeText(BluetoothService.this, "连接成功", Toast.LENGTH_SHORT).show();
                    adapter.cancelDiscovery();
                    // A match is only paired here; connecting happens in the discovery-finished
                    // branch, which uses the stored connectedDevice.
                    connectionManager.pairDevice(connectedDevice.getAddress());

                }


            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //查找结束，未连接时连接找到的目标设备

                if (connectionManager.getState() == stateConnecting || connectionManager.getState() == stateConnected) {
                } else {
                    // Connects connectedDevice, the deviceName match from ACTION_FOUND or the
                    // bonded match from onCreate; null (none found) connects nothing.
                    adapter.cancelDiscovery();
                    connectionManager.connect(connectedDevice);
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, and the
     * anonymous class keeps a reference to the service, which is what the lint suppression covers.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cases 4 and 5 follow one rule: when the controller is neither stateConnecting nor
            // stateConnected, discovery is cancelled and connectedDevice is paired again by
            // address.
            switch (msg.what) {
                case 3:
                    msg.getData().getString("device_name");
                    break;

                case 4:
                    // 未连接时重新配对
                    if (connectionManager.getState() == stateConnecting || connectionManager.getState() == stateConnected) {
                    } else {
                        adapter.cancelDiscovery();
                        connectionManager.pairDevice(connectedDevice.getAddress());
                    }
                    break;
                case 5:

                    if (connectionManager.getState() == stateConnecting || connectionManager.getState() == stateConnected) {
                    } else {
                        adapter.cancelDiscovery();
                        connectionManager.pairDevice(connectedDevice.getAddress());
                    }
                    break;

                case 7:
                    // 把字节数组转换为字符串
                    byte[] receivedBytes = msg.getData().getByteArray("read_msg");
                    new String(receivedBytes, 0, receivedBytes.length);
                    break;
                case 8:
                    byte[] readBuf = (byte[]) msg.obj;
                    new String(readBuf, 0, readBuf.length);
                    break;
            }
        }
    };
}
