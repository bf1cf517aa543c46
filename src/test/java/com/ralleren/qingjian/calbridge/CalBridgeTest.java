/*
 * Tests CalBridge through the real message bridge, against CalendarStore. Before each test a host
 * starts and one writable, non-primary local calendar is added; its id stays in cal. call() builds
 * the options from key/value pairs, rows() reads the rows whose column equals an id, and millis()
 * turns a local time into epoch milliseconds in the JVM's zone. Each test checks what the plugin
 * answers and what it left in the provider.
 */
package com.ralleren.qingjian.calbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralleren.qingjian.AppHost.error;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.ralleren.qingjian.AppHost;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalBridgeTest {

    private AppHost host;
    private long cal;

    @Before
    public void start() {
        host = AppHost.start();
        cal = host.addCalendar("本地日历", "本机", "LOCAL", Calendars.CAL_ACCESS_OWNER, false);
    }

    private JSONObject call(String method, Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        // kv alternates String keys and values; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return host.call("CalBridge", method, o);
    }

    private Cursor rows(android.net.Uri uri, String where, long id) {
        return host.activity.getContentResolver().query(uri, null, where + " = ?", new String[]{ String.valueOf(id) }, null);
    }

    private static long millis(String local) {
        // Uses the default zone, so the expected values hold in whatever zone the tests run.
        return LocalDateTime.parse(local).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void listsCalendarsFromContributorUpPrimaryFirstThenByName() throws Exception {
        // The read-only calendar must be left out of the list, and the primary contributor
        // calendar must come first.
        host.addCalendar("节假日", "h@example.com", "com.google", Calendars.CAL_ACCESS_READ, false);
        long work = host.addCalendar("工作", "w@example.com", "com.google", Calendars.CAL_ACCESS_CONTRIBUTOR, true);
        host.addCalendar("个人", "p@example.com", "com.google", Calendars.CAL_ACCESS_EDITOR, false);
        JSONArray list = call("listCalendars").getJSONObject("data").getJSONArray("calendars");
        assertEquals(3, list.length());
        // The whole first entry is compared as text: the id is a string, and the fields come in
        // this exact order.
        assertEquals("{\"id\":\"" + work + "\",\"name\":\"工作\",\"account\":\"w@example.com\",\"type\":\"com.google\",\"isPrimary\":true}",
            list.getJSONObject(0).toString());
        assertEquals("个人", list.getJSONObject(1).getString("name"));
        assertEquals("本地日历", list.getJSONObject(2).getString("name"));
    }

    @Test
    public void listRejectsWhenNoCalendarIsWritable() throws Exception {
        // Removes the writable calendar made in setup, so only read-only calendars are left.
        host.activity.getContentResolver().delete(android.content.ContentUris.withAppendedId(Calendars.CONTENT_URI, cal), null, null);
        host.addCalendar("节假日", "h@example.com", "com.google", Calendars.CAL_ACCESS_READ, false);
        // With nothing writable the call is rejected instead of answering an empty list.
        assertEquals("手机里没有找到可写入的日历账户", error(call("listCalendars")));
    }

    @Test
    public void createEventWritesTheEventAndAReminderOnlyWhenAsked() throws Exception {
        // remindMinutes 15 has to yield exactly one reminder row set to 15.
        JSONObject r = call("createEvent", "calendarId", String.valueOf(cal), "title", "高等数学",
            "begin", "2026-12-17T08:00", "end", "2026-12-17T09:40", "location", "A101",
            "description", "王老师", "remindMinutes", 15);
        long id = Long.parseLong(r.getJSONObject("data").getString("id"));
        try (Cursor c = rows(Events.CONTENT_URI, "_id", id)) {
            assertTrue(c.moveToFirst());
            assertEquals("高等数学", c.getString(c.getColumnIndex(Events.TITLE)));
            assertEquals("A101", c.getString(c.getColumnIndex(Events.EVENT_LOCATION)));
            assertEquals("王老师", c.getString(c.getColumnIndex(Events.DESCRIPTION)));
            assertEquals(cal, c.getLong(c.getColumnIndex(Events.CALENDAR_ID)));
            assertEquals(millis("2026-12-17T08:00"), c.getLong(c.getColumnIndex(Events.DTSTART)));
            assertEquals(millis("2026-12-17T09:40"), c.getLong(c.getColumnIndex(Events.DTEND)));
            // The event's zone is stored as the JVM default zone id.
            assertEquals(TimeZone.getDefault().getID(), c.getString(c.getColumnIndex(Events.EVENT_TIMEZONE)));
        }
        try (Cursor c = rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, id)) {
            assertTrue(c.moveToFirst());
            assertEquals(15, c.getInt(c.getColumnIndex(Reminders.MINUTES)));
        }

        // An end that is not later than the begin becomes begin + 1 h; no reminder without remindMinutes.
        r = call("createEvent", "calendarId", String.valueOf(cal), "title", "早读", "begin", "2026-12-17T07:00:30",
            "end", "2026-12-17T07:00:30");
        id = Long.parseLong(r.getJSONObject("data").getString("id"));
        try (Cursor c = rows(Events.CONTENT_URI, "_id", id)) {
            assertTrue(c.moveToFirst());
            // An end equal to the begin becomes begin plus one hour: 07:00:30 becomes 08:00:30,
            // and the seconds are kept.
            assertEquals(millis("2026-12-17T08:00:30"), c.getLong(c.getColumnIndex(Events.DTEND)));
        }
        try (Cursor c = rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, id)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void createEventRejectsBadInput() throws Exception {
        // These two calls fail their checks before any permission is asked.
        assertEquals("日程名称为空", error(call("createEvent", "calendarId", "1", "title", "", "begin", "2026-12-17T08:00")));
        assertEquals("日程缺少开始时间", error(call("createEvent", "calendarId", "1", "title", "课")));
        assertNull("no permission prompt for bad input", shadowOf(host.activity).getLastRequestedPermission());
        // These rejections come after the permission check, so they may prompt.
        assertEquals("未指定要写入的日历", error(call("createEvent", "title", "课", "begin", "2026-12-17T08:00")));
        // A date without a time of day is rejected.
        assertEquals("开始时间的格式无法识别", error(call("createEvent", "calendarId", "1", "title", "课", "begin", "2026-12-17")));
    }

    @Test
    public void deleteEventAnswersTheCount() throws Exception {
        String id = call("createEvent", "calendarId", String.valueOf(cal), "title", "课", "begin", "2026-12-17T08:00")
            .getJSONObject("data").getString("id");
        // Deleting the same id again finds nothing, so the second count is 0.
        assertEquals(1, call("deleteEvent", "id", id).getJSONObject("data").getInt("deleted"));
        assertEquals(0, call("deleteEvent", "id", id).getJSONObject("data").getInt("deleted"));
        // A non-numeric id still succeeds, but its data has no deleted count.
        JSONObject r = call("deleteEvent", "id", "abc");
        assertTrue(r.getBoolean("success"));
        assertFalse(r.toString(), r.optJSONObject("data") != null && r.getJSONObject("data").has("deleted"));
    }

    @Test
    public void twoCallsWaitingOnThePromptEachRunTheirOwnBody() throws Exception {
        // Both calls are posted before any pump, so both wait on the same calendar permission.
        String del = host.post("CalBridge", "deleteEvent", new JSONObject().put("id", "abc"));
        String list = host.post("CalBridge", "listCalendars", null);
        CountDownLatch asked = new CountDownLatch(1);
        // Waits until the bridge has run a task queued after the two posts.
        host.activity.getBridge().execute(asked::countDown);
        asked.await();
        JSONObject r = host.reply(list, 10_000);
        // Answering the prompt lets listCalendars see the one calendar from setup.
        assertEquals(r.toString(), 1, r.getJSONObject("data").getJSONArray("calendars").length());
        // Android lets one prompt stand at a time and cancels the second at once; Capacitor hands
        // that answer to the earliest waiting call, which settles as refused.
        assertFalse(host.reply(del, 10_000).getBoolean("success"));
    }

    @Test
    public void refusedPermissionRejectsAndWritesNothing() throws Exception {
        // Every prompt is denied from here on.
        host.allowPermissions = false;
        assertEquals("没有获得日历权限，请在系统设置里允许本应用访问日历",
            error(call("createEvent", "calendarId", String.valueOf(cal), "title", "课", "begin", "2026-12-17T08:00")));
        // Queries all events, with no filter, to show the rejected call wrote nothing.
        try (Cursor c = host.activity.getContentResolver().query(Events.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
