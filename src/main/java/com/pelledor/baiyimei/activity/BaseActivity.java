/*
 * Base class for the app's activities. Each instance registers itself in AppState.activityStack on
 * create and removes itself on destroy, applies the shared theme from AppState.themeRes, and logs
 * both lifecycle steps. Runtime permission results are routed to callbacks held in
 * PermissionUtil.callbacks, keyed by request code. Subclasses supply initData and initViews, and
 * call them from their own onCreate after setContentView.
 */
package com.pelledor.baiyimei.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.audio.PermissionUtil;
import com.pelledor.baiyimei.view.customView.MyTitleBar;

/**
 * 活动类的基类
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * BaseActivity.onCreate never calls this; the subclasses shown call it before initViews.
     */
    protected abstract void initData();

    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.activityStack.add(this); //让继承的activity都加入到activityStack中
        setTheme(AppState.themeRes);
        Logger.debug("%s onCreate", getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("%s onDestroy", getClass().getSimpleName());
        // Removal mirrors the add in onCreate, so the shared stack holds only activities that have
        // not been destroyed.
        AppState.activityStack.remove(this);
    }

    //返回权限申请结果回调方法
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The callback is found by request code; an unknown code gets no callback and is only
        // logged.
        PermissionUtil.PermissionCallback callback = PermissionUtil.callbacks.get(requestCode);
        if (callback != null) {
            // Only the first result is checked, and an empty result array counts as a denial,
            // reported as onDenied(2).
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted();
            } else {
                callback.onDenied(2);
                Logger.warn("权限请求失败——用户拒绝权限, permission=%s", permissions.length > 0 ? permissions[0] : "null");
            }
            // The entry is deleted after one use, so a request code fires its callback at most
            // once.
            PermissionUtil.callbacks.delete(requestCode);
        } else {
            Logger.debug("Unknown permission request: requestCode=%s, permission=%s, result=%s",
                    requestCode, permissions.length > 0 ? permissions[0] : "null",
                    grantResults.length > 0 ? Integer.valueOf(grantResults[0]) : "null");
        }
    }

    /**
     * 标题栏：显示 title，隐藏连接状态，返回图标关闭页面
     */
    protected void initTitleBar(String title) {
        // The layout must contain R.id.title_bar as a MyTitleBar; a missing view makes the next
        // call throw.
        MyTitleBar titleBar = (MyTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(title);
        titleBar.getmConnectionStatus().setVisibility(View.GONE);
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
