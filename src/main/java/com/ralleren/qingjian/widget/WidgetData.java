/*
 * Holds the schedule the app writes, plus the date math the widgets use. save stores the JSON
 * string in a private SharedPreferences file. load parses it with defaults and clamping, then
 * replaces dark with the system night mode. The same file also keeps one week offset per widget
 * id. Week numbers count Monday-aligned weeks from the term start, and coursesOf, nextCourse and
 * timeRange answer per-day questions on top of them.
 */
package com.ralleren.qingjian.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// APP 写入的课程数据载体 + 轻量周次/日期计算
public class WidgetData {

    /**
     * After parsing, day is within 1..7, s is at least 1 and e is at least s.
     */
    public static class Course {
        public String name = "", room = "", teacher = "";
        public int day = 1, s = 1, e = 1;      // day: 1=周一 … 7=周日；s/e: 节次
        public String start = "", end = "";     // 自定义起止时间，空则按节次查
        public List<Integer> weeks = null;      // null=每周都有
        public int color = 0xFF22C55E;         // 已在解析时定色
    }

    public static class Period {
        public int n; public String start = "", end = "";
    }

    public String tableName = "我的课程表";
    public String termStart = "";              // yyyy-MM-dd，所在周为第 1 周
    public int totalWeeks = 20;
    public boolean showWeekend = true;
    public boolean dark = false;
    public int accent = 0xFF0B8F86;
    /**
     * The payload gives alpha as a percentage; parse turns it into a fraction within 0.4..1.
     */
    public float alpha = 0.93f;

    public final List<Period> periods = new ArrayList<>();
    public final List<Course> courses = new ArrayList<>();
    // APP 是否写入过数据（存储的 payload 非空）
    public boolean synced = false;

    // 课程未指定颜色时的兜底色
    private static final int[] FALLBACK = {
            0xFF22C55E, 0xFF14B8A6, 0xFF06B6D4, 0xFF0EA5E9, 0xFF3B82F6,
            0xFF8B5CF6, 0xFFA855F7, 0xFFEC4899, 0xFFF43F5E,
            0xFFFF4D6D, 0xFFFF7A3D, 0xFFF5A524
    };

    private static final String PREF = "qingjian_widget";
    private static final String KEY = "payload";

    public static WidgetData load(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String json = sp.getString(KEY, null);
        WidgetData d = parse(json);
        // Any non-blank stored string counts as synced, even one that fails to parse and leaves
        // only defaults.
        d.synced = json != null && !json.trim().isEmpty();
        // This overrides any "dark" value parsed from the payload.
        d.dark = isNight(ctx);   // 深浅色跟随系统当前设置
        return d;
    }

    // 系统浅/深色（uiMode 位掩码）；读取失败时按深色处理
    public static boolean isNight(Context ctx) {
        try {
            int m = ctx.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            return m == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static void save(Context ctx, JSONObject data) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // apply() writes in the background; a null object is stored as "{}".
        sp.edit().putString(KEY, data == null ? "{}" : data.toString()).apply();
    }

    // —— 每实例翻页偏移（APP_WIDGET_ID 维度持久化）——
    private static String offsetKey(int appWidgetId) { return "week_offset_" + appWidgetId; }

    /**
     * An instance with no saved offset shows the current week (offset 0).
     */
    public static int offsetOf(Context ctx, int appWidgetId) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(offsetKey(appWidgetId), 0);
    }

