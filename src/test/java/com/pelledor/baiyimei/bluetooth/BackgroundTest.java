/*
 * Exercises the app's background behavior under Robolectric: calls interrupting music, Bluetooth
 * discovery, pairing and the RFCOMM link to a headset named DaDaKit, and device verification when
 * a headset or the network changes. Each test launches the main screen through AppHarness, builds
 * services MainActivity queued with startedService, and drives them with telephony call states,
 * Bluetooth broadcasts and shadowed adapters. Outcomes are read from the spoken-text log, toasts,
 * dialogs, MediaUtil's playback state, BluetoothController's state and the requests the harness
 * server recorded, mostly through await because the work runs asynchronously. tearDown destroys
 * the started services and closes the harness.
 */
package com.pelledor.baiyimei.bluetooth;

import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.baidu.tts.client.SpeechSynthesizer;
import com.pelledor.baiyimei.AppHarness;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.audio.BluetoothController;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.speech.BluetoothMicManager;
import com.pelledor.baiyimei.speech.WakeupService;
import com.standin.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness app;
    private Context context;
    private BluetoothAdapter adapter;
    /**
     * Services built by startedService, destroyed in tearDown so they do not outlive the test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        app = new AppHarness(folder.newFile("replies.txt"));
        adapter = BluetoothAdapter.getDefaultAdapter();
        // autoResume is static, so it is set for every test rather than inherited from an earlier
        // one.
        MediaUtil.autoResume = false;
        AppState.pendingBotInit = true;   // a fresh start of the app
    }

    @After
    public void tearDown() {
        for (ServiceController<?> s : services) s.destroy();
        app.close();
    }

    /** The phone's contacts: one table for contacts and their numbers. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Each provider instance gets its own in-memory table, so contacts never carry over
            // between tests.
            db = SQLiteDatabase.create(null);
            // has_phone_number defaults to 1, so every added contact counts as having a number;
            // data4 stays null unless given.
            db.execSQL("CREATE TABLE c (display_name TEXT, data1 TEXT, data4 TEXT, has_phone_number INTEGER DEFAULT 1)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Every URI reads the one table c, so phone and contact queries see the same rows.
            return db.query("c", columns, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("c", null, values);
            // Notifying the contacts URI lets observers of the contact list see the insert.
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            return uri;
        }

        /**
         * Inserts through the resolver, so the provider registered under the contacts authority
         * receives the row.
         */
        public static void add(Context context, String name, String number) {
            ContentValues values = new ContentValues();
            values.put("display_name", name);
            values.put("data1", number);
            context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Runs the main looper until done holds, or 10 s pass; returns done. */
    public static boolean await(BooleanSupplier done) {
        // Waits up to 20 seconds of wall time with 50 ms settles; the result is returned rather
        // than asserted, so callers decide whether a timeout fails.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) AppHarness.settle(50);
        return done.getAsBoolean();
    }

    /** Runs the service MainActivity started, as the system would. */
    private <T extends Service> T startedService(Class<T> type) {
        // Drains the started-service queue; intents for other services are consumed and lost, so
        // services must be requested in the order they were started.
        for (Intent i; (i = shadowOf((android.app.Application) context).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                // create, then one startCommand with flags 0 and start id 1, as a single start
                // would deliver.
                ServiceController<T> s = Robolectric.buildService(type, i).create().startCommand(0, 1);
                services.add(s);
                return s.get();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private void playMusic(String song) throws Exception {
        // The reply's one song points at the harness server, so its URL can actually be played.
        app.reply("播放" + song, "{\"result_code\":1,\"type\":\"music\",\"text_read\":\"为您播放\",\"slots\":{},"
                + "\"data\":{\"song_list\":[{\"musicUrl\":\"" + app.server.getServerUrl() + song + ".mp3\"}]}}");
        app.type("播放" + song);
        assertTrue(await(MediaUtil::isPlayingNow));
    }

    private static TelephonyManager phone() {
        // Reads MediaUtil's private static TelephonyManager; call states set on its shadow reach
        // the listeners registered there.
        return ReflectionHelpers.getStaticField(MediaUtil.class, "telephonyManager");
    }

    private BluetoothDevice device(String address, String name) {
        // The name is set on the device's shadow so the tests can give the kit and other devices
        // different names.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void broadcast(String action, BluetoothDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // 100 ms of settling lets the receivers run before the caller checks.
        AppHarness.settle(100);
    }

    private static int linkState() {
        // BluetoothController's state as a raw int; the tests expect 3 while linked and 0 after
        // the link drops.
        return BluetoothController.getInstance(AppState.applicationContext).getState();
    }

    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Empty when there is no dialog or the latest one is closed, so callers can use contains
        // without a null check.
        return d == null || !d.isShowing() ? "" : AppHarness.texts(d.getWindow().getDecorView());
    }

    /** Bodies of the requests the app sent to path. */
    public static List<String> sent(BackendServer server, String path) {
        List<String> bodies = new ArrayList<>();
        // Keeps request order, so get(before) is the first matching request after a count taken
        // earlier.
        for (BackendServer.Recorded r : server.requests()) if (r.path.equals(path)) bodies.add(r.body);
        return bodies;
    }

    private int verifyRequests() {
        return sent(app.server, "device/verify/").size();
    }

    @Test
    public void incomingCallPausesMusicAnnouncesCallerAndHangUpResumes() throws Exception {
        // Registers the Contacts provider under the contacts authority before adding the caller,
        // so the incoming number can be matched to a name.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        Contacts.add(context, "张三", "13800138000");
        app.launch();
        startedService(BluetoothService.class);
        playMusic("歌一");
        // Ringing must pause the music at once, then speak the caller's name in one text repeated
        // twice.
        shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
        assertFalse(MediaUtil.isPlayingNow());
        assertTrue(await(() -> SpeechSynthesizer.getSpokenTexts().contains("张三给您来电话了,张三给您来电话了")));
        // After 1.5 s more of ringing the music must still be paused.
        AppHarness.settle(1500);
        assertFalse(MediaUtil.isPlayingNow());
        shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Going idle must resume the music the call interrupted.
        assertTrue(await(MediaUtil::isPlayingNow));
    }

    @Test
    public void unknownCallerIsAnnouncedAndMusicTheUserPausedStaysPaused() throws Exception {
        app.launch();
        startedService(BluetoothService.class);
        playMusic("歌二");
        // A touch-up on play_state_top pauses the song as the user would.
        app.activity.findViewById(R.id.play_state_top)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(MediaUtil.isPlayingNow());
        shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        assertTrue(await(() -> SpeechSynthesizer.getSpokenTexts().contains("陌生来电,陌生来电")));
        shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Two seconds after the call ends the song stays paused, since the user, not the call,
        // paused it.
        AppHarness.settle(2000);
        assertFalse(MediaUtil.isPlayingNow());
    }

    @Test
    public void serviceConnectsTheBondedDaDaKit() throws Exception {
        BluetoothDevice kit = device("00:11:22:33:44:55", "DaDaKit");
        // Two bonded devices; only the one named DaDaKit is connected, without starting discovery.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:66", "Other"), kit)));
        app.launch();
        startedService(BluetoothService.class);
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isDiscovering());
        assertTrue(await(() -> linkState() == 3));
        // A socket to the kit must be open once the controller reaches state 3.
        assertTrue(kit.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
    }

    @Test
    public void discoveredDaDaKitIsPairedThenConnectedAndRepairedWhenTheLinkDrops() throws Exception {
        BluetoothDevice kit = device("00:11:22:33:44:55", "DaDaKit");
        // createBond on the kit will succeed, so pairing after discovery moves it to bonded.
        shadowOf(kit).setCreatedBond(true);
        app.launch();
        startedService(BluetoothService.class);
        // With no bonded kit the service must start discovery, then bond the kit as soon as it is
        // found and stop discovering.
        assertTrue(adapter.isDiscovering());
        broadcast(BluetoothDevice.ACTION_FOUND, kit);
        assertEquals(BluetoothDevice.BOND_BONDED, kit.getBondState());
        assertFalse(adapter.isDiscovering());
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:66", "Other"));   // found later: not connected
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // The link is made once discovery finishes.
        assertTrue(await(() -> linkState() == 3));
        BluetoothSocket socket = kit.createRfcommSocketToServiceRecord(UUID.randomUUID());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);   // already connected: kept
        assertTrue(linkState() == 3 && socket.isConnected());
        // Unbonding and closing the socket's input end drop the link; the service must pair the
        // kit again, and the state falls to 0.
        shadowOf(kit).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(socket).getInputStreamFeeder().close();
        assertTrue(await(() -> kit.getBondState() == BluetoothDevice.BOND_BONDED));
        assertEquals(0, linkState());
    }

    @Test
    public void aclConnectOffersDeviceVerificationWhichIsRefused() {
        app.launch();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:77", "耳机"));
        assertFalse(dialogText().contains("设备验证"));   // offered 2 s later: the main thread was not held
        await(() -> dialogText().contains("失败"));
        // texts joins the refusal dialog's title, message and button with " | ".
        assertEquals("设备验证 | 设备验证失败，请检查该设备是否已授权 | 确定", dialogText());
        // The verify request carries the device's address and name as JSON.
        assertTrue(sent(app.server, "device/verify/").get(0).contains("\"address\":\"00:11:22:33:44:77\",\"name\":\"耳机\""));
        // A refused verification leaves the device not activated.
        assertFalse(AppState.deviceActivated);
    }

    @Test
    public void headsetConnectAndNetworkChangeOfferVerificationDisconnectForgets() {
        app.launch();
        // The service is started the way MainActivity queued it, before any broadcast is sent.
        startedService(WakeupService.class);
        // A headset profile with one connected device, handed out by the adapter for the HEADSET
        // profile.
        BluetoothHeadset profile = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(profile).addConnectedDevice(device("00:11:22:33:44:88", "耳机二"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, profile);
        // Counts verify requests sent so far, so the checks below only look at new ones.
        int before = verifyRequests();
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        // A connected headset state must send a verification naming that headset and mark the
        // headset as connected.
        assertTrue(await(() -> verifyRequests() > before));
        assertTrue(BluetoothMicManager.isHeadsetConnected());
        assertTrue(sent(app.server, "device/verify/").get(before).contains("耳机二"));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);   // a phone without Wi-Fi
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A connectivity change must send a second verification for the same headset.
        assertTrue(await(() -> verifyRequests() == before + 2));
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        // A disconnected state must clear the headset connection within 300 ms of settling.
        AppHarness.settle(300);
        assertFalse(BluetoothMicManager.isHeadsetConnected());
    }
}
