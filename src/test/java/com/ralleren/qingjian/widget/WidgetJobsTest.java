/*
 * Drives the home-screen widgets end to end through AppHost. Each test starts a fresh host, adds
 * Today or Week widgets and pushes timetable JSON through the WidgetBridge call. It then inspects
 * the rendered widget views, the stored preferences, the rows from the Today list service, or each
 * widget's week offset after simulated button taps. Course days come from the real current
 * weekday, so the expectations hold on whatever day the tests run.
 */
package com.ralleren.qingjian.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.ralleren.qingjian.AppHost;
import com.ralleren.qingjian.R;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    private AppHost host;
    /**
     * ISO weekday, Monday 1 to Sunday 7, the same scale as the course "day" values; tomorrow
     * wraps, so on Sunday it is 7 % 7 + 1 = 1.
     */
    private final int today = LocalDate.now().getDayOfWeek().getValue();
    private final int tomorrow = today % 7 + 1;

    @Before
    public void start() {
        host = AppHost.start();
    }

    private void setData(JSONObject data) throws Exception {
        // The bridge takes the timetable wrapped under a "data" key and answers a JSON object
        // whose "success" flag must be true.
        assertTrue(host.call("WidgetBridge", "setData", new JSONObject().put("data", data)).getBoolean("success"));
    }

    /**
     * Builds one course per argument, on that weekday, with course i in period i+1 only, so no two
     * courses share a period; timetable(3, 4) puts 课0 in period 1 on day 3 and 课1 in period 2 on
     * day 4.
     */
    private static JSONObject timetable(int... days) throws Exception {
        JSONArray cs = new JSONArray();
        for (int i = 0; i < days.length; i++) {
            cs.put(new JSONObject().put("name", "课" + i).put("day", days[i]).put("s", i + 1).put("e", i + 1));
        }
        return new JSONObject().put("tableName", "测试").put("courses", cs);
    }

    private int visibility(int widget, int view) {
        return host.widgetView(widget).findViewById(view).getVisibility();
    }

    /**
     * Returns the bitmap object itself so callers can compare identity: a different object after
     * an action shows the header image was drawn again.
     */
    private Object head(int widget) {
        ImageView v = host.widgetView(widget).findViewById(R.id.theadH);
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    @Test
    public void setDataAndClearStoreThePayloadAndRedrawTheWidgets() throws Exception {
        int t = host.addWidget(TodayWidgetProvider.class, R.layout.widget_today);
        int w = host.addWidget(WeekWidgetProvider.class, R.layout.widget_week);
        assertEquals(View.VISIBLE, visibility(t, R.id.tempty));
        assertEquals(View.VISIBLE, visibility(w, R.id.wempty));

        JSONObject data = timetable(today);
        setData(data);
        // The payload is kept as exactly the sent JSON string under "payload" in the
        // "qingjian_widget" preferences; mode 0 is MODE_PRIVATE.
        assertEquals(data.toString(), host.activity.getSharedPreferences("qingjian_widget", 0).getString("payload", null));
        assertEquals(View.GONE, visibility(t, R.id.tempty));
        assertEquals(View.GONE, visibility(w, R.id.wempty));

        Object before = head(t);
        // After clear the stored payload is an empty object and the header bitmap is replaced, yet
        // the empty-state view stays hidden.
        assertTrue(host.call("WidgetBridge", "clear", null).getBoolean("success"));
        assertEquals("{}", host.activity.getSharedPreferences("qingjian_widget", 0).getString("payload", null));
        assertNotSame(before, head(t));
        assertEquals(View.GONE, visibility(t, R.id.tempty));
    }

    @Test
    public void todayListPairsTodayWithTomorrowAndShowsOneRowWhenBothAreFree() throws Exception {
        int t = host.addWidget(TodayWidgetProvider.class, R.layout.widget_today);
        setData(timetable(today, today, today, tomorrow));
        List<RemoteViews> rows = host.widgetRows(WidgetTodayService.class, t);
        // Three courses today against one tomorrow give three rows, the length of the longer list.
        assertEquals(3, rows.size());
        for (RemoteViews r : rows) assertNotNull(r);

        // The only course now falls on the day after tomorrow (today 6 gives 7 % 7 + 1 = 1), so
        // both days are free and a single row is expected.
        setData(timetable(tomorrow % 7 + 1));
        rows = host.widgetRows(WidgetTodayService.class, t);
        assertEquals(1, rows.size());
        assertNotNull(rows.get(0));
    }

    private void tap(int widget, int button) {
        host.widgetView(widget).findViewById(button).performClick();
        // Lets the work started by the click finish before the caller asserts on the stored
        // offset.
        host.pump();
    }

    @Test
    public void weekButtonsPageEachWidgetWithinItsLimits() throws Exception {
        int a = host.addWidget(WeekWidgetProvider.class, R.layout.widget_week);
        int b = host.addWidget(WeekWidgetProvider.class, R.layout.widget_week);
        // This week is the term's first of two.
        LocalDate monday = LocalDate.now().minusDays(today - 1);
        // Going back today - 1 days lands on Monday, e.g. Thursday (4) minus 3; with totalWeeks 2,
        // offset 1 is week 2, the last one, and -1 is the week before the term.
        setData(timetable(today).put("termStart", monday.toString()).put("totalWeeks", 2));
        tap(a, R.id.wnext);
        // Offsets are stored per widget id, so tapping a leaves b at 0.
        assertEquals(1, WidgetData.offsetOf(host.activity, a));
        assertEquals(0, WidgetData.offsetOf(host.activity, b));
        tap(a, R.id.wnext);
        assertEquals("never past the last week", 1, WidgetData.offsetOf(host.activity, a));
        tap(a, R.id.wprev);
        tap(a, R.id.wprev);
        assertEquals(-1, WidgetData.offsetOf(host.activity, a));

        // An offset set directly outside the range is not pushed further: from -20 the previous
        // button leaves it unchanged.
        WidgetData.setOffset(host.activity, b, -20);
        tap(b, R.id.wprev);
        assertEquals(-20, WidgetData.offsetOf(host.activity, b));
        // This data has no termStart or totalWeeks; an offset of 30 still does not grow when the
        // next button is tapped.
        setData(timetable(today));
        WidgetData.setOffset(host.activity, b, 30);
        tap(b, R.id.wnext);
        assertEquals(30, WidgetData.offsetOf(host.activity, b));
    }
}
