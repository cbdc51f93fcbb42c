/*
 * Manages one outgoing RFCOMM serial connection at a time and turns its progress into Handler
 * messages. connect stops any running ConnectionThread and starts a new one. That thread connects,
 * reports the device name, then loops reading bytes and reporting each chunk, and finally reports
 * failure or loss. Every report goes through the synchronized report method, which drops anything
 * from a thread that is no longer current. This keeps a cancelled or replaced connection from
 * changing state or sending stale messages.
 */
package com.pelledor.baiyimei.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * 蓝牙串口（SPP/RFCOMM）客户端连接：在线程里连接设备并读取数据，结果发给 setHandler 设的 Handler。
 * 消息：3 已连接（Bundle "device_name"）、4 连接失败、5 连接断开、7 收到数据（Bundle "read_msg" byte[]）。
 */
public class BluetoothController {
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord; the remote device must offer a
     * service with this UUID for connect to succeed.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // 状态：0 未连接、1 监听（本类只做客户端，不用）、2 正在连接、3 已连接
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    /**
     * The what codes listed in the class comment; receivers compare msg.what against these
     * numbers.
     */
    private static final int MESSAGE_DEVICE_NAME = 3;
    private static final int MESSAGE_CONNECTION_FAILED = 4;
    private static final int MESSAGE_CONNECTION_LOST = 5;
    private static final int MESSAGE_READ = 7;

    private static BluetoothController instance;

    private final BluetoothAdapter adapter;
    private Handler handler;
    private ConnectionThread thread;
    /**
     * Guarded by this object's lock; connect, disconnect and report write it.
     */
    private int state = STATE_NONE;

    private BluetoothController(Context context) {
        // 没有蓝牙的设备上 adapter 为 null
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter is fixed for the singleton's lifetime; pairDevice and run check it before
        // use.
        adapter = manager != null ? manager.getAdapter() : null;
    }

    public static synchronized BluetoothController getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothController(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void setHandler(Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * 断开当前连接后连接 device；device 为 null 时不做事
     */
    public synchronized void connect(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // The old thread is cancelled and dropped before the new one is assigned, so its later
        // reports fail the from != thread check in report.
        stopThread();
        // Stays CONNECTING until the new thread reports connected or failed.
        state = STATE_CONNECTING;
        thread = new ConnectionThread(device);
        thread.start();
    }

    /**
     * 与该地址的设备配对（未配对时发起配对）
     */
    public void pairDevice(String address) {
        // A missing adapter, a null address or an invalid address returns silently.
        // checkBluetoothAddress accepts only upper-case hex pairs separated by colons.
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Only unbonded devices start a bond; bonded or bonding devices are left alone, and the
        // bond outcome is not reported here.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            device.createBond();
        }
    }

    public synchronized void disconnect() {
        // The thread field is cleared here, so the cancelled thread's final loss report is dropped
        // and the handler gets no message after disconnect.
        stopThread();
        state = STATE_NONE;
    }

    /**
     * Reached only from connect and disconnect, which already hold the lock.
     */
    private void stopThread() {
        if (thread != null) {
            thread.cancel();
            thread = null;
        }
    }

    // 只有仍是当前连接线程时才改状态、发消息
    private synchronized void report(ConnectionThread from, int newState, Message msg) {
        // Reports from a replaced or cancelled thread end here without touching state or the
        // handler.
        if (from != thread) {
            return;
        }
        state = newState;
        // Reaching STATE_NONE detaches the finished thread, so a later disconnect has nothing to
        // cancel.
        if (newState == STATE_NONE) {
            thread = null;
        }
        // Messages are created without a target and bound to the handler only here. With no
        // handler set, the state still changes but the message is not sent.
        if (handler != null && msg != null) {
            msg.setTarget(handler);
            msg.sendToTarget();
        }
    }

    private class ConnectionThread extends Thread {
        private final BluetoothDevice device;
        /**
         * volatile because cancel reads it from another thread to close the socket.
         */
        private volatile BluetoothSocket socket;
        private volatile boolean canceled;

        ConnectionThread(BluetoothDevice device) {
            this.device = device;
            // 阻塞在读数据上时不妨碍进程退出
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                if (adapter != null) {
                    // Discovery is stopped before connecting because an ongoing scan slows the
                    // connection.
                    adapter.cancelDiscovery();
                }
                // Blocks until connected or failed. cancel closing the socket from another thread
                // makes this throw, and that report is then dropped as stale.
                socket.connect();
            } catch (IOException e) {
                Logger.w("蓝牙连接失败: %s", e.toString());
                close();
                report(this, STATE_NONE, Message.obtain(null, MESSAGE_CONNECTION_FAILED));
                return;
            }
            // If cancel ran just as connect succeeded, the socket is closed here without reporting
            // a connection.
            if (canceled) {
                close();
                return;
            }
            Message connected = Message.obtain(null, MESSAGE_DEVICE_NAME);
            Bundle bundle = new Bundle();
            bundle.putString("device_name", device.getName());
            connected.setData(bundle);
            report(this, STATE_CONNECTED, connected);

            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int n;
                // read blocks until data arrives. A return of -1 ends the loop, and an
                // IOException, including the one caused by cancel closing the socket, ends it
                // through the catch.
                while ((n = in.read(buffer)) >= 0) {
                    if (n == 0) {
                        continue;
                    }
                    // Each chunk is copied into its own array because buffer is reused by the next
                    // read; 5 bytes read gives a 5-byte read_msg.
                    byte[] data = new byte[n];
                    System.arraycopy(buffer, 0, data, 0, n);
                    Message read = Message.obtain(null, MESSAGE_READ);
                    Bundle readBundle = new Bundle();
                    readBundle.putByteArray("read_msg", data);
                    read.setData(readBundle);
                    report(this, STATE_CONNECTED, read);
                }
            } catch (IOException e) {
                Logger.w("蓝牙连接断开: %s", e.toString());
            }
            close();
            // A normal end and an error end both report connection loss; for a cancelled thread,
            // report drops it.
            report(this, STATE_NONE, Message.obtain(null, MESSAGE_CONNECTION_LOST));
        }

        /**
         * canceled is set before the close, so run skips the connected report if connect returned
         * just before the close.
         */
        void cancel() {
            canceled = true;
            close();
        }

        private void close() {
            BluetoothSocket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
