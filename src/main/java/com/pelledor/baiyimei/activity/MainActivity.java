/*
 * Runs the main chat screen of a voice assistant. It shows the message list, switches between
 * voice and text input, drives recognition and spoken output through one of two speech stacks
 * chosen by AppState.useNewSpeech, and shows a small music bar. Most input arrives as EventBus
 * events handled on the main thread, as view clicks routed through the single onClick, as headset
 * taps, or as intents that ask it to start listening. The voice dialog is shared state: it is
 * always opened by showVoiceDialog, and every path that closes it also resets voiceDialogIdle and
 * hides the cancel button, hint text and arrow. Headset activation posts device details to
 * AppState.verifyUrl and sets AppState.deviceActivated, which gates headset taps, while onResume
 * resets usage counters that onStop hands to the stats uploader.
 */
package com.pelledor.baiyimei.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Picasso;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.storage.AssetCopier;
import com.pelledor.baiyimei.chat.ChatMessenger;
import com.pelledor.baiyimei.storage.Preferences;
import com.pelledor.baiyimei.audio.AppLauncher;
import com.pelledor.baiyimei.audio.HttpUtils;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.audio.MapService;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.audio.NumberParser;
import com.pelledor.baiyimei.audio.PermissionUtil;
import com.pelledor.baiyimei.audio.PhoneUtils;
import com.pelledor.baiyimei.audio.SimUtils;
import com.pelledor.baiyimei.audio.UserActionStats;
import com.pelledor.baiyimei.bluetooth.BluetoothService;
import com.pelledor.baiyimei.bluetooth.MusicIntentReceiver;
import com.pelledor.baiyimei.bluetooth.ScoStateReceiver;
import com.pelledor.baiyimei.botbackend.BackendResponseHandler;
import com.pelledor.baiyimei.botbackend.BotCache;
import com.pelledor.baiyimei.botbackend.BotSession;
import com.pelledor.baiyimei.botbackend.ContactSync;
import com.pelledor.baiyimei.botbackend.UpdateChecker;
import com.pelledor.baiyimei.model.ChatMessage;
import com.pelledor.baiyimei.speech.BaiduRecognizer;
import com.pelledor.baiyimei.speech.BaiduSpeechSynthesizer;
import com.pelledor.baiyimei.speech.BluetoothMicManager;
import com.pelledor.baiyimei.speech.LocalSpeechPlayer;
import com.pelledor.baiyimei.speech.RecognitionManager;
import com.pelledor.baiyimei.speech.WakeupService;
import com.pelledor.baiyimei.state.SpeechRecognitionEvent;
import com.pelledor.baiyimei.state.BluetoothEvent;
import com.pelledor.baiyimei.state.CallCancelEvent;
import com.pelledor.baiyimei.state.FmPlayEvent;
import com.pelledor.baiyimei.state.MessageAddedEvent;
import com.pelledor.baiyimei.state.MessageEvent;
import com.pelledor.baiyimei.state.ToastEvent;
import com.pelledor.baiyimei.state.UploadContactEvent;
import com.pelledor.baiyimei.state.ClearMsgListEvent;
import com.pelledor.baiyimei.state.SpeechSynthesizationEvent;
import com.pelledor.baiyimei.state.VolumeChangeEvent;
import com.pelledor.baiyimei.state.ServiceResultEvent;
import com.pelledor.baiyimei.state.ProgressEvent;
import com.pelledor.baiyimei.state.ScrollChangeEvent;
import com.pelledor.baiyimei.state.MsgListRefreshEvent;
import com.pelledor.baiyimei.view.adapter.MessageAdapter;
import com.pelledor.baiyimei.view.panel.QuickFunctionAdapter;
import com.pelledor.baiyimei.view.customView.HintList;
import com.pelledor.baiyimei.view.customView.LoadingDialog;
import com.pelledor.baiyimei.view.customView.MyTitleBar;
import com.pelledor.baiyimei.view.customView.QuickFunctionsPanel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the click listener for the title bar, the navigation drawer entries and the
 * input row, so every such view id is routed to the one onClick switch below.
 */
public class MainActivity extends BaseActivity implements QuickFunctionAdapter.OnFunctionClickListener {
    /**
     * Set to this activity in onCreate and never cleared in the shown code, so it points at the
     * latest created instance.
     */
    public static Context appContext;
    private MyTitleBar titleBar;
    private DrawerLayout drawerLayout;
    private SwipeRefreshLayout refreshLayout;
    private QuickFunctionsPanel quickFunctionsPanel;
    private RecyclerView msgList;
    private ImageView textInputButton;
    private ImageView voiceInputButton;
    private EditText editText;
    private Button sendTextButton;
    private HintList hintList;
    /**
     * True while the text row (edit box and send button) is visible; onMsgAdded and showToast read
     * it to skip speaking replies when the user is typing.
     */
    private boolean textInputShown;
    private InputMethodManager inputMethodManager;
    private BaiduSpeechSynthesizer speechSynthesizer;
    private RecognitionManager speechRecognizer;
    private ImageView speechButton;
    private BaiduRecognizer voiceRecognizer;
    private LocalSpeechPlayer localSpeechPlayer;
    private MessageAdapter messageAdapter;
    /**
     * Time of the last back press that only showed the exit hint; onBackPressed compares against
     * it to allow exit within two seconds.
     */
    private long lastBackPressTime;
    /**
     * Set on every resume and by the manual update entry, cleared once an update reply has been
     * shown, so each reply type is shown at most once per arming.
     */
    private boolean updateCheckPending;
    private LoadingDialog voiceDialog;
    /**
     * False from the moment showVoiceDialog shows the dialog, and set back to true by every path
     * that dismisses it.
     */
    private boolean voiceDialogIdle = true;
    private ImageView stopButton;
    private ImageView albumIcon;
    private TextView songNameText;
    private TextView artistText;
    private TextView progressText;
    private TextView durationText;
    private SeekBar progressSeekBar;
    private Animation rotateAnimation;
    private ImageView playStateIcon;
    /**
     * URL of the track shown in the music bar; every MediaUtil query in updateProgress and the
     * play button is keyed by it.
     */
    private String currentMusicUrl;
    private RelativeLayout musicLayout;
    /**
     * Only a manual check from the drawer sets this, so the already-newest toast is not shown for
     * automatic checks.
     */
    private boolean manualUpdateCheck = false;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog inactiveDialog;
    private boolean newSdk;
    private ScoStateReceiver bluetoothReceiver;
    /**
     * Activation progress dialog; kept in a field so a new activation attempt can dismiss the one
     * still showing before building another.
     */
    private android.support.v7.app.AlertDialog activeDialog;
    /**
     * These three views are bound by ButterKnife in onCreate and are shown or hidden together with
     * the voice dialog, so ButterKnife.bind must run before any dialog or click code touches them.
     */
    @BindView(R.id.bt_cancel)
    Button btCancel;

    @BindView(R.id.tv_speak)
    TextView tvSpeak;

    @BindView(R.id.iv_arrow)
    ImageView ivArrow;

    /**
     * Compares against the seek bar's position inside its parent with strict bounds, so a point
     * exactly on an edge counts as outside and the point must be given in that parent's
     * coordinates.
     */
    private boolean isPointInSeekBar(float x, float y) {
        return x > progressSeekBar.getX() &&
                x < progressSeekBar.getX() + progressSeekBar.getWidth() &&
                y > progressSeekBar.getY() &&
                y < progressSeekBar.getY() + progressSeekBar.getHeight();
    }

    /**
     * Builds a fresh LoadingDialog on each call and replaces the stored reference, so only the
     * newest dialog can be dismissed later. With isDialog true the microphone panel, cancel
     * button, hint and arrow are shown and the scroll-cancel text is hidden; with false only the
     * microphone panel and the scroll-cancel text are shown.
     */
    private void showVoiceDialog(boolean isDialog) {
        voiceDialog = LoadingDialog.create(MainActivity.this);
        if (isDialog) {
            LinearLayout microphoneLayout = (LinearLayout) voiceDialog.findViewById(R.id.ll_micphone);
            final LinearLayout voiceBackLayout = (LinearLayout) voiceDialog.findViewById(R.id.ll_voice_back);
            microphoneLayout.setVisibility(View.VISIBLE);
            voiceBackLayout.setVisibility(View.GONE);
            tvSpeak.setVisibility(View.VISIBLE);
            ivArrow.setVisibility(View.VISIBLE);
            btCancel.setVisibility(View.VISIBLE);
            // In tap mode the user ends listening with the cancel button, so the scroll-cancel
            // hint is hidden.
            View scrollCancelText = voiceDialog.findViewById(R.id.tv_scroll_cancel);
            scrollCancelText.setVisibility(View.GONE);
        } else {
            LinearLayout microphoneLayout = (LinearLayout) voiceDialog.findViewById(R.id.ll_micphone);
            final LinearLayout voiceBackLayout = (LinearLayout) voiceDialog.findViewById(R.id.ll_voice_back);
            microphoneLayout.setVisibility(View.VISIBLE);
            voiceBackLayout.setVisibility(View.GONE);
            View scrollCancelText = voiceDialog.findViewById(R.id.tv_scroll_cancel);
            scrollCancelText.setVisibility(View.VISIBLE);
        }
        voiceDialog.show();
        // Marked busy only after show(), so voiceDialogIdle is false only while a dialog has
        // actually been shown.
        voiceDialogIdle = false;
    }

