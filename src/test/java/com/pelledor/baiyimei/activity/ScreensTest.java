/*
 * Drives the app's secondary screens under Robolectric: each test either launches the main screen
 * through AppHarness and follows what it starts, or builds a screen directly, then taps views and
 * checks texts, dialogs, toasts, started intents and the requests the harness server recorded.
 * open takes the screen the app started from the application's started-activity queue and hands
 * the intent to build. build sets the activity up, records its controller in opened and lets the
 * main looper settle. tearDown closes those controllers newest first and clears the static headset
 * fields, so no test relies on screens or state left by another.
 */
package com.pelledor.baiyimei.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelledor.baiyimei.AppHarness;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.speech.BluetoothMicManager;
import com.pelledor.baiyimei.storage.Preferences;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Each test gets a fresh folder: setUp creates the harness file in it, the feedback test
     * writes its picture there, and JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Harness around the main screen and its backend server; replaced in every setUp and closed in
     * tearDown.
     */
    private AppHarness app;
    /**
     * Controllers of every activity this test built, in creation order, so tearDown can take each
     * through pause, stop and destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The harness gets a new, empty replies.txt for every test; canned chat replies are added
        // per test with app.reply before the matching text is sent.
        app = new AppHarness(folder.newFile("replies.txt"));
    }

    @After
    public void tearDown() {
        // Walking the list backwards destroys the newest screen first, the reverse of the order
        // the screens were built in.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
        // The headset name and address are static and the scan test sets them, so both are cleared
        // here to keep them out of the next test in the same JVM.
        BluetoothMicManager.headsetName = BluetoothMicManager.headsetAddress = null;
        app.close();
    }

    /** Builds the screen its caller started (waits up to 5 s for the caller to start it). */
    private <T extends Activity> T open(Class<T> type) {
        // Polls for up to 20 seconds of wall time until a started intent for type turns up.
        Intent intent = null;
        for (long end = System.currentTimeMillis() + 20000; intent == null && System.currentTimeMillis() < end; ) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An empty queue means nothing has started yet, so the looper settles 50 ms to let
            // posted work run; intents for other classes, or with no component, are taken off the
            // queue and dropped, so only the first match for type is built.
            if (next == null) AppHarness.settle(50);
            else if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) intent = next;
        }
        // Fails with the screen's simple name when the time runs out without a matching intent.
        assertNotNull(type.getSimpleName() + " not started", intent);
        return build(type, intent);
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so its views exist
        // before the test touches them; tests pass a null intent to build a screen that the app
        // did not start.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // 200 ms of settling lets work the screen posted during setup run before the test reads
        // its views.
        AppHarness.settle(200);
        return controller.get();
    }

    /** Types a line on the main screen and sends it, without waiting for a chat reply. */
    private void send(String text) {
        // Switches the main screen to text input before filling edit_text and pressing send; the
        // caller then collects the resulting screen with open.
        app.activity.findViewById(R.id.text_input).performClick();
        ((EditText) app.activity.findViewById(R.id.edit_text)).setText(text);
        app.activity.findViewById(R.id.send_text).performClick();
    }

    /**
     * Polls condition for up to 20 seconds, settling 50 ms between tries, then asserts it once
     * more so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            AppHarness.settle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if id is not a TextView, and NullPointerException if the
        // activity has no view with that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutFromDrawerShowsNameAndVersion() {
        // launch returns the main activity; clicking the drawer's about entry must start
        // AboutActivity, which open then builds.
        app.launch().findViewById(R.id.nav_about).performClick();
        assertEquals("蓝牙智能耳机 1.0", text(open(AboutActivity.class), R.id.version_text));
    }

    @Test
    public void helpFromTitleBarListsExampleRequests() {
        app.launch().findViewById(R.id.menu_button).performClick();
        ListView list = open(HelpActivity.class).findViewById(R.id.lv_help);
        // The help list must hold more than five entries, with a call request as its first.
        assertTrue(list.getCount() > 5);
        assertEquals("打电话给张三", list.getItemAtPosition(0));
    }

    @Test
    public void settingsKeepsSimChoiceAndUploadsContacts() {
        // Registers a provider under the contacts authority whose cursors have one DISPLAY_NAME
        // column and, for now, no rows.
        Rows contacts = provider(ContactsContract.AUTHORITY, ContactsContract.Contacts.DISPLAY_NAME);
        app.launch().findViewById(R.id.nav_settings).performClick();
        Activity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.rb_sim2).performClick();
        // Choosing the second SIM must update both the in-memory flag and the stored preference;
        // the preference is read with default true, so an unwritten key fails the assert.
        assertFalse(AppState.useFirstSim || Preferences.getBoolean("USE_FIRST_SIM", true));
        // A second SettingsActivity, built fresh, must restore the stored choice into its radio
        // group.
        RadioGroup reopened = build(SettingsActivity.class, null).findViewById(R.id.rg_sim);
        assertEquals(R.id.rb_sim2, reopened.getCheckedRadioButtonId());

        // Rows are read at query time, so adding the contact just before the click is enough for
        // the upload to see it.
        contacts.rows.add(new Object[]{"张三"});
        settings.findViewById(R.id.bt_upload_contacts).performClick();
        // The upload runs asynchronously; the test waits until the server has recorded a request
        // to operation/contacts/ whose JSON body lists exactly the one name.
        waitFor(() -> app.server.requests().stream().anyMatch(r -> r.path.equals("operation/contacts/")
                && r.body.contains("\"contacts\":[\"张三\"]")));
        assertEquals("联系人已上传", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webShowsUrlOrHtmlAndGoesBackAndForward() {
        // With true the second argument is loaded as an address; later, false passes HTML markup
        // to show as page data.
        WebActivity.start(RuntimeEnvironment.getApplication(), "https://m.baidu.com/", true);
        WebActivity page = open(WebActivity.class);
        WebView web = page.findViewById(R.id.web_view);
        assertEquals("https://m.baidu.com/", web.getUrl());
        // The shadow WebView keeps history only through pushEntryToHistory, so each visited URL is
        // pushed by hand before going back can reach it.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        // a link on the page opens the next page in this screen
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.baidu.com/s?word=1"));
        // After the override loaded the search page, its URL is pushed too, leaving two history
        // entries with the search page current.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        // Back must go back inside the WebView rather than close the screen.
        page.onBackPressed();
        assertEquals("https://m.baidu.com/", web.getUrl());
        // Reporting full progress must show menu_button, which here moves forward to the search
        // page again.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(page.findViewById(R.id.menu_button).isShown());
        page.findViewById(R.id.menu_button).performClick();
        assertEquals("https://m.baidu.com/s?word=1", web.getUrl());
        // The first back returns to the first page; the second has no history left and finishes
        // the activity.
        page.onBackPressed();
        page.onBackPressed();
        assertTrue(page.isFinishing());

        // Markup containing '#' and '%' must reach loadDataWithBaseURL unchanged; plain loadData
        // would give both characters special meaning.
        WebActivity.start(RuntimeEnvironment.getApplication(), "<p>菜谱 #1 100%</p>", false);
        WebView html = open(WebActivity.class).findViewById(R.id.web_view);
        assertEquals("<p>菜谱 #1 100%</p>", shadowOf(html).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void webAsksForLocationAndHandsDownloadsToSystem() {
        WebActivity.start(RuntimeEnvironment.getApplication(), "https://map.example/", true);
        WebView web = open(WebActivity.class).findViewById(R.id.web_view);
        final List<String> answers = new ArrayList<>();
        // The callback records origin and the allow flag, so the test sees what the dialog's
        // positive button answered.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://map.example",
                (origin, allow, retain) -> answers.add(origin + " " + allow));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // texts collects the dialog's visible strings; the message must name the asking origin.
        assertTrue(AppHarness.texts(prompt.getWindow().getDecorView()).contains("https://map.example 请求获取您的位置信息"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle(50);
        // Exactly one answer, allowing the origin; the retain flag is not recorded.
        assertEquals("[https://map.example true]", answers.toString());

        // The WebView does not download the file itself: it becomes an ACTION_VIEW intent for the
        // file's address, left for the system to handle.
        shadowOf(web).getDownloadListener().onDownloadStart("https://map.example/a.apk", "", "", "application/octet-stream", 10);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://map.example/a.apk", view.getDataString());
        // a phone link on the page goes to the phone app, the page stays
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        // The tel link becomes a started intent with that data, and the WebView's URL is
        // unchanged.
        assertEquals("tel:10086", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals("https://map.example/", web.getUrl());
    }

    @Test
    public void musicListOpensForSongsAndPlaysTappedSong() throws Exception {
        // Two songs, the second with an empty artist, cover both list label forms: "song -
        // artist", and the song name alone when the artist is empty.
        app.reply("放歌", "{\"result_code\":1,\"type\":\"music\",\"text_read\":\"为您播放\",\"is_dialog_end\":true,"
                + "\"slots\":{},\"data\":{\"song_list\":[{\"artist\":\"歌手甲\",\"songName\":\"歌一\",\"musicUrl\":\"http://127.0.0.1/1.mp3\"},"
                + "{\"artist\":\"\",\"songName\":\"歌二\",\"musicUrl\":\"http://127.0.0.1/2.mp3\"}]}}");
        app.launch();
        app.type("放歌");
        ListView list = open(MusicListActivity.class).findViewById(R.id.lv_music);
        assertEquals("歌一 - 歌手甲", list.getItemAtPosition(0));
        assertEquals("歌二", list.getItemAtPosition(1));
        // Tapping row 1 must start playback of that song's URL and mark the row checked.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Playback starts asynchronously, so the test polls MediaUtil instead of asserting at
        // once.
        waitFor(() -> MediaUtil.isPlayingUrl("http://127.0.0.1/2.mp3"));
        assertEquals(1, list.getCheckedItemPosition());
    }

    @Test
    public void mapLocationShowsAskedPlaceOrCurrentPosition() throws Exception {
        // Two position replies: one names a place and city, the other leaves poi empty, which the
        // screen shows as the current position with a street address.
        app.reply("天安门在哪", "{\"result_code\":1,\"type\":\"map\",\"text_read\":\"天安门在这里\",\"is_dialog_end\":true,"
                + "\"data\":{\"operation\":\"position\",\"poi\":\"天安门\",\"city\":\"北京市\"}}");
        app.reply("我在哪", "{\"result_code\":1,\"type\":\"map\",\"text_read\":\"\",\"is_dialog_end\":true,"
                + "\"data\":{\"operation\":\"position\",\"poi\":\"\",\"city\":\"北京市\"}}");
        app.launch();
        // send returns without waiting for the reply, so open collects the map screen the reply
        // starts.
        send("天安门在哪");
        Activity place = open(MapLocationActivity.class);
        assertEquals("天安门", text(place, R.id.tv_place_name));
        assertEquals("北京市", text(place, R.id.tv_city));
        send("我在哪");
        // Each position request starts a new MapLocationActivity; open takes the next one from the
        // queue.
        Activity here = open(MapLocationActivity.class);
        assertEquals("当前位置", text(here, R.id.tv_place_name));
        assertEquals("北京市东城区王府井大街255号", text(here, R.id.tv_address));
    }

    @Test
    public void navigationShowsRoute() throws Exception {
        // The navigation reply gives only the destination and cities; the screen must show the
        // start as the current position and the end as city then place.
        app.reply("导航到天安门", "{\"result_code\":1,\"type\":\"map\",\"text_read\":\"开始导航\",\"is_dialog_end\":true,"
                + "\"data\":{\"operation\":\"navigation\",\"to\":\"天安门\",\"to_city\":\"北京市\",\"from_city\":\"北京市\"}}");
        app.launch();
        app.type("导航到天安门");
        Activity navigation = open(MapNavigationActivity.class);
        assertEquals("起点：当前位置", text(navigation, R.id.tv_from));
        assertEquals("终点：北京市 天安门", text(navigation, R.id.tv_to));
    }

    @Test
    public void scanOpensFromActivationDialogWithCameraView() {
        // Sets the static headset name and address before launch; tearDown clears them again for
        // other tests.
        BluetoothMicManager.headsetName = "DaDaKit";
        BluetoothMicManager.headsetAddress = "00:11:22:33:44:55";
        app.launch().findViewById(R.id.active_button).performClick();
        // The latest dialog is the one active_button opened; its tv_active entry must start the
        // scanner screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_active).performClick();
        Activity scan = open(ScanActivity.class);
        assertTrue(scan.findViewById(R.id.zxing_barcode_scanner).isShown());
        // The status view holds the scanner library's default prompt, showing the scanner layout
        // was inflated with its defaults.
        assertEquals("Place a barcode inside the viewfinder rectangle to scan it.", text(scan, R.id.zxing_status_view));
    }

    @Test
    public void translateLanguageMenuSetsHeader() {
        // Built directly with no intent; the header must start as Chinese to English.
        TranslateActivity translate = build(TranslateActivity.class, null);
        assertEquals("中文", text(translate, R.id.title_bar_original));
        assertEquals("英文", text(translate, R.id.title_bar_translation));
        translate.findViewById(R.id.title_bar_translate).performClick();
        // The language menu is a PopupWindow, fetched from the application's shadow as the latest
        // one shown.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup rows = menu.getContentView().findViewById(R.id.language_list);
        // Row 2 reads Chinese and French; texts joins a view's strings with " | ".
        assertEquals("中文 | 法文", AppHarness.texts(rows.getChildAt(2)));
        rows.getChildAt(2).performClick();
        // Picking a row must dismiss the popup, set both header labels and change the swap icon to
        // conversion_1.
        assertFalse(menu.isShowing());
        assertEquals("中文", text(translate, R.id.title_bar_original));
        assertEquals("法文", text(translate, R.id.title_bar_translation));
        ImageView icon = translate.findViewById(R.id.title_bar_translate_icon);
        assertEquals(R.drawable.conversion_1, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void translateInputModesAndCleanDialogs() {
        TranslateActivity translate = build(TranslateActivity.class, null);
        // Text mode must show the edit box and the voice toggle and hide speech_button; clicking
        // voice_input reverses all three.
        translate.findViewById(R.id.text_input).performClick();
        assertEquals("发送", AppHarness.texts(translate.findViewById(R.id.send_text)));
        assertTrue(translate.findViewById(R.id.edit_text).isShown() && translate.findViewById(R.id.voice_input).isShown());
        assertFalse(translate.findViewById(R.id.speech_button).isShown());
        translate.findViewById(R.id.voice_input).performClick();
        assertTrue(translate.findViewById(R.id.speech_button).isShown() && translate.findViewById(R.id.text_input).isShown());
        assertFalse(translate.findViewById(R.id.edit_text).isShown());

        // menu_button opens a confirm dialog for clearing; cancel just closes it.
        translate.findViewById(R.id.menu_button).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.clean_cancel).performClick();
        assertFalse(ask.isShowing());
        translate.findViewById(R.id.menu_button).performClick();
        ask = ShadowDialog.getLatestDialog();
        // Confirm closes the question and opens a second dialog whose icon carries an animation.
        ask.findViewById(R.id.clean_confirm).performClick();
        assertFalse(ask.isShowing());
        Dialog cleaning = ShadowDialog.getLatestDialog();
        assertTrue(cleaning.isShowing() && cleaning.findViewById(R.id.translate_cleaning_icon).getAnimation() != null);
    }

    @Test
    public void feedbackSendsTextPhoneAndImagePickedFromPhone() throws Exception {
        File picture = folder.newFile("shot.png");
        // A real four-byte file listed by the media provider under DATA gives the picker exactly
        // one image and lets the upload report its size.
        Files.write(picture.toPath(), new byte[]{1, 2, 3, 4});
        Rows media = provider(MediaStore.AUTHORITY, MediaStore.Images.Media.DATA);
        media.rows.add(new Object[]{picture.getPath()});
        FeedbackActivity feedback = build(FeedbackActivity.class, null);
        feedback.findViewById(R.id.image_add_1).performClick();
        // image_add_1 starts the picker for a result; the intent is taken from the feedback
        // activity's shadow and used to build the picker by hand.
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        ImagePickerActivity picker = build(ImagePickerActivity.class, pick.intent);
        GridView grid = picker.findViewById(R.id.gv_images);
        assertEquals(1, grid.getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Passes the picker's result code and data back to the feedback screen, as the system
        // would once the picker finishes; the filled slot then shows image_del_1.
        shadowOf(feedback).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(feedback.findViewById(R.id.image_del_1).isShown());
        ((EditText) feedback.findViewById(R.id.mEditText)).setText("希望能听懂方言");
        ((EditText) feedback.findViewById(R.id.mPhone)).setText("13800138000");
        // With text, a valid phone and an image the form goes to operation/feedback/ as fields
        // text0 and text1 and one file part; the recorded file map gives file name to byte count,
        // here 4.
        feedback.findViewById(R.id.bt_send).performClick();
        // The screen finishes only after a successful upload, so finishing tells the test the
        // request completed.
        waitFor(feedback::isFinishing);
        BackendServer.Recorded upload = app.server.requests().get(0);
        assertEquals("operation/feedback/", upload.path);
        assertEquals("{text0=希望能听懂方言, text1=13800138000}", upload.texts.toString());
        assertEquals("{shot.png=4}", upload.files.toString());
        assertEquals("我们已经收到您的宝贵意见，谢谢", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackRefusesEmptyTextAndBadPhoneAndSendsWithoutPhone() {
        FeedbackActivity feedback = build(FeedbackActivity.class, null);
        EditText text = feedback.findViewById(R.id.mEditText);
        EditText phone = feedback.findViewById(R.id.mPhone);
        text.setText("  ");
        // Whitespace-only text counts as empty, so the send is refused with a toast.
        feedback.findViewById(R.id.bt_send).performClick();
        assertEquals("我们需要您的宝贵意见，请填写", ShadowToast.getTextOfLatestToast());
        text.setText(" 有杂音 ");
        // The counter reads 5 of 300 for " 有杂音 ": three characters plus two spaces, so the count
        // is taken before trimming.
        assertEquals("5/300", text(feedback, R.id.mTextNum));
        phone.setText("12345");
        // A five-digit phone is refused with a toast, and the latest dialog must not be left
        // showing.
        feedback.findViewById(R.id.bt_send).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // an image picked and deleted again is not sent
        ArrayList<String> picked = new ArrayList<>(Collections.singletonList("/sdcard/a.png"));
        // Delivers a picker result for request code 2, which fills the second image slot; deleting
        // it again leaves no image to send.
        shadowOf(feedback).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        assertTrue(feedback.findViewById(R.id.image_del_2).isShown());
        feedback.findViewById(R.id.image_del_2).performClick();
        assertFalse(feedback.findViewById(R.id.image_del_2).isShown());
        phone.setText("");
        // With no phone the form goes to operation/feedbackV2/ with only the trimmed text0 and no
        // files, and exactly one request reaches the server.
        feedback.findViewById(R.id.bt_send).performClick();
        waitFor(feedback::isFinishing);
        assertEquals(1, app.server.requests().size());
        BackendServer.Recorded upload = app.server.requests().get(0);
        assertEquals("operation/feedbackV2/", upload.path);
        assertEquals("{text0=有杂音}", upload.texts.toString());
        assertTrue(upload.files.isEmpty());
    }

    @Test
    public void feedbackNetworkErrorKeepsScreenOpen() {
        FeedbackActivity feedback = build(FeedbackActivity.class, null);
        ((EditText) feedback.findViewById(R.id.mEditText)).setText("有杂音");
        // with a phone, a server that answers with an error is no success either
        AppState.baseUrl = app.server.getServerUrl() + "down/";
        ((EditText) feedback.findViewById(R.id.mPhone)).setText("13800138000");
        // With the base URL moved under down/, the send with a phone must fail with the
        // network-error toast, leaving the screen open and the latest dialog closed.
        feedback.findViewById(R.id.bt_send).performClick();
        waitFor(() -> "网络出错，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
        ((EditText) feedback.findViewById(R.id.mPhone)).setText("");
        // Resetting the toast makes the wait below see a new toast, not the one from the first
        // attempt.
        ShadowToast.reset();
        // With the server stopped, the send without a phone fails to connect and must end the same
        // way.
        app.server.stop();
        feedback.findViewById(R.id.bt_send).performClick();
        waitFor(() -> "网络出错，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Creates a Rows provider under authority and sets its column names; rows start empty, and the
     * caller adds them to rows.
     */
    private static Rows provider(String authority, String... columns) {
        Rows provider = Robolectric.buildContentProvider(Rows.class).create(authority).get();
        provider.columns = columns;
        return provider;
    }

    /** A content provider answering every query with the given rows. */
    public static class Rows extends ContentProvider {
        /**
         * Column names for every cursor this provider returns, set by provider after create.
         */
        String[] columns;
        final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores uri, selection, arguments and order: each call builds a new cursor holding every
         * row, so rows added later show up in the next query.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }
        /**
         * The remaining operations accept any call and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
