/*
 * Starts the app, then plays a file of calls line by line and prints what comes back. Each line is
 * a web call, a tap in the topmost dialog or a page message. After every line it answers the
 * page's pending question, prints any page scripts not yet printed and settles calls that are
 * still waiting. The calls that wait live in pending and the print position in scriptsShown, both
 * kept across lines. It ends by adding one today widget and one week widget and printing their
 * state.
 */
package com.ralleren.qingjian;

import static org.robolectric.Shadows.shadowOf;

import android.provider.CalendarContract.Calendars;
import android.view.View;

import com.ralleren.qingjian.widget.TodayWidgetProvider;
import com.ralleren.qingjian.widget.WeekWidgetProvider;
import com.ralleren.qingjian.widget.WidgetTodayService;
import com.ralleren.qingjian.widget.WidgetWeekService;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): Robolectric is the phone. Starts MainActivity as the launcher does,
 * then plays each line of the calls file (-Dcalls=FILE) and prints what comes back:
 * {"pluginId":..,"methodName":..,"options":{..}} is a call from the web side; {"tap":"text"} taps
 * that button in the topmost dialog; {"page":{..}} is a message from the import page's script.
 * Last, it adds a today and a week widget to the home screen and prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private AppHost host;
    /**
     * Holds the ids of calls that opened a dialog and had no reply yet; they are retried after
     * every later line and reported at the end if still unanswered.
     */
    private final List<String> pending = new ArrayList<>();
    /**
     * Points at the next page script to print, so each one is printed once across all lines.
     */
    private int scriptsShown = 0;

    @Test
    public void run() throws Exception {
        host = AppHost.start();
        System.out.println("loaded: " + shadowOf(host.activity.getBridge().getWebView()).getLastLoadedUrl());
        // The bridge's plugin map is a private field, read by reflection only to print the
        // registered names.
        Field f = host.activity.getBridge().getClass().getDeclaredField("plugins");
        f.setAccessible(true);
        System.out.println("plugins: " + ((Map<?, ?>) f.get(host.activity.getBridge())).keySet());
        // The device's calendars, as an account sync made them.
        host.addCalendar("本地日历", "本机", "LOCAL", Calendars.CAL_ACCESS_OWNER, true);
        host.addCalendar("节假日", "holidays@example.com", "com.google", Calendars.CAL_ACCESS_READ, false);

        String file = System.getProperty("calls");
        // With no calls property there are no lines, and the run goes straight to the widgets.
        List<String> lines = file == null ? new ArrayList<>() : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.trim().isEmpty()) continue;
            JSONObject in = new JSONObject(line);
            System.out.println("> " + line);
            if (in.has("tap")) {
                System.out.println(host.tap(in.getString("tap")) ? "tapped" : "no such button");
            } else if (in.has("page")) {
                host.pagePost(in.getJSONObject("page"));
            } else {
                // The dialog count before the call shows whether the call opened a new dialog.
                int dialogs = ShadowDialog.getShownDialogs().size();
                String id = host.post(in.getString("pluginId"), in.getString("methodName"), in.optJSONObject("options"));
                JSONObject r = null;
                long deadline = System.currentTimeMillis() + 10_000;
                // A call that opened a dialog waits for the user: go on with the next lines.
                while (r == null && System.currentTimeMillis() < deadline
                        && ShadowDialog.getShownDialogs().size() == dialogs) {
                    // Waits in 100 ms rounds until a reply comes, ten seconds pass or a new dialog
                    // appears, whichever is first.
                    r = host.reply(id, 100);
                }
                printPermissions();
                if (r != null) System.out.println("reply: " + r);
                else if (ShadowDialog.getShownDialogs().size() > dialogs) pending.add(id);
                else System.out.println("no reply");
            }
            // The page without jQuery answers what the plugin asks it.
            host.pageAnswer("\"false\"");
            // Prints any prompts answered while the page was being answered.
            printPermissions();
            List<String> scripts = host.pageScripts();
            for (; scriptsShown < scripts.size(); scriptsShown++) {
                String s = scripts.get(scriptsShown);
                // Scripts longer than 200 characters are cut to 200, with an ellipsis added.
                System.out.println("page js: " + (s.length() > 200 ? s.substring(0, 200) + "…" : s));
            }
            // Iterates over a copy, because answered ids are removed from pending inside the loop.
            for (String id : new ArrayList<>(pending)) {
                JSONObject r = host.reply(id, 100);
                if (r != null) { pending.remove(id); System.out.println("reply: " + r); }
            }
        }
        for (String id : pending) System.out.println("no reply to call " + id);

        int today = host.addWidget(TodayWidgetProvider.class, R.layout.widget_today);
        int week = host.addWidget(WeekWidgetProvider.class, R.layout.widget_week);
        // The empty-state view's visibility gives shown or hidden, and the row count comes from
        // the widget's list service.
        printWidget("today widget", host.widgetView(today).findViewById(R.id.tempty), host.widgetRows(WidgetTodayService.class, today).size());
        printWidget("week widget", host.widgetView(week).findViewById(R.id.wempty), host.widgetRows(WidgetWeekService.class, week).size());
    }

    private void printPermissions() {
        for (String s : host.permissionLog) System.out.println("permission prompt answered: " + s);
        host.permissionLog.clear();
    }

    private static void printWidget(String name, View hint, int rows) {
        System.out.println(name + ": need-sync hint " + (hint.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", " + rows + " rows");
    }
}
