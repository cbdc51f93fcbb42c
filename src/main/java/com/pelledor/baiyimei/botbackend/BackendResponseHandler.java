/*
 * Turns one user utterance into a bot reply and, often, a phone action. handleUserText posts typed
 * or recognised text to the bot backend, unless an SMS confirmation is pending or the text is a
 * debug-toggle command. The backend's JSON reply arrives in handleServiceResult, which switches on
 * the "type" and "operation" fields and answers through ChatMessenger, speech callbacks, EventBus
 * events or system intents. The nested SystemActions class wraps those intents and system-service
 * calls. Static fields carry state between calls: the last reply text, and a pending SMS that must
 * be confirmed on the next user turn.
 */
package com.pelledor.baiyimei.botbackend;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.activity.MapLocationActivity;
import com.pelledor.baiyimei.activity.MapNavigationActivity;
import com.pelledor.baiyimei.activity.WebActivity;
import com.pelledor.baiyimei.audio.AppLauncher;
import com.pelledor.baiyimei.audio.ContactQuery;
import com.pelledor.baiyimei.audio.HttpUtils;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.audio.MapService;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.audio.NumberParser;
import com.pelledor.baiyimei.audio.PermissionUtil;
import com.pelledor.baiyimei.audio.PhoneUtils;
import com.pelledor.baiyimei.audio.SimUtils;
import com.pelledor.baiyimei.chat.ChatMessenger;
import com.pelledor.baiyimei.model.ChatMessage;
import com.pelledor.baiyimei.model.ContactCandidate;
import com.pelledor.baiyimei.model.MusicItem;
import com.pelledor.baiyimei.model.NearbyItem;
import com.pelledor.baiyimei.model.PoiItem;
import com.pelledor.baiyimei.speech.BaiduRecognizer;
import com.pelledor.baiyimei.speech.BaiduSpeechSynthesizer;
import com.pelledor.baiyimei.speech.LocalSpeechPlayer;
import com.pelledor.baiyimei.speech.RecognitionManager;
import com.pelledor.baiyimei.state.FmPlayEvent;
import com.pelledor.baiyimei.state.MessageEvent;
import com.pelledor.baiyimei.state.ToastEvent;
import com.pelledor.baiyimei.state.NavigationEvent;
import com.pelledor.baiyimei.state.ServiceResultEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stateless-instance dispatcher: every member is static. Callers use handleUserText for new
 * input and handleServiceResult for a backend reply, and both share the static conversation fields
 * declared below.
 */
public class BackendResponseHandler {

    /**
     * Both fields are refreshed from each backend reply. Callbacks registered in
     * handleServiceResult read them when they fire, not when they were registered, so a newer
     * reply arriving before a callback runs changes the text it sees.
     */
    private static String textRead, candidatesTextRead;
    /**
     * The recipient name, number and body of an SMS awaiting a yes or no. They are written only in
     * the SEND_SMS permission callback and read only when the user confirms in handleUserText.
     */
    static String smsContent;
    static String smsName;
    static String smsNumber;
    /**
     * When true, the next handleUserText call is read as an answer to the pending SMS confirmation
     * instead of being sent to the backend.
     */
    static boolean awaitingSmsConfirm = false;
    /**
     * Counts wrong answers during SMS confirmation, starting from 1. The first unrecognised answer
     * re-prompts and raises it to 2. The second cancels the SMS and resets it to 1.
     */
    static int confirmRetryCount = 1;
    /**
     * Set to true each time this class hands a number to SystemActions.callNumber for the call
     * service.
     */
    private static boolean callPending = false;


