/*
 * Sends the app's HTTP requests on one shared OkHttp client: JSON posts, plain GETs, a keyword
 * search GET, multipart image uploads and the activation request. Every call is enqueued
 * asynchronously, so results arrive only through the given Callback. activate builds its body from
 * AppState and the headset fields, posts it through postJson, and reports the outcome only as a
 * ToastEvent on the EventBus.
 */
package com.pelledor.baiyimei.audio;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.speech.BluetoothMicManager;
import com.pelledor.baiyimei.state.ToastEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求：共用一个 OkHttpClient，全部异步，回调在 OkHttp 的线程上
 */
public class HttpUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by every method, so all requests reuse one connection pool and one dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * POST JSON 文本
     */
    public static void postJson(String url, String json, Callback callback) {
        // This RequestBody.create overload encodes the text in the media type's charset, here
        // UTF-8.
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * POST JSON 文本，同 postJson；flags 目前没有调用方用到
     */
    public static void post(String url, String json, Callback callback, boolean... flags) {
        postJson(url, json, callback);
    }

    /**
     * GET 请求
     */
    public static void enqueue(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /**
     * GET 搜索页，关键词作为查询参数 q（菜谱搜索页 search.php?q=关键词）
     */
    public static void searchPage(String url, String keyword, Callback callback) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // HttpUrl.parse returns null for malformed or non-http(s) URLs. That failure is reported
        // at once on the caller's thread with a null Call, not on an OkHttp thread.
        if (httpUrl == null) {
            callback.onFailure(null, new IOException("Bad url: " + url));
            return;
        }
        // addQueryParameter percent-encodes the keyword, so Chinese text or spaces need no
        // encoding by the caller. The parameter is appended after any query already in url.
        HttpUrl pageUrl = httpUrl.newBuilder().addQueryParameter("q", keyword).build();
        client.newCall(new Request.Builder().url(pageUrl).build()).enqueue(callback);
    }

    /**
     * multipart 表单上传：文字部分 text0..text{textCount-1}，图片文件 file0..file{fileCount-1}（保留文件名）
     */
    public static void upload(String url, String[] texts, int textCount, ArrayList<String> files, int fileCount,
                              Callback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // texts must hold at least textCount entries and files at least fileCount. Part names
        // count from 0, so two texts and one image give text0, text1 and file0.
        for (int i = 0; i < textCount; i++) {
            builder.addFormDataPart("text" + i, texts[i]);
        }
        for (int i = 0; i < fileCount; i++) {
            File file = new File(files.get(i));
            // The type is guessed from the file extension. Anything that is not an image type,
            // including an unknown extension, is sent as image/jpeg: "a.png" gives image/png,
            // "a.dat" gives image/jpeg.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (type == null || !type.startsWith("image/")) {
                type = "image/jpeg";
            }
            builder.addFormDataPart("file" + i, file.getName(), RequestBody.create(MediaType.parse(type), file));
        }
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * 提交激活码，把服务器返回的 message 提示给用户（ToastEvent 事件，MainActivity 显示）。
     * 这里不改变设备的激活状态。
     */
    public static void activate(String code) {
        JSONObject body = new JSONObject();
        // On a JSON error nothing is posted and no toast is shown; only the log records it.
        try {
            body.put("device_id", AppState.deviceId)
                    .put("code", code)
                    .put("address", BluetoothMicManager.headsetAddress)
                    .put("name", BluetoothMicManager.headsetName);
        } catch (JSONException e) {
            Logger.error("Exceptions happens when creating JsonObject! Exception: %s", e.toString());
            return;
        }
        postJson(AppState.activateUrl, body.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String message = null;
                try {
                    // The body is read before the status is checked, so it is consumed either way.
                    // close in finally releases the connection even when parsing fails.
                    String text = response.body().string();
                    if (response.isSuccessful()) {
                        // With a null fallback, a missing key gives null, while a JSON null value
                        // comes back as "null"; PhoneUtils.isEmpty treats both as empty.
                        message = new JSONObject(text).optString("message", null);
                    } else {
                        Logger.error("Activation got unsuccessful response! statusCode=%s", response.code());
                    }
                } catch (JSONException e) {
                    Logger.error("Activation response is not in json format! Exception: %s", e.toString());
                } finally {
                    response.close();
                }
                // A non-2xx status, malformed JSON or a missing message all fall back to the
                // generic server-error text.
                if (PhoneUtils.isEmpty(message)) {
                    message = "激活失败，服务器数据异常，请稍后再试";
                }
                EventBus.getDefault().post(ToastEvent.configure(message));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("Activation failed! Exception: %s", e.toString());
                // Network-level failures get their own message, separate from server-side errors.
                EventBus.getDefault().post(ToastEvent.configure("激活失败，请检查网络"));
            }
        });
    }
}
