/*
 * Checks ContactQuery's contact and calendar lookups against tables in an in-memory SQLite
 * database that DeviceProvider serves under the contacts and calendar authorities. setUp creates a
 * new database and its tables and registers the provider before each test; each test inserts rows
 * with SQL and compares what the lookups return. The provider also fails the test whenever a query
 * passes values inside the selection text.
 */
package com.pelledor.baiyimei.audio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ContactQueryTest {
    /**
     * The device's contacts and calendar (Robolectric has neither): an SQLite table per path
     * (data/phones, contacts, events) that runs the query as given. It fails the test when a
     * value is written into the selection instead of going as a selection arg.
     */
    public static class DeviceProvider extends ContentProvider {
        /**
         * Shared by the provider for both authorities; replaced with a new in-memory database in
         * every setUp.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query must pass an args array; a null one fails the test even when the
            // selection needs no values.
            assertNotNull("values go as selection args", args);
            // Fails if any argument's value appears literally in the selection text.
            for (String arg : args) assertFalse(selection + " holds " + arg, selection.contains(arg));
            // The table is the URI's last path segment, so a URI ending in phones reads table
            // phones; grouping is not applied.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // create(null) opens a database held in memory, so each test starts with empty tables.
        DeviceProvider.db = SQLiteDatabase.create(null);
        DeviceProvider.db.execSQL("CREATE TABLE phones (contact_id TEXT, display_name TEXT, data1 TEXT, data4 TEXT)");
        DeviceProvider.db.execSQL("CREATE TABLE contacts (_id TEXT, display_name TEXT)");
        DeviceProvider.db.execSQL("CREATE TABLE events (_id TEXT, dtstart INTEGER)");
        // The same provider class answers both authorities and is registered anew for every test.
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.calendar");
    }

    /** Incoming caller's name, a name's number for calls and SMS, contact id to find or delete. */
    @Test
    public void contactLookups() {
        DeviceProvider.db.execSQL("INSERT INTO phones VALUES ('7', '张三', '138 1234 5678', '+8613812345678')");
        DeviceProvider.db.execSQL("INSERT INTO contacts VALUES ('7', '张三')");

        // The plain number must find the name even though data1 holds it with spaces; a number
        // that is not stored gives null.
        assertEquals("张三", ContactQuery.getContactNameByNumber("13812345678"));
        assertNull(ContactQuery.getContactNameByNumber("13900000000"));
        assertEquals("138 1234 5678", ContactQuery.getPhoneNumberByName("张三"));
        // A name with an apostrophe must not break the query; it just finds no match.
        assertNull(ContactQuery.getPhoneNumberByName("O'Brien"));
        assertEquals("7", ContactQuery.getContactId("张三", true));
        // With false the id is found from a number written with country code and spaces.
        assertEquals("7", ContactQuery.getContactId("+86 138 1234 5678", false));
        assertNull(ContactQuery.getContactId("李四", true));
    }

    /** "Show my schedule" for a time range opens the earliest event starting in it, else nothing. */
    @Test
    public void calendarEventInRange() {
        long start = 1_700_000_000_000L;
        // Events at start plus one hour (id 42) and plus 1.5 hours (id 43) are inserted with the
        // later one first.
        DeviceProvider.db.execSQL("INSERT INTO events VALUES ('43', " + (start + 5_400_000L) + ")");
        DeviceProvider.db.execSQL("INSERT INTO events VALUES ('42', " + (start + 3_600_000L) + ")");

        // Both events fall in the first two hours and the earlier, 42, is returned despite
        // insertion order; the window from 2 to 2.5 hours holds none and gives an empty string,
        // not null.
        assertEquals("42", ContactQuery.queryCalendarEvent(start, start + 7_200_000L));
        assertEquals("", ContactQuery.queryCalendarEvent(start + 7_200_000L, start + 9_000_000L));
    }
}
