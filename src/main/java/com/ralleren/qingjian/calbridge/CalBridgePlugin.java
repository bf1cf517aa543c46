/*
 * Gives the web layer three Capacitor calls: list the calendars the app may write to, insert an
 * event with an optional alert reminder, and delete an event by id. Each call hands its provider
 * work as a Body to withPermission. That method runs the Body at once when calendar access is
 * granted; otherwise it parks the Body under the call's callback id until onCalPerm fires after
 * the permission prompt. Bodies run on a fresh background thread and talk to the system calendar
 * provider, and any exception thrown from one rejects its call.
 */
package com.ralleren.qingjian.calbridge;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 系统日历桥接：列出可写的日历账户，在指定日历里写入或删除事件。
 */
@CapacitorPlugin(
    name = "CalBridge",
    permissions = {
        @Permission(
            alias = "calendar",
            strings = { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }
        ),
    }
)
public class CalBridgePlugin extends Plugin {

    // A unit of provider work that may throw; run catches anything thrown and turns it into a
    // rejection.
    private interface Body { void run() throws Exception; }

    // Holds each call's body, by its callbackId, between the permission request and onCalPerm;
    // every path that consumes one removes it.
    private final Map<String, Body> pendingBodies = new ConcurrentHashMap<>();

    // True only when the calendar alias, which covers both the read and the write permission, is
    // granted.
    private boolean granted() {
        return getPermissionState("calendar") == PermissionState.GRANTED;
    }

