/*
 * Drives a MainActivity built under Robolectric from the outside, acting as the web page, the
 * user, the import page and the home screen. start() installs a WebView package and the calendar
 * provider before it builds the activity, and the constructor then takes Capacitor's message
 * handler out of the bridge WebView. Calls go in through post(), which numbers them from one
 * counter. reply() finds the answers among the scripts that RecordingWebView recorded. pump() has
 * to run between steps: it moves the main looper and the clock on and answers each new permission
 * request once, so every method that acts ends by pumping.
 */
package com.ralleren.qingjian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import calendar.CalendarStore;

/**
 * The host's part, shared by the start command and the tests: the phone (its WebView package and
 * calendar store), the launcher that starts MainActivity, the web side that calls the plugins
 * through the bridge, the user who answers prompts and taps buttons, the import page and the home
 * screen that shows the widgets.
 */
public final class AppHost {

    public final MainActivity activity;
    /**
     * Read on every pump, so a test can switch it between calls; permissionLog gains one line per
     * prompt answered and is cleared only by its reader.
     */
    public boolean allowPermissions = true;
    public final List<String> permissionLog = new ArrayList<>();
    private final MessageHandler handler;
    /**
     * Incremented before use, so the first call gets id "1"; ids are unique within one host only.
     */
    private int lastCallbackId = 0;
    /**
     * Robolectric keeps returning the last requested permission, so this marks the request already
     * answered; without it every pump would answer the same prompt again.
     */
    private ShadowActivity.PermissionsRequest answered;
    private WebView page;
    /**
     * Plays the same role as answered, for the page's evaluate callbacks.
     */
    private ValueCallback<String> pageAnswered;

