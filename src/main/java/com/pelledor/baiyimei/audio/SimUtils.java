/*
 * Reports dual-SIM details for placing calls: how many SIM subscriptions are active and which
 * phone accounts can make calls. Each method is guarded by an API-level check and returns a
 * fallback value when permission is missing.
 */
package com.pelledor.baiyimei.audio;

import android.content.Context;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;

import com.pelledor.baiyimei.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * 双卡信息：启用的 SIM 卡数与可打电话的账户
 */
public class SimUtils {

    /**
     * 启用的 SIM 卡数；Android 5.1 以前按一张卡算，没有读取手机状态的权限时返回 0
     */
    public static int countActiveSims(Context context) {
        // SubscriptionManager exists only from API 22, so older devices are counted as having one
        // SIM.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return 1;
        }
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            return sm.getActiveSubscriptionInfoCount();
        } catch (SecurityException e) {
            Logger.w("无法读取SIM卡信息: %s", e.toString());
            return 0;
        }
    }

    /**
     * 可打电话的账户（每张卡一个）；Android 6.0 以前或没有权限时为空列表
     */
    public static List<PhoneAccountHandle> getCallCapablePhoneAccounts() {
        // getCallCapablePhoneAccounts exists only from API 23; callers must treat an empty list as
        // having no account to choose.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new ArrayList<>();
        }
        TelecomManager tm = (TelecomManager) AppState.applicationContext.getSystemService(Context.TELECOM_SERVICE);
        try {
            List<PhoneAccountHandle> accounts = tm.getCallCapablePhoneAccounts();
            // Never returns null, so callers can check the size directly.
            return accounts != null ? accounts : new ArrayList<PhoneAccountHandle>();
        } catch (SecurityException e) {
            Logger.w("无法读取通话账户: %s", e.toString());
            return new ArrayList<>();
        }
    }
}
