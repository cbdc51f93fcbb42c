/*
 * Keeps usage statistics in memory as a JSON array of actions and a JSON object of per-key counts,
 * saves them to a file and sends them to the server. The single instance comes from Holder and
 * loads the saved file once when it is created. upload snapshots the current data and posts it;
 * only after the server confirms are exactly those actions and counts subtracted, so anything
 * added while the request is in flight is kept. All access to the shared fields goes through
 * synchronized methods, and the uploading flag keeps at most one request outstanding.
 */
package com.pelledor.baiyimei.audio;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.state.ServiceResultEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 用户操作统计：记下语音/文字请求的服务（actions）和快捷功能的点击次数（counts），
 * 存在 AppState.appDir 下的 user_actions.json，上传到 AppState.statsUrl，上传成功后清掉已上传的部分。
 */
public class UserActionStats {
    private static final String FILE_NAME = "user_actions.json";

    /**
     * Appended in order; removeUploaded relies on that order to drop the oldest entries after an
     * upload.
     */
    private JSONArray actions = new JSONArray();
    /**
     * Keys are the decimal strings of addCount's int keys, and values are running totals.
     */
    private JSONObject counts = new JSONObject();
    /**
     * Set in upload and cleared by finishUpload on both the success and the failure path.
     */
    private boolean uploading;

    public enum Holder {
        /**
         * Enum singleton: INSTANCE is created once, when Holder is first used, so the constructor
         * and load run exactly once.
         */
        INSTANCE;
        private final UserActionStats stats = new UserActionStats();

        public UserActionStats get() {
            return stats;
        }
    }

    private UserActionStats() {
        // If AppState.appDir is still null here, nothing is loaded and the instance starts empty.
        load();
    }

    public synchronized void addActions(List<ServiceResultEvent> events) {
        for (ServiceResultEvent event : events) {
            try {
                // A null value from a getter makes put leave that key out instead of storing null.
                actions.put(new JSONObject()
                        .put("action", event.getAction())
                        .put("value", event.getValue())
                        .put("source", event.getSource()));
            } catch (JSONException e) {
                Logger.error("Exceptions happens when creating JsonObject! Exception: %s", e.toString());
            }
        }
    }

    public synchronized void addCount(int key, int count) {
        String k = String.valueOf(key);
        try {
            // Adds to any existing total: addCount(5, 2) twice gives {"5":4}. A negative count
            // lowers the total.
            counts.put(k, counts.optInt(k, 0) + count);
        } catch (JSONException e) {
            Logger.error("Exceptions happens when creating JsonObject! Exception: %s", e.toString());
        }
    }

    /**
     * 把未上传的统计写到文件
     */
    public synchronized void save() {
        OutputStream out = null;
        try {
            JSONObject data = new JSONObject().put("actions", actions).put("counts", counts);
            // Rewrites the whole file with the current unsent data each time.
            out = new FileOutputStream(new File(AppState.appDir, FILE_NAME));
            out.write(data.toString().getBytes("UTF-8"));
        } catch (JSONException | IOException e) {
            Logger.error("Saving UserAction failed! Exception: %s", e.toString());
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 上传未上传的统计；没有数据或正在上传时不做事
     */
    public synchronized void upload() {
        if (uploading || (actions.length() == 0 && counts.length() == 0)) {
            return;
        }
        // actionCount and sentCounts describe what this request carries, so removeUploaded can
        // delete just that even if new entries arrive before the reply.
        final int actionCount = actions.length();
        final JSONObject sentCounts;
        String body;
        try {
            // Copied through toString, so later addCount or addActions calls change neither what
            // is sent nor what is subtracted.
            sentCounts = new JSONObject(counts.toString());
            body = new JSONObject()
                    .put("device_id", AppState.deviceId)
                    .put("actions", new JSONArray(actions.toString()))
                    .put("counts", sentCounts)
                    .toString();
        } catch (JSONException e) {
            Logger.error("Exceptions happens when creating JsonObject! Exception: %s", e.toString());
            return;
        }
        uploading = true;
        HttpUtils.postJson(AppState.statsUrl, body, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean ok = false;
                try {
                    // Success needs both a 2xx status and result_code 1 in the body. Any other
                    // reply, including a non-JSON body, keeps the data for the next upload.
                    ok = response.isSuccessful()
                            && new JSONObject(response.body().string()).optInt("result_code", -1) == 1;
                } catch (JSONException e) {
                    Logger.error("UserAction response is not in json format! Exception: %s", e.toString());
                } finally {
                    response.close();
                }
                if (ok) {
                    // Runs on an OkHttp thread. removeUploaded and finishUpload are synchronized,
                    // so they wait for any add or save still running on this object.
                    removeUploaded(actionCount, sentCounts);
                } else {
                    Logger.error("Uploading UserAction got unsuccessful response! statusCode=%s", response.code());
                }
                // Cleared only after removeUploaded, so a new upload cannot snapshot data that is
                // still being removed.
                finishUpload();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("Uploading UserAction failed! Exception: %s", e.toString());
                finishUpload();
            }
        });
    }

    private synchronized void finishUpload() {
        uploading = false;
    }

    // 去掉已上传的：前 actionCount 条操作，以及已上传的次数
    private synchronized void removeUploaded(int actionCount, JSONObject sentCounts) {
        JSONArray rest = new JSONArray();
        // Keeps the actions added after the snapshot: if 3 were sent and 5 exist now, entries 3
        // and 4 remain.
        for (int i = actionCount; i < actions.length(); i++) {
            rest.put(actions.opt(i));
        }
        actions = rest;
        Iterator<String> keys = sentCounts.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // Subtracts only the amount that was sent for each key: sent {"5":4} and now {"5":6}
            // leave {"5":2}. A key whose remainder is zero or less is dropped.
            int left = counts.optInt(k, 0) - sentCounts.optInt(k, 0);
            if (left > 0) {
                try {
                    counts.put(k, left);
                } catch (JSONException ignored) {
                }
            } else {
                counts.remove(k);
            }
        }
        // Saved right away, so a restart does not resend what the server has already taken.
        save();
    }

    private void load() {
        if (AppState.appDir == null) {
            return;
        }
        File file = new File(AppState.appDir, FILE_NAME);
        if (!file.exists()) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the file length. The loop handles short reads and stops
            // early at end of stream, and only the bytes actually read are decoded.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            JSONObject data = new JSONObject(new String(bytes, 0, read, "UTF-8"));
            JSONArray savedActions = data.optJSONArray("actions");
            JSONObject savedCounts = data.optJSONObject("counts");
            // A file missing either part keeps the empty default for that part; a corrupt file is
            // logged and both stay empty.
            if (savedActions != null) actions = savedActions;
            if (savedCounts != null) counts = savedCounts;
        } catch (IOException | JSONException e) {
            Logger.error("Loading UserAction failed! Exception: %s", e.toString());
        } finally {
            closeQuietly(in);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
