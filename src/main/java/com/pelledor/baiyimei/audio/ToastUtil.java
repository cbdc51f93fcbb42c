/*
 * Shows a Toast from any thread by posting it to the main looper, using the application context so
 * no Activity is needed.
 */
package com.pelledor.baiyimei.audio;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelledor.baiyimei.AppState;

/**
 * 在任意线程显示 Toast：统一投递到主线程。
 */
public class ToastUtil {
    /**
     * Bound to the main looper when the class loads, so posts from OkHttp callbacks or other
     * background threads run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(final String text, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppState.applicationContext, text, duration).show();
            }
        });
    }
}
