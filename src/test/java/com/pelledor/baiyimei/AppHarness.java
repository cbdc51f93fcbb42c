/*
 * Drives the app under Robolectric from end to end. The constructor starts the backend server on
 * the replies file, points the app at it and sets the device state; launch then builds
 * MainActivity and startServices starts the services it requested. type and say feed input and
 * wait in awaitReply until ChatMessenger holds a bot message after the newest user message, and
 * shown reports what appeared since its previous call through three counters. close tears down the
 * activity, then the services, drains the looper and stops the server.
 */
package com.pelledor.baiyimei;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledor.baiyimei.activity.MainActivity;
import com.pelledor.baiyimei.chat.ChatMessenger;
import com.pelledor.baiyimei.model.ChatMessage;
import com.pelledor.baiyimei.storage.Preferences;
import com.standin.Microphone;
import com.standin.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: the backend stand-in, the device's settings (Bluetooth on, a
 * duration for any media URL), the main screen built through the manifest, and a user who types,
 * speaks and reads what the screen shows. Used by the start command and the tests.
 */
public class AppHarness {
    public final BackendServer server;
    public final File replies;
    /**
     * Both stay null until launch; close checks controller so it works on a harness that never
     * launched.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * Kept so close can destroy every service startServices created.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Counts of messages, toasts and dialogs already returned by shown, so each call reports only
     * new ones.
     */
    private int shownMessages;
    private int shownToasts;
    private int shownDialogs;

    public AppHarness(File replies) throws IOException {
        this.replies = replies;
        server = BackendServer.start(0, replies);
        // The server URL goes into the preferences before AppState.refreshServerConfig is called,
        // so a refresh that reads them picks it up.
        Preferences.put("SERVICEIP", server.getServerUrl());
        AppState.refreshServerConfig();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Grants every permission the manifest requests, so the app's permission checks pass
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requestedPermissions());
        // Every media source reports a duration of 180000 ms, three minutes, and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    /** The permissions the manifest asks for: the user allows each one. */
    static String[] requestedPermissions() {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the replies file: message, tab, reply JSON on each line. */
    public void reply(String message, String replyJson) throws IOException {
        // Each call appends one line and creates the file if needed, so a message or reply
        // containing a tab or newline would not stay one entry.
        Files.write(replies.toPath(), (message + "\t" + replyJson + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    public MainActivity launch() {
        // setup takes the activity through create, start and resume until it is visible; the
        // following 300 ms let its posted work run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle(300);
        return activity;
    }

    /** Starts the services the app has asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public void startServices() throws ClassNotFoundException {
        // Drains the queue of started-service intents; each is returned once, so a later call
        // starts only services requested since.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Requires an explicit intent, since the class name comes from its component.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each service gets onCreate and then onStartCommand with flags 0 and start id 1.
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
        settle(100);
    }

    /** Types a line into the message field and sends it, then waits for the answer. */
    public void type(String text) {
        // Taps text_input first, as a user would, before filling edit_text.
        activity.findViewById(R.id.text_input).performClick();
        ((EditText) activity.findViewById(R.id.edit_text)).setText(text);
        activity.findViewById(R.id.send_text).performClick();
        awaitReply();
    }

    /** Makes text the next utterance the recognizer hears and taps the speech button. */
    public void say(String text) {
        Microphone.say(text);
        activity.findViewById(R.id.speech_button).performClick();
        awaitReply();
    }

    /** Runs the main looper until a bot message follows the newest user message, or 20 s pass. */
    public void awaitReply() {
        // The limit is wall-clock time, not looper time; when no reply comes the method simply
        // returns after about 20 s, and shown then holds no bot answer.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !answered()) {
            settle(50);
        }
        // A further 300 ms lets the UI work that follows the reply run before the caller looks.
        settle(300);
    }

    private boolean answered() {
        List<ChatMessage> messages = ChatMessenger.getMessages();
        // Scans back to the newest user message: [user, bot] gives true, [bot, user] gives false,
        // and a list with no user message gives false.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getType() == ChatMessage.TYPE_USER) return i < messages.size() - 1;
        }
        return false;
    }

    /** Lets the given time pass on the main looper while background threads run. */
    public static void settle(long millis) {
        // Advances in 50 ms steps, rounding up: settle(120) runs steps at t = 0, 50 and 100, 150
        // ms of looper time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // idleFor only moves the looper's clock; the short real sleep gives background
                // threads, such as calls to the server, time to finish.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps going, so the full time still passes on
                // the looper.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** What the user has been shown since the last call: chat messages, toasts and dialogs. */
    public List<String> shown() {
        List<String> out = new ArrayList<>();
        List<ChatMessage> messages = ChatMessenger.getMessages();
        // If the message list has shrunk, for example after being cleared, reporting starts again
        // from its first message.
        if (shownMessages > messages.size()) shownMessages = 0;
        for (; shownMessages < messages.size(); shownMessages++) {
            ChatMessage m = messages.get(shownMessages);
            // Data is appended after a space only when it is non-empty.
            out.add((m.getType() == ChatMessage.TYPE_USER ? "我: " : "助手: ") + m.getText()
                    + (m.getData() != null && m.getData().length() > 0 ? " " + m.getData() : ""));
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; shownToasts < toasts.size(); shownToasts++) {
            // The toast's text is read by reflection from the shadow's "text" field.
            out.add("提示: " + ReflectionHelpers.getField(shadowOf(toasts.get(shownToasts)), "text"));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; shownDialogs < dialogs.size(); shownDialogs++) {
            Dialog dialog = dialogs.get(shownDialogs);
            // Dialogs already dismissed are counted but not reported.
            if (dialog.isShowing()) out.add("对话框: " + texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    /** The visible texts in a view tree, joined by " | ". */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so none of its texts are
        // collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts come out depth-first in child order, and empty TextViews add no separator.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    public void close() {
        // Runs the lifecycle in the order the system would: pause, then stop, then destroy.
        if (controller != null) controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services) service.destroy();
        // lets EventBus deliveries still queued for the main thread run before the looper is reset
        settle(100);
        // Stopped last, after the activity and services are gone and the looper has drained.
        server.stop();
    }
}
