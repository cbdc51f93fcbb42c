/*
 * Runtime permissions are checked and requested through the support library. requestPermission
 * either calls onGranted at once or asks the most recent activity, keeping the callback in
 * callbacks under the request code it used; requestPermissionIfMissing only asks and keeps no
 * callback. Both methods share one requestCode counter, and each request takes the next code.
 */
package com.pelledor.baiyimei.audio;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import com.pelledor.baiyimei.AppState;

/**
 * Permission requests are shown on the most recently added activity in AppState.activityStack.
 */
public class PermissionUtil {

    /**
     * Pending callbacks keyed by the request code passed to requestPermissions, so a permission
     * result can be matched to its caller.
     */
    public static SparseArray<PermissionCallback> callbacks = new SparseArray<>();


    /**
     * Starts at 1 and increases after every request made by either method.
     */
    private static int requestCode = 1;

    public static void requestPermission(String permission, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(AppState.applicationContext, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else {
            Activity activity = null;
            if(AppState.activityStack != null && !AppState.activityStack.isEmpty()) {
                activity = AppState.activityStack
                        .get(AppState.activityStack.size() - 1);
            }
            if (activity != null) {
                callbacks.append(requestCode, callback);
                ActivityCompat.requestPermissions(activity, new String[]{permission},
                        requestCode);
                requestCode++;
            } else {
                // With no activity to ask, the callback is denied at once with type 1.
                callback.onDenied(1);
                Logger.warn("权限请求失败——无可用activity, permission=%s", permission);
            }
        }
    }

    public static boolean hasPermission(String permission){
        return ContextCompat.checkSelfPermission(AppState.applicationContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks for PERMISSION_DENIED and, unlike requestPermission, reports no result: nothing is
     * stored in callbacks.
     */
    public static void requestPermissionIfMissing(String permission) {
        if (ContextCompat.checkSelfPermission(AppState.applicationContext, permission) ==
                PackageManager.PERMISSION_DENIED) {
            Activity activity = null;
            if (AppState.activityStack != null && !AppState.activityStack
                    .isEmpty()) {
                activity = AppState.activityStack
                        .get(AppState.activityStack.size() - 1);
            }
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, new String[]{permission},
                        requestCode);
                requestCode++;
            } else {
                Logger.warn("权限请求失败——无可用activity, permission=%s", permission);
            }
        }
    }

    /**
     * onDenied receives a type code; requestPermission passes 1 when no activity is available.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied(int type);
    }
}
