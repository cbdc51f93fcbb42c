/*
 * Turns a speech-recognition result in JSON into plain text by joining the first candidate word of
 * each segment.
 */
package com.pelledor.baiyimei.audio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 讯飞听写结果处理
 */
public class TextUtil {

    /**
     * 讯飞结果 JSON {"ws":[{"cw":[{"w":"..."}]}]}：取每个 ws 的第一个候选词拼成文本。
     * 不是这种 JSON 时返回 ""。
     */
    public static String cleanText(String json) {
        StringBuilder sb = new StringBuilder();
        if (json == null) {
            return "";
        }
        try {
            // A JSON object without a "ws" array gives "". Malformed JSON is logged and also gives
            // "".
            JSONArray ws = new JSONObject(json).optJSONArray("ws");
            if (ws == null) {
                return "";
            }
            for (int i = 0; i < ws.length(); i++) {
                JSONObject item = ws.optJSONObject(i);
                JSONArray cw = item == null ? null : item.optJSONArray("cw");
                // Only the top candidate of each segment is kept, and segments with no candidates
                // are skipped. {"ws":[{"cw":[{"w":"打"}]},{"cw":[{"w":"电话"}]}]} gives "打电话".
                JSONObject first = cw == null ? null : cw.optJSONObject(0);
                if (first != null) {
                    sb.append(first.optString("w"));
                }
            }
        } catch (JSONException e) {
            Logger.e("讯飞识别结果不是 JSON: %s", json);
            return "";
        }
        return sb.toString();
    }
}
