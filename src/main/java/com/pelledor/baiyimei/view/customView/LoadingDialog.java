/*
 * Keeps one voice-input dialog per screen in two static fields. create builds a new dialog when
 * none exists or when the Context differs from the one the cached dialog was built for, and
 * otherwise returns the cached one. The constructor makes the window title-less, transparent and
 * undimmed, and lets touches outside and key events pass to the screen beneath. release dismisses
 * a showing dialog and clears both fields, so the next create builds a fresh one.
 */
package com.pelledor.baiyimei.view.customView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelledor.baiyimei.R;

/**
 * 语音输入时浮在屏幕中间的对话框：麦克风与音量条（voice_volume，按 level 显示音量，基准 3000），
 * 上滑取消提示。每个界面共用一个实例：create 对同一个 Context 返回同一个对话框，release 丢弃它。
 * 对话框不抢焦点也不拦截框外的点击，界面上的“取消”“点击完成”按钮和返回键在它显示时仍可用。
 */
public class LoadingDialog extends Dialog {
    private static LoadingDialog instance;
    private static Context owner;

    private LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        // The back key does not cancel the dialog; with the window also not focusable, key events
        // reach the screen instead.
        setCancelable(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        ((ImageView) findViewById(R.id.voice_volume)).setImageLevel(3000);
    }

    public static LoadingDialog create(Context context) {
        // Compared by identity: two screens calling create in turn each get a newly built dialog,
        // and the one built for the other screen is dropped.
        if (instance == null || owner != context) {
            instance = new LoadingDialog(context);
            owner = context;
        }
        return instance;
    }

    public static void release() {
        if (instance != null && instance.isShowing()) {
            instance.dismiss();
        }
        instance = null;
        owner = null;
    }
}
