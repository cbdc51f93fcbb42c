package com.pelledor.baiyimei.botbackend;

/**
 * 机器人回复中暂存、等用户下一句话再用的内容：等待确认发送的短信（收信人、号码、内容）
 */
public class BotCache {

    public static void clear() {
        BackendResponseHandler.smsName = null;
        BackendResponseHandler.smsNumber = null;
        BackendResponseHandler.smsContent = null;
    }
}
