/*
 * Turns a spoken app name into a package and starts activities from the application context.
 * findPackageByLabel scans launcher activities and returns an exact label match, ignoring case, or
 * else the first label containing the name. launchPackage turns a package into its launch intent
 * and hands it to startIntent. startIntent adds FLAG_ACTIVITY_NEW_TASK, checks that something can
 * handle the intent and reports success as a boolean instead of throwing.
 */
package com.pelledor.baiyimei.audio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.pelledor.baiyimei.AppState;

import java.util.List;

/**
 * 按名称查找并打开已安装的应用，启动系统界面
 */
public class AppLauncher {

    /**
     * 在桌面可启动的应用里按名称找包名：先找名称相同的（不分大小写），再找名称包含 label 的；没有时返回 null
     */
    public static String findPackageByLabel(String label) {
        if (PhoneUtils.isEmpty(label)) {
            return null;
        }
        // The input is trimmed, and each label is trimmed below, so surrounding spaces never
        // prevent a match.
        String wanted = label.trim();
        PackageManager pm = AppState.applicationContext.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
        String partial = null;
        for (ResolveInfo info : apps) {
            CharSequence appLabel = info.loadLabel(pm);
            if (appLabel == null) {
                continue;
            }
            String name = appLabel.toString().trim();
            if (name.equalsIgnoreCase(wanted)) {
                return info.activityInfo.packageName;
            }
            // The first partial match is remembered, but the scan goes on, since a later exact
            // match still wins. For "Map", a label "Maps Pro" seen first is returned only if no
            // label equals "map" ignoring case. The contains test is case-sensitive.
            if (partial == null && name.contains(wanted)) {
                partial = info.activityInfo.packageName;
            }
        }
        return partial;
    }

    /**
     * 打开应用的启动界面；没有启动界面时返回 false
     */
    public static boolean launchPackage(String pkg) {
        if (PhoneUtils.isEmpty(pkg)) {
            return false;
        }
        Intent intent = AppState.applicationContext.getPackageManager().getLaunchIntentForPackage(pkg);
        return intent != null && startIntent(intent);
    }

    /**
     * 用应用上下文启动界面（加 FLAG_ACTIVITY_NEW_TASK）；没有能处理的应用时返回 false
     */
    public static boolean startIntent(Intent intent) {
        // The flag is needed because the application context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking resolveActivity first avoids the exception in the usual case; the catch still
        // covers a handler that goes away in between.
        if (intent.resolveActivity(AppState.applicationContext.getPackageManager()) == null) {
            return false;
        }
        try {
            AppState.applicationContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