    public static void setOffset(Context ctx, int appWidgetId, int offset) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putInt(offsetKey(appWidgetId), offset).apply();
    }

    public boolean isEmpty() { return courses.isEmpty(); }

    public static WidgetData parse(String json) {
        WidgetData d = new WidgetData();
        // Null or blank input returns all defaults with no periods or courses.
        if (json == null || json.trim().isEmpty()) return d;
        try {
            JSONObject o = new JSONObject(json);
            d.tableName = o.optString("tableName", d.tableName);
            d.termStart = o.optString("termStart", "");
            d.totalWeeks = Math.max(1, o.optInt("totalWeeks", 20));
            d.showWeekend = o.optBoolean("showWeekend", true);
            d.dark = o.optBoolean("dark", false);
            d.accent = parseColor(o.optString("accent", ""), d.accent);
            // Example: 93 gives 0.93, 20 gives 0.2 raised to 0.4, and 150 gives 1.5 lowered to 1.
            d.alpha = Math.max(0.4f, Math.min(1f, o.optInt("alpha", 93) / 100f));

            JSONArray ps = o.optJSONArray("periods");
            if (ps != null) {
                for (int i = 0; i < ps.length(); i++) {
                    JSONObject p = ps.optJSONObject(i);
                    if (p == null) continue;
                    Period period = new Period();
                    // A period without "n" takes its 1-based position in the array.
                    period.n = p.optInt("n", i + 1);
                    period.start = p.optString("start", "");
                    period.end = p.optString("end", "");
                    d.periods.add(period);
                }
            }
            JSONArray cs = o.optJSONArray("courses");
            if (cs != null) {
                for (int i = 0; i < cs.length(); i++) {
                    JSONObject c = cs.optJSONObject(i);
                    if (c == null) continue;
                    Course course = new Course();
                    course.name = c.optString("name", "").trim();
                    // Courses with a blank name are dropped entirely.
                    if (course.name.isEmpty()) continue;
                    course.room = c.optString("room", "");
                    course.teacher = c.optString("teacher", "");
                    course.day = clamp(c.optInt("day", 1), 1, 7);
                    course.s = Math.max(1, c.optInt("s", 1));
                    // An end before the start is raised to it: s=3, e=2 becomes e=3.
                    course.e = Math.max(course.s, c.optInt("e", course.s));
                    course.start = c.optString("start", "");
                    course.end = c.optString("end", "");
                    JSONArray wa = c.optJSONArray("weeks");
                    if (wa != null && wa.length() > 0) {
                        course.weeks = new ArrayList<>();
                        // Entries that are not integers are stored as 0.
                        for (int j = 0; j < wa.length(); j++) course.weeks.add(wa.optInt(j, 0));
                    }
                    int color = parseColor(c.optString("color", ""), 0);
                    // Color.rgb always sets full alpha, so 0 can only mean a failed or empty
                    // parse. The fallback is picked by the raw array index, so skipped entries
                    // still move the palette position.
                    if (color == 0) color = FALLBACK[i % FALLBACK.length];
                    course.color = color;
                    d.courses.add(course);
                }
            }
        } catch (Exception ignored) {}
        return d;
    }

    // —— 周次 / 日期 ——

    // 解析 termStart(yyyy-MM-dd)，无效时返回 null
    public LocalDate termStartDate() {
        try {
            // Strings shorter than 8 characters are rejected before LocalDate.parse; anything that
            // parse rejects also yields null.
            if (termStart == null || termStart.length() < 8) return null;
            return LocalDate.parse(termStart.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static LocalDate mondayOf(LocalDate d) {
        // DayOfWeek values run from Monday=1 to Sunday=7, so a Wednesday (3) steps back 2 days.
        return d.minusDays(d.getDayOfWeek().getValue() - 1L);   // 周一 = 1
    }

    // 当前日期 + offset 周所在周的周一
    public LocalDate weekMonday(int offset) {
        // LocalDate.now() uses the system default time zone.
        return mondayOf(LocalDate.now()).plusWeeks(offset);
    }

    // 按周一对齐求周序号：学期开始所在周为第 1 周；无学期日期时恒为 1
    public int weekNo(LocalDate date) {
        LocalDate start = termStartDate();
        if (start == null) return 1;
        long days = ChronoUnit.DAYS.between(mondayOf(start), mondayOf(date));
        // Both ends are Mondays, so the gap is a whole number of weeks. Example: a term starting
        // on a Wednesday makes the following Monday week 2. Dates before the term's first Monday
        // give 0 or below.
        return (int) Math.round(days / 7.0) + 1;
    }

    // weeks 为空=每周；否则仅当本周号命中时上课
    private static boolean activeInWeek(Course c, int weekNo) {
        if (c.weeks == null || c.weeks.isEmpty()) return true;
        return c.weeks.contains(weekNo);
    }

    // 指定日期、匹配本周序号的课程，按 s→e 排序
    public List<Course> coursesOf(LocalDate date) {
        // This 1..7 value uses the same scale as Course.day.
        int day = date.getDayOfWeek().getValue();
        int week = weekNo(date);
        List<Course> out = new ArrayList<>();
        for (Course c : courses) {
            if (c.day != day) continue;
            if (!activeInWeek(c, week)) continue;
            out.add(c);
        }
        Collections.sort(out, new Comparator<Course>() {
            @Override public int compare(Course a, Course b) {
                // Earlier start period first; when starts tie, the shorter block comes first.
                return a.s != b.s ? a.s - b.s : a.e - b.e;
            }
        });
        return out;
    }

    public static class Next {
        public Course course;
        public LocalDate date;
    }

    // 从 startDate 起找 8 天内第一节有课（跳过学期外与没课的天）
    public Next nextCourse(LocalDate startDate, boolean includeStart) {
        int from = includeStart ? 0 : 1;
        // The scan covers offsets 0..8 when includeStart is set and 1..8 otherwise, skipping days
        // whose week falls outside 1..totalWeeks.
        for (int i = from; i <= 8; i++) {
            LocalDate d = startDate.plusDays(i);
            int week = weekNo(d);
            if (week < 1 || week > totalWeeks) continue;
            List<Course> list = coursesOf(d);
            if (!list.isEmpty()) {
                Next n = new Next();
                n.date = d;
                // The list is sorted, so this is the earliest-starting course of that day.
                n.course = list.get(0);
                return n;
            }
        }
        return null;
    }

    // —— 节次时间 ——
    public String startOf(int n) {
        // The first period with a matching number wins; an unknown number gives "".
        for (Period p : periods) if (p.n == n) return p.start;
        return "";
    }

    public String endOf(int n) {
        for (Period p : periods) if (p.n == n) return p.end;
        return "";
    }

    public String timeRange(Course c) {
        // A course's own start or end time takes precedence over the period table.
        String a = c.start != null && !c.start.isEmpty() ? c.start : startOf(c.s);
        String b = c.end != null && !c.end.isEmpty() ? c.end : endOf(c.e);
        if (a.isEmpty() && b.isEmpty()) return "";
        if (b.isEmpty()) return a;
        if (a.isEmpty()) return b;
        // Example: "08:00" and "09:35" give "08:00-09:35"; when only one side is known, that side
        // is returned alone.
        return a + "-" + b;
    }

    // "#RRGGBB" / "RRGGBB" / "#RGB" → ARGB int；解析失败返回 def
    public static int parseColor(String s, int def) {
        try {
            if (s == null) return def;
            s = s.trim();
            if (s.startsWith("#")) s = s.substring(1);
            // Three-digit shorthand doubles each digit, so "abc" becomes "aabbcc".
            if (s.length() == 3) s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
            if (s.length() != 6) return def;
            int r = Integer.parseInt(s.substring(0, 2), 16);
            int g = Integer.parseInt(s.substring(2, 4), 16);
            int b = Integer.parseInt(s.substring(4, 6), 16);
            return Color.rgb(r, g, b);
        } catch (Exception e) {
            return def;
        }
    }

    private static int clamp(int v, int a, int b) { return v < a ? a : (v > b ? b : v); }
}
