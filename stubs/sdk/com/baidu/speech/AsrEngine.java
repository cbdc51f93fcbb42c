package com.baidu.speech;

import com.standin.Microphone;

import org.json.JSONArray;

/**
 * Part of the Baidu speech SDK stand-in: the "asr" recognizer. On asr.start it hears the next
 * utterance queued on the Microphone stand-in and reports it once it has been said (300 ms later),
 * or reports no speech.
 */
class AsrEngine extends Engine {

    /** a voice at a steady, moderate level (the SDK's volume runs 0..500) */
    private static final int VOLUME = 300;
    /** how long saying an utterance takes */
    private static final long SPEAKING_MS = 300;

    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        switch (name) {
            case "asr.start":
                listen();
                break;
            case "asr.stop":
                // 已听到的内容照常报完（事件已排队）
                break;
            case "asr.cancel":
                // 取消：不再报任何事件
                handler.removeCallbacksAndMessages(null);
                break;
        }
    }

    private void listen() {
        report("asr.ready", null);
        final String heard = Microphone.take();
        if (heard == null) {
            report("asr.end", null);
            report("asr.finish", json("error", 6, "sub_error", 6001, "desc", "No speech"));
            return;
        }
        // 用户说完这句话要一点时间，其间引擎照常收到别的命令（如 asr.cancel）
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                report("asr.volume", json("volume-percent", VOLUME * 100 / 500, "volume", VOLUME));
                // 说到一半时的中间结果，然后是最终结果
                int half = Math.max(1, heard.length() / 2);
                report("asr.partial", result(heard.substring(0, Math.min(half, heard.length())), "partial_result"));
                report("asr.partial", result(heard, "final_result"));
                report("asr.end", null);
                report("asr.finish", json("error", 0, "sub_error", 0, "desc", "Speech Recognize success."));
            }
        }, SPEAKING_MS);
    }

    private static String result(String text, String type) {
        return json("results_recognition", new JSONArray().put(text),
                "result_type", type,
                "best_result", text,
                "error", 0);
    }
}
