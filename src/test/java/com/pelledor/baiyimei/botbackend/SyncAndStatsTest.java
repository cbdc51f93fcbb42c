/*
 * Robolectric tests of what the main screen uploads: contact names at launch and again whenever
 * the contacts change, a dialog leading to settings when contacts may not be read, and the counts
 * and actions of user operations once the screen stops. A stats upload that fails is kept in
 * user_actions.json and merged into the next one. setUp does not launch, so each test first
 * arranges its contacts, permissions or server address and only then launches.
 */
package com.pelledor.baiyimei.botbackend;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.pelledor.baiyimei.AppHarness;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.activity.SettingsActivity;
import com.pelledor.baiyimei.bluetooth.BackgroundTest;
import com.pelledor.baiyimei.bluetooth.BackgroundTest.Contacts;
import com.pelledor.baiyimei.storage.Preferences;
import com.standin.backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.pelledor.baiyimei.bluetooth.BackgroundTest.await;
import static com.pelledor.baiyimei.bluetooth.BackgroundTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncAndStatsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness app;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        app = new AppHarness(folder.newFile("replies.txt"));
        AppState.pendingBotInit = true;   // a fresh start of the app
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Returns the bodies of the requests the server received on that path.
     */
    private List<String> sent(String path) {
        return BackgroundTest.sent(app.server, path);
    }

    /** Points the app at a server that is gone, or back at the stand-in. */
    private void serverGone(boolean gone) throws Exception {
        // For 'gone', a second server is started and stopped at once, so its URL is one where
        // nothing answers. The chosen address is saved as SERVICEIP, and refreshServerConfig makes
        // the app use it.
        String url = app.server.getServerUrl();
        if (gone) {
            BackendServer dead = BackendServer.start(0, null);
            url = dead.getServerUrl();
            dead.stop();
        }
        Preferences.put("SERVICEIP", url);
        AppState.refreshServerConfig();
    }

    private void tapQuickFunction(String label) {
        app.activity.findViewById(R.id.quick_functions).performClick();
        ArrayList<View> found = new ArrayList<>();
        app.activity.findViewById(R.id.quick_functions_panel).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view with that text, and throws if the panel has none.
        found.get(0).performClick();
    }

    private void stopAndWaitForStats(int expected) {
        // Stopping the main screen triggers the stats upload. The wait ends once at least
        // 'expected' bodies have arrived, so with 0 it ends at once. The extra 300 ms lets any
        // further upload arrive before counts are checked.
        app.controller.pause().stop();
        await(() -> sent("operation/useraction/").size() >= expected);
        AppHarness.settle(300);
    }

    @Test
    public void contactsAreUploadedAtStartAndWhenTheyChange() throws Exception {
        // Registers a contacts provider under the contacts authority before launch, so the app's
        // contact queries reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        Contacts.add(context, "张三", "13800138000");
        app.launch();
        await(() -> sent("operation/contacts/").size() == 1);
        // Only names are uploaded, not numbers.
        assertEquals("[\"张三\"]", new JSONObject(sent("operation/contacts/").get(0)).getJSONArray("contacts").toString());
        // Adding a contact after launch causes a second upload carrying the full list, not just
        // the new name.
        Contacts.add(context, "李四", "13900139000");
        await(() -> sent("operation/contacts/").size() == 2);
        assertEquals("[\"张三\",\"李四\"]", new JSONObject(sent("operation/contacts/").get(1)).getJSONArray("contacts").toString());
    }

    @Test
    public void withoutContactsPermissionTheUploadDialogLeadsToSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        app.launch();
        assertEquals("上传通讯录 | 上传通讯录后，语音打电话、发短信时能更准确地识别联系人姓名。是否现在去上传？ | 忽略 | 去上传",
                dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.to_upload).performClick();
        Intent next;
        // Skips started intents that have no component, until the explicit one for the settings
        // screen.
        do next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && next.getComponent() == null);
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Nothing is uploaded while contacts cannot be read.
        assertEquals(0, sent("operation/contacts/").size());
    }

    @Test
    public void userActionsAndCountsAreUploadedWhenTheMainScreenStops() throws Exception {
        app.launch();
        tapQuickFunction("天气");
        app.type("你好");
        stopAndWaitForStats(1);
        JSONObject stats = new JSONObject(sent("operation/useraction/").get(0));
        assertEquals("{\"100\":1}", stats.getJSONObject("counts").toString());
        // The typed message is the only action, recorded as chat with source 2, and counts hold a
        // single key with the value 1.
        assertEquals("[{\"action\":\"chat\",\"value\":\"chat\",\"source\":2}]", stats.getJSONArray("actions").toString());
    }

    @Test
    public void statsOfAFailedUploadAreSavedSentWithTheNextAndNotTwice() throws Exception {
        app.launch();
        // The server becomes unreachable only after launch, so the upload that fails is the stats
        // upload at stop.
        serverGone(true);
        tapQuickFunction("百度");
        stopAndWaitForStats(0);
        // The failure is known from the app's log, and only then must the counts be on disk.
        await(() -> ShadowLog.getLogsForTag("baiyimei").stream().anyMatch(l -> l.msg.contains("UserAction failed")));
        assertTrue(new String(Files.readAllBytes(Paths.get(AppState.appDir, "user_actions.json")), "UTF-8")
                .contains("\"101\":1"));
        serverGone(false);
        app.controller.restart().resume();
        tapQuickFunction("百度");
        stopAndWaitForStats(1);
        // The upload after the server is back carries the saved count plus the new tap: 1 + 1 = 2.
        assertEquals("{\"101\":2}", new JSONObject(sent("operation/useraction/").get(0)).getJSONObject("counts").toString());
        app.controller.restart().resume();
        stopAndWaitForStats(1);
        // A further stop with no new actions does not send the saved counts again, so the total
        // stays at one upload.
        assertEquals(1, sent("operation/useraction/").size());
    }
}
