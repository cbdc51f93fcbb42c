/*
 * Checks how AppState derives its server and endpoints from saved preferences, and how the debug
 * flag is read. A fresh AppHarness, built on a file in a TemporaryFolder, is created before each
 * test and closed after it.
 */
package com.pelledor.baiyimei;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelledor.baiyimei.storage.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // Building the harness already makes its local server the saved one: the test expects
        // AppState.init() alone to return that URL.
        app = new AppHarness(folder.newFile("replies.txt"));
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * The saved server (SERVICEIP) and the debug flag are read at start; the server-switch dialog
     * moves every endpoint to the chosen host and saves it, so the next start stays there.
     */
    @Test
    public void savedServerAndDebugFlagDriveTheEndpoints() {
        // Each endpoint is the server URL plus a fixed suffix such as bot/message/ or
        // operation/version/, so changing the server moves all of them.
        String stand = app.server.getServerUrl();
        AppState.init();
        assertEquals(stand, AppState.serverUrl);
        assertEquals(stand + "bot/message/", AppState.botUrl);
        assertEquals(stand + "operation/version/", AppState.versionUrl);
        assertFalse(AppState.debugMode);

        // commit() writes synchronously, so the flag is stored before launch runs. launch re-reads
        // it, which is why debugMode turns true without another init().
        AppState.applicationContext.getSharedPreferences("DEBUGMODEL", Context.MODE_PRIVATE)
                .edit().putBoolean("DEBUG", true).commit();
        app.launch();
        assertTrue(AppState.debugMode);

        // onFunctionClick chooses its action from the view's text, so a bare TextView with that
        // text acts like the quick-panel label.
        TextView label = new TextView(app.activity);
        label.setText("切换服务器");
        app.activity.onFunctionClick(label);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("当前服务器为：" + stand.split("/")[2], textOf(dialog, R.id.host_current));
        RadioGroup chooser = (RadioGroup) dialog.findViewById(R.id.host_chooser);
        // Checking a radio button switches every endpoint at once, with no confirm step, and the
        // dialog's current-host line follows the choice.
        chooser.check(R.id.host_product);
        assertEquals("http://prod.api.example/assistant-backend/v2/bot/message/", AppState.botUrl);
        chooser.check(R.id.host_test);
        assertEquals("http://staging.api.example/assistant-backend/v2/bot/message/", AppState.botUrl);
        assertEquals("当前服务器为：staging.api.example", textOf(dialog, R.id.host_current));

        // A second init() stands for the next start: the host chosen in the dialog was saved, and
        // the debug preference still reads true.
        AppState.init(); // next start
        assertEquals("http://staging.api.example/assistant-backend/v2/", AppState.serverUrl);
        assertEquals("http://staging.api.example/assistant-backend/v2/device/verify/", AppState.verifyUrl);
        assertTrue(AppState.debugMode);
    }

    /**
     * Finds a view in the dialog by id and returns its text. It throws if the view is missing or
     * is not a TextView.
     */
    private static String textOf(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
