/*
 * Parses the JSON parameter string of a recognition event into a small result object. parse never
 * throws and always returns an instance, so callers check isSuccess for a usable final text and
 * isValid for an end-of-recognition message. When the input is null or not JSON, every field keeps
 * its default: an empty results array, a null resultType and error -1, which makes both checks
 * false.
 */
package com.pelledor.baiyimei.speech;

import com.pelledor.baiyimei.audio.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度识别事件参数（JSON）的解析结果。
 * asr.partial：results_recognition 为识别文本（第一条最可信），result_type 为 partial_result / final_result；
 * asr.finish：error 为 0 表示正常结束，否则为错误码（如没有语音输入；sub_error、desc 是细节，这里不用）。
 */
public class RecognitionResult {
    private String json;
    /**
     * Starts as an empty array rather than null, so isSuccess and callers of getResults can take
     * its length without a null check.
     */
    private String[] results = new String[0];
    private String resultType;
    // 解析失败时为 -1
    private int error = -1;

    public static RecognitionResult parse(String json) {
        RecognitionResult result = new RecognitionResult();
        result.json = json;
        if (json == null) {
            return result;
        }
        try {
            JSONObject object = new JSONObject(json);
            JSONArray array = object.optJSONArray("results_recognition");
            if (array != null) {
                result.results = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    result.results[i] = array.optString(i);
                }
            }
            // Passing null as the fallback keeps resultType null when the key is missing, so
            // isSuccess fails instead of matching a default string.
            result.resultType = object.optString("result_type", null);
            // A missing error key keeps -1, so a partial event without that key reads as not
            // valid; for example {"error":0} gives 0 and isValid is true.
            result.error = object.optInt("error", -1);
        } catch (JSONException e) {
            Logger.error("识别结果不是 JSON：%s", json);
        }
        return result;
    }

    public String[] getResults() {
        return results;
    }

    /**
     * 最终结果且至少有一条文本
     */
    public boolean isSuccess() {
        return "final_result".equals(resultType) && results.length > 0;
    }

    /**
     * 是一次识别的结束信息（解析得到了 error 字段，有没有出错都算）：识别到此结束
     */
    public boolean isValid() {
        return error >= 0;
    }

    public String getJson() {
        return json;
    }
}
