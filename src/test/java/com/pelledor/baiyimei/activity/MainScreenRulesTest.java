/*
 * Tests the main screen's refusals and error paths: Bluetooth off, a denied microphone, silence
 * during recognition, malformed or rejected activation codes, and an unreachable server. Each test
 * first calls resetApp() from MainScreenTest so static state from earlier tests does not leak in.
 * Started services and activities are read from Robolectric's shadow application queues, which
 * drain as they are read. Server traffic is checked through app.server's request log.
 */
package com.pelledor.baiyimei.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.*;

import com.google.zxing.client.android.Intents;
import com.pelledor.baiyimei.AppHarness;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.speech.BluetoothMicManager;
import com.pelledor.baiyimei.state.MessageEvent;
import com.pelledor.baiyimei.state.VolumeChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.List;

import static com.pelledor.baiyimei.activity.MainScreenTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.*;

/** The rules and error paths the main screen's features rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness app;
    private ShadowApplication system;

    @Before
    public void setUp() throws Exception {
        resetApp();
        system = shadowOf(RuntimeEnvironment.getApplication());
        app = new AppHarness(folder.newFile("replies.txt"));
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Drains the started-service queue and returns simple class names in start order; the regex
     * removes everything up to the last dot. Because it drains, a later call returns only services
     * started since.
     */
    private List<String> startedServices() {
        List<String> out = new ArrayList<>();
        for (Intent i; (i = system.getNextStartedService()) != null; ) {
            out.add(i.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        return out;
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // With the adapter disabled before launch, launch asks to turn Bluetooth on, and the title
        // bar shows the connection-status text.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.launch();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("打开蓝牙后，才能使用蓝牙设备录音"));
        assertTrue(AppHarness.texts(app.activity.findViewById(R.id.title_bar))
                .contains(app.activity.getString(R.string.bluetooth_connection_status)));
        // Confirming starts the system Bluetooth settings screen; next() pops that intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals("android.settings.BLUETOOTH_SETTINGS", next().getAction());
    }

    @Test
    public void wakeWordServiceStartsWhetherTheMicrophoneIsAllowedOrNot() {
        app.launch();
        assertTrue(startedServices().contains("WakeupService"));
        // The first launch, with the microphone allowed, starts the wake-word service. Destroying
        // that activity lets a second launch run under a denied permission.
        app.controller.pause().stop().destroy();

        AppState.pendingBotInit = true;
        system.denyPermissions("android.permission.RECORD_AUDIO");
        app.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(asList("android.permission.RECORD_AUDIO"), asList(asked.requestedPermissions));
        // With the permission denied, only the Bluetooth service starts at launch. The wake-word
        // service waits for the permission answer and still starts when the answer is a denial.
        assertEquals(asList("BluetoothService"), startedServices());
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(asList("WakeupService"), startedServices());
    }

    @Test
    public void nothingSaidClosesTheVoiceDialogAndTheNextRequestIsHeard() {
        // Runs the same flow with both recognition engines, which useNewSpeech selects. Each pass
        // destroys its activity so the next launch starts fresh.
        for (boolean baidu : new boolean[]{true, false}) {
            AppState.useNewSpeech = baidu;
            app.launch();
            app.activity.findViewById(R.id.speech_button).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            EventBus.getDefault().post(VolumeChangeEvent.configure(10));
            // The volume event's value times 6000, divided by an engine-dependent divisor, plus
            // 3000 gives the level. For 10 that is 10*6000/500+3000 = 3120 with the new engine and
            // 10*6000/20+3000 = 6000 with the other.
            assertEquals(10 * 6000 / (baidu ? 500 : 20) + 3000,
                    ((ImageView) dialog.findViewById(R.id.voice_volume)).getDrawable().getLevel());
            // After 300 ms with nothing said the dialog has closed. Only the older engine posts a
            // hint line; the new engine closes silently.
            AppHarness.settle(300);
            assertFalse(dialog.isShowing());
            assertEquals(baidu ? asList() : asList("提示: 您好像没有说话哦"), app.shown());
            // A request said afterwards still reaches the bot, so an empty recognition does not
            // leave the screen stuck.
            app.say("你好");
            assertTrue(app.shown().contains("助手: 你好"));
            app.controller.pause().stop().destroy();
        }
        // The loop has already destroyed the last activity, so the controller is cleared before
        // tearDown.
        app.controller = null;
    }

    /**
     * Without a headset, the activation button only asks the user to connect a device first. With
     * one set, malformed codes and scan results are refused locally. Well-formed codes are sent,
     * and the server's refusal shows as a toast.
     */
    @Test
    public void activationCodeAndScanAreRefused() {
        app.launch();
        app.activity.findViewById(R.id.active_button).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("连接上设备后进行激活"));

        BluetoothMicManager.headsetName = "DaDaKit";
        BluetoothMicManager.headsetAddress = "00:11:22:33:44:55";
        // Five characters fail the local format check: a toast appears, the dialog stays open and
        // nothing is sent.
        Dialog dialog = enterCode("12345");
        assertEquals("激活码格式错误", getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog = enterCode("ABCD1234EFGH5678");
        assertFalse(dialog.isShowing());
        waitFor(() -> "激活码无效".equals(getTextOfLatestToast()));
        // Exactly one activation request carried the typed 16-character code, and none carried the
        // short one.
        assertEquals(1, activations("\"code\":\"ABCD1234EFGH5678\""));

        // Opening the dialog without a code and tapping the scan label starts ScanActivity for a
        // result.
        enterCode("").findViewById(R.id.tv_active).performClick();
        Intent scan = next();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // A cancelled scan and a malformed scan result are both refused with toasts before
        // anything is sent.
        shadowOf(app.activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("内容为空", getTextOfLatestToast());
        shadowOf(app.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "x"));
        assertEquals("格式错误：x", getTextOfLatestToast());
        shadowOf(app.activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "ZYXW9876VUTS5432"));
        waitFor(() -> "激活码无效".equals(getTextOfLatestToast()));
        assertEquals(1, activations("ZYXW9876VUTS5432"));
        // The empty string matches every body, so this counts all activation requests: one for the
        // typed code and one for the scanned one.
        assertEquals(2, activations(""));
        assertFalse(AppState.deviceActivated);
    }

    /** Opens the activation dialog from the title bar and sends a code ("" sends none). */
    private Dialog enterCode(String code) {
        // Each call clicks the title-bar button again, so it returns the newest dialog rather than
        // an earlier one.
        app.activity.findViewById(R.id.active_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_active)).setText(code);
        // An empty code skips the send button, which leaves the dialog open for the scan label.
        if (!code.isEmpty()) dialog.findViewById(R.id.bt_active).performClick();
        return dialog;
    }

    /**
     * Counts device/activate/ requests whose body contains part; an empty part counts them all.
     */
    private long activations(String part) {
        return app.server.requests().stream()
                .filter(r -> r.path.equals("device/activate/") && r.body.contains(part)).count();
    }

    @Test
    public void networkFailuresAreToldToTheUser() {
        app.launch();
        // Once the local server stops, every later request fails, so each feature's network error
        // message can be checked in turn.
        app.server.stop();
        app.type("你好");
        assertEquals(asList("我: 你好", "助手: 哎呀，很抱歉，我的网络好像出了点问题"), app.shown());
        // The update check starts here, and its failure toast is awaited later together with the
        // activation toast.
        app.activity.findViewById(R.id.nav_update).performClick();
        BluetoothMicManager.headsetName = "DaDaKit";
        BluetoothMicManager.headsetAddress = "00:11:22:33:44:55";
        // With a headset name and address set, this event opens device verification. That ends in
        // a timeout message with a retry button when the server cannot be reached.
        EventBus.getDefault().post(new MessageEvent("BluetoothDialog"));
        Dialog verify = ShadowDialog.getLatestDialog();
        waitFor(() -> texts(verify).contains("设备验证超时，请检查网络 | 重试"));
        enterCode("ABCD1234EFGH5678");
        // The two failure toasts may come in either order, so both are awaited in one condition.
        waitFor(() -> showedToast("激活失败，请检查网络") && showedToast("检查更新失败，请检查网络后重试"));
        assertFalse(AppState.deviceActivated);
    }
}
