package com.pelledor.baiyimei.botbackend;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.audio.HttpUtils;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.state.MessageEvent;
import com.pelledor.baiyimei.state.ToastEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 检查新版本：把当前版本发给服务器，服务器回复最新版本号、更新说明和下载地址。
 * 有新版本时更新说明写入 AppState.appDir/update_description.txt（第一行标题，其余为内容），
 * 下载地址存入 AppState.updateUrl，再通知主界面弹出更新对话框。
 */
public class UpdateChecker {

    /**
     * manual：用户在菜单里点“检查更新”（true），或自动检查（false）。
     * 有新版本时手动检查发 "update apk checked"，自动检查发 "update apk"
     * （用户在更新对话框点过“忽略”后自动检查不再提示）。
     * reportResult：没有可更新的版本时也告诉用户——已是最新版本发 "already newest apk version"，
     * 检查失败提示“检查更新失败”。
     */
    public static void check(final boolean manual, final boolean reportResult) {
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", AppState.deviceId)
                    .put("version_code", AppState.versionCode)
                    .put("version_name", AppState.versionName);
        } catch (JSONException e) {
            Logger.error("Exceptions happens when creating JsonObject! Exception: %s", e.toString());
            return;
        }
        HttpUtils.postJson(AppState.versionUrl, body.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                JSONObject data = null;
                if (response.isSuccessful()) {
                    try {
                        JSONObject json = new JSONObject(text);
                        if (json.optInt("result_code", -1) == 1) {
                            data = json.optJSONObject("data");
                        }
                    } catch (JSONException e) {
                        // 不是 JSON，按失败处理
                    }
                }
                if (data == null) {
                    Logger.error("检查更新失败：statusCode=%s, response=%s", response.code(), text);
                    onFailed(reportResult);
                    return;
                }
                int newestCode = data.optInt("version_code", 0);
                if (newestCode > AppState.versionCode) {
                    writeDescription(data.optString("title"), data.optString("content"));
                    AppState.updateUrl = data.optString("url");
                    Logger.info("发现新版本：%s (%s)", data.optString("version_name"), newestCode);
                    if (manual) {
                        EventBus.getDefault().post(new MessageEvent("update apk checked"));
                    } else if (AppState.showUpdateOnStart) {
                        EventBus.getDefault().post(new MessageEvent("update apk"));
                    }
                } else if (reportResult) {
                    EventBus.getDefault().post(new MessageEvent("already newest apk version"));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("检查更新失败！Exception: %s", e.toString());
                onFailed(reportResult);
            }
        });
    }

    private static void onFailed(boolean reportResult) {
        if (reportResult) {
            EventBus.getDefault().post(ToastEvent.configure("检查更新失败，请检查网络后重试"));
        }
    }

    /**
     * 主界面的更新对话框读这个文件：第一行标题，其余为内容
     */
    private static void writeDescription(String title, String content) {
        File file = new File(AppState.appDir + "update_description.txt");
        Writer writer = null;
        try {
            file.getParentFile().mkdirs();
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(title + "\n" + content);
        } catch (IOException e) {
            Logger.error("写入更新说明出错：%s", e.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger.error("写入更新说明出错：%s", e.toString());
                }
            }
        }
    }
}
