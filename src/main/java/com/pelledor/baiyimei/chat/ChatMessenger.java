package com.pelledor.baiyimei.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.model.ChatMessage;
import com.pelledor.baiyimei.speech.BaiduSpeechSynthesizer;
import com.pelledor.baiyimei.speech.LocalSpeechPlayer;
import com.pelledor.baiyimei.state.CallCancelEvent;
import com.pelledor.baiyimei.state.MessageAddedEvent;
import com.pelledor.baiyimei.state.ScrollChangeEvent;
import com.pelledor.baiyimei.state.MsgListRefreshEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息列表。MessageAdapter 显示的就是 getMessages() 这个列表。
 * 消息可以从任何线程加入（多数来自 OkHttp 回调线程），列表只在主线程修改，改完立即发事件，
 * 由 MainActivity 刷新列表、滚动、朗读。较早的消息存在 history 中，下拉刷新时每次取回一页。
 */
public class ChatMessenger {
    private static final int PAGE_SIZE = 10;

    // 显示中的消息
    private static final List<ChatMessage> messages = new ArrayList<>();
    // 不再显示的较早消息，按时间先后
    private static final List<ChatMessage> history = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 当前电话服务的联系人：name 为查到的联系人，originalName 为用户说的名字
    private static String contactName;
    private static String contactOriginalName;

    public static List<ChatMessage> getMessages() {
        return messages;
    }

    /**
     * 滚动到新消息；机器人消息有文字就朗读，用户消息不读。
     * 对话没有结束（AppState.dialogEnded 为 false）时读完继续听用户说话。
     */
    public static void addMessage(ChatMessage msg) {
        boolean speech = msg.getType() != ChatMessage.TYPE_USER && !TextUtils.isEmpty(msg.getText());
        add(msg, true, true, speech, false, null);
    }

    public static void addMessage(ChatMessage msg, boolean scrollToBottom, boolean needsSpeech) {
        add(msg, scrollToBottom, scrollToBottom, needsSpeech, false, null);
    }

    /**
     * stopSpeech：先停止正在朗读的内容
     */
    public static void addMessage(ChatMessage msg, boolean scrollToBottom, boolean needsSpeech, boolean stopSpeech) {
        add(msg, scrollToBottom, scrollToBottom, needsSpeech, stopSpeech, null);
    }

    /**
     * 卡片消息：文字已经读过、由调用者自己朗读或没有文字，needsSpeech 都是 false。
     * scrollToBottom 把新卡片滚入视野，scrollToEnd 滚到列表最后一行，speakFlag 为朗读后是否继续听。
     */
    public static void addMessage(ChatMessage msg, boolean scrollToBottom, boolean scrollToEnd, boolean speakFlag,
                                  boolean needsSpeech) {
        add(msg, scrollToBottom, scrollToEnd, needsSpeech, false, speakFlag);
    }

    /**
     * 加入一行操作按钮（如 "CallCancel" 取消拨打）
     */
    public static void addMessageWithAction(final ChatMessage msg, String action) {
        msg.setAction(action);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                messages.add(msg);
                EventBus.getDefault().post(new CallCancelEvent());
            }
        });
    }

    /**
     * 加入消息并用百度合成朗读，读完后调用 callback
     */
    public static void addMessageAndSpeak(ChatMessage msg, BaiduSpeechSynthesizer.SpeakCallback callback) {
        post(msg, true, new MessageAddedEvent(msg.getText(), true, true, false, false, callback, null), null);
    }

    /**
     * 加入消息并用本地语音朗读，读完后调用 callback
     */
    public static void addMessageAndPlay(ChatMessage msg, LocalSpeechPlayer.PlayCompleteCallback callback) {
        post(msg, true, new MessageAddedEvent(msg.getText(), true, true, false, false, null, callback), null);
    }

    public static void setContactNames(String name, String originalName) {
        contactName = name;
        contactOriginalName = originalName;
    }

    /**
     * 下拉刷新：把一页较早的消息放回列表开头。
     * MsgListRefreshEvent(true, 条数) 表示取回了消息，MsgListRefreshEvent(false, 0) 表示没有更多记录。
     */
    public static void refresh() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                int count = Math.min(PAGE_SIZE, history.size());
                if (count == 0) {
                    EventBus.getDefault().post(MsgListRefreshEvent.configure(false, 0));
                    return;
                }
                List<ChatMessage> page = history.subList(history.size() - count, history.size());
                messages.addAll(0, page);
                page.clear();
                EventBus.getDefault().post(MsgListRefreshEvent.configure(true, count));
            }
        });
    }

    /**
     * 主界面关闭时调用：列表只留最后一页，其余移入 history，下次打开后可下拉取回
     */
    public static void release() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                int older = messages.size() - PAGE_SIZE;
                if (older > 0) {
                    List<ChatMessage> part = messages.subList(0, older);
                    history.addAll(part);
                    part.clear();
                }
            }
        });
    }

    private static void add(ChatMessage msg, boolean scrollToBottom, boolean scrollToEnd, boolean needsSpeech,
                            boolean stopSpeech, Boolean listen) {
        // 朗读都带 speakFlag：读完恢复暂停的播放并发出“继续听”事件，是否继续听由 speechHandled 决定
        post(msg, scrollToEnd, new MessageAddedEvent(msg.getText(), scrollToBottom, needsSpeech, stopSpeech,
                true, null, null), listen);
    }

    /**
     * listen 为 null 时按加入列表那一刻的 AppState.dialogEnded 决定读完后是否继续听
     */
    private static void post(final ChatMessage msg, final boolean scrollToEnd, final MessageAddedEvent event,
                             final Boolean listen) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                messages.add(msg);
                if (event.needsSpeech() && event.getSpeakFlag()) {
                    // 这次朗读结束后的“继续听”：对话已结束时视为已处理
                    AppState.speechHandled = listen != null ? !listen : AppState.dialogEnded;
                }
                EventBus.getDefault().post(event);
                if (scrollToEnd) {
                    EventBus.getDefault().post(ScrollChangeEvent.configure(true));
                }
            }
        });
    }

    // 列表只在主线程修改，RecyclerView 看到的变化总是紧跟着刷新
    private static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