    /**
     * Entry point for one piece of user text. The branches are checked in a fixed order: a pending
     * SMS confirmation, then the two debug-toggle commands, then an exit word during navigation.
     * Any other non-empty text is echoed into the chat and posted to AppState.botUrl. The reply
     * comes back asynchronously on the HTTP callback, which passes it to handleServiceResult.
     */
    public static void handleUserText(String message) {
        // a pending SMS waits for the user's yes / no answer
        if (awaitingSmsConfirm) {
            // The answer is echoed as a type -1 message. Recognition is then stopped on both
            // recognisers, so speech still being captured does not produce another turn while the
            // SMS decision is handled.
            ChatMessenger.addMessage(new ChatMessage(-1, message));
            if (BaiduRecognizer.getInstance().isListening()) {
                BaiduRecognizer.getInstance().stopListening();
            }
            if (RecognitionManager.getInstance().isRecognizing()) {
                RecognitionManager.getInstance().stopRecognition();
            }
            // Only an exact match on one of these five affirmative words confirms. It sends the
            // SMS stored in smsName, smsNumber and smsContent, then reports the send in the chat.
            if (message.equals("是的") || message.equals("是") || message.equals("确定") || message.equals("发送") || message.equals("确认")) {
                awaitingSmsConfirm = false;
                SystemActions.sendSms(smsName, smsNumber, smsContent);

                ChatMessenger.addMessage(new ChatMessage(1, "发送短信 " + smsName + " " + smsNumber + "内容为:" + smsContent + "。"), true, true, true);
            } else if (message.equals("否") || message.equals("不") || message.equals("取消") || message.equals("不发送") || message.equals("不发")) {
                // An exact match on a negative word clears the pending flag without sending.
                // confirmRetryCount is not reset on this path, so the SMS permission callback
                // resets it to 1 when the next confirmation starts.
                ChatMessenger.addMessage(new ChatMessage(1, "取消发送"));
                awaitingSmsConfirm = false;
            } else if (confirmRetryCount >= 2) {
                // Second unrecognised answer: the SMS is dropped, the counter goes back to 1 and
                // the dialog is marked ended, so the conversation does not keep listening for an
                // answer.
                ChatMessenger.addMessage(new ChatMessage(1, "选择错误,取消发送"));
                confirmRetryCount = 1;
                awaitingSmsConfirm = false;
                AppState.dialogEnded = true;
            } else {
                // First unrecognised answer: dialogEnded is set to false so the dialog stays open
                // for another try, the user is asked again and the counter moves to 2.
                AppState.dialogEnded = false;
                ChatMessenger.addMessage(new ChatMessage(1, "选择错误,请选择确认或者取消"));
                confirmRetryCount++;
            }
        } else
        // hidden commands that toggle the server-switch debug mode
        if (message.equals("#*showdebug*#")) {
            // The flag is stored with commit(), which writes synchronously. refreshServerConfig
            // then runs after both the saved preference and AppState.debugMode agree, and the chat
            // confirms the server-switch feature is on.
            SharedPreferences debugPrefs = AppState.applicationContext.getSharedPreferences("DEBUGMODEL", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = debugPrefs.edit();
            editor.putBoolean("DEBUG", true);
            editor.commit();
            AppState.debugMode = true;
            // Runs after the flag changes, so any server setting derived from AppState.debugMode
            // is recomputed with the new value.
            AppState.refreshServerConfig();
            ChatMessenger.addMessage(new ChatMessage(1, "切换服务器功能已经开启"));

        } else if (message.equals("#*hidedebug*#")) {
            // Mirror of the show command: the flag is persisted as false with a synchronous commit
            // before the server config is refreshed.
            SharedPreferences debugPrefs = AppState.applicationContext.getSharedPreferences("DEBUGMODEL", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = debugPrefs.edit();
            editor.putBoolean("DEBUG", false);
            editor.commit();
            AppState.debugMode = false;
            AppState.refreshServerConfig();
            ChatMessenger.addMessage(new ChatMessage(1, "切换服务器功能已经关闭"));

        } else {
            // While navigation is running, any of six exact exit phrases closes
            // MapNavigationActivity.instance and returns. The phrase is never echoed or sent to
            // the backend.
            if (AppState.isNavigating) {
                Log.e("---", "isNavi" + AppState.isNavigating);
                if (message.equals("退出导航") || message.equals("结束导航") || message.equals("退出") || message.equals("取消导航") || message.equals("结束") || message.equals("离开")) {
                    MapNavigationActivity.instance.finish();
                    return;
                }
            }
            // Empty input is dropped here, after the confirmation and command checks, so nothing
            // is echoed or posted.
            if (message == null || message.equals("")) {
                return;
            }
            // The user's text is shown in the chat before the request goes out, so it appears even
            // if the network call later fails.
            ChatMessenger.addMessage(new ChatMessage(-1, message));

            // Request body for the bot backend: device id, the raw text, AppState.location,
            // app_key and a fixed special_tag. A JSONException is only logged, and the request is
            // still sent with whatever fields were added.
            JSONObject postJson = new JSONObject();
            try {
                postJson.put("device_id", AppState.deviceId)
                        .put("message", message)
                        .put("location", AppState.location)
                        .put("app_key", "YOUR_APP_KEY")
                        .put("special_tag", 2);
            } catch (JSONException e) {
                Logger.error("Exceptions happens when creating JsonObject! Exception: %s", e.toString());
            }

            // The response is handled on OkHttp's callback thread. On success the whole body is
            // read as a string and parsed by handleServiceResult. On a non-2xx status or an IO
            // failure the user gets a network-problem apology instead.
            HttpUtils.postJson(AppState.botUrl, postJson.toString(), new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A successful response is consumed by body().string(), which also closes the
                    // body. The unsuccessful branch has to close the response explicitly.
                    if (response.isSuccessful()) {
                        String json = response.body().string();
                        BackendResponseHandler.handleServiceResult(json);
                        Logger.debug(json);
                    } else {
                        ChatMessenger.addMessage(new ChatMessage(1, "哎呀，很抱歉，我的网络好像出了点问题"));
                        Logger.error("Posting Json message got unsuccessful response! statusCode=", response.code());
                        response.close();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    ChatMessenger.addMessage(new ChatMessage(1, "哎呀，很抱歉，我的网络好像出了点问题"));
                    Logger.error("Posting Json message failed! Exception: %s", e.toString());
                }
            });
            // The request body was already serialised when postJson was called, so removing
            // app_key affects only the object logged on the next line.
            postJson.remove("app_key");
            Logger.debug(postJson.toString());
        }
    }

    /**
     * Parses one backend reply and performs it. Speech from the previous turn is stopped first.
     * The top-level fields are then read, with defaults for missing keys, and control branches on
     * result_code == 1 and then on "type" and "operation". Any exception, including JSON errors or
     * a missing data object that a branch uses, reaches the outer catch and shows the generic
     * apology.
     */
    public static void handleServiceResult(String content) {

        // Only the active speech engine is checked, chosen by AppState.useNewSpeech. This keeps
        // the old prompt from overlapping the reply about to be spoken.
        if (AppState.useNewSpeech) {
            if (BaiduSpeechSynthesizer.getInstance().isSpeaking()) {
                BaiduSpeechSynthesizer.getInstance().stop();
            }
        } else {
            if (LocalSpeechPlayer.getInstance().isPlaying()) {
                LocalSpeechPlayer.getInstance().stop();
            }
        }

        // The whole dispatch sits in one try block. A parse error, getJSONObject on a missing key
        // or a null data object all end in the same apology and an error log.
        try {
            //Parsing received JSON.
            JSONObject jsonObject = new JSONObject(content);
            // A missing result_code becomes -1 and a missing type becomes "error". Either way the
            // reply falls outside the success branch or into the unsupported-service default.
            final int resultCode = jsonObject.optInt("result_code", -1);
            final String service = jsonObject.optString("type", "error");
            final String dev_service = jsonObject.optString("service", "error");
            // Subscribers receive the top-level operation and service on every reply, before any
            // branch runs and whatever the result code.
            EventBus.getDefault().post(new ServiceResultEvent(jsonObject.optString("operation", "unknown"), dev_service));
            // optString uses these apologies only when the key is absent. A key present with an
            // empty value yields "", and the FM branch relies on that to skip speaking.
            textRead = jsonObject.optString("text_read", "很抱歉，我好像短路了一下");
            candidatesTextRead = jsonObject.optString("text_read_1", "很抱歉，我好像短路了一下");
            // data may be null. The operation is then "unknown", which lands the call, contact,
            // alarm, schedule and map sub-switches in their error defaults.
            final JSONObject data = jsonObject.optJSONObject("data");
            // The backend decides whether the dialog ends, defaulting to true. Later branches
            // override it, for example the SMS confirmation and the direct-call paths.
            AppState.dialogEnded = jsonObject.optBoolean("is_dialog_end", true);
            final String operation = (data == null) ? "unknown" : data.optString("operation", "unknown");

            // Play mode is true only for weather replies, and for chat replies when the old speech
            // engine is in use. Every other reply sets it false.
            if (service.equals("weather") || (service.equals("chat") && !AppState.useNewSpeech)) {
                LocalSpeechPlayer.getInstance().setPlayMode(true);
            } else {
                LocalSpeechPlayer.getInstance().setPlayMode(false);
            }


            // Only result_code 1 runs a service. Any other value marks the dialog ended and shows
            // the generic apology.
            if (resultCode == 1) {
                switch (service) {
                    case "call":
                        // The resolved and original names are handed to ChatMessenger before the
                        // sub-operation is chosen, so they are set even when the call fails later.
                        ChatMessenger.setContactNames(data.optString("name"), data.optString("originalName"));
                        switch (operation) {
                            case "call":
                                // A number is resolved in order: the "tel" field, then a local
                                // contacts lookup by name, used only when there are no candidates.
                                // When the name is empty, it is normalised to "" so the later
                                // checks can test for it.
                                final JSONArray candidates = data.optJSONArray("candidates");
                                String contact_name = data.optString("name");
                                String contact_number = data.optString("tel");
                                if (PhoneUtils.isEmpty(contact_number)) {
                                    if (candidates == null || candidates.length() == 0) {
                                        if (!PhoneUtils.isEmpty(contact_name)) {
                                            try {
                                                contact_number = ContactQuery.getPhoneNumberByName(contact_name);
                                            } catch (SecurityException e) {
                                                ChatMessenger.addMessage(new ChatMessage(1, "缺少读取联系人权限，无法查询联系人"));
                                                // This break leaves the inner operation switch, so
                                                // no call and no further message follows the
                                                // missing-permission notice.
                                                break;
                                            }
                                        } else {
                                            contact_name = "";
                                        }

                                    }
                                }
                                // A usable number calls at once. A one-element candidates array is
                                // built around it so the type 18 card has the same shape as a
                                // backend candidate list. After that the cancel action card is
                                // added and callNumber runs.
                                if (!PhoneUtils.isEmpty(contact_number)) {
                                    AppState.callConfirmed = true;
                                    JSONObject callData = new JSONObject();
                                    JSONArray callCandidates = new JSONArray();
                                    JSONObject object = new JSONObject();
                                    try {
                                        object.put("num", contact_number);
                                        object.put("name", contact_name);
                                        callCandidates.put(object);
                                        callData.put("candidates", callCandidates);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    ChatMessenger.addMessage(new ChatMessage(18, "拨打电话:" + contact_name + " 。", callData), true, false, true);
                                    ChatMessenger.addMessageWithAction(new ChatMessage(20, ""), "CallCancel");
                                    SystemActions.callNumber(contact_number, contact_name);
                                    callPending = true;
                                } else if (contact_name.equals("") && (candidates == null || candidates.length() == 0)) {
                                    AppState.callConfirmed = true;
                                    ChatMessenger.addMessage(new ChatMessage(1, "请问你想拨打给谁？"));
                                } else if (candidates == null || candidates.length() == 0) {
                                    AppState.callConfirmed = true;
                                    ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，未查询到联系人" + contact_name));
                                } else {
                                    // Candidates exist but no single number was resolved. The loop
                                    // decides whether every candidate shares the first candidate's
                                    // id, meaning one person with several numbers, and appends
                                    // each entry to candidatesTextRead as "1,name：num。".
                                    AppState.callConfirmed = true;
                                    ArrayList<ContactCandidate> contacts = new ArrayList<>(candidates.length());
                                    String firstContactName = null, firstContactId = null;
                                    boolean same_people = false;
                                    for (int i = 0; i < candidates.length(); i++) {
                                        JSONObject object = candidates.optJSONObject(i);
                                        if (i == 0) {
                                            firstContactName = object.optString("name");
                                            firstContactId = object.optString("id");
                                        }
                                        if (i > 0) {
                                            // same_people becomes true at index 1 if the ids match
                                            // and stays true only while each later id matches too.
                                            // Ids [7,7,7] give true and [7,7,9] give false. A
                                            // single candidate leaves it false because this block
                                            // never runs.
                                            if ((i == 1 || same_people) && firstContactId.equals(object.optString("id"))) {
                                                same_people = true;
                                                firstContactId = object.optString("id");
                                            } else {
                                                same_people = false;
                                            }
                                        }
                                        if (object != null) {
                                            ContactCandidate candidate = new ContactCandidate(object);
                                            contacts.add(candidate);
                                            // Each line is appended to the backend's text_read_1
                                            // prefix. With two candidates, the text gains
                                            // "1,A：111。2,B：222。" after that prefix.
                                            candidatesTextRead = candidatesTextRead + (i + 1) + ","
                                                    + object.optString("name", "") + "："
                                                    + object.optString("num", "") + "。";
                                        }
                                    }
                                    // All candidates belong to one person, so the call goes
                                    // through without asking which one, and the dialog is ended.
                                    if (same_people) {
                                        AppState.dialogEnded = true;
                                        ChatMessenger.addMessage(new ChatMessage(18, "拨打电话:" + firstContactName + " 。", data), true, false, true);
                                        ChatMessenger.addMessageWithAction(new ChatMessage(20, ""), "CallCancel");
                                        // call the first number that is not skipped, else the first one
                                        int callIndex = 0;
                                        // Worked case: if the first number is skipped and the
                                        // second is not, callIndex becomes 1. If every number is
                                        // skipped, the final iteration sets it to 0 and the first
                                        // number is called.
                                        for (int k = 0; k < candidates.length(); k++) {
                                            if (!PhoneUtils.shouldSkipNumber(candidates.optJSONObject(k).optString("num"))) {
                                                callIndex = k;
                                                break;
                                            }
                                            if (k == (candidates.length() - 1)) {
                                                callIndex = 0;
                                            }
                                        }
                                        SystemActions.callNumber(candidates.optJSONObject(callIndex).optString("num"), candidates.optJSONObject(callIndex).optString("name"));
                                        callPending = true;
                                    } else {
                                        // Different people: the list card is spoken and shown, and
                                        // no call is made until the user picks one.
                                        ChatMessenger.addMessage(new ChatMessage(18, candidatesTextRead, data), true, true, false);
                                    }
                                }
                                break;
                            // Call history: the reply is shown and the system call log is opened
                            // through a view intent on the CallLog content URI.
                            case "history":
                                ChatMessenger.addMessage(new ChatMessage(1, textRead));
                                SystemActions.openCallLog();
                                break;
                            default:
                                ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，电话服务出错了"));
                                Logger.error("Service error: \"call\"");
                        }
                        break;
                    // SMS. With more than one candidate a choice list is shown. Otherwise a single
                    // recipient is resolved. A send needs both a number and non-empty content, and
                    // even then it only starts a yes or no confirmation held in the static SMS
                    // fields.
                    case "message":
                        final JSONArray candidates = data.optJSONArray("candidates");
                        String contact_name = data.optString("name");
                        String contact_number = data.optString("tel");
                        final String sms_content = data.optString("content", "");
                        // Multiple candidates. opt(i) returns the stored object, so adding
                        // content, type and (when content is empty) index changes the candidate
                        // objects inside data itself. The card built from data later carries those
                        // fields.
                        if (candidates != null && !candidates.equals("") && candidates.length() > 1) {
                            JSONArray smsCandidates = new JSONArray();
                            for (int i = 0; i < candidates.length(); i++) {
                                JSONObject smsCandidate = (JSONObject) candidates.opt(i);
                                smsCandidate.put("content", sms_content);
                                smsCandidate.put("type", "sms");
                                if (sms_content.equals("")) {
                                    smsCandidate.put("index", i);
                                }
                                smsCandidates.put(i, smsCandidate);
                            }
                            ArrayList<ContactCandidate> contacts = new ArrayList<>(candidates.length());
                            // The list is shown only if the backend kept the dialog open. Each
                            // candidate is then appended to textRead as "n,name:num。". A closed
                            // dialog gets a no-match exit message instead.
                            if (!AppState.dialogEnded) {
                                for (int i = 0; i < candidates.length(); i++) {
                                    JSONObject object = candidates.optJSONObject(i);
                                    if (object != null) {

                                        ContactCandidate candidate = new ContactCandidate(object);
                                        contacts.add(candidate);
                                        textRead = textRead + (i + 1) + ","
                                                + object.optString("name", "") + ":"
                                                + object.optString("num", "") + "。";
                                    }
                                }

                                ChatMessenger.addMessage(new ChatMessage(18, textRead, data), true, true, false);
                            } else {
                                ChatMessenger.addMessage(new ChatMessage(1, "未匹配到联系人， 退出短信操作"), true, true, false);
                            }
                        } else {
                            // Single or no candidate: the recipient number falls back to a local
                            // contacts lookup by name when "tel" is empty and there are no
                            // candidates. Unlike the call branch, a SecurityException here reaches
                            // the outer catch.
                            if (PhoneUtils.isEmpty(contact_number)) {
                                if (candidates == null || candidates.length() == 0) {
                                    if (!PhoneUtils.isEmpty(contact_name)) {
                                        contact_number = ContactQuery.getPhoneNumberByName(contact_name);
                                    } else {
                                        contact_name = "";
                                    }

                                }
                            }
                            // The prompts depend on what is missing. A name with no number reports
                            // an unknown contact. No name asks for the recipient, and also for the
                            // content if that is empty. A number without content asks only for the
                            // content.
                            if (PhoneUtils.isEmpty(contact_number) || PhoneUtils.isEmpty(sms_content)) {
                                if (PhoneUtils.isEmpty(contact_number)) {
                                    if (!PhoneUtils.isEmpty(contact_name)) {
                                        ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，未查询到联系人" + contact_name));
                                    } else {
                                        if (PhoneUtils.isEmpty(sms_content) && (candidates == null || candidates.length() == 0)) {
                                            ChatMessenger.addMessage(new ChatMessage(1, "请问您想发送短信给谁，发送什么内容？"));
                                        } else if (candidates == null || candidates.length() == 0) {
                                            ChatMessenger.addMessage(new ChatMessage(1, "请问您想发送短信给谁？"));
                                        }
                                    }
                                } else {
                                    ChatMessenger.addMessage(new ChatMessage(1, "请问您想发送什么内容？"));
                                }
                            } else {
                                // Final copies are needed because the permission callback is an
                                // anonymous class that captures these locals.
                                final String finalContact_number = contact_number;
                                final String finalContact_name = contact_name;

                                // The SMS is not sent here. Once SEND_SMS is granted, the
                                // recipient and body are stored in the static fields and the
                                // confirmation prompt is spoken. handleUserText then waits for the
                                // user's answer.
                                PermissionUtil.requestPermission(Manifest.permission.SEND_SMS, new PermissionUtil.PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        smsContent = sms_content;
                                        smsName = finalContact_name;
                                        smsNumber = finalContact_number;
                                        ChatMessenger.addMessage(new ChatMessage(1, "发送短信 " + finalContact_name + ":" + finalContact_number + "内容为:" + sms_content + "。是否确认发送？"), true, true, true);
                                        // These flags hand control to the confirmation branch of
                                        // handleUserText on the next turn. The retry counter
                                        // starts fresh at 1, and the dialog is kept open so
                                        // recognition can take the answer.
                                        BackendResponseHandler.awaitingSmsConfirm = true;
                                        BackendResponseHandler.confirmRetryCount = 1;
                                        AppState.dialogEnded = false;
                                    }

                                    @Override
                                    public void onDenied(int deniedCount) {
                                        ChatMessenger.addMessage(new ChatMessage(1, "缺少发送短信的权限，请允许权限"));
                                    }
                                });
                            }
                        }
                        break;
                    // Contact management. Each operation looks up contacts locally by name or
                    // number through ContactQuery and then opens the system contacts app. No
                    // contact row is written directly.
                    case "contact":
                        String contacts_name = data.optString("name");
                        String contacts_number = data.optString("tel");
                        switch (operation) {
                            // When a contact with this name exists, its edit screen opens with the
                            // number pre-filled and the break leaves the switch. Otherwise, or
                            // when the name is empty, the insert screen opens with name and number
                            // pre-filled.
                            case "add":
                                if (!PhoneUtils.isEmpty(contacts_name)) {
                                    String id = ContactQuery.getContactId(contacts_name, true);
                                    if (!PhoneUtils.isEmpty(id)) {
                                        SystemActions.editContact(id, contacts_number);
                                        ChatMessenger.addMessage(new ChatMessage(1, "编辑联系人 " + contacts_name), true, true, true);
                                        break;
                                    }
                                }
                                SystemActions.addContact(contacts_name, contacts_number);
                                // trim removes the trailing spaces when the name or number is
                                // empty, so the message reads cleanly.
                                ChatMessenger.addMessage(new ChatMessage(1, ("新建联系人 " + contacts_name + " " + contacts_number).trim()), true, true, true);
                                break;
                            // Lookup in one direction. With only a name, the number is found. With
                            // a number, the name is found, even when a name is also given. Nothing
                            // given, or no match, reports that no contact was found.
                            case "find_field":
                                if (PhoneUtils.isEmpty(contacts_name) && PhoneUtils.isEmpty(contacts_number)) {
                                    ChatMessenger.addMessage(new ChatMessage(1, "未查找到联系人"));
                                } else if (PhoneUtils.isEmpty(contacts_number)) {
                                    String s_phone = ContactQuery.getPhoneNumberByName(contacts_name);
                                    if (PhoneUtils.isEmpty(s_phone)) {
                                        ChatMessenger.addMessage(new ChatMessage(1, "未查找到联系人"));
                                    } else {
                                        ChatMessenger.addMessage(new ChatMessage(1, ("找到联系人 " + contacts_name + " " + s_phone).trim()));
                                    }
                                } else {
                                    String s_name = ContactQuery.getContactNameByNumber(contacts_number);
                                    if (PhoneUtils.isEmpty(s_name)) {
                                        ChatMessenger.addMessage(new ChatMessage(1, "未查找到联系人"));
                                    } else {
                                        ChatMessenger.addMessage(new ChatMessage(1, ("找到联系人 " + s_name + " " + contacts_number).trim()));
                                    }
                                }
                                break;
                            // The contact is looked up by number when one is given, otherwise by
                            // name. A match opens the contact's view screen through openContact,
                            // so deletion itself happens in the contacts app.
                            case "delete":
                                if (PhoneUtils.isEmpty(contacts_name) && PhoneUtils.isEmpty(contacts_number)) {
                                    ChatMessenger.addMessage(new ChatMessage(1, "未查找到联系人"));
                                } else {
                                    String id;
                                    if (PhoneUtils.isEmpty(contacts_number)) {
                                        id = ContactQuery.getContactId(contacts_name, true);
                                    } else {
                                        id = ContactQuery.getContactId(contacts_number, false);
                                    }
                                    if (PhoneUtils.isEmpty(id)) {
                                        ChatMessenger.addMessage(new ChatMessage(1, "未查找到联系人"));
                                    } else {
                                        SystemActions.openContact(id);
                                        ChatMessenger.addMessage(new ChatMessage(1, ("删除联系人 " + contacts_name + " " + contacts_number).trim()), true, true, true);
                                    }
                                }
                                break;
                            default:
                                ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，暂不支持该联系人服务"));
                                Logger.error("Service error: \"contact\"");
                        }
                        break;
                    // Alarm operations. Each one shows text_read and then fires an AlarmClock
                    // intent. Missing hour or minute default to -1, which SystemActions leaves out
                    // of the intent, so the clock app asks the user.
                    case "alarm":
                        switch (operation) {
                            case "set":
                                ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true);
                                SystemActions.setAlarm(data.optInt("hour", -1),
                                        data.optInt("minute", -1),
                                        data.optString("repeat_days"));
                                break;
                            case "timer":
                                ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true);
                                // The timer length is in seconds and defaults to 300 when the
                                // backend sends none.
                                SystemActions.setTimer(data.optInt("length", 300));
                                break;
                            case "show":
                                ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true);
                                SystemActions.showAlarms();
                                break;
                            case "cancel":
                                ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true);
                                SystemActions.dismissAlarm(data.optInt("hour", -1),
                                        data.optInt("minute", -1));
                                break;
                            default:
                                ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，闹钟服务出错了"));
                                Logger.error("Service error: \"alarm\"");
                        }
                        break;
                    // Calendar operations. Times are epoch milliseconds defaulting to -1. Set
                    // inserts an event, show opens the calendar at a time, and cancel opens the
                    // matching event or falls back to that time.
                    case "schedule":
                        switch (operation) {
                            case "set":
                                ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true);
                                SystemActions.insertCalendarEvent(data.optString("content"),
                                        data.optLong("time_start", -1),
                                        data.optLong("time_end", -1));
                                break;
                            case "show":
                                ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true);
                                SystemActions.openCalendarAt(data.optLong("time_start", -1));
                                break;
                            case "cancel":
                                ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true);
                                SystemActions.openCalendarRange(data.optLong("time_start", -1),
                                        data.optLong("time_end", -1));
                                break;
                            default:
                                ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，日程服务出错了"));
                                Logger.error("Service error: \"schedule\"");
                        }
                        break;
                    // Launches an app whose label matches the keyword. The reply text is spoken
                    // only if the launch succeeds. A missing keyword, no matching package or a
                    // failed launch each get their own error message and log line.
                    case "launch":
                        final String keyword = data.optString("keyword");
                        if (PhoneUtils.isEmpty(keyword)) {
                            ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，打开应用服务出错了"));
                            Logger.error("Service error: \"application\"");
                            break;
                        }
                        String packageName = AppLauncher.findPackageByLabel(keyword);
                        if (PhoneUtils.isEmpty(packageName)) {
                            ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，没有找到应用 " + keyword));
                            Logger.error("Service error: \"application\"(no matching application)");
                            break;
                        }
                        if (AppLauncher.launchPackage(packageName)) {
                            ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true);
                        } else {
                            ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，没有找到应用 " + keyword));
                            Logger.error("Service error: \"application\"launching failed)");

                        }
                        break;
                    // System settings chosen by "option", with "value" as the action, usually on,
                    // off, up, down or check. text_read is shown after the action whatever its
                    // outcome, except for the network and airplane-mode cases, which only explain
                    // the limit.
                    case "settings":
                        final String op = data.optString("option");
                        final String value = data.optString("value");
                        String txt_status;
                        switch (op) {
                            case "volume":
                                SystemActions.setVolume(value);
                                ChatMessenger.addMessage(new ChatMessage(1, textRead));
                                break;
                            case "brightness":
                                // On Android M and later this may only send the user to the
                                // write-settings permission page instead of changing brightness.
                                // The reply text is still shown afterwards.
                                adjustBrightnessWithPermission(value);
                                ChatMessenger.addMessage(new ChatMessage(1, textRead));
                                break;
                            case "bluetooth":
                                SystemActions.setBluetooth(value);
                                ChatMessenger.addMessage(new ChatMessage(1, textRead));
                                break;
                            case "wifi":
                                SystemActions.setWifi(value);
                                ChatMessenger.addMessage(new ChatMessage(1, textRead));
                                break;
                            case "network":
                                // Mobile data cannot be toggled by this code, so on and off only
                                // tell the user to switch it by hand. Other values go to
                                // setWirelessSettings, which handles only "check".
                                if (value.equals("on") || value.equals("off")) {
                                    if (value.equals("on")) {
                                        txt_status = "开启";
                                    } else {
                                        txt_status = "关闭";
                                    }
                                    ChatMessenger.addMessage(new ChatMessage(1, "由于android系统安全机制，无法自动" + txt_status + "移动网络，请手动" + txt_status));
                                    break;
                                } else {
                                    SystemActions.setWirelessSettings(value);
                                    ChatMessenger.addMessage(new ChatMessage(1, textRead));
                                }
                                break;
                            case "airplane_mode":
                                // Any value other than "on" is reported as turning off. Airplane
                                // mode is never changed here, only explained.
                                if (value.equals("on")) {
                                    txt_status = "开启";
                                } else {
                                    txt_status = "关闭";
                                }
                                ChatMessenger.addMessage(new ChatMessage(1, "由于android系统安全机制，无法自动" + txt_status + "飞行模式，请手动" + txt_status));
                                break;
                            default:
                                ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，系统设置服务出错了"));
                                Logger.error("Service error: \"application\" system settings failed)");
                        }
                        break;

                    // Children's audio. getJSONObject throws when the top-level "slots" is absent,
                    // so this branch needs it even though data is checked separately afterwards.
                    // Playback starts with the first song after the announcement finishes.
                    case "child":
                        final JSONObject slot = jsonObject.getJSONObject("slots");
                        if (data != null) {

                            // The first song's fields are captured before the loop for the
                            // announcement and the first FmPlayEvent. getJSONArray and
                            // getJSONObject(0) throw on a missing or empty list, which ends in the
                            // generic apology.
                            final JSONArray songs = data.getJSONArray("song_list");
                            final String musicUrl = songs.getJSONObject(0).optString("musicUrl");
                            final String artist = songs.getJSONObject(0).optString("artist");
                            final String songName = songs.getJSONObject(0).optString("songName");
                            final String albumIcon = songs.getJSONObject(0).optString("albumIcon");
                            //ajustment for data formation
                            JSONArray songArray = new JSONArray();
                            for (int i = 0; i < songs.length(); i++) {
                                JSONObject object = new JSONObject();
                                // An artist that is empty or contains "unknown" is stored as "".
                                // The list then shows no placeholder artist, as in the music
                                // branch.
                                if (songs.getJSONObject(i).optString("artist").equals("") || songs.getJSONObject(i).optString("artist") == null || songs.getJSONObject(i).optString("artist").contains("unknown")) {
                                    object.put("artist", "");
                                } else {
                                    object.put("artist", songs.getJSONObject(i).optString("artist"));
                                }
                                object.put("musicUrl", songs.getJSONObject(i).optString("musicUrl"));
                                object.put("songName", songs.getJSONObject(i).optString("songName"));
                                object.put("albumIcon", songs.getJSONObject(i).optString("albumIcon"));
                                songArray.put(object);
                            }
                            JSONObject songListJson = new JSONObject();
                            songListJson.put("song_list", songArray);
                            // The normalised list replaces AppState.childSongList before speech
                            // starts, and the type 23 card added after speech uses that shared
                            // value.
                            AppState.childSongList = songListJson;
                            // Both engines do the same work once the announcement finishes: add
                            // the card, post an FmPlayEvent with false as its last argument,
                            // release a paused player, and load the first song's URL.
                            if (AppState.useNewSpeech) {
                                BaiduSpeechSynthesizer.getInstance().speak("即将为您播放" + slot.optString("album") + "。" + songName, new BaiduSpeechSynthesizer.SpeakCallback() {
                                    @Override
                                    public void onSpeakDone() {
                                        ChatMessenger.addMessage(new ChatMessage(23, "即将为您播放" + slot.optString("album") + "。" + songName, AppState.childSongList), true, true, false, false);
                                        EventBus.getDefault().post(new FmPlayEvent(musicUrl, artist, songName, albumIcon, false));
                                        // A player left paused from earlier is released before the
                                        // new URL is loaded.
                                        if (MediaUtil.isPaused()) {
                                            MediaUtil.release();
                                        }
                                        MediaUtil.loadMedia(musicUrl);
                                    }
                                });
                            } else {
                                LocalSpeechPlayer.getInstance().play("即将为您播放" + slot.optString("album") + "。" + songName, new LocalSpeechPlayer.PlayCompleteCallback() {
                                    @Override
                                    public void onComplete() {
                                        ChatMessenger.addMessage(new ChatMessage(23, "即将为您播放" + slot.optString("album") + "。" + songName, AppState.childSongList), true, true, false, false);
                                        EventBus.getDefault().post(new FmPlayEvent(musicUrl, artist, songName, albumIcon, false));
                                        if (MediaUtil.isPaused()) {
                                            MediaUtil.release();
                                        }
                                        MediaUtil.loadMedia(musicUrl);
                                    }
                                });
                            }
                        } else {
                            ChatMessenger.addMessage(new ChatMessage(1, textRead));
                        }

                        break;
                    // Music search. When the slots name a song, songs on the device are searched
                    // first, filtered by the first artist slot if there is one. An empty local
                    // result falls through to the backend's song_list in data.
                    case "music":
                        // getJSONObject throws when "slots" is missing, which aborts before either
                        // the local or the backend path.
                        final JSONObject slots = jsonObject.getJSONObject("slots");
                        if (!slots.optString("song", "").equals("")) {
                            JSONArray artist_local = slots.optJSONArray("artist");
                            List<MusicItem> musicList;
                            if (artist_local != null && artist_local.length() >= 1) {
                                String s_artist = artist_local.get(0).toString();
                                musicList = MediaUtil.searchSongs(AppState.applicationContext, slots.optString("song", ""), s_artist);
                            } else {
                                musicList = MediaUtil.searchSongs(AppState.applicationContext, slots.optString("song", ""), null);
                            }

                            final List<MusicItem> fMusicList = musicList;
                            JSONArray songArray = new JSONArray();
                            boolean fContinue = false;
                            // Local hits become a song_list with the same fields as backend songs,
                            // with albumIcon left empty. The list is stored in AppState.songList
                            // and the first hit is announced and then played.
                            if (musicList.size() >= 1) {
                                for (int i = 0; i < musicList.size(); i++) {
                                    JSONObject object = new JSONObject();
                                    if (musicList.get(i).artist.equals("") || musicList.get(i).artist == null || musicList.get(i).artist.contains("unknown")) {
                                        object.put("artist", "");
                                    } else {
                                        object.put("artist", musicList.get(i).artist);
                                    }
                                    object.put("musicUrl", musicList.get(i).path);
                                    object.put("songName", musicList.get(i).title);
                                    object.put("albumIcon", "");
                                    songArray.put(object);
                                }
                                JSONObject songListJson = new JSONObject();
                                songListJson.put("song_list", songArray);
                                // The same object is shared by AppState.songList and the card. The
                                // text_read added on the next lines is therefore visible through
                                // AppState.songList as well.
                                AppState.songList = songListJson;
                                final JSONObject curr_song = songArray.getJSONObject(0);
                                final String musicUrl = curr_song.optString("musicUrl", "");
                                final String artist = curr_song.optString("artist", "");
                                final String songName = curr_song.optString("songName", "");
                                songListJson.put("text_read", "即将为您播放" + artist + "的" + songName);
                                if (AppState.useNewSpeech) {
                                    BaiduSpeechSynthesizer.getInstance().speak("即将为您播放" + artist + "的" + songName, new BaiduSpeechSynthesizer.SpeakCallback() {
                                        @Override
                                        public void onSpeakDone() {
                                            ChatMessenger.addMessage(new ChatMessage(12, "即将为您播放" + artist + "的" + songName, AppState.songList), true, true, false, false);
                                            // The last FmPlayEvent argument is true only when more
                                            // than one local song matched. With a single hit it is
                                            // false.
                                            EventBus.getDefault().post(new FmPlayEvent(musicUrl, artist, songName, curr_song.optString("albumIcon", ""), fMusicList.size() != 1));
                                            if (MediaUtil.isPaused()) {
                                                MediaUtil.release();
                                            }
                                            MediaUtil.loadMedia(musicUrl);
                                        }
                                    });
                                } else {
                                    LocalSpeechPlayer.getInstance().play("即将为您播放" + artist + "的" + songName, new LocalSpeechPlayer.PlayCompleteCallback() {
                                        @Override
                                        public void onComplete() {
                                            ChatMessenger.addMessage(new ChatMessage(12, "即将为您播放" + artist + "的" + songName, AppState.songList), true, true, false, false);
                                            EventBus.getDefault().post(new FmPlayEvent(musicUrl, artist, songName, curr_song.optString("albumIcon", ""), fMusicList.size() != 1));
                                            if (MediaUtil.isPaused()) {
                                                MediaUtil.release();
                                            }
                                            MediaUtil.loadMedia(musicUrl);
                                        }
                                    });
                                }
                            } else {
                                // Nothing matched locally. fContinue skips the break below, so
                                // control drops into the backend-data path of the same case.
                                fContinue = true;
                            }
                            if (!fContinue) {
                                break;
                            }
                        }
                        // Backend songs. An empty song_list or a first song with no musicUrl gets
                        // the not-found message. Otherwise text_read is spoken and the first URL
                        // loaded. AppState.songList is set to the whole data object before the URL
                        // check.
                        if (data != null) {
                            JSONArray songs = data.optJSONArray("song_list");
                            if (songs == null || songs.length() < 1) {
                                ChatMessenger.addMessage(new ChatMessage(1, "很抱歉,暂时找不到这首歌曲，换一个试试吧"));
                                break;
                            }
                            try {
                                AppState.songList = data;
                                final JSONObject curr_song = songs.getJSONObject(0);
                                final String musicUrl = curr_song.optString("musicUrl", "");
                                if (musicUrl.equals("")) {
                                    ChatMessenger.addMessage(new ChatMessage(1, "很抱歉,暂时找不到这首歌曲，换一个试试吧"));
                                } else {
                                    if (AppState.useNewSpeech) {
                                        // Unlike the local path, this callback does not release a
                                        // paused player before loadMedia. It also fills missing
                                        // song fields with "unknown".
                                        BaiduSpeechSynthesizer.getInstance().speak(textRead, new BaiduSpeechSynthesizer.SpeakCallback() {
                                            @Override
                                            public void onSpeakDone() {
                                                ChatMessenger.addMessage(new ChatMessage(12, textRead, data), true, true, false, false);
                                                EventBus.getDefault().post(new FmPlayEvent(musicUrl, curr_song.optString("artist", "unknown"), curr_song.optString("songName", "unknown"), curr_song.optString("albumIcon", "unkown"), true));
                                                MediaUtil.loadMedia(musicUrl);
                                            }
                                        });
                                    } else {
                                        LocalSpeechPlayer.getInstance().play(textRead, new LocalSpeechPlayer.PlayCompleteCallback() {
                                            @Override
                                            public void onComplete() {
                                                ChatMessenger.addMessage(new ChatMessage(12, textRead, data), true, true, false, false);
                                                EventBus.getDefault().post(new FmPlayEvent(musicUrl, curr_song.optString("artist", "unknown"), curr_song.optString("songName", "unknown"), curr_song.optString("albumIcon", "unkown"), true));
                                                MediaUtil.loadMedia(musicUrl);
                                            }
                                        });
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ChatMessenger.addMessage(new ChatMessage(1, "很抱歉,暂时找不到这首歌曲，换一个试试吧"));
                        }
                        break;
                    // FM or radio. data must hold a "tracks" array, even an empty one, or the
                    // not-found message is shown. A valid data object is stored in AppState.fmData
                    // before anything plays.
                    case "FM":
                        if (data == null || data.optJSONArray("tracks") == null) {
                            ChatMessenger.addMessage(new ChatMessage(1, "很抱歉,暂时找不到这个节目，换一个试试吧"));
                            break;
                        } else {
                            AppState.fmData = data;
                        }
                        // An empty text_read skips the announcement and plays at once. A non-empty
                        // text_read is spoken first through addMessageAndSpeak or
                        // addMessageAndPlay, and playback starts in the callback.
                        if (textRead.equals("")) {
                            JSONArray songs = data.optJSONArray("tracks");
                            if (songs == null || songs.length() < 1) {
                                // With no tracks, the top-level play_url_64 of data is played if
                                // present. That FmPlayEvent uses the constructor without the final
                                // boolean, while track playback passes true.
                                if (!data.optString("play_url_64", "").equals("")) {
                                    ChatMessenger.addMessage(new ChatMessage(19, textRead, data), true, true, false, false);
                                    EventBus.getDefault().post(new FmPlayEvent(data.optString("play_url_64", ""), "", "【" + data.optString("album_title", "unknown") + "】" + data.optString("track_title", "unknown"), data.optString("cover_url_large", "unkown")));
                                    MediaUtil.loadMedia(data.optString("play_url_64", ""));
                                } else {
                                    ChatMessenger.addMessage(new ChatMessage(1, "很抱歉,暂时找不到这个节目，换一个试试吧"));
                                }
                                break;
                            }
                            // First track: it plays only if its play_url_64 is non-empty. The
                            // title is "【album】track", with "unknown" for missing parts.
                            try {
                                final JSONObject curr_song = songs.getJSONObject(0);
                                if (!curr_song.optString("play_url_64", "").equals("")) {
                                    ChatMessenger.addMessage(new ChatMessage(19, textRead, data), true, true, false, false);
                                    EventBus.getDefault().post(new FmPlayEvent(curr_song.optString("play_url_64", ""), "", "【" + curr_song.optString("album_title", "unknown") + "】" + curr_song.optString("track_title", "unknown"), curr_song.optString("cover_url_large", "unkown"), true));
                                    MediaUtil.loadMedia(curr_song.optString("play_url_64", ""));
                                } else {
                                    ChatMessenger.addMessage(new ChatMessage(1, "很抱歉,暂时找不到这个节目，换一个试试吧"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (AppState.useNewSpeech) {
                                // The callback repeats the no-tracks and first-track logic above
                                // after the spoken text ends, so playback never overlaps the
                                // announcement.
                                ChatMessenger.addMessageAndSpeak(new ChatMessage(19, textRead, data), new BaiduSpeechSynthesizer.SpeakCallback() {
                                    @Override
                                    public void onSpeakDone() {
                                        JSONArray songs = data.optJSONArray("tracks");
                                        if (songs == null || songs.length() < 1) {
                                            if (!data.optString("play_url_64", "").equals("")) {
                                                EventBus.getDefault().post(new FmPlayEvent(data.optString("play_url_64", ""), "", "【" + data.optString("album_title", "unknown") + "】" + data.optString("track_title", "unknown"), data.optString("cover_url_large", "unkown")));
                                                MediaUtil.loadMedia(data.optString("play_url_64", ""));
                                            } else {
                                                ChatMessenger.addMessage(new ChatMessage(1, "很抱歉,暂时找不到这个节目，换一个试试吧"));
                                            }
                                        } else {
                                            try {
                                                // This call's result is discarded. The event and
                                                // loadMedia below read play_url_64 again.
                                                songs.getJSONObject(0).optString("play_url_64", "");
                                                EventBus.getDefault().post(new FmPlayEvent(songs.getJSONObject(0).optString("play_url_64", ""), "", "【" + songs.getJSONObject(0).optString("album_title", "unknown") + "】" + songs.getJSONObject(0).optString("track_title", "unknown"), songs.getJSONObject(0).optString("cover_url_large", "unkown"), true));
                                                MediaUtil.loadMedia(songs.getJSONObject(0).optString("play_url_64", ""));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                });
                            } else {
                                ChatMessenger.addMessageAndPlay(new ChatMessage(19, textRead, data), new LocalSpeechPlayer.PlayCompleteCallback() {
                                    @Override
                                    public void onComplete() {
                                        JSONArray songs = data.optJSONArray("tracks");
                                        if (songs == null || songs.length() < 1) {
                                            if (!data.optString("play_url_64", "").equals("")) {
                                                EventBus.getDefault().post(new FmPlayEvent(data.optString("play_url_64", ""), "", "【" + data.optString("album_title", "unknown") + "】" + data.optString("track_title", "unknown"), data.optString("cover_url_large", "unkown")));
                                                MediaUtil.loadMedia(data.optString("play_url_64", ""));
                                            } else {
                                                ChatMessenger.addMessage(new ChatMessage(1, "很抱歉,暂时找不到这个节目，换一个试试吧"));
                                            }
                                        } else {
                                            try {
                                                songs.getJSONObject(0).optString("play_url_64", "");
                                                EventBus.getDefault().post(new FmPlayEvent(songs.getJSONObject(0).optString("play_url_64", ""), "", "【" + songs.getJSONObject(0).optString("album_title", "unknown") + "】" + songs.getJSONObject(0).optString("track_title", "unknown"), songs.getJSONObject(0).optString("cover_url_large", "unkown"), true));
                                                MediaUtil.loadMedia(songs.getJSONObject(0).optString("play_url_64", ""));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }

                        }
                        break;
                    // Finance. data.length() counts the keys in data, so an empty object is an
                    // error. Otherwise text_read is spoken if non-empty, followed by a type 14
                    // card built from data.
                    case "finance":
                        if (data.length() > 0) {
                            if (!(textRead == null || textRead.equals(""))) {
                                ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true);
                            }
                            ChatMessenger.addMessage(new ChatMessage(14, textRead, data), true, true, false, false);
                        } else {
                            ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，金融服务出错了"));
                            Logger.error("Service error: \"finance\"");
                        }
                        break;

                    // Weather. The reply text goes through PhoneUtils.formatWeatherText before
                    // display. A single-entry list gives one card. Several entries give a first
                    // card with the text, then one text-less card per extra entry, each added with
                    // different flags.
                    case "weather":
                        JSONArray weather_list = data.optJSONArray("weather_list");
                        if (weather_list == null || weather_list.length() == 0) {
                            ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，天气查询服务出错了"));
                            Logger.error("Service error: \"weather\"");
                            break;
                        }
                        textRead = PhoneUtils.formatWeatherText(textRead);
                        if (weather_list.length() == 1) {
                            ChatMessenger.addMessage(new ChatMessage(11, textRead, weather_list.getJSONObject(0)));
                        } else {
                            ChatMessenger.addMessage(new ChatMessage(11, textRead, weather_list.getJSONObject(0)), true, true, true);
                            for (int i = 1; i < weather_list.length(); i++) {
                                ChatMessenger.addMessage(new ChatMessage(11, "", weather_list.getJSONObject(i)), false, true, false, false);
                            }
                        }
                        break;
                    case "news":
                        JSONArray newsList = data.optJSONArray("news_list");
                        if (newsList == null || newsList.length() == 0) {
                            ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，新闻服务出错了"));
                            Logger.error("Service error: \"news\"");
                        } else {
                            ChatMessenger.addMessage(new ChatMessage(13, textRead, data), true, true, true);
                        }
                        break;
                    // Restaurant search runs asynchronously through MapService. Results become one
                    // list message. An error code of -3 gives a city-specific message, and every
                    // other code gives the generic restaurant-search error.
                    case "restaurant":
                        MapService.searchRestaurants(data.optString("keyword", null),
                                data.optString("poi", null),
                                data.optString("city", null),
                                new MapService.RestaurantCallback() {
                                    @Override
                                    public void onResult(List<PoiItem> resultList) {
                                        ChatMessenger.addMessage(new ChatMessage(resultList));
                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                        if (errorCode == -3) {
                                            ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，当前城市无法查询到该地点"));
                                        } else {
                                            ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，餐馆查询服务出错了"));
                                        }
                                        Logger.error("餐馆查询服务出错，errorCode=%s", errorCode);
                                    }
                                });
                        break;
                    // Map. Position either opens the map screen on a place or, during navigation,
                    // speaks the current address. Navigation starts or updates route guidance once
                    // the reply text has been spoken.
                    case "map":
                        switch (operation) {
                            // An empty poi is passed as null so MapLocationActivity gets no place
                            // name. The reply text is shown only when a poi exists.
                            case "position":
                                final String poi = data.optString("poi");
                                final String city = data.optString("city");
                                String tmpName = poi;
                                if (PhoneUtils.isEmpty(poi)) {
                                    tmpName = null;
                                } else {
                                    ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true);
                                }

                                // During navigation no new screen is opened. A single location
                                // request reports the current address in the chat instead.
                                if (!AppState.isNavigating) {
                                    MapLocationActivity.start(AppState.applicationContext, tmpName, city);
                                } else {
                                    MapService.requestLocation(new AMapLocationListener() {
                                        @Override
                                        public void onLocationChanged(AMapLocation aMapLocation) {
                                            ChatMessenger.addMessage(new ChatMessage(1, "你现在正在：" + aMapLocation.getAddress()), true, false);
                                        }
                                    });
                                }
                                break;
                            // Choosing between the navigation branches. A destination given only
                            // by city, with an origin city, routes between cities. If both
                            // destination fields are empty, or both origin fields are empty, it is
                            // an error. Any other combination uses the values as given. "from"
                            // defaults to null rather than "".
                            case "navigation":
                                // pause media playback before navigating
                                if (AppState.mediaActive && MediaUtil.isPlayingNow()) {
                                    MediaUtil.pausePlayback();
                                }
                                final String to = data.optString("to");
                                final String toCity = data.optString("to_city");
                                final String from = data.optString("from", null);
                                final String fromCity = data.optString("from_city");

                                // City-to-city case. With no origin poi, fromCity is passed for
                                // both the origin name and the origin city. With one, from is
                                // used. toCity fills both destination arguments in either case.
                                if (PhoneUtils.isEmpty(to) && !PhoneUtils.isEmpty(toCity) && !PhoneUtils.isEmpty(fromCity)) {
                                    if (PhoneUtils.isEmpty(from)) {
                                        ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true, false);
                                        AppState.navigationRequested = true;
                                        // These branches always speak through
                                        // BaiduSpeechSynthesizer, whatever AppState.useNewSpeech
                                        // says, and navigationRequested is set before speaking
                                        // starts.
                                        BaiduSpeechSynthesizer.getInstance().speak(textRead, new BaiduSpeechSynthesizer.SpeakCallback() {
                                            @Override
                                            public void onSpeakDone() {
                                                // After speech, a session already running gets the
                                                // new route through a NavigationEvent. Otherwise
                                                // isNavigating is set before MapNavigationActivity
                                                // starts.
                                                if (AppState.isNavigating) {
                                                    EventBus.getDefault().post(new NavigationEvent(
                                                            from, fromCity, to, toCity));
                                                } else {
                                                    AppState.isNavigating = true;
                                                    MapNavigationActivity.start(AppState.applicationContext,
                                                            fromCity, fromCity, toCity, toCity);
                                                }
                                            }
                                        });
                                    } else {
                                        ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true, false);
                                        AppState.navigationRequested = true;
                                        BaiduSpeechSynthesizer.getInstance().speak(textRead, new BaiduSpeechSynthesizer.SpeakCallback() {
                                            @Override
                                            public void onSpeakDone() {
                                                if (AppState.isNavigating) {
                                                    EventBus.getDefault().post(new NavigationEvent(
                                                            from, fromCity, to, toCity));
                                                } else {
                                                    AppState.isNavigating = true;
                                                    MapNavigationActivity.start(AppState.applicationContext,
                                                            from, fromCity, toCity, toCity);
                                                }
                                            }
                                        });
                                    }
                                } else if (PhoneUtils.isEmpty(to) && PhoneUtils.isEmpty(toCity) ||
                                        PhoneUtils.isEmpty(from) && PhoneUtils.isEmpty(fromCity)) {
                                    // Java's && binds tighter than ||. For example, to="" with
                                    // toCity="" is an error even when an origin is known.
                                    ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，导航服务出错了"));
                                    Logger.error("Service error: \"map\"(lack destination)");
                                } else {
                                    // General case: origin and destination are passed to the
                                    // navigation screen as received, after the reply has been
                                    // spoken.
                                    ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true, false);
                                    AppState.navigationRequested = true;
                                    BaiduSpeechSynthesizer.getInstance().speak(textRead, new BaiduSpeechSynthesizer.SpeakCallback() {
                                        @Override
                                        public void onSpeakDone() {
                                            if (AppState.isNavigating) {
                                                EventBus.getDefault().post(new NavigationEvent(
                                                        from, fromCity, to, toCity));
                                            } else {
                                                AppState.isNavigating = true;
                                                MapNavigationActivity.start(AppState.applicationContext,
                                                        from, fromCity, to, toCity);
                                            }
                                        }
                                    });
                                }
                                break;
                            default:
                                ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，地图服务出错了"));
                                Logger.error("Service error: \"map\"");
                        }
                        break;

                    // Web. The type 16 card is always added. The page opens only when a non-empty
                    // url is present and navigation is not running, so a map session is not
                    // covered.
                    case "web":
                        ChatMessenger.addMessage(new ChatMessage(16, textRead, data), true, true, true);
                        if (data.optString("url") != null && !data.optString("url").equals("") && !AppState.isNavigating) {
                            WebActivity.start(AppState.applicationContext, data.optString("url", "https://www.hao123.com/"), true);
                        }
                        break;

                    // Cookbook. With no dish keyword, a fixed recipe page (or data's url) opens.
                    // With a keyword, a search request is sent, and its response body is handed to
                    // WebActivity as a string with false as the third argument.
                    case "cookbook":
                        final String dishKeyword = data.optString("keyword", null);
                        if (PhoneUtils.isEmpty(dishKeyword)) {
                            String url = data.optString("url", "https://m.meishij.net/html5/");
                            ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true);
                            if (!AppState.isNavigating) {
                                WebActivity.start(AppState.applicationContext, url, true);
                            }
                        } else {
                            HttpUtils.searchPage(data.optString("url", "https://m.meishij.net/html5/search.php"),
                                    dishKeyword, new Callback() {
                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (response.isSuccessful()) {
                                                ChatMessenger.addMessage(new ChatMessage(1, textRead), true, true, true);
                                                if (!AppState.isNavigating) {
                                                    // The body is read before the close below. When
                                                    // navigation is running, the page is skipped and the
                                                    // body is never read.
                                                    WebActivity.start(AppState.applicationContext, response.body().string(), false);
                                                }
                                            } else {
                                                ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，打开网页出错了"));
                                                Logger.error("Service error: \"cookbook\"（network failure） statusCode=", response.code());
                                            }
                                            response.close();
                                        }

                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，打开网页出错了"));
                                            Logger.error("Service error: \"cookbook\"（network failure）");
                                        }
                                    });
                        }
                        break;
                    // Nearby search around AppState.location for the poi. Results are shown in one
                    // list message together with the poi. Error code -3 gets the city-specific
                    // message.
                    case "nearBy":
                        final String poi = data.optString("poi", null);
                        MapService.searchNearby(poi, AppState.location, new MapService.NearbyCallback() {
                            @Override
                            public void onResult(List<NearbyItem> resultList) {
                                ChatMessenger.addMessage(new ChatMessage(resultList, poi));
                            }

                            @Override
                            public void onError(int errorCode) {
                                if (errorCode == -3) {
                                    ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，当前城市无法查询到该地点"));
                                } else {
                                    ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，附近查询服务出错了"));
                                }
                                Logger.error("附近查询服务出错，errorCode=%s", errorCode);
                            }
                        });
                        break;
                    // Playback control commands. Each checks AppState.mediaActive first. An
                    // operation not listed here falls out of the switch without any chat message.
                    case "dialogue":
                        switch (operation) {
                            case "continue":
                                // "Continue" only clears MediaUtil.autoResume and reports. No
                                // resume call is made here.
                                if (AppState.mediaActive) {
                                    ChatMessenger.addMessage(new ChatMessage(1, "继续播放"));
                                    MediaUtil.autoResume = false;
                                } else {
                                    ChatMessenger.addMessage(new ChatMessage(1, "当前没有正在播放的音频"));
                                }
                                break;
                            case "pause":
                                // Pause clears suppressAutoResume and sets autoResume true before
                                // pausing.
                                AppState.suppressAutoResume = false;
                                if (AppState.mediaActive) {
                                    MediaUtil.autoResume = true;
                                    MediaUtil.pausePlayback();
                                    ChatMessenger.addMessage(new ChatMessage(1, "暂停播放"));
                                } else {
                                    ChatMessenger.addMessage(new ChatMessage(1, "已经暂停了"));
                                }
                                break;
                            case "stop":
                                if (AppState.mediaActive) {
                                    // Stop goes through an EventBus "MediaStop" message instead of
                                    // a direct MediaUtil call, so whoever subscribes to
                                    // MessageEvent performs it.
                                    EventBus.getDefault().post(new MessageEvent("MediaStop"));
                                    ChatMessenger.addMessage(new ChatMessage(1, "停止播放"));
                                } else {
                                    ChatMessenger.addMessage(new ChatMessage(1, "已经停止了"));
                                }
                                break;
                            case "next":
                                if (AppState.mediaActive) {
                                    MediaUtil.playNext();
                                    ChatMessenger.addMessage(new ChatMessage(1, "播放下一首"));
                                } else {
                                    ChatMessenger.addMessage(new ChatMessage(1, "当前没有正在播放的音频"));
                                }
                                break;
                            case "pre":
                                if (AppState.mediaActive) {
                                    MediaUtil.playPrevious();
                                    ChatMessenger.addMessage(new ChatMessage(1, "播放上一首"));
                                } else {
                                    ChatMessenger.addMessage(new ChatMessage(1, "当前没有正在播放的音频"));
                                }
                                break;
                            // Repeat restarts only after "重新播放" has finished being spoken, so the
                            // announcement does not talk over the restarted audio.
                            case "repeat":
                                if (AppState.mediaActive) {
                                    if (AppState.useNewSpeech) {
                                        ChatMessenger.addMessageAndSpeak(new ChatMessage(1, "重新播放"), new BaiduSpeechSynthesizer.SpeakCallback() {
                                            @Override
                                            public void onSpeakDone() {
                                                MediaUtil.restart();
                                            }
                                        });
                                    } else {
                                        ChatMessenger.addMessageAndPlay(new ChatMessage(1, "重新播放"), new LocalSpeechPlayer.PlayCompleteCallback() {
                                            @Override
                                            public void onComplete() {
                                                MediaUtil.restart();
                                            }
                                        });
                                    }

                                } else {
                                    ChatMessenger.addMessage(new ChatMessage(1, "当前没有正在播放的音频"));
                                }
                                break;
                        }
                        break;
                    case "chat":
                        ChatMessenger.addMessage(new ChatMessage(1, textRead));
                        break;
                    // An unrecognised type gets a can't-answer-yet message, and the type is
                    // logged.
                    default:
                        ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，这个问题目前我还不会"));
                        Logger.error("Unsupported SERVICE: \"%s\"", service);
                }
            } else {
                //Return ERROR
                AppState.dialogEnded = true;
                // Non-success result code. The backend's text_read is logged but never shown, and
                // the user sees the fixed apology.
                ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，我好像短路了一下"));
                Logger.error("ReturnCode is ERROR! message: %s", jsonObject.optString("text_read"));
            }
        } catch (Exception e) {
            ChatMessenger.addMessage(new ChatMessage(1, "很抱歉，我好像短路了一下"));
            Logger.error("Exceptions happens when handling response! Exception: %s", e.toString());
        }
    }

    /**
     * On Android M and later, writing system brightness needs the WRITE_SETTINGS grant. Without it
     * the user is sent to that permission page and this request is dropped, not retried after the
     * grant. Older versions write directly.
     */
    private static void adjustBrightnessWithPermission(String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(AppState.applicationContext)) {
                ChatMessenger.addMessage(new ChatMessage(1, "请允许修改系统设置权限"));
                Uri packageURI = Uri.parse("package:" + AppState.applicationContext.getPackageName());
                AppLauncher.startIntent(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageURI));
            } else {
                SystemActions.adjustBrightness(value);
            }
        } else {
            SystemActions.adjustBrightness(value);
        }
    }

    /**
     * Thin wrappers that turn one requested action into a system intent or system-service call.
     * Most report a failed intent launch, meaning no app handles it, as a toast through a
     * ToastEvent on EventBus. Several are guarded by API level and fall back to a simpler screen
     * on older versions.
     */
    public static class SystemActions {
        /**
         * Opens the system call log by viewing CallLog.Calls.CONTENT_URI.
         */
        public static void openCallLog() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(CallLog.Calls.CONTENT_URI);
            AppLauncher.startIntent(intent);
        }

        /**
         * On KitKat and later, the clock app is asked to set a timer of this many seconds. Earlier
         * versions only open the set-alarm screen.
         */
        public static void setTimer(int seconds) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(AlarmClock.ACTION_SET_TIMER);
                intent.putExtra(AlarmClock.EXTRA_LENGTH, seconds);

                if (!AppLauncher.startIntent(intent)) {
                    EventBus.getDefault().post(ToastEvent.configure("您没有安装闹钟应用"));
                }
            } else {
                openClockApp();
            }
        }

        /**
         * On M and later, the clock app is asked to dismiss an alarm matched by time. Hour and
         * minute go in only when they are in range, so -1 defaults are left out. Earlier versions
         * show the alarm list instead.
         */
        public static void dismissAlarm(int hour, int minute) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(AlarmClock.ACTION_DISMISS_ALARM);
                intent.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_TIME);

                if (hour >= 0 && hour < 24) {
                    intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
                }

                if (minute >= 0 && minute < 60) {
                    intent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
                }

                if (!AppLauncher.startIntent(intent)) {
                    EventBus.getDefault().post(ToastEvent.configure("您没有安装闹钟应用"));
                }
            } else {
                showAlarms();
            }
        }

        /**
         * Builds the set-alarm intent. Vibrate is on from KitKat. Hour and minute are included
         * only within 0-23 and 0-59. repeatDays maps to a day list: "every day" gives all seven,
         * "every weekend" gives Saturday and Sunday, and "every <day>" gives one day.
         */
        public static void setAlarm(final int hour, final int minute, String repeatDays) {
            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.putExtra(AlarmClock.EXTRA_VIBRATE, true);
            }

            if (hour >= 0 && hour < 24) {
                intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
            }

            if (minute >= 0 && minute < 60) {
                intent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // A null repeatDays would throw here, since switch on a String dereferences it.
                // The "repeat_days" value read from data with optString, however, is never null.
                switch (repeatDays) {
                    case "every day":
                        intent.putExtra(AlarmClock.EXTRA_DAYS, new ArrayList<Integer>() {
                            {
                                add(Calendar.SUNDAY);
                                add(Calendar.MONDAY);
                                add(Calendar.TUESDAY);
                                add(Calendar.WEDNESDAY);
                                add(Calendar.THURSDAY);
                                add(Calendar.FRIDAY);
                                add(Calendar.SATURDAY);
                            }
                        });
                        break;
                    case "every weekend":
                        intent.putExtra(AlarmClock.EXTRA_DAYS, new ArrayList<Integer>() {
                            {
                                add(Calendar.SUNDAY);
                                add(Calendar.SATURDAY);
                            }
                        });
                        break;
                    default:
                        // "every <day>": the part after "every " names a single weekday
                        if (repeatDays.startsWith("every")) {
                            // substring(6) drops the six characters of "every ", so "every monday"
                            // passes "monday" to NumberParser.parseDay. A result of 0 leaves
                            // EXTRA_DAYS unset, giving a one-off alarm.
                            final int dayNumber = NumberParser.parseDay(repeatDays.substring(6));
                            if (dayNumber != 0) {
                                intent.putExtra(AlarmClock.EXTRA_DAYS, new ArrayList<Integer>() {
                                    {
                                        add(dayNumber);
                                    }
                                });
                            }
                        }
                }
            }

            if (!AppLauncher.startIntent(intent)) {
                EventBus.getDefault().post(ToastEvent.configure("您没有安装闹钟应用"));
            }
        }

        /**
         * Opens the calendar at an epoch-millisecond time through the calendar's time URI. A
         * negative time, such as the -1 default, is replaced with the current time.
         */
        public static void openCalendarAt(long milliSeconds) {
            if (milliSeconds < 0) {
                milliSeconds = System.currentTimeMillis();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("content://com.android.calendar/time/" + milliSeconds));
            if (!AppLauncher.startIntent(intent)) {
                EventBus.getDefault().post(ToastEvent.configure("您没有安装日历应用"));
            }
        }

        public static void openCalendarRange(long startMilliSeconds, long endMilliSeconds) {
            // The calendar is searched for an event between the two times. With no match, the
            // calendar opens at the start time. With a match, that event is viewed by its id.
            String eventId = ContactQuery.queryCalendarEvent(startMilliSeconds, endMilliSeconds);
            if (PhoneUtils.isEmpty(eventId)) {
                openCalendarAt(startMilliSeconds);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(
                        Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, eventId));
                if (!AppLauncher.startIntent(intent)) {
                    EventBus.getDefault().post(ToastEvent.configure("您没有安装日历应用"));
                }
            }
        }

        /**
         * Announces the call, then dials only after the announcement finishes. The call is placed
         * only if AppState.callConfirmed is still true at that moment, so clearing it during the
         * announcement stops the call. After dialling, suppressAutoResume is scheduled to clear in
         * three seconds.
         */
        public static void startCallIntent(final Intent intent, String string) {
            if (AppState.useNewSpeech) {
                ChatMessenger.addMessageAndSpeak(new ChatMessage(21, ("拨打电话:" + string + " ").trim()), new BaiduSpeechSynthesizer.SpeakCallback() {
                    @Override
                    public void onSpeakDone() {
                        if (AppState.callConfirmed) {
                            AppState.callStarting = false;
                            if (!AppLauncher.startIntent(intent)) {
                                EventBus.getDefault().post(ToastEvent.configure("您没有安装打电话的应用"));
                            }
                            // Runs only on the confirmed path, after the dial intent has been
                            // started or has failed.
                            resetSuppressFlag();
                        }

                    }
                });
            } else {
                ChatMessenger.addMessageAndPlay(new ChatMessage(21, ("拨打电话: " + string + " ").trim()), new LocalSpeechPlayer.PlayCompleteCallback() {
                    @Override
                    public void onComplete() {
                        if (AppState.callConfirmed) {
                            AppState.callStarting = false;
                            if (!AppLauncher.startIntent(intent)) {
                                EventBus.getDefault().post(ToastEvent.configure("您没有安装打电话的应用"));
                            }
                            resetSuppressFlag();
                        }
                    }
                });
            }
        }

        /**
         * Views a contact by appending its id to the Contacts content URI.
         */
        public static void openContact(String id) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
            if (!AppLauncher.startIntent(intent)) {
                EventBus.getDefault().post(ToastEvent.configure("您没有安装联系人应用"));
            }
        }

        /**
         * Opens the insert-event screen. A title is added when non-empty. A start time in the
         * future is passed as the begin time, while a past or -1 start marks the event all-day.
         * The end time is added only if it is in the future.
         */
        public static void insertCalendarEvent(String title, long startTime, long endTime) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
            if (!PhoneUtils.isEmpty(title)) {
                intent.putExtra(CalendarContract.Events.TITLE, title);
            }
            long now = System.currentTimeMillis();
            if (startTime > now) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
            } else {
                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
            }
            if (endTime > now) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
            }
            if (!AppLauncher.startIntent(intent)) {
                EventBus.getDefault().post(ToastEvent.configure("您没有安装日历应用"));
            }
        }

        /**
         * Requests CALL_PHONE, then builds an ACTION_CALL intent for the number. On M and later
         * with two or more active SIMs, the phone account is chosen by AppState.useFirstSim:
         * handle 0 or handle 1. Media is paused, call state flags are set, and startCallIntent
         * announces and dials.
         */
        public static void callNumber(final String contactNumber, final String contactName) {
            final String[] fContactName = new String[1];
            PermissionUtil.requestPermission(Manifest.permission.CALL_PHONE, new PermissionUtil.PermissionCallback() {
                @Override
                public void onGranted() {
                    final Intent intent = new Intent(Intent.ACTION_CALL);
                    Uri data = Uri.parse("tel:" + contactNumber);
                    intent.setData(data);
                    // with two SIMs, pick the phone account chosen in the settings
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // With at least two active SIMs, the call-capable account list is expected
                        // to have two entries, since index 1 is read when the second SIM is
                        // chosen.
                        if (SimUtils.countActiveSims(AppState.applicationContext) >= 2) {
                            TelecomManager tm = (TelecomManager) AppState.applicationContext.getSystemService(Context.TELECOM_SERVICE);
                            List<PhoneAccountHandle> phoneAccountHandleList = tm.getCallCapablePhoneAccounts();
                            if (SimUtils.countActiveSims(AppState.applicationContext) >= 2) {
                                if (AppState.useFirstSim) {
                                    intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandleList.get(0));
                                } else {
                                    intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandleList.get(1));
                                }
                            }

                        }
                    }
                    // Pauses playback whether it is playing or already paused before the call
                    // starts.
                    if (MediaUtil.isPaused() || MediaUtil.isPlayingNow()) {
                        MediaUtil.pausePlayback();
                    }
                    // These flags are set before the announcement. callStarting is cleared in
                    // startCallIntent only when the dial actually goes ahead.
                    AppState.dialogEnded = true;
                    AppState.inCall = true;
                    AppState.callStarting = true;
                    // An empty name makes the announcement read the number instead, for example
                    // "拨打电话:13800000000".
                    if (contactName.equals("")) {
                        fContactName[0] = contactNumber;
                    } else {
                        fContactName[0] = contactName;
                    }
                    startCallIntent(intent, fContactName[0]);
                }

                @Override
                public void onDenied(int deniedCount) {
                    ChatMessenger.addMessage(new ChatMessage(1, "缺少拨打电话的权限，请允许权限"));
                }
            });
        }

        /**
         * Sends an SMS on the chosen SIM without opening any UI. A one-shot receiver reports the
         * send result as a toast. The body is split with divideMessage, and each part goes out
         * with the same sent PendingIntent. Callers must already hold SEND_SMS, as handleUserText
         * does after the permission callback.
         */
        public static void sendSms(String contactName, String contactNumber, final String content) {
            // The custom action ties the PendingIntent to the receiver registered below, which
            // filters on the same action string.
            Intent sIntent = new Intent("SENT_SMS_ACTION");
            if (SimUtils.countActiveSims(AppState.applicationContext) >= 2) {
                if (AppState.useFirstSim) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sIntent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE",
                                SimUtils.getCallCapablePhoneAccounts().get(0));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sIntent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE",
                                SimUtils.getCallCapablePhoneAccounts().get(1));
                    }
                }
            }
            // Request code 0 and no flags, so repeated sends refer to the same broadcast intent.
            PendingIntent pi = PendingIntent.getBroadcast(AppState.applicationContext, 0, sIntent, 0);
            // The receiver is registered on the application context and unregisters itself on the
            // first broadcast it gets. Generic failure, radio off and null PDU all show the same
            // failure toast, OK shows success, and other codes show nothing.
            AppState.applicationContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Toast toast = null;
                    switch (getResultCode()) {
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            toast = Toast.makeText(AppState.applicationContext,
                                    "短信发送失败", Toast.LENGTH_SHORT);
                            break;
                        case Activity.RESULT_OK:
                            toast = Toast.makeText(AppState.applicationContext,
                                    "短信发送成功", Toast.LENGTH_SHORT);
                            break;
                        //"无服务"
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            toast = Toast.makeText(AppState.applicationContext,
                                    "短信发送失败", Toast.LENGTH_SHORT);
                            break;
                        // "无PDU"
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            toast = Toast.makeText(AppState.applicationContext,
                                    "短信发送失败", Toast.LENGTH_SHORT);
                            break;
                    }
                    if (toast != null) {
                        toast.show();
                    }
                    AppState.applicationContext.unregisterReceiver(this);
                }
            }, new IntentFilter("SENT_SMS_ACTION"));
            SmsManager smsmanager = SmsManager.getDefault();
            // with two SIMs, send on the SIM chosen in the settings
            if (SimUtils.countActiveSims(AppState.applicationContext) >= 2) {
                SubscriptionManager sm = (SubscriptionManager) AppState.applicationContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                // SIM choice by list position: index 0 when useFirstSim is true, else 1, taken
                // from the active subscription list. With fewer than two active SIMs the default
                // SmsManager is kept.
                smsmanager = SmsManager.getSmsManagerForSubscriptionId(sm.getActiveSubscriptionInfoList().get(AppState.useFirstSim ? 0 : 1).getSubscriptionId());
            }
            ArrayList<String> list = smsmanager.divideMessage(content);  //因为一条短信有字数限制，因此要将长短信拆分
            // divideMessage splits text longer than one SMS allows, and each part is sent to the
            // same number in order.
            for (String text : list) {
                smsmanager.sendTextMessage(contactNumber, null, text, pi, null);
            }
        }

        // clears the media-suppressed flag after 3 s
        public static void resetSuppressFlag() {
            // Each call creates a new Timer whose task clears AppState.suppressAutoResume after
            // 3000 ms on the timer's thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    AppState.suppressAutoResume = false;
                }
            }, 3000);
        }

        /**
         * "on" sets the ringer to normal and "off" to vibrate. "up" and "down" move the music
         * stream one step with the system volume UI shown. "check" opens sound settings, and any
         * other value toasts and logs as unsupported.
         */
        public static void setVolume(String value) {
            switch (value) {
                case "on":
                    ((AudioManager) AppState.applicationContext.getSystemService(Context.AUDIO_SERVICE))
                            .setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    break;
                case "off":
                    ((AudioManager) AppState.applicationContext.getSystemService(Context.AUDIO_SERVICE))
                            .setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    break;
                case "up":
                    ((AudioManager) AppState.applicationContext.getSystemService(Context.AUDIO_SERVICE))
                            .adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_RAISE,
                                    AudioManager.FLAG_SHOW_UI);
                    break;
                case "down":
                    ((AudioManager) AppState.applicationContext.getSystemService(Context.AUDIO_SERVICE))
                            .adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_LOWER,
                                    AudioManager.FLAG_SHOW_UI);
                    break;
                case "check":
                    AppLauncher.startIntent(new Intent(Settings.ACTION_SOUND_SETTINGS));
                    break;
                default:
                    EventBus.getDefault().post(ToastEvent.configure("不支持的系统设置！value=" + value));
                    Logger.error("不支持的系统设置！value=%s", value);
            }
        }

        /**
         * Opens the contacts insert screen with name and number pre-filled. The user must save it,
         * so nothing is written to contacts by this call.
         */
        public static void addContact(String name, String number) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType("vnd.android.cursor.dir/contact");
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            if (!AppLauncher.startIntent(intent)) {
                EventBus.getDefault().post(ToastEvent.configure("您没有安装联系人应用"));
            }

        }

        /**
         * On KitKat and later, shows the clock app's alarm list. Earlier versions open the
         * set-alarm screen instead.
         */
        public static void showAlarms() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                if (!AppLauncher.startIntent(intent)) {
                    EventBus.getDefault().post(ToastEvent.configure("您没有安装闹钟应用"));
                }
            } else {
                openClockApp();
            }
        }

        /**
         * Changes screen brightness in steps of 35 on the 0-255 scale. Automatic brightness is
         * switched to manual first so the written value takes effect. With no stored value the
         * level starts at 100.
         */
        public static void adjustBrightness(String value) {
            ContentResolver cResolver = AppState.applicationContext.getContentResolver();
            int level = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 100);
            int step = 35;
            switch (value) {
                case "up":
                    Settings.System.putInt(AppState.applicationContext.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // Example: 240 + 35 = 275, above 255, so a maximum-brightness toast is shown
                    // and 255 is written.
                    level += step;
                    if (level > 255) {
                        EventBus.getDefault().post(ToastEvent.configure("已达到最大亮度"));
                        level = 255;
                    }
                    Settings.System.putInt(AppState.applicationContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
                    break;
                case "down":
                    Settings.System.putInt(AppState.applicationContext.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // Example: 20 - 35 = -15, below 0, so a minimum-brightness toast is shown and
                    // 0 is written.
                    level -= step;
                    if (level < 0) {
                        EventBus.getDefault().post(ToastEvent.configure("已达到最低亮度"));
                        level = 0;
                    }
                    Settings.System.putInt(AppState.applicationContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
                    break;
                // "check" only opens display settings and leaves brightness mode and level
                // untouched.
                case "check":
                    AppLauncher.startIntent(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
                    break;
                default:
                    EventBus.getDefault().post(ToastEvent.configure("不支持的系统设置！value=" + value));
                    Logger.error("不支持的系统设置！value=%s", value);
            }
        }

        /**
         * Opens a contact's edit screen by id with the phone number pre-filled. Saving is left to
         * the user in the contacts app.
         */
        public static void editContact(String id, String number) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            if (!AppLauncher.startIntent(intent)) {
                EventBus.getDefault().post(ToastEvent.configure("您没有安装联系人应用"));
            }

        }

        /**
         * Fallback for API levels without the timer or show-alarms intents: opens the set-alarm
         * screen with no extras.
         */
        private static void openClockApp() {
            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
            if (!AppLauncher.startIntent(intent)) {
                EventBus.getDefault().post(ToastEvent.configure("您没有安装闹钟应用"));
            }

        }

        /**
         * "on" and "off" enable or disable the default Bluetooth adapter directly. A device with
         * no adapter, where getDefaultAdapter returns null, gets a not-supported toast. "check"
         * opens Bluetooth settings.
         */
        public static void setBluetooth(String value) {
            switch (value) {
                case "on":
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.enable();
                    } else {
                        EventBus.getDefault().post(ToastEvent.configure("您的手机不支持蓝牙功能！"));
                    }
                    break;
                case "off":
                    BluetoothAdapter bluetoothToDisable = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothToDisable != null) {
                        bluetoothToDisable.disable();
                    } else {
                        EventBus.getDefault().post(ToastEvent.configure("您的手机不支持蓝牙功能！"));
                    }
                    break;
                case "check":
                    AppLauncher.startIntent(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    break;
                default:
                    EventBus.getDefault().post(ToastEvent.configure("不支持的系统设置！value=" + value));
                    Logger.error("不支持的系统设置！value=%s", value);
            }
        }

        /**
         * "on" and "off" call setWifiEnabled on the WifiManager system service, and a null service
         * gives a not-supported toast. "check" opens Wi-Fi settings, and other values toast and
         * log as unsupported.
         */
        public static void setWifi(String value) {
            switch (value) {
                case "on":
                    WifiManager wifiManager = (WifiManager) AppState.applicationContext.
                            getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        wifiManager.setWifiEnabled(true);
                    } else {
                        EventBus.getDefault().post(ToastEvent.configure("您的手机不支持Wifi功能！"));
                    }
                    break;
                case "off":
                    WifiManager wifiToDisable = (WifiManager) AppState.applicationContext.
                            getSystemService(Context.WIFI_SERVICE);
                    if (wifiToDisable != null) {
                        wifiToDisable.setWifiEnabled(false);
                    } else {
                        EventBus.getDefault().post(ToastEvent.configure("您的手机不支持Wifi功能！"));
                    }
                    break;
                case "check":
                    AppLauncher.startIntent(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    break;
                default:
                    EventBus.getDefault().post(ToastEvent.configure("不支持的系统设置！value=" + value));
                    Logger.error("不支持的系统设置！value=%s", value);

            }
        }

        /**
         * Only "check" is handled, opening the wireless settings screen. Every other value,
         * including on and off, which handleServiceResult never passes here, toasts and logs as
         * unsupported.
         */
        public static void setWirelessSettings(String value) {
            switch (value) {
                case "check":
                    AppLauncher.startIntent(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    break;
                default:
                    EventBus.getDefault().post(ToastEvent.configure("不支持的系统设置！value=" + value));
                    Logger.error("不支持的系统设置！value=%s", value);
            }
        }
    }
}
