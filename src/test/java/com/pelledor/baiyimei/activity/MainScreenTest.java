/*
 * Walks through the main screen's features as a user runs them, on a Robolectric MainActivity
 * driven by AppHarness and a local server whose replies each test can set. The static helpers
 * resetApp, waitFor, next and texts are shared with MainScreenRulesTest. resetApp puts shared
 * static state back to a first start, and waitFor keeps letting the app run until a condition
 * holds. Tests act through views, broadcasts, EventBus events and the Microphone queue. They check
 * shown chat lines, started intents, dialogs, toasts, speech and server requests.
 */
package com.pelledor.baiyimei.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.widget.*;

import com.baidu.tts.client.SpeechSynthesizer;
import com.pelledor.baiyimei.AppHarness;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.chat.ChatMessenger;
import com.pelledor.baiyimei.model.ChatMessage;
import com.pelledor.baiyimei.speech.*;
import com.pelledor.baiyimei.state.VolumeChangeEvent;
import com.standin.Microphone;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's features, each as the user runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        resetApp();
        app = new AppHarness(folder.newFile("replies.txt"));
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** A fresh start of the app: no headset, not activated, no chat history, Baidu speech. */
    static void resetApp() {
        // These statics keep their values from one test to the next, so they are set back to a
        // first-start state. The message list and the private history list are both cleared, the
        // second by reflection.
        AppState.useNewSpeech = AppState.pendingBotInit = AppState.wakeupEnabled = true;
        AppState.isNavigating = AppState.deviceActivated = false;
        BluetoothMicManager.connectedDevice = null;
        BluetoothMicManager.headsetName = BluetoothMicManager.headsetAddress = null;
        ChatMessenger.getMessages().clear();
        ((List<?>) ReflectionHelpers.getStaticField(ChatMessenger.class, "history")).clear();
        while (Microphone.take() != null) ;
    }

    /** Lets the app run until done, for up to 20 s. */
    static void waitFor(BooleanSupplier done) {
        // Settles 50 ms per round, for up to 20 s of wall-clock time. It then asserts once more,
        // so a timeout fails with the condition still false.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            AppHarness.settle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean answered() {
        // True when the last message is not the user's own. It throws on an empty list, so call it
        // only after something was sent.
        List<ChatMessage> m = ChatMessenger.getMessages();
        return m.get(m.size() - 1).getType() != ChatMessage.TYPE_USER;
    }

    private void type(String text) {
        // Waits until a non-user message follows, so the next step sees the reply.
        app.type(text);
        waitFor(MainScreenTest::answered);
    }

    private void say(String text) {
        app.say(text);
        waitFor(MainScreenTest::answered);
    }

    private View view(int id) {
        return app.activity.findViewById(id);
    }

    static Intent next() {
        // Pops the next started activity's intent, or null; each call consumes one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String texts(Dialog dialog) {
        // A hidden dialog gives "", so polling with contains() keeps failing until the dialog
        // shows the text.
        return dialog.isShowing() ? AppHarness.texts(dialog.getWindow().getDecorView()) : "";
    }

    /** The screen started next, with its url extra, or null. */
    private static String started() {
        Intent i = next();
        // Gives "SimpleName url", for example "SettingsActivity null" when there is no url extra.
        return i == null ? null : i.getComponent().getClassName().replaceAll(".*\\.", "") + " " + i.getStringExtra("url");
    }

    private void relaunch() {
        // Only the activity is rebuilt; static state such as chat history carries over to the new
        // one.
        app.controller.pause().stop().destroy();
        app.launch();
    }

    @Test
    public void launchShowsChatScreen() {
        app.launch();
        assertTrue(view(R.id.hint_view).isShown());
        assertTrue(AppHarness.texts(view(R.id.title_bar)).contains(app.activity.getString(R.string.app_name)));
        assertTrue(view(R.id.speech_button).isShown() && view(R.id.text_input).isShown()
                && view(R.id.quick_functions).isShown());
        assertTrue(app.shown().isEmpty());
    }

    @Test
    public void typedRequestIsAnsweredAndSpoken() throws Exception {
        app.reply("今天星期几", "{\"result_code\":1,\"type\":\"chat\",\"text_read\":\"今天星期五\"}");
        app.launch();
        type("今天星期几");
        assertEquals(asList("我: 今天星期几", "助手: 今天星期五"), app.shown());
        assertTrue(SpeechSynthesizer.getSpokenTexts().contains("今天星期五"));
        assertFalse(view(R.id.hint_view).isShown());
        // a reply over 1024 GBK bytes is read in pieces that cut no character in two
        String story = "1" + new String(new char[600]).replace("\0", "山");
        app.reply("讲个故事", "{\"result_code\":1,\"type\":\"chat\",\"text_read\":\"" + story + "\"}");
        type("讲个故事");
        // The joined pieces must contain the whole story, which shows no piece lost or broke a
        // character.
        waitFor(() -> String.join("", SpeechSynthesizer.getSpokenTexts()).contains(story));
    }

    @Test
    public void spokenRequestIsAnsweredWithEitherEngine() throws Exception {
        // With no reply set, the bot answers with the request itself, so the answer line repeats
        // it.
        app.launch();
        say("讲个笑话");
        assertEquals(asList("我: 讲个笑话", "助手: 讲个笑话"), app.shown());
        assertTrue(SpeechSynthesizer.getSpokenTexts().contains("讲个笑话"));

        // Turning useNewSpeech off before relaunch moves speech output to the platform
        // TextToSpeech, which is checked through its shadow.
        AppState.useNewSpeech = false;
        relaunch();
        say("讲个笑话");
        assertEquals(asList("我: 讲个笑话", "助手: 讲个笑话"), app.shown());
        assertEquals("讲个笑话", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void wakeWordOpensMainScreenListening() {
        // The service is only created, not started; creation alone makes it listen on the
        // Microphone queue.
        ServiceController<WakeupService> wakeup = Robolectric.buildService(WakeupService.class).create();
        try {
            // The wake phrase and then a request: the service starts MainActivity, and the screen
            // hears the request said after the wake word.
            Microphone.say("泰迪宝贝");
            Microphone.say("现在几点");
            AppHarness.settle(100);
            Intent intent = next();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            // The activity is built from the service's own intent, so it sees whatever the service
            // put in it, and the harness is pointed at it.
            app.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            app.activity = app.controller.get();
            waitFor(() -> ChatMessenger.getMessages().size() == 2 && answered());
            assertEquals(asList("我: 现在几点", "助手: 现在几点"), app.shown());

            // while navigating the wake word reaches the open main screen instead
            AppState.isNavigating = true;
            Microphone.say("泰迪宝贝");
            Microphone.say("还有多远");
            waitFor(() -> ChatMessenger.getMessages().size() == 4 && answered());
            // No new activity start: the wake phrase went to the screen that was already open.
            assertNull(next());
            assertEquals(asList("我: 还有多远", "助手: 还有多远"), app.shown());
        } finally {
            wakeup.destroy();
        }
        // destroyed, or paused for recognition, before the engine reports entering: no longer listening
        WakeupService early = Robolectric.buildService(WakeupService.class).get();
        WakeupService paused = Robolectric.buildService(WakeupService.class).get();
        // Calling lifecycle methods directly lets destroy come before the engine's report that it
        // has started listening.
        early.onCreate();
        early.onDestroy();
        paused.onCreate();
        // The recognition event pauses the second service, so the wake phrase said next is left in
        // the queue.
        EventBus.getDefault().post(com.pelledor.baiyimei.state.SpeechRecognitionEvent.configure(true));
        Microphone.say("泰迪宝贝");
        AppHarness.settle(100);
        paused.onDestroy();
        // The phrase is still queued, so neither service read it.
        assertEquals("泰迪宝贝", Microphone.take());
    }

    @Test
    public void headsetButtonNeedsActivatedDevice() {
        app.launch();
        // A connected device is set directly so the media-button press counts as coming from a
        // headset.
        BluetoothMicManager.connectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // An ordered broadcast reaches the screen's media-button receiver the way a headset key
        // press does.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(press, null);
        AppHarness.settle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("蓝牙设备未激活，无法控制手机", shadowOf(dialog).getMessage().toString());
        // the press armed nothing: the headset's next SCO connect opens no voice dialog and sends nothing
        ((AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE)).setBluetoothScoOn(true);
        Microphone.say("现在几点");
        app.activity.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        // Drains earlier lines so only what follows the SCO connect is checked.
        app.shown();
        AppHarness.settle(3000);
        // The latest dialog is still the refusal, so no voice dialog opened.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(app.shown().isEmpty());
        assertFalse(app.server.requests().stream().anyMatch(r -> r.body.contains("现在几点")));
    }

    @Test
    public void deviceVerificationIsRefused() {
        // A saved headset name and address make launch start device verification. Its request
        // carries the name, and the server refuses it.
        BluetoothMicManager.headsetName = "DaDaKit";
        BluetoothMicManager.headsetAddress = "00:11:22:33:44:55";
        app.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> texts(dialog).contains("设备验证失败"));
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("device/verify/")
                && r.body.contains("\"name\":\"DaDaKit\"")));
        assertFalse(AppState.deviceActivated);
        dialog.findViewById(R.id.button).performClick();
        assertFalse(dialog.isShowing());
        // an answer that is no JSON (an empty error page) ends the wait with a retry button
        AppState.verifyUrl = app.server.getServerUrl() + "down/";
        app.activity.activateDevice();
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor(() -> texts(again).contains("设备验证超时，请检查网络 | 重试"));
        assertFalse(AppState.deviceActivated);
    }

    @Test
    public void quickFunctionLabelsDoWhatTheySay() {
        // The city feeds the ticket searches without its trailing 市, so both query strings end
        // with 北京.
        AppState.currentCity = "北京市";
        app.launch();
        // Drains launch output so the hint check below sees only what the taps produced.
        app.shown();
        assertEquals("WebActivity https://m.baidu.com/s?word=天气", tap("天气"));
        assertEquals("WebActivity https://m.baidu.com/", tap("百度"));
        assertEquals("WebActivity http://fanyi.baidu.com/", tap("翻译"));
        assertTrue(tap("火车票").endsWith("startStation=北京"));
        assertTrue(tap("飞机票").endsWith("startCity=北京"));
        assertEquals("MapLocationActivity null", tap("我的位置"));
        // Calendar, alarm and calculator start nothing because no such app is installed; each
        // posts a hint line instead.
        assertNull(tap("日程"));
        assertNull(tap("闹钟"));
        assertNull(tap("计算"));
        assertEquals(asList("我: 我的位置", "提示: 您没有安装日历应用", "提示: 您没有安装闹钟应用",
                "提示: 很抱歉，没有找到应用\"计算器\""), app.shown());
        // The restaurant label sends a chat request instead of opening a screen, and the quick
        // panel closes.
        assertNull(tap("餐馆"));
        waitFor(MainScreenTest::answered);
        assertTrue(app.shown().contains("我: 附近餐馆"));
        assertFalse(view(R.id.quick_functions_panel).isShown());
        // Outside debug mode the panel has no server-switch label.
        assertEquals("no label", tap("切换服务器"));

        AppState.debugMode = true;
        assertNull(tap("切换服务器"));
        // In debug mode the switch opens its dialog, and the dialog's current-host text comes
        // first among the shown lines.
        assertTrue(app.shown().get(0).contains("当前服务器为：127.0.0.1:" + app.server.getPort()));
        AppState.debugMode = false;
    }

    /** Opens the quick panel and taps the label; returns the screen it started. */
    private String tap(String label) {
        // Reopens the panel before every tap, since some labels close it. Returns "no label" when
        // the label is missing and null when the tap started no activity.
        view(R.id.quick_functions).performClick();
        View v = find((ViewGroup) view(R.id.quick_functions_panel), label);
        if (v != null) v.performClick();
        AppHarness.settle(100);
        return v == null ? "no label" : started();
    }

    private static View find(ViewGroup group, String label) {
        // Depth-first search for a TextView whose text equals label. A child group that holds a
        // match is searched twice: once to test it and once to return the match.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup && find((ViewGroup) v, label) != null) return find((ViewGroup) v, label);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        }
        return null;
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        app.launch();
        app.shown();
        view(R.id.nav_settings).performClick();
        // started() pops each intent, so every check sees only the start its own tap caused.
        assertEquals("SettingsActivity null", started());
        view(R.id.nav_feedback).performClick();
        assertEquals("FeedbackActivity null", started());
        view(R.id.nav_about).performClick();
        assertEquals("AboutActivity null", started());
        view(R.id.nav_share).performClick();
        Intent share = next();
        // Sharing starts a chooser that wraps the actual send intent, which carries the share
        // text.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(app.activity.getString(R.string.share_text),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        view(R.id.nav_update).performClick();
        // With no newer version on the server, the check ends in a toast naming the current
        // version, 1.0.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(asList("提示: 当前已是最新版本（1.0）"), app.shown());

        // Publishing version 2 makes the check show a dialog with the new version's name and
        // notes.
        app.server.setNewestVersion(2, "2.0", "修复了一些问题");
        view(R.id.nav_update).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog).contains("新版本 2.0 | 修复了一些问题"));
        ComponentName browser = new ComponentName("com.example.browser", "Browser"); // a browser is installed
        // Registering an activity for http VIEW intents gives the confirm button somewhere to send
        // the download; the intent's URL ends with the APK path.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        dialog.findViewById(R.id.confirm).performClick();
        Intent download = next();
        assertTrue(download.getDataString().endsWith("/download/app.apk"));
    }

    @Test
    public void pullToRefreshBringsBackOlderMessages() throws Exception {
        app.launch();
        // Six exchanges make 12 messages. After relaunch only the newest 10 are loaded, and one
        // refresh brings back the other two, starting from 消息0.
        for (int i = 0; i < 6; i++) type("消息" + i);
        relaunch();
        assertEquals(10, ChatMessenger.getMessages().size());
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(R.id.swipe_refresh_layout);
        // The listener is read from its private field so a refresh can run without a swipe
        // gesture.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "mListener");
        refresh.setRefreshing(true);
        listener.onRefresh();
        AppHarness.settle(100);
        assertEquals(12, ChatMessenger.getMessages().size());
        assertEquals("消息0", ChatMessenger.getMessages().get(0).getText());
        assertFalse(refresh.isRefreshing());
        app.shown();
        // A second refresh finds nothing older and posts a hint line instead.
        listener.onRefresh();
        AppHarness.settle(100);
        assertEquals(asList("提示: 已经没有更多消息记录"), app.shown());
    }

    @Test
    public void musicBarPlaysPausesSeeksAndStops() throws Exception {
        // The song URL points at the local server, so the player streams it from there.
        app.reply("播放歌曲", "{\"result_code\":1,\"type\":\"music\",\"text_read\":\"为您播放小河\",\"slots\":{},\"data\":"
                + "{\"song_list\":[{\"musicUrl\":\"" + app.server.getServerUrl() + "a.mp3\",\"artist\":\"歌手\",\"songName\":\"小河\"}]}}");
        app.launch();
        // each player is called only in the states the platform allows
        ShadowMediaPlayer.setCreateListener((p, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        type("播放歌曲");
        waitFor(() -> view(R.id.rl_top_music).isShown() && MediaUtil.isPlayingNow());
        // The bar reads title | artist | elapsed | total, and the test expects a total of 03:00.
        assertTrue(AppHarness.texts(view(R.id.rl_top_music)).matches("小河 \\| 歌手 \\| \\d\\d:\\d\\d \\| 03:00"));
        // The play button toggles; the icon is awaited separately because it can change after the
        // playing state does.
        touch(R.id.play_state_top);
        assertFalse(MediaUtil.isPlayingNow());
        ImageView state = (ImageView) view(R.id.play_state_top);
        waitFor(() -> shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.msg_music_play);
        String paused = progress();
        touch(R.id.play_state_top);
        assertTrue(MediaUtil.isPlayingNow());
        // mm:ss strings of equal length compare like the times they show, so a greater string
        // means playback moved on.
        waitFor(() -> progress().compareTo(paused) > 0);

        SeekBar seek = (SeekBar) view(R.id.seek_bar_top);
        // Calling the listener with fromUser true seeks to 60000 ms, so the progress then starts
        // with 01:0.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 60000, true);
        waitFor(() -> progress().startsWith("01:0"));
        // the headset's mic opens: the song goes on where it was
        BluetoothMicManager.connectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothMicManager.startMic();
        waitFor(() -> MediaUtil.isPlayingNow() && progress().startsWith("01:0"));
        touch(R.id.play_stop_top);
        assertFalse(MediaUtil.isPlayingNow());
        assertFalse(view(R.id.rl_top_music).isShown());
    }

    private String progress() {
        return ((TextView) view(R.id.play_progress_top)).getText().toString();
    }

    private void touch(int id) {
        // Sends only an ACTION_UP at (0, 0), which these controls take as a tap, then lets the app
        // settle for 100 ms.
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppHarness.settle(100);
    }

    /**
     * Back closes one thing per press, in order: the drawer before the quick panel, the panel
     * before recognition, then speech. Only with nothing open does a first press show the exit
     * hint and a second finish the activity.
     */
    @Test
    public void backKeyClosesInOrderThenExitsOnDoublePress() throws Exception {
        app.launch();
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        View panel = view(R.id.quick_functions_panel);
        view(R.id.quick_functions).performClick();
        drawer.openDrawer(Gravity.START, false);
        app.activity.onBackPressed();
        // Each computeScroll advances the drawer's closing animation one frame; at most 30 frames
        // are tried.
        for (int i = 0; i < 30 && drawer.isDrawerOpen(Gravity.START); i++) {
            drawer.computeScroll(); // a frame of the closing animation
            AppHarness.settle(50);
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(panel.isShown());

        view(R.id.speech_button).performClick();
        view(R.id.quick_functions).performClick();
        app.activity.onBackPressed();
        assertFalse(panel.isShown());
        assertTrue(RecognitionManager.getInstance().isRecognizing());
        app.activity.onBackPressed();
        assertFalse(RecognitionManager.getInstance().isRecognizing());

        // Sends a typed request so a reply gets spoken for the back key to interrupt.
        view(R.id.text_input).performClick();
        ((TextView) view(R.id.edit_text)).setText("你好");
        view(R.id.send_text).performClick();
        // one task at a time until the reply is spoken
        for (long end = System.currentTimeMillis() + 20000; !BaiduSpeechSynthesizer.getInstance().isSpeaking()
                && System.currentTimeMillis() < end; Thread.sleep(5)) {
            // Running one task at a time stops as soon as speaking starts, before the reply could
            // finish on its own.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(BaiduSpeechSynthesizer.getInstance().isSpeaking());
        app.activity.onBackPressed();
        // Back while speaking stops the speech, and the activity stays open.
        assertFalse(BaiduSpeechSynthesizer.getInstance().isSpeaking());

        // Drains lines so only the exit hint is seen next.
        app.shown();
        app.activity.onBackPressed();
        assertEquals(asList("提示: " + app.activity.getString(R.string.exit_hint)), app.shown());
        assertFalse(app.activity.isFinishing());
        app.activity.onBackPressed();
        // The second press finishes the activity.
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void voiceDialogShowsVolumeAndCancels() {
        app.launch();
        view(R.id.speech_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(view(R.id.bt_cancel).isShown());
        EventBus.getDefault().post(VolumeChangeEvent.configure(250));
        // With the default engine the level is 250*6000/500+3000 = 6000.
        assertEquals(250 * 6000 / 500 + 3000,
                ((ImageView) dialog.findViewById(R.id.voice_volume)).getDrawable().getLevel());

        // Cancel closes the dialog, hides its own button and stops recognition.
        view(R.id.bt_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(view(R.id.bt_cancel).isShown());
        assertFalse(RecognitionManager.getInstance().isRecognizing());
    }
}
