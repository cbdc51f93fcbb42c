package com.pelledor.baiyimei.botbackend;

import com.pelledor.baiyimei.AppState;

/**
 * 与机器人的多轮对话状态。对话进行中（服务器回复 is_dialog_end 为 false，或等待用户确认发送短信）
 * 时，朗读完回复会继续听用户说话（ChatMessenger 按 AppState.dialogEnded 决定）。
 */
public class BotSession {

    /**
     * active 为 false：结束进行中的对话，包括等待确认的短信
     */
    public static void setActive(boolean active) {
        AppState.dialogEnded = !active;
        if (!active) {
            BackendResponseHandler.awaitingSmsConfirm = false;
            BackendResponseHandler.confirmRetryCount = 1;
        }
    }
}