    private AppHost(MainActivity activity) {
        this.activity = activity;
        // The handler is called directly, as the web side's postMessage would call it, so no
        // JavaScript has to run.
        this.handler = (MessageHandler) RecordingWebView.of(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
    }

    public static AppHost start() {
        // Capacitor checks the WebView version; Robolectric has no WebView package by default.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Makes the com.android.calendar authority, which the CalendarContract URIs use, resolve
        // to CalendarStore; it is registered before the activity is built.
        Robolectric.setupContentProvider(CalendarStore.class, "com.android.calendar");
        // setup() takes the activity through create, start and resume, as a launch would.
        return new AppHost(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    // ---------- the web side ----------

    /** Posts a call as the web side's script does and returns its callbackId. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = String.valueOf(++lastCallbackId);
        // A null options becomes an empty object, so the plugin always gets an options field.
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options == null ? new JSONObject() : options)
            .put("type", "message").toString());
        return id;
    }

    /** The plugin's reply (what fromNative gets), or null when none comes within waitMs. */
    public JSONObject reply(String callbackId, long waitMs) throws Exception {
        long deadline = System.currentTimeMillis() + waitMs;
        // do/while polls at least once, even when waitMs is 0.
        do {
            pump();
            // Every recorded script is scanned on each pass, not only the new ones, and the first
            // reply with this callbackId wins; evaluated() hands back a copy, so scripts that
            // arrive meanwhile do not disturb the loop.
            for (String js : RecordingWebView.of(activity.getBridge().getWebView()).evaluated()) {
                if (!js.startsWith("window.Capacitor.fromNative(")) continue;
                // The JSON lies between the first '(' and the last ')', so
                // "window.Capacitor.fromNative({...})" yields the object inside.
                JSONObject r = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                if (callbackId.equals(r.optString("callbackId"))) return r;
            }
            // Sleeping between passes gives plugin work on other threads time to finish and post
            // its reply.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** The message of a rejected call's reply. */
    public static String error(JSONObject reply) throws Exception {
        if (reply.getBoolean("success")) throw new AssertionError("not rejected: " + reply);
        // Reached only for a reply with success false; it throws when the error object or its
        // message is missing.
        return reply.getJSONObject("error").getString("message");
    }

    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        // Waits up to ten seconds and gives null when no reply comes.
        return reply(post(pluginId, methodName, options), 10_000);
    }

    /** Runs the main looper, with the clock moving on for posted delays, answering permission prompts. */
    public void pump() {
        // idleFor moves the clock on 100 ms, so runnables posted with a delay inside that window
        // run too.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        if (req == null || req == answered) return;
        answered = req;
        // New int arrays hold 0, which is PERMISSION_GRANTED; a denial fills them with -1 instead,
        // and a grant also goes into the shadow application, so later permission checks agree with
        // the answer.
        int[] results = new int[req.requestedPermissions.length];
        if (allowPermissions) shadowOf(activity.getApplication()).grantPermissions(req.requestedPermissions);
        else Arrays.fill(results, -1);
        permissionLog.add(String.join(",", req.requestedPermissions) + (allowPermissions ? ": Allow" : ": Deny"));
        // The answer goes straight to the activity, as the system dialog would send it; the idle
        // that follows runs whatever that result posts.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        ShadowLooper.shadowMainLooper().idle();
    }

    // ---------- the phone's calendar accounts ----------

    public long addCalendar(String name, String account, String type, int access, boolean primary) {
        ContentValues v = new ContentValues();
        v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(Calendars.ACCOUNT_NAME, account);
        v.put(Calendars.ACCOUNT_TYPE, type);
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, access);
        v.put(Calendars.IS_PRIMARY, primary ? 1 : 0);
        // insert gives back the row's Uri, and its last path segment is the new calendar's id.
        return Long.parseLong(activity.getContentResolver().insert(Calendars.CONTENT_URI, v).getLastPathSegment());
    }

    // ---------- the user and the import page ----------

    /** Taps the button with that text in the topmost dialog; false when there is none. */
    public boolean tap(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Goes from the newest dialog back and searches only the first one still showing; if the
        // button is not there it gives false and does not look in older dialogs.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!shown.get(i).isShowing()) continue;
            View b = find(shown.get(i).getWindow().getDecorView(), Button.class, text);
            if (b == null) return false;
            b.performClick();
            pump();
            return true;
        }
        return false;
    }

    /** The import dialog's WebView (kept after it closes, for the scripts it was sent). */
    public WebView page() {
        // Of the dialogs still showing, the last one with a WebView wins; the field keeps it after
        // the dialog closes.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            View w = find(d.getWindow().getDecorView(), WebView.class, null);
            if (w != null) page = (WebView) w;
        }
        return page;
    }

    /** Scripts the plugin evaluated in the import page, in order. */
    public List<String> pageScripts() {
        // With no import page yet this gives a fresh empty list, not null.
        return page() == null ? new ArrayList<>() : RecordingWebView.of(page).evaluated();
    }

    /** The page's script posts this message to _shiguangNativeBridge. */
    public void pagePost(JSONObject message) throws Exception {
        Object bridge = RecordingWebView.of(page()).getJavascriptInterface("_shiguangNativeBridge");
        // The interface object's class is known only at runtime, so its postMessage is found and
        // called by reflection; setAccessible lets the call go through even if that class is not
        // public.
        Method m = bridge.getClass().getMethod("postMessage", String.class);
        m.setAccessible(true);
        m.invoke(bridge, message.toString());
        pump();
    }

    /** Answers the plugin's last question to the page (evaluateJavascript with a callback), once. */
    public boolean pageAnswer(String value) {
        ValueCallback<String> cb = page() == null ? null : RecordingWebView.of(page).getLastEvaluatedJavascriptCallback();
        // A callback is answered only once: a second try on the same one gives false.
        if (cb == null || cb == pageAnswered) return false;
        pageAnswered = cb;
        cb.onReceiveValue(value);
        pump();
        return true;
    }

    private static View find(View v, Class<?> type, String text) {
        // The cast to Button happens only when text is given, so a search by text must name Button
        // or a subclass; a WebView search passes null text.
        if (type.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) return v;
        // Does not go down into a WebView's own children.
        if (!(v instanceof ViewGroup) || v instanceof WebView) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View f = find(g.getChildAt(i), type, text);
            if (f != null) return f;
        }
        return null;
    }

    // ---------- the home screen ----------

    public int addWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = shadowOf(AppWidgetManager.getInstance(activity)).createWidget(provider, layout);
        // Pumps so that whatever the provider posts while the widget is created gets to run.
        pump();
        return id;
    }

    public View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(id);
    }

    /** The rows a widget's list shows, made by its RemoteViewsService as the home screen asks for them. */
    public List<RemoteViews> widgetRows(Class<? extends RemoteViewsService> service, int id) {
        Intent intent = new Intent(activity, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Calls the factory in the order a home screen does: onCreate, then onDataSetChanged, then
        // one getViewAt per row up to getCount.
        RemoteViewsService.RemoteViewsFactory f = Robolectric.setupService(service).onGetViewFactory(intent);
        f.onCreate();
        f.onDataSetChanged();
        List<RemoteViews> rows = new ArrayList<>();
        for (int i = 0; i < f.getCount(); i++) rows.add(f.getViewAt(i));
        return rows;
    }
}
