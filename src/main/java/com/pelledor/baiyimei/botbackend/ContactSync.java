package com.pelledor.baiyimei.botbackend;

import android.Manifest;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.audio.HttpUtils;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.audio.PermissionUtil;
import com.pelledor.baiyimei.state.UploadContactEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 把手机联系人的名字上传到服务器，机器人据此听懂“打电话给某某”里的名字
 */
public class ContactSync {

    /**
     * 读取有电话号码的联系人名字并上传。没有读联系人权限时无法上传，
     * notifyIfDenied 为 true 时提示用户（主界面弹出“上传联系人”对话框，去设置页上传）。
     */
    public static void sync(boolean notifyIfDenied) {
        if (!PermissionUtil.hasPermission(Manifest.permission.READ_CONTACTS)) {
            Logger.warn("没有读取联系人权限，无法上传联系人");
            if (notifyIfDenied) {
                EventBus.getDefault().post(new UploadContactEvent());
            }
            return;
        }
        Set<String> names = new LinkedHashSet<>();
        Cursor cursor = AppState.applicationContext.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?", new String[]{"1"}, null);
        if (cursor == null) {
            Logger.error("读取联系人失败");
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        } finally {
            cursor.close();
        }

        JSONObject body = new JSONObject();
        try {
            body.put("device_id", AppState.deviceId)
                    .put("contacts", new JSONArray(names));
        } catch (JSONException e) {
            Logger.error("Exceptions happens when creating JsonObject! Exception: %s", e.toString());
            return;
        }
        final int count = names.size();
        HttpUtils.postJson(AppState.contactsUrl, body.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                int resultCode = -1;
                try {
                    resultCode = new JSONObject(text).optInt("result_code", -1);
                } catch (JSONException e) {
                    // 不是 JSON，按失败处理
                }
                if (response.isSuccessful() && resultCode == 1) {
                    Logger.info("已上传 %s 个联系人", count);
                } else {
                    Logger.error("上传联系人失败：statusCode=%s, response=%s", response.code(), text);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("上传联系人失败！Exception: %s", e.toString());
            }
        });
    }
}
