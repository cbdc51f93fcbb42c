/*
 * Robolectric tests of UpdateChecker.check against the harness's server. A newer version posts
 * 'update apk checked', saves release notes and keeps the download URL. The same version posts
 * 'already newest', and an unreachable server posts a failure toast and changes nothing. A
 * Listener on EventBus collects the messages, and await polls for them because they arrive on
 * another thread. setUp sets the current version to 3 / 1.3, clears updateUrl and deletes the
 * notes file, so every result comes from the test's own check.
 */
package com.pelledor.baiyimei.botbackend;

import com.pelledor.baiyimei.AppHarness;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.state.MessageEvent;
import com.pelledor.baiyimei.state.ToastEvent;
import com.pelledor.baiyimei.storage.AssetCopier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /** What the main screen would get: update events and failure prompts (posted on OkHttp's thread). */
    public static class Listener {
        /**
         * Copy-on-write because the HTTP thread adds items while the test thread reads and clears
         * the list.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(MessageEvent e) { got.add(e.getMessage()); }

        @Subscribe
        public void on(ToastEvent e) { got.add(e.getMessage()); }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness app;
    private final Listener listener = new Listener();
    private File notes;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness(folder.newFile("replies.txt"));
        AppState.versionCode = 3;
        AppState.versionName = "1.3";
        AppState.updateUrl = null;
        notes = new File(AppState.appDir + "update_description.txt");
        // Removed so notes from another run cannot satisfy the read below or fail the not-exists
        // check.
        notes.delete();
        EventBus.getDefault().register(listener);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(listener);
        app.close();
    }

    /** Menu "check update" with a newer version: notes saved for the dialog, download URL kept. */
    @Test
    public void newerVersionOffersUpdate() throws Exception {
        app.server.setNewestVersion(4, "1.4", "修复了蓝牙连接问题");
        UpdateChecker.check(true, true);
        await();
        assertEquals("[update apk checked]", listener.got.toString());
        // The notes are '新版本 ', the version name, a newline, then the server's description.
        assertEquals("新版本 1.4\n修复了蓝牙连接问题", AssetCopier.readText(notes.getPath()));
        assertTrue(AppState.updateUrl.endsWith("/download/app.apk"));
        // The request sends the app's current version_code, here 3.
        assertTrue(app.server.requests().get(0).body.contains("\"version_code\":3"));
    }

    /** Same version → "already newest"; server unreachable → failure prompt; neither offers an update. */
    @Test
    public void sameVersionOrServerDownOffersNoUpdate() throws Exception {
        app.server.setNewestVersion(3, "1.3", "");
        UpdateChecker.check(true, true);
        await();
        assertEquals("[already newest apk version]", listener.got.toString());

        listener.got.clear();
        app.server.stop();
        UpdateChecker.check(true, true);
        await();
        assertEquals("[检查更新失败，请检查网络后重试]", listener.got.toString());
        assertFalse(notes.exists());
        assertNull(AppState.updateUrl);
    }

    private void await() throws InterruptedException {
        // Polls every 10 ms for up to 2000 rounds (about 20 s) until something arrives, then waits
        // 100 ms more so a late second event also shows up in the exact-list checks. A timeout
        // does not fail here; the next assertion does.
        for (int i = 0; i < 2000 && listener.got.isEmpty(); i++) Thread.sleep(10);
        Thread.sleep(100);
    }
}
