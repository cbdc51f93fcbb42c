/*
 * Carries one new chat-list entry together with the flags that tell the receiver how to handle it:
 * whether to scroll, speak or stop speech, and what to emit once speech ends. All values are fixed
 * at construction except the two callbacks. clearCallbacks sets those to null after use, so a
 * later handling of the same event cannot run them again.
 */
package com.pelledor.baiyimei.state;

import com.pelledor.baiyimei.speech.BaiduSpeechSynthesizer;
import com.pelledor.baiyimei.speech.LocalSpeechPlayer;

/**
 * 聊天列表新增了一条消息（由 ChatMessenger 发出）。MainActivity 刷新列表，按标志滚动、停止或朗读：
 * 有回调时朗读 text 并在读完后调用回调；否则 needsSpeech 时朗读，speakFlag 为 true 表示读完后发出 SpeechSynthesizationEvent(false)
 * （恢复暂停的播放；AppState.speechHandled 为 false 时继续听用户说话）。
 */
public class MessageAddedEvent {
    private String text;
    private boolean scrollToBottom;
    private boolean needsSpeech;
    private boolean stopSpeech;
    private boolean speakFlag;
    private BaiduSpeechSynthesizer.SpeakCallback speakCallback;
    private LocalSpeechPlayer.PlayCompleteCallback localCallback;

    public MessageAddedEvent(String text, boolean scrollToBottom, boolean needsSpeech, boolean stopSpeech,
                             boolean speakFlag, BaiduSpeechSynthesizer.SpeakCallback speakCallback,
                             LocalSpeechPlayer.PlayCompleteCallback localCallback) {
        this.text = text;
        this.scrollToBottom = scrollToBottom;
        this.needsSpeech = needsSpeech;
        this.stopSpeech = stopSpeech;
        this.speakFlag = speakFlag;
        this.speakCallback = speakCallback;
        this.localCallback = localCallback;
    }

    public String getText() {
        return text;
    }

    public boolean isScrollToBottom() {
        return scrollToBottom;
    }

    public boolean needsSpeech() {
        return needsSpeech;
    }

    public boolean shouldStopSpeech() {
        return stopSpeech;
    }

    public boolean getSpeakFlag() {
        return speakFlag;
    }

    public BaiduSpeechSynthesizer.SpeakCallback getSpeakCallback() {
        return speakCallback;
    }

    public LocalSpeechPlayer.PlayCompleteCallback getLocalCallback() {
        return localCallback;
    }

    // 回调只执行一次
    public void clearCallbacks() {
        speakCallback = null;
        localCallback = null;
    }
}