    /** 列出手机上可写的日历账户 */
    @PluginMethod
    public void listCalendars(final PluginCall call) {
        withPermission(call, () -> {
            JSArray arr = new JSArray();
            Cursor cur = null;
            try {
                // Keeps only calendars at contributor access level or above, so read-only and
                // free/busy calendars are left out, and sorts primary calendars first, then by
                // display name.
                cur = getContext().getContentResolver().query(
                    CalendarContract.Calendars.CONTENT_URI,
                    new String[]{
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.ACCOUNT_TYPE,
                        CalendarContract.Calendars.IS_PRIMARY,
                    },
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                    new String[]{ String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) },
                    CalendarContract.Calendars.IS_PRIMARY + " DESC, "
                        + CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC"
                );
                // The provider may return a null cursor; the list then stays empty and the call is
                // rejected below.
                if (cur != null) {
                    while (cur.moveToNext()) {
                        JSObject o = new JSObject();
                        o.put("id", String.valueOf(cur.getLong(0)));
                        o.put("name", nz(cur.getString(1)));
                        o.put("account", nz(cur.getString(2)));
                        o.put("type", nz(cur.getString(3)));
                        boolean primary = false;
                        // If reading the primary flag fails, the flag stays false and the row is
                        // still kept.
                        try { primary = cur.getInt(4) == 1; } catch (Exception ignore) {}
                        o.put("isPrimary", primary);
                        arr.put(o);
                    }
                }
            } finally {
                // Closing is guarded so that a close failure cannot replace the result or an
                // earlier exception.
                if (cur != null) { try { cur.close(); } catch (Exception ignore) {} }
            }
            // An empty list is treated as an error, so a successful result always has at least one
            // calendar.
            if (arr.length() == 0) {
                call.reject("手机里没有找到可写入的日历账户");
                return;
            }
            JSObject ret = new JSObject();
            ret.put("calendars", arr);
            call.resolve(ret);
        });
    }

    /**
     * 在指定日历里建一条事件（可带提醒），成功后把事件 id 回给前端。
     */
    @PluginMethod
    public void createEvent(final PluginCall call) {
        String calendarId = call.getString("calendarId");
        String title = nz(call.getString("title"));
        String begin = nz(call.getString("begin"));
        String end = nz(call.getString("end"));
        String location = nz(call.getString("location"));
        String description = nz(call.getString("description"));
        // A missing remindMinutes becomes 0; zero or a negative value means no reminder row and no
        // alarm flag.
        final int remind = call.getInt("remindMinutes", 0);

        // Title and begin are checked before any permission prompt, while the calendar id and the
        // time formats are checked only inside the body.
        if (title.isEmpty()) { call.reject("日程名称为空"); return; }
        if (begin.isEmpty()) { call.reject("日程缺少开始时间"); return; }

        withPermission(call, () -> {
            // A missing or non-numeric calendarId parses to -1 and is rejected.
            long calId = parseLong(calendarId, -1);
            if (calId < 0) { call.reject("未指定要写入的日历"); return; }
            long beginMs = toMillis(begin);
            // An empty end becomes 0 and an unparsable one becomes -1; both fall through to the
            // one-hour default below.
            long endMs = end.isEmpty() ? 0 : toMillis(end);
            // toMillis returns -1 on bad input, so this check catches that and also times at or
            // before the epoch.
            if (beginMs <= 0) { call.reject("开始时间的格式无法识别"); return; }
            // Example: beginMs 1000 with no end gives endMs 3601000, one hour later; an end at or
            // before the start is replaced the same way.
            if (endMs <= beginMs) endMs = beginMs + 3600_000L;

            ContentValues cv = new ContentValues();
            cv.put(CalendarContract.Events.DTSTART, beginMs);
            cv.put(CalendarContract.Events.DTEND, endMs);
            cv.put(CalendarContract.Events.TITLE, title);
            cv.put(CalendarContract.Events.DESCRIPTION, description);
            cv.put(CalendarContract.Events.EVENT_LOCATION, location);
            cv.put(CalendarContract.Events.CALENDAR_ID, calId);
            // The wall-clock strings were converted using the device zone, so the event is tagged
            // with that same zone.
            cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            cv.put(CalendarContract.Events.HAS_ALARM, remind > 0 ? 1 : 0);

            Uri uri = getContext().getContentResolver()
                .insert(CalendarContract.Events.CONTENT_URI, cv);
            // insert returns the new row's content URI, and its last path segment is the event id
            // parsed next.
            if (uri == null) { call.reject("写入日历失败，系统没有返回结果"); return; }
            long eventId;
            try { eventId = Long.parseLong(uri.getLastPathSegment()); }
            catch (Exception e) { call.reject("写入日历失败：返回的 id 无法识别"); return; }

            // The reminder row refers to the event id, so it can only be inserted after the event
            // row exists.
            if (remind > 0) {
                // 单独写一条提醒记录，失败不影响事件本身
                try {
                    ContentValues rv = new ContentValues();
                    rv.put(CalendarContract.Reminders.EVENT_ID, eventId);
                    rv.put(CalendarContract.Reminders.MINUTES, remind);
                    rv.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                    getContext().getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, rv);
                } catch (Exception ignore) {}
            }

            JSObject ret = new JSObject();
            ret.put("id", String.valueOf(eventId));
            call.resolve(ret);
        });
    }

    // Deletes one event by the id that createEvent returned and reports how many rows were
    // removed.
    @PluginMethod
    public void deleteEvent(final PluginCall call) {
        String id = call.getString("id");
        withPermission(call, () -> {
            long evId = parseLong(id, -1);
            // A missing or invalid id resolves with an empty object that has no deleted count,
            // instead of failing.
            if (evId < 0) { call.resolve(new JSObject()); return; }
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, evId);
            // n is 0 when no event has that id, and the call still resolves normally.
            int n = getContext().getContentResolver().delete(uri, null, null);
            JSObject ret = new JSObject();
            ret.put("deleted", n);
            call.resolve(ret);
        });
    }

    // ---------- 权限 ----------

    private void withPermission(final PluginCall call, Body body) {
        if (granted()) {
            run(call, body);
            return;
        }
        // The body is stored under the call's callback id before the prompt, because onCalPerm
        // receives only the call and must look the body up.
        pendingBodies.put(call.getCallbackId(), body);
        // The body is removed here so a later permission callback cannot run it.
        if (getActivity() == null) {
            pendingBodies.remove(call.getCallbackId());
            call.reject("当前没有可用的界面");
            return;
        }
        // The prompt is started on the UI thread; Capacitor later invokes onCalPerm by name with
        // the same call.
        getActivity().runOnUiThread(() -> requestPermissionForAlias("calendar", call, "onCalPerm"));
    }

    @PermissionCallback
    private void onCalPerm(PluginCall call) {
        // The call's own body is taken and removed first so it runs at most once.
        Body body = pendingBodies.remove(call.getCallbackId());
        // A body missing from the map also leads to a rejection, even when permission was granted.
        if (granted() && body != null) {
            run(call, body);
        } else {
            call.reject("没有获得日历权限，请在系统设置里允许本应用访问日历");
        }
    }

    private void run(final PluginCall call, final Body body) {
        // Each body runs on its own new thread, so provider queries and inserts stay off the
        // thread that delivered the call.
        new Thread(() -> {
            try { body.run(); }
            catch (Exception e) {
                String m = e.getMessage();
                // The exception's message is sent to the caller when there is one; otherwise a
                // generic failure text is used.
                call.reject((m == null || m.isEmpty()) ? "系统日历操作失败" : m);
            }
        }).start();
    }

    // ---------- 工具 ----------

    private static String nz(String s) { return s == null ? "" : s; }

    // Trims surrounding whitespace, then returns def for null or non-numeric input.
    private static long parseLong(String s, long def) {
        if (s == null) return def;
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }

    /** 解析 "yyyy-MM-dd'T'HH:mm"（无时区），按本机时区还原为毫秒 */
    private static long toMillis(String dt) {
        if (dt == null || dt.isEmpty()) return -1;
        String s = dt.trim();
        try {
            LocalDateTime ldt;
            // A 16-character yyyy-MM-ddTHH:mm value has no seconds, so ":00" is appended to fit
            // the ISO parser; longer values are parsed as given.
            if (s.length() <= 16) ldt = LocalDateTime.parse(s + ":00");
            else ldt = LocalDateTime.parse(s);
            // The zoneless local time is placed in the device's default zone before it is
            // converted to epoch milliseconds.
            return ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception e) {
            // -1 marks a failure: createEvent rejects a bad begin and replaces a bad end with the
            // one-hour default.
            return -1;
        }
    }
}
