/*
 * Drives the whole app from a terminal. main runs the one test through JUnitCore, so Robolectric
 * builds the Android runtime, and the process exits with 0 only if that test passed. The test
 * launches the app through AppHarness and starts its services. It then feeds standard input one
 * line at a time and prints what the screen shows after each line. When input ends, it draws the
 * decor view into a bitmap, saves it as a PNG and closes the harness.
 */
package com.pelledor.baiyimei;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The start command: runs the app under Robolectric, its host here, against the backend stand-in.
 * Each line of standard input is typed and sent; "say TEXT" is heard by the recognizer after a tap
 * on the speech button. Prints what the screen shows and writes target/screenshot.png at the end.
 * The replies file for the bot stand-in comes from -Dreplies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    public static void main(String[] args) {
        // Runs the class's test in this process. Each failure's stack trace goes to stderr, and
        // the exit code alone tells a calling script whether the session completed.
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Writes straight to file descriptor 1 as UTF-8 with autoflush. Chinese text then prints
        // intact whatever the default charset is, and each line appears as soon as it is printed.
        PrintStream out = new PrintStream(new FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
        String replies = System.getProperty("replies");
        // Without -Dreplies an empty temporary file is created, so the harness starts from an
        // empty replies file.
        AppHarness app = new AppHarness(replies == null ? File.createTempFile("replies", ".txt") : new File(replies));
        app.launch();
        app.startServices();
        app.shown().forEach(out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Blank or whitespace-only lines are skipped, and nothing is printed for them.
            if (line.trim().isEmpty()) continue;
            // substring(4) drops the "say " prefix, so "say 你好" is heard as "你好". The match is
            // exact, so " say x" or "Say x" is typed as text.
            if (line.startsWith("say ")) app.say(line.substring(4));
            else app.type(line);
            app.shown().forEach(out::println);
        }
        View screen = app.activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the qualifier sets to a 360dp by
        // 640dp screen at xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels because the class runs in Robolectric's native graphics mode.
        // The target directory must already exist, or FileOutputStream throws.
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (OutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        out.println("截图: " + png.getAbsolutePath());
        app.close();
    }
}
