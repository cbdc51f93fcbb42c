/*
 * Drives the app end to end under Robolectric: each test queues a canned bot reply for a typed
 * message, types that message, and then checks the shown text and the next started activity. setUp
 * builds a fake device before launch. It has contacts and calendar providers backed by one-row
 * in-memory SQLite tables, a stub SMS binder service, and activities that accept the call,
 * contacts, clock and settings intents. assertStarted pops the started-intent queue in order, so
 * each action's intent must be checked before the next ask. The helpers ask, json, sentToasts and
 * userDenies all go through the shared AppHarness, which setUp creates and tearDown closes.
 */
package com.pelledor.baiyimei.botbackend;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.EditText;

import com.android.internal.telephony.ISms;
import com.pelledor.baiyimei.AppHarness;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.chat.ChatMessenger;
import com.pelledor.baiyimei.model.ChatMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bot's answers that call, text, edit contacts, set alarms and schedules, open apps, change settings. */
@RunWith(RobolectricTestRunner.class)
public class BotActionsTest {
    /**
     * Serves both as the calendar row's dtstart and as time_start in the schedule tests. The
     * cancel range EVENT-1000..EVENT+1000 contains the row, while EVENT+1000..EVENT+2000 starts
     * above it and finds nothing.
     */
    private static final long EVENT = 4102444800000L; // 2100-01-01, the device's one calendar event
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the file handed to
     * AppHarness never carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Rebuilt in every setUp and closed in tearDown, so no chat state outlives a test.
     */
    private AppHarness app;
    private Application context;
    /**
     * Kept so that tests can install further packages or remove a handler's filter after setUp.
     */
    private ShadowPackageManager pm;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The reply file comes from the per-test temporary folder; app.reply is later called with
        // each message and its reply JSON.
        app = new AppHarness(folder.newFile("replies.txt"));
        // One contact row: _id and contact_id 7, a name, the number in data1, the normalized
        // number in data4, and has_phone_number 1. The call test expects tel:13800138000 (data1),
        // and the edit and delete tests expect contacts/7.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new DeviceData(Manifest.permission.READ_CONTACTS,
                "_id, contact_id, display_name, data1, data4, has_phone_number", "7", "7", "张三", "13800138000", "+8613800138000", "1"));
        // The INTEGER type gives dtstart numeric affinity, so SQLite converts string selection
        // args to numbers before comparing them, and range selections on the start time compare
        // numerically rather than as text.
        ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, new DeviceData(Manifest.permission.READ_CALENDAR,
                "_id, dtstart INTEGER", "42", EVENT));
        pm = shadowOf(context.getPackageManager());
        // the device's SMS service, which SmsManager.divideMessage asks for the SIM to use
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // the device's phone, contacts, calendar, clock and settings apps
        for (String spec : new String[]{Intent.ACTION_CALL + " tel", Intent.ACTION_VIEW + " content",
                Intent.ACTION_EDIT + " content", Intent.ACTION_INSERT + " content",
                Intent.ACTION_INSERT + " vnd.android.cursor.dir/contact", AlarmClock.ACTION_SET_ALARM,
                AlarmClock.ACTION_SET_TIMER, AlarmClock.ACTION_SHOW_ALARMS, AlarmClock.ACTION_DISMISS_ALARM,
                Settings.ACTION_MANAGE_WRITE_SETTINGS + " package", Settings.ACTION_WIRELESS_SETTINGS}) {
            // A spec is "action", "action scheme" or "action mimetype"; for example
            // "android.intent.action.CALL tel" splits into the action and the scheme tel.
            String[] parts = spec.split(" ");
            // Naming the component after the whole spec gives each filter its own activity. A spec
            // without a space, such as ACTION_SET_TIMER, yields a name equal to the action, which
            // is how unsupportedRequestsAndMissingApps finds and removes it.
            ComponentName handler = new ComponentName("com.android.device", spec);
            pm.addActivityIfNotPresent(handler);
            IntentFilter filter = new IntentFilter(parts[0]);
            // Implicit intents passed to startActivity are resolved with the DEFAULT category.
            // Without it, no handler would match and the app would report the app as missing.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // A part containing "/" is a MIME type, e.g. vnd.android.cursor.dir/contact for
            // inserting a contact; otherwise it is a URI scheme such as tel, content or package.
            if (parts.length > 1 && parts[1].contains("/")) filter.addDataType(parts[1]);
            else if (parts.length > 1) filter.addDataScheme(parts[1]);
            pm.addIntentFilterForActivity(handler, filter);
        }
        // Launches only after the providers, service and handlers exist, so the app sees the fake
        // device from its first moment.
        app.launch();
        // Reads the output produced during launch, so later shown() calls return only what the
        // tested reply produces.
        app.shown();
        // Drops any activity started during launch, so the first assertStarted in a test sees the
        // action's intent.
        shadowOf(context).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        // Closes the harness even when a test fails, because @After always runs.
        app.close();
    }

    @Test
    public void callByNameAndByNumber() throws Exception {
        // With only a name, the number comes from the contacts provider's data1 column,
        // 13800138000.
        assertShown(ask("打电话给张三", "'type':'call','data':{'operation':'call','name':'张三'}"), "拨打电话:张三");
        assertStarted(Intent.ACTION_CALL, "tel:13800138000");
        // With a tel and no name, the number is dialed as given, with no contact lookup.
        assertShown(ask("打10086", "'type':'call','data':{'operation':'call','tel':'10086'}"), "拨打电话:10086");
        assertStarted(Intent.ACTION_CALL, "tel:10086");
    }

    @Test
    public void candidatesListAndCallLog() throws Exception {
        // Two different people among the candidates are listed, numbered from 1, and no call
        // starts until the user picks one.
        List<String> shown = ask("打电话给小张", "'type':'call','text_read_1':'找到两位联系人：','data':{'operation':'call',"
                + "'name':'小张','candidates':[{'name':'张三','num':'13800138000','id':'7'},{'name':'张伟','num':'13900139000','id':'8'}]}");
        assertShown(shown, "找到两位联系人：1,张三：13800138000。2,张伟：13900139000。");
        assertNull(shadowOf(context).getNextStartedActivity());
        // only the first and last are the same person: the user is asked too
        assertShown(ask("给小张打电话", "'type':'call','text_read_1':'','data':{'operation':'call','name':'小张','candidates':[{'name':'张三','num':'13800138000','id':'7'},"
                + "{'name':'张伟','num':'13900139000','id':'8'},{'name':'张三','num':'010-62345678','id':'7'}]}"), "3,张三：010-62345678。");
        assertNull(shadowOf(context).getNextStartedActivity());
        // The history operation needs no contact and opens the call log's content URI.
        ask("通话记录", "'type':'call','text_read':'打开通话记录','data':{'operation':'history'}");
        assertStarted(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI.toString());
    }

    @Test
    public void cancelRowStopsTheCall() throws Exception {
        // Sends through the views instead of ask, so the test can act while the action row is
        // still pending rather than after the reply settles.
        app.reply("打电话给张三", json("'type':'call','data':{'operation':'call','name':'张三'}"));
        app.activity.findViewById(R.id.text_input).performClick();
        ((EditText) app.activity.findViewById(R.id.edit_text)).setText("打电话给张三");
        app.activity.findViewById(R.id.send_text).performClick();
        // the user taps 取消拨打 on the row while "拨打电话:张三" is being read out
        List<ChatMessage> messages = ChatMessenger.getMessages();
        // The loop pumps the main looper one task at a time for up to 20 seconds, stopping once
        // the last message is the TYPE_ACTION row.
        long end = System.currentTimeMillis() + 20000;
        while (messages.get(messages.size() - 1).getType() != ChatMessage.TYPE_ACTION && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        // Binds a fresh view holder for the last position directly through the adapter, so the
        // card's button is reachable without depending on the list's layout pass.
        RecyclerView list = app.activity.findViewById(R.id.msg_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(messages.size() - 1));
        adapter.bindViewHolder(row, messages.size() - 1);
        row.itemView.findViewById(R.id.bt_card).performClick();
        // Lets the cancel take effect before the shown text and started activities are read.
        AppHarness.settle(500);
        assertShown(app.shown(), "已取消拨打");
        // No ACTION_CALL intent was started, because the tap came before the call.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void smsIsSentOnlyAfterYes() throws Exception {
        String sms = "'type':'message','data':{'name':'张三','tel':'13800138000','content':'我晚点到'}";
        // The SMS is not sent yet; the bot first reads back recipient, number and content and asks
        // for confirmation.
        assertShown(ask("给张三发短信", sms), "发送短信 张三:13800138000内容为:我晚点到。是否确认发送？");
        app.type("确定");
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800138000", sent.getDestinationAddress());
        assertEquals("我晚点到", sent.getText());
        // One report from the radio yields exactly one success toast.
        assertEquals(1, sentToasts(sent));
        // an unclear answer is asked again; the second message's report shows once
        ask("给张三发短信", sms);
        app.type("也许");
        assertShown(app.shown(), "选择错误,请选择确认或者取消");
        app.type("是");
        // After the unclear answer and the retry, the second message's single report still yields
        // exactly one toast, not two.
        assertEquals(1, sentToasts(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()));
        // Clearing makes the later assertNull prove that nothing went out after a cancel.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        ask("给张三发短信", sms);
        app.type("取消");
        assertShown(app.shown(), "取消发送");
        ask("给张三发短信", sms);
        // The first unclear answer asks again; the second, at 188, cancels the send.
        app.type("什么");
        assertShown(app.shown(), "选择错误,请选择确认或者取消");
        app.type("什么");
        assertShown(app.shown(), "选择错误,取消发送");
        // A yes after the cancel sends nothing, because the confirmation is no longer pending.
        app.type("确定");
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // two SIMs, the second chosen in the settings: the message goes out on it
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).buildSubscriptionInfo(), SubscriptionInfoBuilder.newBuilder().setId(12).buildSubscriptionInfo());
        // Registers one enabled phone account per subscription id, 11 and 12.
        for (String id : new String[]{"11", "12"}) {
            context.getSystemService(TelecomManager.class).registerPhoneAccount(PhoneAccount.builder(
                    new PhoneAccountHandle(new ComponentName(context, "Sim"), id), id).setIsEnabled(true).build());
        }
        // With the first-SIM setting off, the message goes out on subscription 12, the second of
        // the two.
        AppState.useFirstSim = false;
        ask("给张三发短信", sms);
        app.type("确定");
        // The default manager is left untouched; the text shows up only on the manager for
        // subscription 12.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals("我晚点到", shadowOf(SmsManager.getSmsManagerForSubscriptionId(12)).getLastSentTextMessageParams().getText());
    }

    @Test
    public void contactAddEditFindDelete() throws Exception {
        ask("新建联系人李四", "'type':'contact','data':{'operation':'add','name':'李四','tel':'13700137000'}");
        // A name absent from the contacts provider leads to ACTION_INSERT carrying the name and
        // phone as extras.
        Intent add = assertStarted(Intent.ACTION_INSERT, null);
        assertEquals("李四", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("13700137000", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The same add operation for a name that exists opens ACTION_EDIT on contact 7 instead of
        // inserting.
        assertShown(ask("张三的号码改成13700137000", "'type':'contact','data':{'operation':'add','name':'张三','tel':'13700137000'}"), "编辑联系人 张三");
        assertStarted(Intent.ACTION_EDIT, "content://com.android.contacts/contacts/7");
        assertShown(ask("张三的电话", "'type':'contact','data':{'operation':'find_field','name':'张三'}"), "找到联系人 张三 13800138000");
        // Lookup by number reaches the same row as lookup by name.
        assertShown(ask("13800138000是谁", "'type':'contact','data':{'operation':'find_field','tel':'13800138000'}"), "找到联系人 张三 13800138000");
        assertShown(ask("删除张三", "'type':'contact','data':{'operation':'delete','name':'张三'}"), "删除联系人 张三");
        // Deleting opens the contact's page with ACTION_VIEW rather than deleting a row; the
        // provider's delete always returns 0.
        assertStarted(Intent.ACTION_VIEW, "content://com.android.contacts/contacts/7");
    }

    @Test
    public void alarmSetTimerShowCancel() throws Exception {
        assertShown(ask("每天七点半叫我", "'type':'alarm','text_read':'好的，每天7点30分','data':{'operation':'set','hour':7,'minute':30,'repeat_days':'every day'}"), "好的，每天7点30分");
        Intent set = assertStarted(AlarmClock.ACTION_SET_ALARM, null);
        // The hour and minute from the reply are passed straight through as EXTRA_HOUR and
        // EXTRA_MINUTES.
        assertEquals(7, set.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, set.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        // "every day" becomes a day list with all seven days.
        assertEquals(7, set.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS).size());
        ask("五分钟后提醒我", "'type':'alarm','data':{'operation':'timer','length':300}");
        // The timer length of 300 seconds is passed as EXTRA_LENGTH.
        assertEquals(300, assertStarted(AlarmClock.ACTION_SET_TIMER, null).getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        ask("看看闹钟", "'type':'alarm','data':{'operation':'show'}");
        assertStarted(AlarmClock.ACTION_SHOW_ALARMS, null);
        ask("取消七点半的闹钟", "'type':'alarm','data':{'operation':'cancel','hour':7,'minute':30}");
        // Cancelling dismisses by hour, 7 here.
        assertEquals(7, assertStarted(AlarmClock.ACTION_DISMISS_ALARM, null).getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        ask("每周一八点叫我", "'type':'alarm','data':{'operation':'set','hour':8,'repeat_days':'every monday'}");
        // "every monday" gives a one-element list holding Calendar.MONDAY; the minute is left out
        // of the reply.
        assertEquals(Arrays.asList(Calendar.MONDAY), assertStarted(AlarmClock.ACTION_SET_ALARM, null).getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
    }

    @Test
    public void scheduleSetShowCancel() throws Exception {
        ask("明天开会", "'type':'schedule','data':{'operation':'set','content':'开会','time_start':" + EVENT + "}");
        // Setting a schedule inserts into Events with the content as TITLE and time_start as the
        // begin time.
        Intent insert = assertStarted(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI.toString());
        assertEquals("开会", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(EVENT, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        ask("明天有什么安排", "'type':'schedule','data':{'operation':'show','time_start':" + EVENT + "}");
        // Showing opens the calendar's time URI at time_start in milliseconds.
        assertStarted(Intent.ACTION_VIEW, "content://com.android.calendar/time/" + EVENT);
        ask("取消明天的日程", "'type':'schedule','data':{'operation':'cancel','time_start':" + (EVENT - 1000) + ",'time_end':" + (EVENT + 1000) + "}");
        // The range EVENT-1000..EVENT+1000 holds row 42's dtstart, so that event is opened.
        assertStarted(Intent.ACTION_VIEW, CalendarContract.Events.CONTENT_URI + "/42");
        // no event then: the calendar opens at that time
        ask("取消后天的日程", "'type':'schedule','data':{'operation':'cancel','time_start':" + (EVENT + 1000) + ",'time_end':" + (EVENT + 2000) + "}");
        // The fallback time URI uses time_start, EVENT+1000, not the event's time.
        assertStarted(Intent.ACTION_VIEW, "content://com.android.calendar/time/" + (EVENT + 1000));
    }

    @Test
    public void launchAppOrSayNotFound() throws Exception {
        // Installs a package labelled 微信 that has a launcher activity, so the keyword can be
        // matched to a label and resolved to its main component.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new android.content.pm.ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.nonLocalizedLabel = "微信";
        pm.installPackage(wechat);
        ComponentName main = new ComponentName("com.tencent.mm", "com.tencent.mm.LauncherUI");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        assertShown(ask("打开微信", "'type':'launch','text_read':'正在打开微信','data':{'keyword':'微信'}"), "正在打开微信");
        // The started intent targets the package's launcher activity exactly.
        assertEquals(main, shadowOf(context).getNextStartedActivity().getComponent());
        // No installed package has that label, so nothing starts and the bot says so.
        assertShown(ask("打开支付宝", "'type':'launch','data':{'keyword':'支付宝'}"), "很抱歉，没有找到应用 支付宝");
    }

    @Test
    public void systemSettings() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(AudioManager.class);
        // Starts music volume at 5 so that one step up can be checked as 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ask("声音大一点", "'type':'settings','data':{'option':'volume','value':'up'}");
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // brightness: the app first asks to be allowed to change system settings
        ShadowAppOpsManager ops = shadowOf(context.getSystemService(AppOpsManager.class));
        // MODE_ERRORED makes the app see write-settings as not granted.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        String brighter = "'type':'settings','text_read':'好的','data':{'option':'brightness','value':'up'}";
        assertShown(ask("屏幕亮一点", brighter), "请允许修改系统设置权限");
        // The request screen opens for the app's own package.
        assertStarted(Settings.ACTION_MANAGE_WRITE_SETTINGS, "package:com.pelledor.baiyimei");
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Grants the op and sets brightness to 100; one "up" then raises it to 135.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        ask("屏幕亮一点", brighter);
        assertEquals(135, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        ask("关闭蓝牙", "'type':'settings','data':{'option':'bluetooth','value':'off'}");
        // Bluetooth and Wi-Fi are toggled directly through their system services.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        ask("打开无线网", "'type':'settings','data':{'option':'wifi','value':'on'}");
        assertTrue(((WifiManager) context.getSystemService(WifiManager.class)).isWifiEnabled());
        // Mobile data and airplane mode cannot be switched by the app; it only tells the user. The
        // network check opens the wireless settings screen instead.
        assertShown(ask("打开移动网络", "'type':'settings','data':{'option':'network','value':'on'}"), "无法自动开启移动网络，请手动开启");
        ask("网络设置", "'type':'settings','data':{'option':'network','value':'check'}");
        assertStarted(Settings.ACTION_WIRELESS_SETTINGS, null);
        assertShown(ask("打开飞行模式", "'type':'settings','data':{'option':'airplane_mode','value':'on'}"), "无法自动开启飞行模式，请手动开启");
    }

    // --- the rules and error paths these rest on

    @Test
    public void callWithoutANumberToCall() throws Exception {
        // With neither name nor tel, the bot asks who to call.
        assertShown(ask("打电话", "'type':'call','data':{'operation':'call'}"), "请问你想拨打给谁？");
        assertShown(ask("打电话给王五", "'type':'call','data':{'operation':'call','name':'王五'}"), "很抱歉，未查询到联系人王五");
        // An empty candidates list is treated like a name not found.
        assertShown(ask("打电话给小张", "'type':'call','data':{'operation':'call','name':'小张','candidates':[]}"), "很抱歉，未查询到联系人小张");
        // one person with a desk phone and a mobile: the mobile is called
        ask("打电话给张三", "'type':'call','data':{'operation':'call','name':'张三','candidates':"
                + "[{'name':'张三','num':'010-62345678','id':'7'},{'name':'张三','num':'13800138000','id':'7'}]}");
        // Both candidates share id 7, so they count as one person, and the mobile number is called
        // rather than the desk phone.
        assertStarted(Intent.ACTION_CALL, "tel:13800138000");
        // Denying READ_CONTACTS makes DeviceData.query throw SecurityException, which the app
        // reports as a missing permission.
        shadowOf(context).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertShown(ask("给张三打电话", "'type':'call','data':{'operation':'call','name':'张三'}"), "缺少读取联系人权限，无法查询联系人");
    }

    @Test
    public void deniedPermissionsAreTold() throws Exception {
        // With both permissions denied, the app asks for them at run time, and userDenies answers
        // that request.
        shadowOf(context).denyPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        ask("打10086", "'type':'call','data':{'operation':'call','tel':'10086'}");
        userDenies();
        assertShown(app.shown(), "缺少拨打电话的权限，请允许权限");
        // After the denial, no ACTION_CALL intent was started.
        assertNull(shadowOf(context).getNextStartedActivity());
        ask("给张三发短信", "'type':'message','data':{'name':'张三','tel':'13800138000','content':'我晚点到'}");
        userDenies();
        assertShown(app.shown(), "缺少发送短信的权限，请允许权限");
    }

    @Test
    public void smsWithMissingParts() throws Exception {
        // With no name, number or content, the bot asks for both recipient and content.
        assertShown(ask("发短信", "'type':'message','data':{'candidates':[]}"), "请问您想发送短信给谁，发送什么内容？");
        assertShown(ask("给张三发短信", "'type':'message','data':{'name':'张三'}"), "请问您想发送什么内容？");
        // A name with content but no matching contact ends with not found.
        assertShown(ask("给王五发短信", "'type':'message','data':{'name':'王五','content':'你好'}"), "很抱歉，未查询到联系人王五");
        String two = "'data':{'name':'小张','content':'你好','candidates':[{'name':'张三','num':'13800138000'},{'name':'张伟','num':'13900139000'}]}";
        // When is_dialog_end is false, the two candidates are listed after text_read and the user
        // is asked to choose.
        assertShown(ask("给小张发短信", "'type':'message','is_dialog_end':false,'text_read':'发给谁？'," + two), "发给谁？1,张三:13800138000。2,张伟:13900139000。");
        // The same candidates without those fields end the SMS operation with no match.
        assertShown(ask("给小张发", "'type':'message'," + two), "未匹配到联系人， 退出短信操作");
    }

    @Test
    public void unsupportedRequestsAndMissingApps() throws Exception {
        // With its only handler's filter removed, nothing resolves ACTION_SET_TIMER, and the app
        // reports that no clock app is installed.
        pm.clearIntentFilterForActivity(new ComponentName("com.android.device", AlarmClock.ACTION_SET_TIMER));
        assertShown(ask("五分钟后提醒我", "'type':'alarm','data':{'operation':'timer','length':300}"), "您没有安装闹钟应用");
        // Unknown operations, empty launch data, unknown options and unknown values each end in
        // that service's error text.
        assertShown(ask("闹钟", "'type':'alarm','data':{'operation':'snooze'}"), "很抱歉，闹钟服务出错了");
        assertShown(ask("日程", "'type':'schedule','data':{'operation':'move'}"), "很抱歉，日程服务出错了");
        assertShown(ask("联系人", "'type':'contact','data':{'operation':'merge'}"), "很抱歉，暂不支持该联系人服务");
        assertShown(ask("删除王五", "'type':'contact','data':{'operation':'delete','name':'王五'}"), "未查找到联系人");
        assertShown(ask("打开", "'type':'launch','data':{}"), "很抱歉，打开应用服务出错了");
        assertShown(ask("设置", "'type':'settings','data':{'option':'gps','value':'on'}"), "很抱歉，系统设置服务出错了");
        assertShown(ask("蓝牙", "'type':'settings','data':{'option':'bluetooth','value':'half'}"), "不支持的系统设置！value=half");
    }

    /** The bot answers message with a reply made of body (JSON with ' for "), and the user types it. */
    private List<String> ask(String message, String body) throws Exception {
        // Registers the reply before typing, so the harness has it ready when the message is sent.
        app.reply(message, json(body));
        app.type(message);
        return app.shown();
    }

    private static String json(String body) {
        // Wraps body with result_code 1 and turns every single quote into a double quote, e.g.
        // "'type':'call'" gives {"result_code":1,"type":"call"}; a body can therefore never hold a
        // literal apostrophe.
        return ("{'result_code':1," + body + "}").replace('\'', '"');
    }

    /** The toasts shown when the radio reports the message sent. */
    private long sentToasts(ShadowSmsManager.TextSmsParams sent) throws Exception {
        // Reads and drops the pending output, so the count below covers only what the report
        // produces.
        app.shown();
        // Fires the message's sent PendingIntent with RESULT_OK, as the radio does once a message
        // is sent.
        sent.getSentIntent().send(context, Activity.RESULT_OK, null);
        AppHarness.settle(100);
        return app.shown().stream().filter("提示: 短信发送成功"::equals).count();
    }

    private static void assertShown(List<String> shown, String text) {
        // Matches by substring, so one shown line may hold the text among other words.
        assertTrue(text + " not in " + shown, shown.stream().anyMatch(s -> s.contains(text)));
    }

    private Intent assertStarted(String action, String data) {
        Intent intent = shadowOf(context).getNextStartedActivity();
        // A null intent fails with the expected action named in the message; a null data skips the
        // URI check.
        assertEquals(action, intent == null ? null : intent.getAction());
        if (data != null) assertEquals(data, intent.getDataString());
        // Returns the intent so callers can check its extras.
        return intent;
    }

    /** The user answers no in the system's permission dialog. */
    private void userDenies() {
        // the request comes from the reply's thread
        for (int i = 0; i < 400 && shadowOf(context).peekNextStartedActivity() == null; i++) AppHarness.settle(50);
        Intent dialog = assertStarted(PackageManager.ACTION_REQUEST_PERMISSIONS, null);
        // Answers as the system dialog would: the requested names are echoed back with a single
        // DENIED result.
        shadowOf(app.activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // Gives the app time to handle the denial and show its message.
        AppHarness.settle(300);
    }

    /** A device provider (contacts, calendar) holding one row in SQLite; reading it needs the permission, as on a phone. */
    static class DeviceData extends ContentProvider {
        /**
         * An in-memory database (null path), private to each provider instance.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);
        private final String permission;

        DeviceData(String permission, String columns, Object... row) {
            this.permission = permission;
            db.execSQL("CREATE TABLE t (" + columns + ")");
            // Builds one placeholder per value: row.length - 1 NUL chars, each replaced by ",?",
            // after a leading "?". Six values give (?,?,?,?,?,?). A row must hold at least one
            // value.
            db.execSQL("INSERT INTO t VALUES (?" + new String(new char[row.length - 1]).replace("\0", ",?") + ")", row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Throws SecurityException when the test has denied the permission, before any data is
            // read.
            RuntimeEnvironment.getApplication().enforceCallingOrSelfPermission(permission, null);
            // The uri is ignored, so every URI under the authority reads table t; requested
            // columns must exist in it.
            return db.query("t", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up here; the table is filled in the constructor.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are inert: insert returns null, while delete and update report 0 rows, so the
            // one row never changes.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
