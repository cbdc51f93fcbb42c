/*
 * Holds process-wide state as static fields that any class reads or writes directly: the
 * application context, storage directories, a device id, the server endpoint URLs and many flags
 * shared by the speech, media, call and navigation code. onCreate sets applicationContext and the
 * directories, then calls init. init and refreshServerConfig must run after that, because they
 * dereference applicationContext. init loads saved flags, settles the device id and then builds
 * every endpoint URL from one server root through setServerUrl. refreshServerConfig and
 * setServerHost also reach setServerUrl.
 */
package com.pelledor.baiyimei;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.pelledor.baiyimei.model.AudioItem;
import com.pelledor.baiyimei.model.Track;
import com.pelledor.baiyimei.storage.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 应用全局状态：应用上下文、服务器地址、设置与各模块共用的标志
 */
public class AppState extends Application {
    /**
     * Server root used when no SERVICEIP preference is saved. Every endpoint URL is this string
     * plus a path suffix, so it must end with a slash.
     */
    public static final String DEFAULT_SERVER = "http://prod.api.example/assistant-backend/v2/";

    /**
     * Set in onCreate and null before that; init and refreshServerConfig dereference it.
     */
    public static Context applicationContext;
    public static final List<Activity> activityStack = new ArrayList<>();
    public static int themeRes = R.style.AppTheme;
    /**
     * Same instance as EventBus.getDefault(), so events posted here reach the activities that
     * register through EventBus.getDefault().
     */
    public static final EventBus speechHub = EventBus.getDefault();

    /**
     * Always ends with a slash, so paths such as ttsDataDir are built by plain concatenation.
     */
    public static String appDir;
    public static String ttsDataDir;
    /**
     * serverUrl starts at the default, but baseUrl and the endpoint fields below stay null until
     * setServerUrl runs from init.
     */
    public static String serverUrl = DEFAULT_SERVER;
    public static String baseUrl;
    public static String botUrl;
    public static String verifyUrl;
    public static String activateUrl;
    public static String versionUrl;
    public static String contactsUrl;
    public static String statsUrl;
    public static String updateUrl;
    public static String deviceId;
    public static String location;
    public static String currentCity = "";
    public static String mixMode = "MIX_MODE_DEFAULT";
    public static String versionName = "";
    public static int versionCode;

    public static JSONObject fmData;
    public static JSONObject songList;
    public static JSONObject childSongList;
    public static List<Track> trackList;
    public static List<AudioItem> audioList = new ArrayList<>();

    // 语音引擎：true 为百度识别与合成，false 为讯飞识别与本地合成
    public static boolean useNewSpeech = true;
    public static boolean autoResumeEnabled = true;
    public static boolean suppressAutoResume;
    public static boolean mediaActive;
    public static boolean keepMicOn;
    public static boolean bluetoothMicEnabled;
    public static boolean recognitionLocked;
    public static boolean focusLocked;
    public static boolean ttsBusy;
    public static boolean micWanted;
    public static boolean micBusy;
    public static boolean scoRequested;
    public static boolean scoPending;
    public static boolean inCall;
    public static boolean stoppedByUser;
    public static boolean muted;
    public static boolean wakeupEnabled = true;
    public static boolean wakeupActive;
    public static boolean isNavigating;
    public static boolean navigationRequested;
    public static boolean bluetoothConnected;
    public static boolean dialogShown;
    public static boolean deviceActivated;
    public static boolean deviceVerified;
    public static boolean dialogEnded = true;
    public static boolean callConfirmed;
    public static boolean callStarting;
    public static boolean debugMode;
    public static boolean useFirstSim = true;
    public static boolean firstInstall = true;
    public static boolean simDialogShown;
    public static boolean showUpdateOnStart = true;
    public static boolean pendingBotInit = true;
    public static boolean pendingStart = true;
    public static boolean musicListOpen;
    public static boolean textSent;
    public static boolean speechHandled;
    public static boolean speechFinished;
    public static boolean voiceSessionActive;
    public static boolean resumeAfterFocusLoss;
    public static boolean xfLicenseMissing;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        File dir = getExternalFilesDir(null);
        // Falls back to internal storage when getExternalFilesDir returns null. The trailing slash
        // lets ttsDataDir append "tts/" directly.
        appDir = (dir != null ? dir : getFilesDir()).getAbsolutePath() + "/";
        ttsDataDir = appDir + "tts/";
        // Runs only after applicationContext is set, because init reads ANDROID_ID through it.
        init();
    }

    /**
     * 读取保存的设置并生成服务器地址
     */
    public static void init() {
        firstInstall = Preferences.getBoolean("FIRST_INSTALL", true);
        showUpdateOnStart = Preferences.getBoolean("FIRSTUPDATE", true);
        useFirstSim = Preferences.getBoolean("USE_FIRST_SIM", true);
        // The missing-license flag holds only when the saved day equals today's DAY_OF_YEAR. For
        // example, if day 120 was saved, it reads true while DAY_OF_YEAR is 120 and false on day
        // 121. With no saved day (-1) it is always false.
        xfLicenseMissing = Preferences.getBoolean("XF_NO_ENOUGH_LICENSE", false)
                && Preferences.getInt("XF_NO_ENOUGH_DAY", -1) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // ANDROID_ID is preferred. When it is null a saved DEVICE_ID is reused, and a random UUID
        // is generated and stored only if none exists, so the fallback id stays the same across
        // launches.
        deviceId = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            deviceId = Preferences.getString("DEVICE_ID", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                Preferences.put("DEVICE_ID", deviceId);
            }
        }
        refreshServerConfig();
    }

    /**
     * 重新读取调试模式与服务器设置
     */
    public static void refreshServerConfig() {
        // Debug mode comes from its own SharedPreferences file named DEBUGMODEL rather than from
        // Preferences.
        debugMode = applicationContext.getSharedPreferences("DEBUGMODEL", Context.MODE_PRIVATE)
                .getBoolean("DEBUG", false);
        setServerUrl(Preferences.getString("SERVICEIP", DEFAULT_SERVER));
    }

    /**
     * host is inserted as given between the http scheme and the fixed backend path, so a host with
     * a port works unchanged. Nothing is written to preferences here.
     */
    public static void setServerHost(String host) {
        setServerUrl("http://" + host + "/assistant-backend/v2/");
    }

    /**
     * Every endpoint is the root plus a fixed suffix, so url must end with a slash; for a root R,
     * botUrl becomes R followed by "bot/message/".
     */
    private static void setServerUrl(String url) {
        serverUrl = url;
        baseUrl = url;
        botUrl = url + "bot/message/";
        verifyUrl = url + "device/verify/";
        activateUrl = url + "device/activate/";
        versionUrl = url + "operation/version/";
        contactsUrl = url + "operation/contacts/";
        statsUrl = url + "operation/useraction/";
    }
}
