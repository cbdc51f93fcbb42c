/*
 * Looks up contacts and calendar events through the platform content providers, each lookup
 * reading one column of the first matching row through queryFirst. Phone-number lookups match
 * either the stored number or its normalized form, and numberArgs supplies both selection values.
 * Every query goes through the resolver of AppState.applicationContext, so that context must be
 * set before any call.
 */
package com.pelledor.baiyimei.audio;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.pelledor.baiyimei.AppState;

/**
 * 查询联系人与日程。查询值都作为 selection 参数传入。
 * 没有读取权限时 ContentResolver 抛出的 SecurityException 由调用方处理（按号码查名称除外）。
 */
public class ContactQuery {

    /**
     * Two placeholders, both filled by numberArgs: the first is matched against the number as
     * stored in the contact, the second against the normalized column.
     */
    private static final String NUMBER_SELECTION = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? OR "
            + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " = ?";

    /**
     * 号码对应的联系人名称；没有或不能读取联系人时返回 null（来电时读作"陌生来电"）
     */
    public static String getContactNameByNumber(String number) {
        try {
            return queryFirst(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, NUMBER_SELECTION, numberArgs(number), null);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * 联系人名称对应的第一个号码；没有时返回 null
     */
    public static String getPhoneNumberByName(String name) {
        return queryFirst(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?", new String[]{name}, null);
    }

    /**
     * 联系人 id：byName 时按名称查，否则按号码查；没有时返回 null
     */
    public static String getContactId(String key, boolean byName) {
        if (byName) {
            // The name branch queries the Contacts table and returns its _ID. The number branch
            // returns the CONTACT_ID column of a phone row, which refers to that same id.
            return queryFirst(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{key}, null);
        }
        return queryFirst(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, NUMBER_SELECTION, numberArgs(key), null);
    }

    /**
     * 开始时间在 [start, end] 内的第一个日程的 id；没有时返回 ""
     */
    public static String queryCalendarEvent(long start, long end) {
        // Both bounds are inclusive and are passed as strings. DTSTART holds epoch milliseconds,
        // so start and end must be in milliseconds too. Ascending order makes the first row the
        // earliest event in the window.
        String id = queryFirst(CalendarContract.Events.CONTENT_URI, CalendarContract.Events._ID,
                CalendarContract.Events.DTSTART + " >= ? AND " + CalendarContract.Events.DTSTART + " <= ?",
                new String[]{String.valueOf(start), String.valueOf(end)}, CalendarContract.Events.DTSTART + " ASC");
        return id == null ? "" : id;
    }

    // 号码原样与 E.164 形式（联系人库的 normalized_number）
    private static String[] numberArgs(String number) {
        // formatNumberToE164 exists only from API 21, so on older devices, for a null number, or
        // when formatting fails, the raw number fills both placeholders. With region "CN",
        // "13812345678" gives {"13812345678", "+8613812345678"}.
        String e164 = number == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? null : PhoneNumberUtils.formatNumberToE164(number, "CN");
        return new String[]{number, e164 != null ? e164 : number};
    }

    /**
     * Only the one requested column is projected, so getString(0) reads it. A null cursor counts
     * as no match, and the finally block closes the cursor even if getString throws.
     */
    private static String queryFirst(Uri uri, String column, String selection, String[] args, String order) {
        ContentResolver resolver = AppState.applicationContext.getContentResolver();
        Cursor cursor = resolver.query(uri, new String[]{column}, selection, args, order);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
