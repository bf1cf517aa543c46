/*
 * Stand-in for the phone's calendar store: on a device this is a system app's ContentProvider
 * behind android.provider.CalendarContract (authority com.android.calendar), not part of this app.
 * Under Robolectric the start command and the tests register this one for that authority. It keeps
 * the Calendars, Events and Reminders tables on SQLite, with only the columns CalBridge uses.
 */
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

public class CalendarStore extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is in memory and empty after each onCreate, unlike the device calendar
        // store, which keeps its data.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.ACCOUNT_NAME + " TEXT, "
                + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.IS_PRIMARY + " INTEGER, "
                + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, "
                + Events.DESCRIPTION + " TEXT, " + Events.EVENT_LOCATION + " TEXT, "
                + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
                + Events.EVENT_TIMEZONE + " TEXT, " + Events.HAS_ALARM + " INTEGER)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, "
                + Reminders.METHOD + " INTEGER)");
        return true;
    }

    // content://com.android.calendar/<table>[/<id>]
    private static String table(Uri uri) {
        String t = uri.getPathSegments().get(0);
        if (!t.equals("calendars") && !t.equals("events") && !t.equals("reminders")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Ignores selection and deletes only the row whose id ends the URI; the device provider
        // also deletes by selection.
        return db.delete(table(uri), "_id = ?", new String[]{ uri.getLastPathSegment() });
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws; the device provider applies updates.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
