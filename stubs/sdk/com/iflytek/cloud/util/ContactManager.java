package com.iflytek.cloud.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

/**
 * Stand-in for the iFlytek MSC SDK's ContactManager: reads the names of the device's contacts
 * and hands them to the listener, one a line.
 */
public class ContactManager {

    public interface ContactListener {
        void onContactQueryFinish(String contactInfos, boolean changeFlag);
    }

    private final Context context;
    private final ContactListener listener;

    private ContactManager(Context context, ContactListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static ContactManager createManager(Context context, ContactListener listener) {
        return new ContactManager(context, listener);
    }

    /**
     * queries on the main looper and reports there.
     */
    public void asyncQueryAllContactsName() {
        new Handler(Looper.getMainLooper()).post(() -> {
            StringBuilder names = new StringBuilder();
            Cursor cursor;
            try {
                cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            } catch (SecurityException e) {
                // 没有读联系人权限：读不到，不回调
                return;
            }
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(0);
                        if (name == null || name.isEmpty()) continue;
                        if (names.length() > 0) names.append('\n');
                        names.append(name);
                    }
                } finally {
                    cursor.close();
                }
            }
            // changeFlag is always true here, whereas the SDK uses it to tell whether the contacts
            // changed since its last query.
            listener.onContactQueryFinish(names.toString(), true);
        });
    }
}