    /**
     * Ten counters, one per quick function: 0 weather, 1 search page, 2 restaurants, 3 location, 4
     * calendar, 5 alarms, 6 calculator, 7 translation, 8 train, 9 flight. The server switch has no
     * slot. The array is recreated as zeros in every onResume.
     */
    private int[] actionCounts;
    /**
     * Recognised service results gathered since the last resume; onStop appends them to the stats
     * uploader, and onResume clears them.
     */
    private List<ServiceResultEvent> userActions = new ArrayList<>();
    /**
     * Read by onUserActionEvent, which records results only when this is not 3.
     */
    private int actionSource = 3; // 0-speak, 2-text, 3-ui
    /**
     * Fetched in onResume and used in onStop, so onStop relies on a resume having run first.
     */
    private UserActionStats statsUploader;

    /**
     * Handles a headset tap, which only works once the device is activated. The outer branch picks
     * which busy checks apply for the current speech stack. When nothing is busy and the headset
     * audio link (SCO) is up, it switches to voice mode, starts recognition and installs callbacks
     * that open the dialog when ready and close it on finish. When the link is down it only starts
     * the headset mic, and the SCO listener set in onStart opens the dialog once the link comes
     * up. A tap while busy stops speech or closes the dialog instead.
     */
    private void handleBluetoothTap() {
        if (AppState.deviceActivated) {
            // Set before anything else so the onScoOpened listener registered in onStart reacts
            // when startMic brings the link up.
            AppState.wakeupActive = true;
            if (AppState.useNewSpeech) {
                // Idle means no recognition running and nothing being spoken; only then does a tap
                // start listening.
                if (!RecognitionManager.getInstance().isRecognizing()
                        && !BaiduSpeechSynthesizer.getInstance().isSpeaking()) {
                    if (BluetoothMicManager.isScoOn()) {
                        setTextInputMode(true);
                        if (AppState.useNewSpeech) {
                            // Recognition is started before the callback is replaced, and each tap
                            // installs a new callback, so only the latest onReady and onFinish
                            // handlers are in force.
                            speechRecognizer.startRecognition();
                            RecognitionManager.getInstance().setCallback(new RecognitionManager.RecognitionCallback() {
                                @Override
                                public void onReady() {
                                    showVoiceDialog(true);
                                }

                                @Override
                                public void onFinish() {
                                    if (voiceDialog != null && voiceDialog.isShowing()) {
                                        voiceDialog.dismiss();
                                        voiceDialogIdle = true;
                                        btCancel.setVisibility(View.GONE);
                                        tvSpeak.setVisibility(View.GONE);
                                        ivArrow.setVisibility(View.GONE);
                                    }
                                    speechRecognizer.cancelRecognition();
                                }
                            });
                        } else {
                            voiceRecognizer.startListening();
                            BaiduRecognizer.getInstance().setListener(new BaiduRecognizer.RecognizerCallback() {
                                @Override
                                public void onReady() {
                                    showVoiceDialog(true);
                                }

                                @Override
                                public void onFinish() {
                                    if (voiceDialog != null && voiceDialog.isShowing()) {
                                        voiceDialog.dismiss();
                                        voiceDialogIdle = true;
                                        btCancel.setVisibility(View.GONE);
                                        tvSpeak.setVisibility(View.GONE);
                                        ivArrow.setVisibility(View.GONE);
                                    }
                                    voiceRecognizer.cancel();
                                }
                            });
                        }
                    } else {
                        // Without an open SCO link recognition would not hear the headset, so the
                        // mic is started first and listening follows from onScoOpened.
                        BluetoothMicManager.startMic();
                    }
                } else {
                    // A tap while busy first cuts off spoken output; only if nothing is being
                    // spoken does it close an open listening dialog.
                    if (BaiduSpeechSynthesizer.getInstance().isSpeaking()) {
                        BaiduSpeechSynthesizer.getInstance().stop();

                    } else if (voiceDialog != null && voiceDialog.isShowing()) {
                        // With wakeup enabled the headset mic is left running; otherwise it is
                        // stopped along with the dialog.
                        if (!AppState.wakeupEnabled) BluetoothMicManager.stopMic();
                        voiceDialog.dismiss();
                        voiceDialogIdle = true;
                        btCancel.setVisibility(View.GONE);
                        tvSpeak.setVisibility(View.GONE);
                        ivArrow.setVisibility(View.GONE);
                    }
                }
            } else {
                // Same flow for the local stack, where busy means the old recognizer is listening
                // or the local player is playing.
                if (!BaiduRecognizer.getInstance().isListening()
                        && !LocalSpeechPlayer.getInstance().isPlaying()) {
                    if (BluetoothMicManager.isScoOn()) {
                        setTextInputMode(true);
                        if (AppState.useNewSpeech) {
                            speechRecognizer.startRecognition();
                            RecognitionManager.getInstance().setCallback(new RecognitionManager.RecognitionCallback() {
                                @Override
                                public void onReady() {
                                    showVoiceDialog(true);
                                }

                                @Override
                                public void onFinish() {
                                    if (voiceDialog != null && voiceDialog.isShowing()) {
                                        voiceDialog.dismiss();
                                        voiceDialogIdle = true;
                                        btCancel.setVisibility(View.GONE);
                                        tvSpeak.setVisibility(View.GONE);
                                        ivArrow.setVisibility(View.GONE);
                                    }
                                    speechRecognizer.cancelRecognition();
                                }
                            });
                        } else {
                            voiceRecognizer.startListening();
                            BaiduRecognizer.getInstance().setListener(new BaiduRecognizer.RecognizerCallback() {
                                @Override
                                public void onReady() {
                                    showVoiceDialog(true);
                                }

                                @Override
                                public void onFinish() {
                                    if (voiceDialog != null && voiceDialog.isShowing()) {
                                        voiceDialog.dismiss();
                                        voiceDialogIdle = true;
                                        btCancel.setVisibility(View.GONE);
                                        tvSpeak.setVisibility(View.GONE);
                                        ivArrow.setVisibility(View.GONE);
                                    }
                                    voiceRecognizer.cancel();
                                }
                            });
                        }
                    } else {
                        BluetoothMicManager.startMic();
                    }
                } else {
                    if (LocalSpeechPlayer.getInstance().isPlaying()) {
                        LocalSpeechPlayer.getInstance().stop();

                    } else if (voiceDialog != null && voiceDialog.isShowing()) {
                        if (!AppState.wakeupEnabled) BluetoothMicManager.stopMic();
                        voiceDialog.dismiss();
                        voiceDialogIdle = true;
                        btCancel.setVisibility(View.GONE);
                        tvSpeak.setVisibility(View.GONE);
                        ivArrow.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // An inactive device never starts listening; it only gets the notice dialog.
            showBluetoothInactiveDialog();
        }
    }

    /**
     * Returns early while the notice is already on screen, so repeated taps do not stack dialogs.
     * The builder is kept and reused, and the positive button's empty listener leaves closing to
     * the dialog itself.
     */
    private void showBluetoothInactiveDialog() {
        if (inactiveDialog != null && inactiveDialog.isShowing()) return;
        if (dialogBuilder == null) dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage("蓝牙设备未激活，无法控制手机");
        dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialogBuilder.setCancelable(false).create();
        inactiveDialog = dialogBuilder.show();
    }

    /**
     * Runs once per install: only when the phone-state permission is granted and
     * AppState.firstInstall is set. With exactly two active SIMs it offers a jump to settings. The
     * first-install flag is cleared in memory and in preferences whatever the SIM count, but only
     * on grant, so a denial leaves the check for the next launch.
     */
    private void checkFirstInstallSim() {
        PermissionUtil.requestPermission("android.permission.READ_PHONE_STATE",
                new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        onResult(true);
                    }

                    @Override
                    public void onDenied(int type) {
                        onResult(false);
                    }

                    private void onResult(Boolean granted) {
                        // Granted but not first install does nothing; denied does nothing and
                        // keeps the flag.
                        if (granted && AppState.firstInstall) {
                            if (SimUtils.countActiveSims(MainActivity.this) == 2) {
                                AppState.simDialogShown = true;
                                View dialogView = getLayoutInflater().inflate(R.layout.dialog_sim, null);
                                final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                                        .setView(dialogView).setCancelable(false).create();
                                dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialogView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                                    }
                                });
                                dialog.show();
                            }
                            AppState.firstInstall = false;
                            Preferences.put("FIRST_INSTALL", false);
                        }
                    }
                });
    }

    /**
     * Gets the adapter through the old static call below API 18 and through BluetoothManager from
     * then on. If Bluetooth is off it resets the title bar status and offers to open the system
     * Bluetooth settings; if it is on it goes straight to device activation.
     */
    private void checkBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) AppState.applicationContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Activation is attempted only when Bluetooth is already on; after turning it on in
        // settings, activation comes later through other paths such as the BluetoothDialog event.
        if (!bluetoothAdapter.isEnabled()) {
            try {
                titleBar.getmConnectionStatus().setText(R.string.bluetooth_connection_status);


                View dialogView = getLayoutInflater().inflate(R.layout.dialog_bluetooth, null);
                final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                        .setView(dialogView).setCancelable(false).create();
                ((TextView) dialogView.findViewById(R.id.content)).setText("打开蓝牙后，才能使用蓝牙设备录音");
                dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialogView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                    }
                });
                dialog.show();
            } catch (Exception e) {

            }
        } else {
            activateDevice();
        }
    }

    /**
     * Passes the pending flag to the contact sync and then clears it. onCreate reads
     * AppState.pendingBotInit to decide whether to start the wakeup service, so that check must
     * run before this method clears the flag.
     */
    private void initBotConnection() {
        ContactSync.sync(AppState.pendingBotInit);
        BotSession.setActive(false);
        BotCache.clear();
        AppState.pendingBotInit = false;
    }

    /** Stops all speech; with restart, recognition then starts again (not when a tap finishes it). */
    private void stopAllSpeech(boolean restart) {
        // Reset first so the next reply is not treated as an answer to typed text.
        AppState.textSent = false;
        if (quickFunctionsPanel.isShowing())
            quickFunctionsPanel.hide();
        if (localSpeechPlayer.isPlaying())
            localSpeechPlayer.stop();
        if (speechSynthesizer.isSpeaking())
            speechSynthesizer.stop();
        if (voiceRecognizer.isListening())
            voiceRecognizer.stopListening();
        if (speechRecognizer.isRecognizing())
            speechRecognizer.stopRecognition();
        if (!restart)
            return;
        // The restart uses whichever recognizer matches the active stack; no callbacks are
        // installed here, so the ones set by an earlier start stay in effect.
        if (AppState.useNewSpeech)
            speechRecognizer.startRecognition();
        else
            voiceRecognizer.startListening();
    }
    /**
     * Dispatches on the tile's displayed label, so labels must match these cases exactly. Each
     * counted function bumps its slot in actionCounts for upload in onStop. The panel is hidden
     * after every click, including unknown labels and the server switch.
     */
    @Override
    public void onFunctionClick(TextView text) {
        String hint = text.getText().toString();
        switch (hint) {
            case "天气":
                actionCounts[0]++;
                WebActivity.start(this, "https://m.baidu.com/s?word=" + "天气", true);
                break;
            case "百度":
                actionCounts[1]++;
                WebActivity.start(this, "https://m.baidu.com/", true);
                break;
            case "切换服务器":
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_switch_host, null);
                final TextView currentHost = (TextView) dialogView.findViewById(R.id.host_current);
                final RadioGroup hostChooser = (RadioGroup) dialogView.findViewById(R.id.host_chooser);
                final String currentHostName = AppState.serverUrl.substring("http://".length()).split("/")[0];
                // The radio choice is preset from the current host: the production host selects
                // the product button and any other host selects the test button.
                hostChooser.check(currentHostName.equals("prod.api.example") ?
                        R.id.host_product : R.id.host_test);
                currentHost.setText("当前服务器为：" + currentHostName);
                hostChooser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.host_product:
                                // Each choice updates the live host in AppState and stores the
                                // full base URL under SERVICEIP, then re-reads AppState.serverUrl
                                // so the label shows what setServerHost produced.
                                AppState.setServerHost("prod.api.example");
                                Preferences.put("SERVICEIP", "http://prod.api.example/assistant-backend/v2/");
                                currentHost.setText("当前服务器为：" + AppState.serverUrl.substring("http://".length()).split("/")[0]);
                                break;
                            case R.id.host_test:
                                AppState.setServerHost("staging.api.example");
                                Preferences.put("SERVICEIP", "http://staging.api.example/assistant-backend/v2/");
                                currentHost.setText("当前服务器为：" + AppState.serverUrl.substring("http://".length()).split("/")[0]);
                                break;
                        }
                    }
                });
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(dialogView).create().show();
                break;
            case "我的位置":
                actionCounts[3]++;
                // A chat entry for the request is added before the map opens, so the conversation
                // shows what was asked.
                ChatMessenger.addMessage(new ChatMessage(-1, "我的位置"), true, false, true);
                MapLocationActivity.start(this, null, AppState.currentCity);
                break;
            case "日程":
                actionCounts[4]++;
                BackendResponseHandler.SystemActions.openCalendarAt(-1L);
                break;
            case "闹钟":
                actionCounts[5]++;
                BackendResponseHandler.SystemActions.showAlarms();
                break;
            case "计算":
                actionCounts[6]++;
                // The calculator is found by its app label; a missing package and a failed launch
                // give the same toast.
                String packageName = AppLauncher.findPackageByLabel("计算器");
                if (PhoneUtils.isEmpty(packageName)) {
                    showToast(ToastEvent.configure("很抱歉，没有找到应用\"计算器\""));
                } else {
                    if (!AppLauncher.launchPackage(packageName))
                        showToast(ToastEvent.configure("很抱歉，没有找到应用\"计算器\""));
                }
                break;
            case "翻译":
                actionCounts[7]++;
                WebActivity.start(this, "http://fanyi.baidu.com/", true);
                break;
            case "餐馆":
                actionCounts[2]++;
                // Marked as a UI action so the result event this request produces is left out of
                // userActions.
                actionSource = 3;
                BackendResponseHandler.handleUserText("附近餐馆");
                break;
            case "火车票":
                actionCounts[8]++;
                // The current city is passed with the city-suffix character removed, as the
                // starting station or city in the query.
                WebActivity.start(this, "http://touch.train.qunar.com/?bd_source=qunarhome"
                        + "&from=touchindex&startStation=" + AppState.currentCity.replace("市", ""), true);
                break;
            case "飞机票":
                actionCounts[9]++;
                WebActivity.start(this, "https://touch.qunar.com/h5/flight/"
                        + "?startCity=" + AppState.currentCity.replace("市", ""), true);
                break;
        }
        quickFunctionsPanel.hide();
    }

    /**
     * Refreshes the list and, when the event asks for it, jumps to the third item from the end and
     * then smooth-scrolls down by 70% of the list height; with a 1000 px list that is a 700 px
     * glide. This two-step scroll is the same one used by onMsgAdded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addCallCancel(CallCancelEvent callCancelEvent){
        messageAdapter.refresh();
        if (callCancelEvent.getEnabled()) {
            msgList.scrollToPosition(messageAdapter.getItemCount() - 3);
            msgList.smoothScrollBy(0, (int) (msgList.getHeight() * 0.7));
        }
    }

    /**
     * Passing true selects voice mode (speech button shown, keyboard hidden) and false selects
     * text mode (edit box shown, keyboard requested). Each branch runs only if the speech button
     * is in the opposite state, so repeated calls with the same value do nothing and do not toggle
     * the keyboard again.
     */
    public void setTextInputMode(boolean enabled) {
        if (enabled && (speechButton.getVisibility() == View.GONE)) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            voiceInputButton.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
            sendTextButton.setVisibility(View.GONE);
            speechButton.setVisibility(View.VISIBLE);
            textInputButton.setVisibility(View.VISIBLE);
            textInputShown = false;
        } else if (!enabled && (speechButton.getVisibility() == View.VISIBLE)) {
            speechButton.setVisibility(View.GONE);
            textInputButton.setVisibility(View.GONE);
            voiceInputButton.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);
            sendTextButton.setVisibility(View.VISIBLE);
            // Focus is requested before showSoftInput, because the keyboard is shown for the view
            // that holds focus.
            editText.requestFocus();
            inputMethodManager.showSoftInput(editText, 0);
            textInputShown = true;
        }
    }

    /**
     * Reads the update description from the app folder: the first line becomes the title and the
     * rest the content, since the split is limited to two parts. For "New\nfix a\nfix b" the title
     * is "New" and the content keeps both lines. A missing file or a text with no line break falls
     * back to an error title and a warning not to delete the app folder. An automatic check labels
     * the cancel button as ignore.
     */
    public void showUpdateDialog(boolean autoCheck) {
        String updateText = AssetCopier.readText(AppState.appDir + "update_description.txt");
        String title = null;
        String content = null;
        if (updateText != null) {
            final String[] parts = updateText.split("\n", 2);
            if (parts.length == 2) {
                title = parts[0];
                content = parts[1];
            }
        }
        if (title == null) {
            title = "检查更新出错！";
            content = "为保证泰迪的正常运行，请勿手动删除SD卡上的“蓝牙智能耳机”文件夹";
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_update, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(title);
        ((TextView) dialogView.findViewById(R.id.content)).setText(content);
        ((Button) dialogView.findViewById(R.id.cancel)).setText(autoCheck ? "忽略" : "取消");
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(dialogView).setCancelable(false).create();
        // Cancelling also stops the dialog from appearing at the next start, both in memory and in
        // preferences; confirming only opens the download URL and leaves those flags alone.
        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppState.showUpdateOnStart = false;
                Preferences.put("FIRSTUPDATE", false);
            }
        });
        dialogView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(AppState.updateUrl));
                AppLauncher.startIntent(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Refreshes only when the event's flag is set; otherwise the event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void clearMsgList(ClearMsgListEvent clearEvent) {
        if (clearEvent.flag) {
            messageAdapter.refresh();
        }
    }

    /**
     * Shows the music bar for a new track. The URL is stored first because updateProgress and the
     * play button query MediaUtil by it. The cover falls back to the default album image when
     * empty or when loading fails. The seek listener only reacts to drags by the user, so progress
     * updates made by code do not cause seeks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMusicMsg(FmPlayEvent fmMsg) {
        musicLayout.setVisibility(View.VISIBLE);
        currentMusicUrl = fmMsg.getUrl();
        songNameText.setText(fmMsg.getTitle());
        artistText.setText(fmMsg.getArtist());
        if (PhoneUtils.isEmpty(fmMsg.getCoverUrl()))
            albumIcon.setImageResource(R.drawable.msg_music_album);
        else
            Picasso.with(this).load(fmMsg.getCoverUrl())
                    .placeholder(R.drawable.msg_music_album)
                    .error(R.drawable.msg_music_album)
                    .fit().centerCrop().into(albumIcon);
        // Called with null just to sync the bar with the player state right away; updateProgress
        // does not read its event.
        updateProgress(null);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) MediaUtil.seekAndStart(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // When the event asks for the list, a title containing the bracket character opens the FM
        // list and any other title opens the music list, both only if no list is already open.
        if (fmMsg.shouldOpenList()) {
            if (fmMsg.getTitle().contains("【") && !AppState.musicListOpen) {
                Intent intent = new Intent(MainActivity.this, FMListActivity.class);
                intent.putExtra("FIRST", "1");
                startActivity(intent);
            } else if (!AppState.musicListOpen) {
                Intent intent = new Intent(MainActivity.this, MusicListActivity.class);
                intent.putExtra("FIRST", "1");
                startActivity(intent);
            }
        }
    }

    /**
     * Caches the speech singletons. onBluetoothEvent may swap the synthesizer or local player, so
     * it re-reads these fields after recreating them.
     */
    @Override
    protected void initData() {
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        voiceRecognizer = BaiduRecognizer.getInstance();
        localSpeechPlayer = LocalSpeechPlayer.getInstance();
        speechRecognizer = RecognitionManager.getInstance();
        speechSynthesizer = BaiduSpeechSynthesizer.getInstance();
    }

    /**
     * Looks up views, wires listeners and fills the message list. It must run after setContentView
     * and ButterKnife.bind, because it sets a listener on the bound btCancel.
     */
    @Override
    protected void initViews() {
        musicLayout = (RelativeLayout) findViewById(R.id.rl_top_music);
        albumIcon = (ImageView) findViewById(R.id.record_icon_top);
        songNameText = (TextView) findViewById(R.id.song_name_top);
        // The song title scrolls as a marquee, which needs single line, selection and focusability
        // together; a repeat limit of -1 keeps it scrolling with no end.
        songNameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        songNameText.setSingleLine(true);
        songNameText.setSelected(true);
        songNameText.setFocusable(true);
        songNameText.setFocusableInTouchMode(true);
        songNameText.setMarqueeRepeatLimit(-1);
        artistText = (TextView) findViewById(R.id.artist_top);
        playStateIcon = (ImageView) findViewById(R.id.play_state_top);
        progressText = (TextView) findViewById(R.id.play_progress_top);
        durationText = (TextView) findViewById(R.id.play_progress2_top);
        progressSeekBar = (SeekBar) findViewById(R.id.seek_bar_top);
        stopButton = (ImageView) findViewById(R.id.play_stop_top);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotation);

        titleBar = (MyTitleBar) findViewById(R.id.title_bar);
        RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.content_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        msgList = (RecyclerView) findViewById(R.id.msg_list);
        hintList = (HintList) findViewById(R.id.hint_view);
        ImageView quickFunctionsButton = (ImageView) findViewById(R.id.quick_functions);
        textInputButton = (ImageView) findViewById(R.id.text_input);
        speechButton = (ImageView) findViewById(R.id.speech_button);
        voiceInputButton = (ImageView) findViewById(R.id.voice_input);
        editText = (EditText) findViewById(R.id.edit_text);
        sendTextButton = (Button) findViewById(R.id.send_text);
        quickFunctionsPanel = (QuickFunctionsPanel) findViewById(R.id.quick_functions_panel);

        setSupportActionBar(titleBar.getToolbar());
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        // Every view registered with this ends up in onClick, which branches on the view id.
        titleBar.setOnRightButtonClickListener(this);
        titleBar.setOnActiveButtonClickListener(this);
        quickFunctionsButton.setOnClickListener(this);
        textInputButton.setOnClickListener(this);
        voiceInputButton.setOnClickListener(this);
        sendTextButton.setOnClickListener(this);
        btCancel.setOnClickListener(this);
        findViewById(R.id.nav_settings).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
        findViewById(R.id.nav_update).setOnClickListener(this);
        findViewById(R.id.nav_share).setOnClickListener(this);
        findViewById(R.id.nav_about).setOnClickListener(this);
        ((TextView) findViewById(R.id.version_text)).setText(AppState.versionName);

        quickFunctionsPanel.setLockLayout(contentLayout);

        // The adapter is built on ChatMessenger's message list, and the view starts scrolled to
        // the newest item.
        messageAdapter = new MessageAdapter(ChatMessenger.getMessages());
        msgList.setLayoutManager(new LinearLayoutManager(this));
        msgList.setAdapter(messageAdapter);
        msgList.scrollToPosition(messageAdapter.getItemCount() - 1);

        msgList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger down on the list hides the keyboard and the quick panel. Returning
                // false leaves the event to the list, so scrolling still works.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    if (quickFunctionsPanel.isShowing())
                        quickFunctionsPanel.hide();
                }
                return false;
            }
        });

        speechButton.setOnClickListener(this);

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The loaded history comes back as a MsgListRefreshEvent, and refreshMsgList stops
                // the spinner in both of its outcomes.
                ChatMessenger.refresh();
            }
        });

        playStateIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        // Acts on finger up only. loadMedia must succeed before toggling: a
                        // playing track is paused and marked for auto resume, and a paused one is
                        // started with auto resume turned off.
                        if (MediaUtil.loadMedia(currentMusicUrl)) {
                            if (MediaUtil.isPlayingUrl(currentMusicUrl)) {
                                MediaUtil.pausePlayback();
                                MediaUtil.autoResume = true;
                            } else {
                                MediaUtil.startPlayback();
                                MediaUtil.autoResume = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Returning true consumes the whole gesture, so no click or other handler sees it.
                return true;
            }
        });

        stopButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        // Releases the player and hides the bar; a new FmPlayEvent is needed to
                        // show it again.
                        MediaUtil.release();
                        musicLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        musicLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        break;
                }
                // Outside the seek bar the touch is consumed so it goes no further; inside the
                // seek bar false is returned.
                return !isPointInSeekBar(motionEvent.getX(), motionEvent.getY());
            }
        });
    }

    /**
     * With no known headset it only asks to connect one. Otherwise it shows a non-cancellable
     * progress dialog and posts device id, headset address and name, OS type, phone model and
     * company to the verify URL. The reply arrives on an OkHttp worker thread, so every view
     * change goes through runOnUiThread. A result_code of 1 with verify code 20003 activates the
     * device; any other verify code marks it not activated; any other result_code shows a
     * maintenance message with a retry.
     */
    public void activateDevice() {
        if (BluetoothMicManager.headsetAddress == null
                || BluetoothMicManager.headsetName == null) {
            BluetoothMicManager.connectHeadset();
        } else {
            // Any earlier activation dialog is dismissed first, so retries never leave two on
            // screen.
            if (activeDialog != null && activeDialog.isShowing()) {
                activeDialog.dismiss();
            }
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_active, null);
            activeDialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                    .setView(dialogView).setCancelable(false).create();
            final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
            final TextView tips = (TextView) dialogView.findViewById(R.id.tv_tips);
            final Button retryButton = (Button) dialogView.findViewById(R.id.button);
            progressBar.setVisibility(View.VISIBLE);
            tips.setVisibility(View.VISIBLE);
            tips.setText("正在验证设备，请稍后");
            activeDialog.show();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("device_id", AppState.deviceId)
                        .put("address", BluetoothMicManager.headsetAddress)
                        .put("name", BluetoothMicManager.headsetName)
                        .put("ostype", "Android")
                        .put("phonemodel", android.os.Build.MODEL)
                        .put("company", "examplecorp");
                HttpUtils.post(AppState.verifyUrl, jsonObject.toString(), new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String resString = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(resString);
                            // A missing result_code reads as -1 and lands in the maintenance
                            // branch.
                            int resultCode = jsonObject.optInt("result_code", -1);
                            if (resultCode == 1) {
                                JSONObject object = jsonObject.optJSONObject("data");
                                if (object != null) {
                                    // A missing verify code defaults to 10003, so an answer
                                    // without it counts as a failed verification.
                                    int verifyCode = object.optInt("verfiycode", 10003);
                                    final String message = object.optString("message", "网络数据异常，请稍后再试");
                                    if (verifyCode == 20003) {
                                        // The verified name and address are copied into the
                                        // manager's recognitionParams and lastResult; the title
                                        // bar then shows the headset name.
                                        BluetoothMicManager.recognitionParams = BluetoothMicManager.headsetName;
                                        BluetoothMicManager.lastResult = BluetoothMicManager.headsetAddress;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activeDialog.dismiss();
                                                titleBar.getmConnectionStatus().setText(BluetoothMicManager.recognitionParams);
                                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // The flag is set on the worker thread, possibly before
                                        // the posted UI update has run.
                                        AppState.deviceActivated = true;
                                    } else if (verifyCode != 20003) {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                tips.setVisibility(View.VISIBLE);
                                                tips.setText("设备验证失败，请检查该设备是否已授权");
                                                retryButton.setText("确定");
                                                retryButton.setVisibility(View.VISIBLE);
                                                retryButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        activeDialog.dismiss();
                                                        tips.setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                        });
                                        AppState.deviceActivated = false;
                                    }
                                }
                                // Set whenever result_code is 1, including when data is missing or
                                // verification was refused.
                                AppState.deviceVerified = true;
                            } else {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        tips.setVisibility(View.VISIBLE);
                                        tips.setText("服务器正在维护，请稍后再试");
                                        retryButton.setText("重试");
                                        retryButton.setVisibility(View.VISIBLE);
                                        retryButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                activeDialog.dismiss();
                                                // Retry calls activateDevice again, which builds a
                                                // fresh dialog and sends a new request.
                                                activateDevice();
                                            }
                                        });
                                    }
                                });
                                AppState.deviceActivated = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // an unreadable answer ends the wait like a failed request
                            onFailure(call, new IOException(e));
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network errors and, through the catch above, unreadable answers both end
                        // here and show the timeout message with a retry.
                        Logger.error("Posting Json message failed! Exception: %s", e.toString());
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                tips.setVisibility(View.VISIBLE);
                                tips.setText("设备验证超时，请检查网络");
                                retryButton.setText("重试");
                                retryButton.setVisibility(View.VISIBLE);
                                retryButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        activeDialog.dismiss();
                                        activateDevice();
                                    }
                                });
                            }
                        });
                    }
                }, new boolean[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the version code and name in AppState; onCreate calls it before initViews, which puts
     * the version name in the drawer. The SDK level is parsed from Build.VERSION.SDK, and newSdk
     * is true above N_MR1. The contacts observer is registered only if contact reading is granted.
     */
    void loadAppVersionInfo() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AppState.versionCode = packageInfo.versionCode;
        AppState.versionName = packageInfo.versionName;
        if (Integer.decode(Build.VERSION.SDK) <= Build.VERSION_CODES.N_MR1) {
            newSdk = false;
        } else newSdk = true;
        PermissionUtil.requestPermission("android.permission.READ_CONTACTS", new PermissionUtil.PermissionCallback() {
            @Override
            public void onGranted() {
                onResult(true);
            }

            @Override
            public void onDenied(int type) {
                onResult(false);
            }

            private void onResult(Boolean granted) {
                if (granted) {
                    getContentResolver().registerContentObserver(
                            ContactsContract.Contacts.CONTENT_URI, false, contactObserver);
                }
            }
        });
    }

    /**
     * parseActivityResult returns null for results that are not from a scan, and those go to the
     * superclass. A scan with no contents toasts, a code that passes the format check is sent for
     * activation, and anything else is shown back to the user as a format error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null)
                Toast.makeText(this, "内容为空", Toast.LENGTH_LONG).show();
            else {
                String scanned = result.getContents();
                if (PhoneUtils.isValidActivationCode(scanned)) {
                    HttpUtils.activate(scanned);
                } else {
                    Toast.makeText(MainActivity.this, "格式错误：" + scanned, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * First releases the media player when nothing is playing. Then one press handles only the
     * first open or busy thing in this order: drawer, quick panel, old recognizer, new recognizer,
     * local player, synthesizer. Only when all are idle does it apply the double press: a press at
     * 10000 ms shows the hint, one at 11500 ms (1500 ms later) exits, one at 12500 ms instead
     * shows the hint again.
     */
    @Override
    public void onBackPressed() {
        if (MediaUtil.isPlayingNow() == false) {
            MediaUtil.release();
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (quickFunctionsPanel.isShowing()) {
            quickFunctionsPanel.hide();
        } else if (voiceRecognizer.isListening()) {
            voiceRecognizer.cancel();
        } else if (speechRecognizer.isRecognizing()) {
            speechRecognizer.cancelRecognition();
        } else if (localSpeechPlayer.isPlaying()) {
            localSpeechPlayer.stop();
        } else if (speechSynthesizer.isSpeaking()) {
            speechSynthesizer.stop();
        } else {
            long time = System.currentTimeMillis();
            if (time - lastBackPressTime < 2000) {
                super.onBackPressed();
            } else {
                lastBackPressTime = time;
                Toast.makeText(this, R.string.exit_hint, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rebuilds the output for the active stack with or without Bluetooth routing and resets the
     * title bar status on disconnect. The field is then re-read from getInstance so later calls
     * use the instance left after the rebuild.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent bluetoothEvent) {
        if (AppState.useNewSpeech) {
            if (bluetoothEvent.isConnected()) {
                BaiduSpeechSynthesizer.recreate(true);
            } else {
                titleBar.getmConnectionStatus().setText(R.string.bluetooth_connection_status);
                BaiduSpeechSynthesizer.recreate(false);
            }
            speechSynthesizer = BaiduSpeechSynthesizer.getInstance();
        } else {
            if (bluetoothEvent.isConnected()) {
                LocalSpeechPlayer.setBluetoothMode(true);

            } else {
                titleBar.getmConnectionStatus().setText(R.string.bluetooth_connection_status);
                LocalSpeechPlayer.setBluetoothMode(false);


            }
            localSpeechPlayer = LocalSpeechPlayer.getInstance();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_settings:
                SettingsActivity.start(this);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.nav_feedback:
                FeedbackActivity.launch(MainActivity.this);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.nav_update:
                // Both flags are set so that either update reply, newer version or already newest,
                // is shown to the user.
                updateCheckPending = true;
                manualUpdateCheck = true;
                UpdateChecker.check(true, true);
                break;
            case R.id.nav_share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                startActivity(Intent.createChooser(intent, null));
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.nav_about:
                AboutActivity.launch(MainActivity.this);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.voice_input:
                setTextInputMode(true);
                break;
            case R.id.quick_functions:
                quickFunctionsPanel.show();
                break;
            case R.id.text_input:
                // Passing false switches to the text row; the voice hint and arrow are hidden too.
                setTextInputMode(false);
                ivArrow.setVisibility(View.GONE);
                tvSpeak.setVisibility(View.GONE);
                break;
            // Pauses music, marks the reply as an answer to typed text, sends the text and tags
            // later results as typed input. The box is then cleared and the row goes back to voice
            // mode.
            case R.id.send_text:
                if (MediaUtil.isPlayingNow()) {
                    MediaUtil.pausePlayback();
                }
                AppState.textSent = true;
                BackendResponseHandler.handleUserText(editText.getText().toString());
                actionSource = 2;
                editText.setText(null);
                setTextInputMode(true);
                break;
            case R.id.speech_button: {
                // Speech is restarted only when no dialog is showing, so a tap during listening
                // stops everything and closes the dialog, while a tap otherwise starts fresh
                // recognition. The dialog then opens only if the matching recognizer is active and
                // its output is silent.
                stopAllSpeech(voiceDialog == null || !voiceDialog.isShowing());
                if (voiceDialog != null && voiceDialog.isShowing()) {
                    voiceDialog.dismiss();
                    voiceDialogIdle = true;
                    btCancel.setVisibility(View.GONE);
                    tvSpeak.setVisibility(View.GONE);
                    ivArrow.setVisibility(View.GONE);
                } else {
                    if (!localSpeechPlayer.isPlaying() && voiceRecognizer.isListening()) {
                        showVoiceDialog(true);
                    } else if (!speechSynthesizer.isSpeaking() && speechRecognizer.isRecognizing()) {
                        showVoiceDialog(true);
                    }
                }
                actionSource = 0;
                // Sets the hint text shown in the voice dialog to prompt a tap to finish.
                tvSpeak.setText("点击完成");
                break;
            }
            // Stops the headset mic unless wakeup is enabled, closes the dialog, pauses the local
            // player, then ends only the first busy item among synthesizer, old recognizer and new
            // recognizer.
            case R.id.bt_cancel:
                if (!AppState.wakeupEnabled) BluetoothMicManager.stopMic();
                if (voiceDialog != null && voiceDialog.isShowing()) {
                    voiceDialog.dismiss();
                    voiceDialogIdle = true;
                    btCancel.setVisibility(View.GONE);
                    tvSpeak.setVisibility(View.GONE);
                    ivArrow.setVisibility(View.GONE);
                }
                if (localSpeechPlayer.isPlaying()) {
                    localSpeechPlayer.pause();
                }
                if (speechSynthesizer.isSpeaking()) {
                    // The synthesizer is released here, not just stopped.
                    speechSynthesizer.release();

                } else if (voiceRecognizer.isListening()) {
                    voiceRecognizer.cancel();
                } else if (speechRecognizer.isRecognizing()) {
                    speechRecognizer.cancelRecognition();
                }
                btCancel.setVisibility(View.GONE);
                break;
            case R.id.menu_button:
                // Help opened from the title bar counts as a UI action, so its results are not
                // recorded.
                actionSource = 3;
                HelpActivity.launch(MainActivity.this);
                break;
            // Activation needs a known headset. The dialog takes a typed code, checked with the
            // same format test as scanning, or starts a scan whose result comes back in
            // onActivityResult. Without a headset it offers the Bluetooth settings instead.
            case R.id.active_button:
                if (BluetoothMicManager.headsetName != null && BluetoothMicManager.headsetAddress != null) {
                    View view1 = getLayoutInflater().inflate(R.layout.dialog_input_active, null);
                    final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                            .setView(view1).setCancelable(true).create();
                    Button bt_active = (Button) view1.findViewById(R.id.bt_active);
                    final Button bt_cancel = (Button) view1.findViewById(R.id.bt_cancel);
                    TextView tv_active = (TextView) view1.findViewById(R.id.tv_active);
                    final EditText et_active = (EditText) view1.findViewById(R.id.et_active);
                    dialog.show();
                    bt_active.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String scanned = et_active.getText().toString();
                            if (PhoneUtils.isValidActivationCode(scanned)) {
                                HttpUtils.activate(scanned);
                                dialog.dismiss();
                            } else {
                                Toast.makeText(MainActivity.this, "激活码格式错误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    bt_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    tv_active.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The scan uses ScanActivity with a fixed orientation, and the input
                            // dialog closes as soon as the scan starts.
                            new IntentIntegrator(MainActivity.this)
                                    .setOrientationLocked(true)
                                    .setCaptureActivity(ScanActivity.class)
                                    .initiateScan();
                            dialog.dismiss();
                        }
                    });
                } else {
                    try {
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_bluetooth, null);
                        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                                .setView(dialogView).setCancelable(false).create();
                        ((TextView) dialogView.findViewById(R.id.content)).setText("请打开蓝牙，并连接上设备后进行激活");
                        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialogView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                            }
                        });
                        dialog.show();
                    } catch (Exception e) {

                    }
                }
                break;
        }
    }

    /**
     * Order matters here. AppState is set up before anything reads it, version info before the
     * views that show it, and the wakeup check before initBotConnection clears pendingBotInit. The
     * content view and ButterKnife binding come before initData and initViews, and the EventBus
     * registration comes after the views exist, because handlers use them. Launch intents can then
     * start listening, and headset, SIM and SCO setup follow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppState.init();
        appContext = this;
        MapService.init();

        //先判断版本号，
        loadAppVersionInfo();

        // The wakeup service starts only when wakeup is enabled and bot init is still pending,
        // that is before initBotConnection runs.
        if (AppState.wakeupEnabled && AppState.pendingBotInit)
            PermissionUtil.requestPermission("android.permission.RECORD_AUDIO",
                    new PermissionUtil.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            onResult(true);
                        }

                        @Override
                        public void onDenied(int type) {
                            onResult(false);
                        }

                        private void onResult(Boolean granted) {
                            // The service is started whether the microphone permission was granted
                            // or denied.
                            startService(new Intent(MainActivity.this, WakeupService.class));
                        }
                    });

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        initData();
        initViews();

        // Lets the window show over a non-secure keyguard when launched from a locked screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        EventBus.getDefault().register(this);
        // A launch with this extra switches to voice mode, starts the active recognizer and
        // installs the usual open-on-ready, close-on-finish callbacks.
        if (getIntent().getBooleanExtra("start voice recognition", false)) {
            setTextInputMode(true);
            if (AppState.useNewSpeech) {
                speechRecognizer.startRecognition();
                RecognitionManager.getInstance().setCallback(new RecognitionManager.RecognitionCallback() {
                    @Override
                    public void onReady() {
                        showVoiceDialog(true);
                    }

                    @Override
                    public void onFinish() {
                        if (voiceDialog != null && voiceDialog.isShowing()) {
                            voiceDialog.dismiss();
                            voiceDialogIdle = true;
                            btCancel.setVisibility(View.GONE);
                            tvSpeak.setVisibility(View.GONE);
                            ivArrow.setVisibility(View.GONE);
                        }
                        speechRecognizer.cancelRecognition();
                    }
                });
            } else {
                voiceRecognizer.startListening();
                BaiduRecognizer.getInstance().setListener(new BaiduRecognizer.RecognizerCallback() {
                    @Override
                    public void onReady() {
                        showVoiceDialog(true);
                    }

                    @Override
                    public void onFinish() {
                        if (voiceDialog != null && voiceDialog.isShowing()) {
                            voiceDialog.dismiss();
                            voiceDialogIdle = true;
                            btCancel.setVisibility(View.GONE);
                            tvSpeak.setVisibility(View.GONE);
                            ivArrow.setVisibility(View.GONE);
                        }
                        voiceRecognizer.cancel();
                    }
                });
            }
            Logger.info("MainActivity waked up");
        }
        // A system voice command briefly takes a wake lock that wakes the screen, then shows the
        // dialog itself and starts listening without installing new callbacks.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VOICE_COMMAND)) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; it is released at
            // once because waking the screen is all that is needed.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
            wakeLock.acquire();
            wakeLock.release();
            showVoiceDialog(true);
            setTextInputMode(true);
            if (AppState.useNewSpeech) {
                speechRecognizer.startRecognition();
            } else {
                voiceRecognizer.startListening();
            }
            Logger.info("MainActivity waked up");
        }

        initBotConnection();
        checkBluetoothEnabled();
        checkFirstInstallSim();
        IntentFilter bluetoothIntentFilter = new IntentFilter();
        bluetoothIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        bluetoothReceiver = new ScoStateReceiver();
        // Watches SCO audio state changes; the receiver's listener is set in onStart, and the
        // receiver is unregistered in onDestroy.
        registerReceiver(bluetoothReceiver, bluetoothIntentFilter);
        startService(new Intent(this, BluetoothService.class));
    }

    /**
     * EventBus is unregistered first so no event reaches views being torn down. Each recognizer
     * and player is cancelled or stopped before it is destroyed or released, and all four are then
     * removed from the speech hub. The dialog, contact observer, SCO receiver, media button
     * receiver and Bluetooth service are released in the same pass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        BluetoothMicManager.disconnectHeadset();
        localSpeechPlayer.stop();
        voiceRecognizer.cancel();
        voiceRecognizer.destroy();
        localSpeechPlayer.release();
        speechSynthesizer.stop();
        speechSynthesizer.destroy();
        speechRecognizer.cancelRecognition();
        speechRecognizer.release();

        //media related
        MediaUtil.release();

        AppState.speechHub.unregister(voiceRecognizer);
        AppState.speechHub.unregister(localSpeechPlayer);
        AppState.speechHub.unregister(speechRecognizer);
        AppState.speechHub.unregister(speechSynthesizer);

        messageAdapter.release();
        ChatMessenger.release();

        if (voiceDialog != null) {
            voiceDialog.dismiss();
            voiceDialogIdle = true;
            btCancel.setVisibility(View.GONE);
            tvSpeak.setVisibility(View.GONE);
            ivArrow.setVisibility(View.GONE);
        }
        voiceDialog = null;
        LoadingDialog.release();
        getContentResolver().unregisterContentObserver(contactObserver);
        ScoStateReceiver.reset();
        unregisterReceiver(bluetoothReceiver);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A new ComponentName with the same package and class matches the one registered in
        // onStart.
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(),
                MusicIntentReceiver.class.getName()));
        stopService(new Intent(this, BluetoothService.class));
    }

    /**
     * Refreshes the list and scrolls as addCallCancel does. In text mode nothing is spoken, but a
     * pending speak callback is run at once so anything waiting on speech goes on. In voice mode
     * current speech may be cut first, then the text is spoken with the callback or with the
     * event's flag. Callbacks are cleared after use so they cannot fire twice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgAdded(MessageAddedEvent event) {
        messageAdapter.refresh();
        if (event.isScrollToBottom()) {
            msgList.scrollToPosition(messageAdapter.getItemCount() - 3);
            msgList.smoothScrollBy(0, (int) (msgList.getHeight() * 0.7));
        }
        if (AppState.useNewSpeech) {
            if (textInputShown) {
                if (event.getSpeakCallback() != null) {
                    event.getSpeakCallback().onSpeakDone();
                    event.clearCallbacks();
                }
            } else {
                if (event.shouldStopSpeech()) {
                    speechSynthesizer.stop();
                }
                if (event.getSpeakCallback() != null) {
                    speechSynthesizer.speak(event.getText(), event.getSpeakCallback());
                    event.clearCallbacks();
                } else if (event.needsSpeech()) {
                    speechSynthesizer.speakWithFlag(event.getText(), event.getSpeakFlag());
                }
            }
        } else {
            if (textInputShown) {
                if (event.getLocalCallback() != null) {
                    event.getLocalCallback().onComplete();
                    event.clearCallbacks();
                }
            } else {
                if (event.shouldStopSpeech()) {
                    localSpeechPlayer.stop();
                }
                if (event.getLocalCallback() != null) {
                    localSpeechPlayer.speak(event.getText(), event.getLocalCallback());
                    event.clearCallbacks();
                } else if (event.needsSpeech()) {
                    localSpeechPlayer.speakWithFlag(event.getText(), event.getSpeakFlag());
                }
            }
        }
        // Any new message hides the hint list.
        hintList.setVisibility(View.GONE);
    }

    /**
     * Starts listening for a new intent only if the extra asks for it and the active stack's
     * recognizer is idle, or if the action is a voice command. With the new stack already
     * recognising, the extra alone does nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ((intent.getBooleanExtra("start voice recognition", false) && !AppState.useNewSpeech && !voiceRecognizer.isListening())
                || (intent.getBooleanExtra("start voice recognition", false) && AppState.useNewSpeech && !speechRecognizer.isRecognizing())
                || (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VOICE_COMMAND))) {
            // The wake lock is only used for voice commands; the extra alone does not wake the
            // screen.
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VOICE_COMMAND)) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
                wakeLock.acquire();
                wakeLock.release();
            }

            setTextInputMode(true);
            if (AppState.useNewSpeech) {
                speechRecognizer.startRecognition();
                RecognitionManager.getInstance().setCallback(new RecognitionManager.RecognitionCallback() {
                    @Override
                    public void onReady() {
                        showVoiceDialog(true);
                    }

                    @Override
                    public void onFinish() {
                        if (voiceDialog != null && voiceDialog.isShowing()) {
                            voiceDialog.dismiss();
                            voiceDialogIdle = true;
                            btCancel.setVisibility(View.GONE);
                            tvSpeak.setVisibility(View.GONE);
                            ivArrow.setVisibility(View.GONE);
                        }
                        speechRecognizer.cancelRecognition();
                    }
                });
            } else {
                voiceRecognizer.startListening();
                BaiduRecognizer.getInstance().setListener(new BaiduRecognizer.RecognizerCallback() {
                    @Override
                    public void onReady() {
                        showVoiceDialog(true);
                    }

                    @Override
                    public void onFinish() {
                        if (voiceDialog != null && voiceDialog.isShowing()) {
                            voiceDialog.dismiss();
                            voiceDialogIdle = true;
                            btCancel.setVisibility(View.GONE);
                            tvSpeak.setVisibility(View.GONE);
                            ivArrow.setVisibility(View.GONE);
                        }
                        voiceRecognizer.cancel();
                    }
                });
            }
            Logger.info("MainActivity waked up");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each resume re-arms the automatic update prompt and starts a fresh counting period, so
     * onStop uploads only what happened since the last resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateCheckPending = true;
        actionCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        userActions.clear();
        statsUploader = UserActionStats.Holder.INSTANCE.get();
    }

    /**
     * String-keyed commands from other parts of the app; an unknown message is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSimpleEvent(MessageEvent simpleEvent) {
        switch (simpleEvent.getMessage()) {
            // A wake word cuts the active stack's speech, pauses music and closes any listening
            // dialog.
            case "wakeup: stop speaking":
                if (AppState.useNewSpeech) {
                    speechSynthesizer.stop();
                }
                if (!AppState.useNewSpeech) {
                    localSpeechPlayer.stop();
                }
                if (MediaUtil.isPlayingNow()) {
                    MediaUtil.pausePlayback();
                }
                if (voiceDialog != null && voiceDialog.isShowing()) {
                    voiceDialog.dismiss();
                    voiceDialogIdle = true;
                    btCancel.setVisibility(View.GONE);
                    tvSpeak.setVisibility(View.GONE);
                    ivArrow.setVisibility(View.GONE);
                }
                break;
            case "show hint list":
                hintList.setVisibility(View.VISIBLE);
                break;
            case "refresh tips":
                hintList.refresh();
                break;
            case "update apk":
                showUpdateDialog(true);
                break;
            // The automatic update dialog appears at most once per resume.
            case "update apk checked":
                if (updateCheckPending) {
                    showUpdateDialog(false);
                    updateCheckPending = false;
                }
                break;
            case "already newest apk version":
                // Only a drawer-started check toasts here, and it clears both flags so the toast
                // shows once.
                if (manualUpdateCheck && updateCheckPending) {
                    Toast.makeText(this, "当前已是最新版本（" + AppState.versionName + "）",
                            Toast.LENGTH_SHORT).show();
                    updateCheckPending = false;
                    manualUpdateCheck = false;
                }
                break;
            case "BLUETOOTH2CLICK":
                // A headset button double click goes through the same path as a tap.
                handleBluetoothTap();
                break;
            case "MediaStop":
                MediaUtil.release();
                musicLayout.setVisibility(View.GONE);
                break;
            case "BluetoothDialog":
                activateDevice();
                break;
            // Starts listening with the usual callbacks, as a voice launch intent does.
            case "NavingWakeUp":
                setTextInputMode(true);
                if (AppState.useNewSpeech) {
                    speechRecognizer.startRecognition();
                    RecognitionManager.getInstance().setCallback(new RecognitionManager.RecognitionCallback() {
                        @Override
                        public void onReady() {
                            showVoiceDialog(true);
                        }

                        @Override
                        public void onFinish() {
                            if (voiceDialog != null && voiceDialog.isShowing()) {
                                voiceDialog.dismiss();
                                voiceDialogIdle = true;
                                btCancel.setVisibility(View.GONE);
                                tvSpeak.setVisibility(View.GONE);
                                ivArrow.setVisibility(View.GONE);
                            }
                            speechRecognizer.cancelRecognition();
                        }
                    });
                } else {
                    voiceRecognizer.startListening();
                    BaiduRecognizer.getInstance().setListener(new BaiduRecognizer.RecognizerCallback() {
                        @Override
                        public void onReady() {
                            showVoiceDialog(true);
                        }

                        @Override
                        public void onFinish() {
                            if (voiceDialog != null && voiceDialog.isShowing()) {
                                voiceDialog.dismiss();
                                voiceDialogIdle = true;
                                btCancel.setVisibility(View.GONE);
                                tvSpeak.setVisibility(View.GONE);
                                ivArrow.setVisibility(View.GONE);
                            }
                            voiceRecognizer.cancel();
                        }
                    });
                }
                Logger.info("MainActivity waked up");
                break;
        }
    }

    /**
     * While recognition is active, spoken output on the active stack is stopped and music is
     * paused; when it ends, any open dialog is closed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechRecognitionEvent(SpeechRecognitionEvent recognitionEvent) {
        if (recognitionEvent.isActive()) {
            if (AppState.useNewSpeech) {
                if (speechSynthesizer.isSpeaking()) {
                    speechSynthesizer.stop();
                }
            } else {
                if (localSpeechPlayer.isPlaying()) localSpeechPlayer.stop();
            }
            if (MediaUtil.isPlayingNow()) {
                MediaUtil.pausePlayback();
            }
        } else {
            if (voiceDialog != null && voiceDialog.isShowing()) {
                voiceDialog.dismiss();
                voiceDialogIdle = true;
                btCancel.setVisibility(View.GONE);
                tvSpeak.setVisibility(View.GONE);
                ivArrow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts once per cycle when speaking has stopped and AppState.speechHandled is still false.
     * With a headset it reuses the tap path; without one it restarts listening as the speech
     * button does. The flag is set only on paths that handled it, so if no recognizer ended up
     * active the next event tries again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechSynthesizationEvent(SpeechSynthesizationEvent synthesizationEvent) {
        if (!synthesizationEvent.isSpeaking() && !AppState.speechHandled) {
            if (BluetoothMicManager.isHeadsetConnected()) {
                handleBluetoothTap();
                AppState.speechHandled = true;
            } else {
                stopAllSpeech(voiceDialog == null || !voiceDialog.isShowing());
                if (voiceDialog != null && voiceDialog.isShowing()) {
                    voiceDialog.dismiss();
                    voiceDialogIdle = true;
                    btCancel.setVisibility(View.GONE);
                    tvSpeak.setVisibility(View.GONE);
                    ivArrow.setVisibility(View.GONE);
                } else {
                    if (!localSpeechPlayer.isPlaying() && voiceRecognizer.isListening()) {
                        showVoiceDialog(true);
                        AppState.speechHandled = true;
                    } else if (!speechSynthesizer.isSpeaking() && speechRecognizer.isRecognizing()) {
                        showVoiceDialog(true);
                        AppState.speechHandled = true;
                    }
                }
            }
            // Tags whatever the user says next as spoken input.
            actionSource = 0;
            tvSpeak.setText("点击完成");
        }
    }

    /**
     * Plays a short bundled sound once and releases the player when it finishes. With wakeup
     * enabled it clears wakeupActive and calls startMic eleven times, for i from 0 to 10. The
     * media button receiver is unregistered before being registered, so repeated starts leave one
     * registration. The SCO listener is then set and audio focus requested.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.blank);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.release();
            }
        });

        if (AppState.wakeupEnabled) {
            // Cleared here so an SCO link opened now does not start listening until a tap sets the
            // flag again.
            AppState.wakeupActive = false;
            for (int i = 0; i <= 10; i++) {
                BluetoothMicManager.startMic();
            }
        }
        AppState.pendingStart = false;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(),
                MusicIntentReceiver.class.getName()));
        audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(),
                MusicIntentReceiver.class.getName()));
        ScoStateReceiver.setListener(new ScoStateReceiver.ScoListener() {
            @Override
            public void onScoOpened() {
                // Reacts only when SCO is really on and a tap armed wakeupActive. Unless a music
                // list is open, the task is brought to the front and this activity is started,
                // then recognition is restarted and the dialog shown.
                if (BluetoothMicManager.isScoOn() && AppState.wakeupActive) {
                    if (!AppState.musicListOpen) {
                        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        activityManager.moveTaskToFront(getTaskId(), 0);
                        startActivity(new Intent(MainActivity.this, MainActivity.class));
                    }
                    stopAllSpeech(true);
                    showVoiceDialog(true);
                }
            }
        });
        BluetoothMicManager.requestAudioFocus();
    }

    /**
     * Appends the recorded actions and adds each non-zero counter under key 100 plus its index;
     * two calculator uses in slot 6 become count 2 under key 106. The data is then saved and
     * uploaded, and any exception is only logged so stopping goes on.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            UserActionStats.Holder.INSTANCE.get().addActions(userActions);
            for (int i = 0; i < actionCounts.length; i++) {
                int key = 100 + i;
                if (actionCounts[i] != 0)
                    statsUploader.addCount(key, actionCounts[i]);
            }
            statsUploader.save();
            statsUploader.upload();
        } catch (Exception e) {
            Logger.error("Uploading UserAction failed! Exception: %s", e.toString());
        }
    }

    /**
     * Always shows the toast. In voice mode it also stops speech on the active stack, except for
     * synthesis error messages and the no-speech message. A message containing the playback error
     * text releases the player and hides the music bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showToast(ToastEvent event){
        String toastText = event.getMessage();
        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        if (!textInputShown && !toastText.startsWith("语音合成出错：")
                && !toastText.equals("您好像没有说话哦")) {
            if (AppState.useNewSpeech) {
                if (speechSynthesizer.isSpeaking()) {
                    speechSynthesizer.stop();
                }
            } else {
                if (localSpeechPlayer.isPlaying()) localSpeechPlayer.stop();
            }
        }
        if (toastText.contains("播放出错")) {
            MediaUtil.release();
            musicLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Offers to open settings, started from the application context, or to ignore; the dialog
     * cannot be dismissed by tapping outside.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showUploadContactDialog(UploadContactEvent event) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_show_upload_contract, null);
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(dialogView).setCancelable(false).create();
        dialogView.findViewById(R.id.ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.to_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SettingsActivity.start(AppState.applicationContext);
            }
        });
        dialog.show();
    }

    /**
     * Copies the result with the current actionSource, so it is tagged by the most recent input
     * type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserActionEvent(ServiceResultEvent actionEvent) {
        if (actionSource != 3) {
            userActions.add(new ServiceResultEvent(actionEvent.getAction(),
                    actionEvent.getValue(), actionSource));
        }
    }

    /**
     * Maps the volume to a drawable level while a dialog shows. The cast to int applies to the
     * volume before the arithmetic. On the new stack a volume of 250 gives 250*6000/500+3000 =
     * 6000. On the old stack a volume of 10 gives 10*6000/20+3000 = 6000. A volume of 0 gives 3000
     * on both.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVolumeChangeEvent(VolumeChangeEvent volumeEvent) {
        if (voiceDialog != null && voiceDialog.isShowing()) {
            voiceDialogIdle = false;
            ImageView imageView = (ImageView) voiceDialog.findViewById(R.id.voice_volume);
            if (AppState.useNewSpeech) {
                imageView.getDrawable().setLevel((int) volumeEvent.getVolume() * 6000 / 500 + 3000);
            } else {
                imageView.getDrawable().setLevel((int) volumeEvent.getVolume() * 6000 / 20 + 3000);
            }
        }
    }

    /**
     * When older messages were found, the top row's height is read before refreshing, then the
     * list scrolls to position count+1 at that offset. With 20 messages loaded, it lands on
     * position 21, offset by the old top row's height. Either way the spinner is stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshMsgList(MsgListRefreshEvent refreshEvent) {
        if (refreshEvent.isFound()) {
            int topViewHeight = msgList.getChildAt(0).getHeight();
            int msgCount = refreshEvent.getCount() + 1;
            messageAdapter.refresh();
            ((LinearLayoutManager) msgList.getLayoutManager()).scrollToPositionWithOffset(msgCount, topViewHeight);
            hintList.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, "已经没有更多消息记录", Toast.LENGTH_SHORT).show();
        }
        refreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scrollToBottom(ScrollChangeEvent scrollChangeEvent) {
        // Smooth-scrolls by one list height, then 100 ms later jumps to the last item, so the list
        // ends at the bottom even if the glide fell short.
        if (scrollChangeEvent.getEnabled()) {
            msgList.smoothScrollBy(0, msgList.getHeight());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    msgList.scrollToPosition(messageAdapter.getItemCount() - 1);
                }
            }, 100);
        }
    }

    /**
     * Built with a null handler, so onChange is delivered on a binder thread. Any change to
     * contacts triggers a full contact sync.
     */
    private ContentObserver contactObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            ContactSync.sync(true);
        }
    };

    /**
     * Called with null from getMusicMsg, so it reads only MediaUtil state for currentMusicUrl. The
     * seek bar gets the raw duration, but for the labels a duration of a day or more (86400000 ms)
     * is shown as 0. Hours appear only from one hour (3600000 ms) on, so a duration of 4000000 ms
     * shows hours on both labels. The rotation starts only if none is running and is cleared when
     * not playing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateProgress(ProgressEvent progressEvent) {
        playStateIcon.setImageResource(MediaUtil.isPlayingUrl(currentMusicUrl) ?
                R.drawable.msg_music_pause : R.drawable.msg_music_play);
        int duration = MediaUtil.getDuration(currentMusicUrl);
        int position = MediaUtil.getPosition(currentMusicUrl);
        progressSeekBar.setMax(duration);
        progressSeekBar.setProgress(position);
        progressSeekBar.setEnabled(MediaUtil.isPlayingUrl(currentMusicUrl));
        duration = duration >= 86400000 ? 0 : duration;
        boolean needHours = duration >= 3600000;
        progressText.setText(NumberParser.formatTime(position, needHours));
        durationText.setText(NumberParser.formatTime(duration, needHours));
        if (MediaUtil.isPlayingUrl(currentMusicUrl) && albumIcon.getAnimation() == null) {
            albumIcon.startAnimation(rotateAnimation);
        } else if (!MediaUtil.isPlayingUrl(currentMusicUrl)) {
            albumIcon.clearAnimation();
        }
    }
}
