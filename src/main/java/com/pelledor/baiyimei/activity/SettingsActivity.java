/*
 * Lets the user choose which SIM card calls and texts use, and upload contacts on demand. The SIM
 * choice is shown from AppState.useFirstSim. Every change is written both to that field and to the
 * USE_FIRST_SIM preference, which AppState.init reads on the next launch. The upload button asks
 * for READ_CONTACTS through PermissionUtil and calls ContactSync.sync(true) only when the
 * permission is granted.
 */
package com.pelledor.baiyimei.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.audio.PermissionUtil;
import com.pelledor.baiyimei.botbackend.ContactSync;
import com.pelledor.baiyimei.storage.Preferences;

/**
 * 设置页面：选择打电话、发短信使用的SIM卡，上传联系人
 */
public class SettingsActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        // 从应用上下文启动时需要新任务
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initData();
        initViews();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initViews() {
        initTitleBar("设置");

        RadioGroup simGroup = (RadioGroup) findViewById(R.id.rg_sim);
        // The initial button is checked before the listener is attached, so showing the screen
        // does not write the preference again.
        simGroup.check(AppState.useFirstSim ? R.id.rb_sim1 : R.id.rb_sim2);
        simGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than rb_sim1 selects the second SIM.
                AppState.useFirstSim = checkedId == R.id.rb_sim1;
                Preferences.put("USE_FIRST_SIM", AppState.useFirstSim);
            }
        });

        // The activity itself receives this click, so the button id must stay in onClick's switch.
        findViewById(R.id.bt_upload_contacts).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_upload_contacts:
                // 先取得读联系人权限，否则 ContactSync 只会再次提示去设置页上传
                PermissionUtil.requestPermission(Manifest.permission.READ_CONTACTS, new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // The toast below follows this call directly and does not depend on any
                        // result from it.
                        ContactSync.sync(true);
                        Toast.makeText(SettingsActivity.this, "联系人已上传", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onDenied(int type) {
                        Toast.makeText(SettingsActivity.this, "缺少读取联系人权限，请允许该权限", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }
}
