/*
 * Checks the rules behind the widgets without rendering them. It covers how WidgetData.parse
 * clamps and defaults malformed JSON, how dates map to term weeks, and how courses are filtered,
 * ordered and searched. It also covers how time ranges and colours are resolved, and how
 * WidgetRender sizes week rows, counts periods and wraps text. Most cases build a two-week term
 * through term() and query it with dates counted from MON1.
 */
package com.ralleren.qingjian.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    // Term starts on Wednesday 2026-09-02, so week 1 is the week of Monday 2026-08-31.
    private static final LocalDate MON1 = LocalDate.of(2026, 8, 31);

    /**
     * Takes comma-joined course objects, or an empty string for none; only periods 1 and 2 have
     * times, so courses placed in later periods exercise the missing-time paths.
     */
    private static WidgetData term(String courses) {
        return WidgetData.parse("{\"termStart\":\"2026-09-02\",\"totalWeeks\":2,\"periods\":["
            + "{\"n\":1,\"start\":\"08:00\",\"end\":\"08:45\"},{\"n\":2,\"start\":\"08:55\",\"end\":\"09:40\"}],"
            + "\"courses\":[" + courses + "]}");
    }

    /**
     * Keeps list order, so the equality checks also test sorting.
     */
    private static List<String> names(List<WidgetData.Course> cs) {
        return cs.stream().map(c -> c.name).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void parseClampsValuesAndFallsBackToColoursByPosition() {
        WidgetData d = WidgetData.parse("{\"totalWeeks\":0,\"alpha\":20,\"accent\":\"nope\",\"courses\":["
            + "{\"name\":\" \"},{\"name\":\"甲\",\"day\":0,\"s\":0,\"e\":-3,\"weeks\":[\"x\",3]},"
            + "{\"name\":\"乙\",\"day\":9,\"s\":4,\"e\":6,\"color\":\"#f00\"}]}");
        // A total of 0 weeks is raised to 1.
        assertEquals(1, d.totalWeeks);
        // Both alpha checks bound the result: 20 gives 0.4 and 150 gives 1.
        assertEquals(0.4f, d.alpha, 1e-6);
        assertEquals(0xFF0B8F86, d.accent);
        // The course with a blank name is dropped, leaving two.
        assertEquals(2, d.courses.size());
        WidgetData.Course a = d.courses.get(0), b = d.courses.get(1);
        // Day 0, start 0 and end -3 all become 1, so the end never comes before the start.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(a.day, a.s, a.e));
        // The non-numeric week entry becomes 0 instead of being dropped.
        assertEquals(Arrays.asList(0, 3), a.weeks);
        // The position counts the dropped blank course, so 甲 sits at index 1 of the input array.
        assertEquals("fallback colour of array position 1", 0xFF14B8A6, a.color);
        // Day 9 is clamped to 7, while the valid periods 4 to 6 are kept.
        assertEquals(Arrays.asList(7, 4, 6), Arrays.asList(b.day, b.s, b.e));
        // The short #f00 form is expanded and made opaque.
        assertEquals(0xFFFF0000, b.color);
        assertEquals(1f, WidgetData.parse("{\"alpha\":150}").alpha, 1e-6);
        // Unparseable input still yields data, with the default table name.
        assertEquals("我的课程表", WidgetData.parse("not json").tableName);
    }

    @Test
    public void weekNumbersAlignToMondays() {
        WidgetData d = term("");
        assertEquals(1, d.weekNo(MON1));
        assertEquals(1, d.weekNo(MON1.plusDays(6)));
        assertEquals(2, d.weekNo(MON1.plusDays(7)));
        // Days before the term give week 0 instead of being clamped to 1.
        assertEquals(0, d.weekNo(MON1.minusDays(1)));
        // An unparseable term start makes every date week 1, even nine weeks later.
        assertEquals("no term start", 1, WidgetData.parse("{\"termStart\":\"2026\"}").weekNo(MON1.plusWeeks(9)));
    }

    @Test
    public void coursesOfFiltersByWeekAndSortsByPeriods() {
        WidgetData d = term("{\"name\":\"A\",\"day\":1,\"s\":3,\"e\":4},{\"name\":\"B\",\"day\":1,\"s\":1,\"e\":2},"
            + "{\"name\":\"C\",\"day\":1,\"s\":1,\"e\":1},{\"name\":\"D\",\"day\":1,\"s\":5,\"weeks\":[2]},"
            + "{\"name\":\"E\",\"day\":2,\"s\":1}");
        // Week 1 drops D, which is limited to week 2, and E, which is on day 2; B and C both start
        // at period 1, and C comes first because it ends earlier.
        assertEquals(Arrays.asList("C", "B", "A"), names(d.coursesOf(MON1)));
        // Courses without a weeks list appear in every week; D starts at period 5, so it sorts
        // last.
        assertEquals(Arrays.asList("C", "B", "A", "D"), names(d.coursesOf(MON1.plusWeeks(1))));
    }

    @Test
    public void nextCourseLooksAtTheStartDayOnlyWhenAskedAndStaysInTheTerm() {
        WidgetData d = term("{\"name\":\"周一\",\"day\":1,\"s\":2},{\"name\":\"周三\",\"day\":3,\"s\":1}");
        // With true the start day itself counts, so the Monday course in period 2 is found on
        // MON1.
        assertEquals(MON1, d.nextCourse(MON1, true).date);
        assertEquals("周三", d.nextCourse(MON1, false).course.name);
        // With false the Monday is skipped, and the Wednesday course two days later is next.
        assertEquals(MON1.plusDays(2), d.nextCourse(MON1, false).date);
        assertEquals("before the term", MON1, d.nextCourse(MON1.minusDays(3), true).date);
        // From Thursday of week 2 the next course day would be Monday of week 3, which is beyond
        // totalWeeks 2, so the result is null.
        assertNull("after week 2", d.nextCourse(MON1.plusWeeks(1).plusDays(3), false));
    }

    @Test
    public void timeRangePrefersTheCoursesOwnTimesSideBySide() {
        WidgetData d = term("{\"name\":\"A\",\"s\":1,\"e\":2},{\"name\":\"B\",\"s\":1,\"e\":2,\"start\":\"10:00\"},"
            + "{\"name\":\"C\",\"s\":5,\"end\":\"11:00\"},{\"name\":\"D\",\"s\":7,\"e\":9}");
        assertEquals("08:00-09:40", d.timeRange(d.courses.get(0)));
        // Each side is resolved on its own: B's own start is paired with the end of period 2.
        assertEquals("10:00-09:40", d.timeRange(d.courses.get(1)));
        // Period 5 has no times and C gives only an end, so no dash is added.
        assertEquals("only the end is known", "11:00", d.timeRange(d.courses.get(2)));
        // Neither the course nor periods 7 to 9 have times, which gives an empty string.
        assertEquals("", d.timeRange(d.courses.get(3)));
    }

    @Test
    public void parseColorReadsLongAndShortForms() {
        assertEquals(0xFF112233, WidgetData.parseColor("112233", 7));
        // Surrounding spaces and a leading # are accepted, and each of the three digits is
        // doubled.
        assertEquals(0xFFAABBCC, WidgetData.parseColor(" #abc ", 7));
        // A five-digit value, non-hex text and null all return the second argument.
        assertEquals(7, WidgetData.parseColor("#12345", 7));
        assertEquals(7, WidgetData.parseColor("zzzzzz", 7));
        assertEquals(7, WidgetData.parseColor(null, 7));
    }

    @Test
    public void renderRowHeightsPeriodCountAndWrapping() {
        // The messages tie the minimum row height to whether the first argument reaches 240, while
        // 76 caps large sizes.
        assertEquals("52dp floor below 240dp", 52f, WidgetRender.weekRowH(200, 8, 1f), 1e-3);
        assertEquals("62dp floor from 240dp", 62f, WidgetRender.weekRowH(300, 4, 1f), 1e-3);
        assertEquals("76dp cap", 76f, WidgetRender.weekRowH(1000, 8, 1f), 1e-3);

        // Without courses or periods the count defaults to 8; a course ending at 16 is capped at
        // 14, and two defined periods with a course ending at 1 give 2.
        assertEquals(8, WidgetRender.periodCount(WidgetData.parse("{}")));
        assertEquals(14, WidgetRender.periodCount(WidgetData.parse("{\"courses\":[{\"name\":\"A\",\"e\":16}]}")));
        assertEquals(2, WidgetRender.periodCount(term("{\"name\":\"A\",\"e\":1}")));

        Paint p = new Paint();
        // The line width fits exactly three characters, so each line holds three.
        float w = p.measureText("abc");
        assertEquals(Arrays.asList("abc", "def"), WidgetRender.wrapText("abcdef", p, w, 2));
        // Seven characters overflow two lines: the second line is cut to end with an ellipsis and
        // still fits the width.
        List<String> cut = WidgetRender.wrapText("abcdefg", p, w, 2);
        assertEquals("abc", cut.get(0));
        assertTrue(cut.get(1), cut.get(1).endsWith("…") && p.measureText(cut.get(1)) <= w);
        assertTrue(WidgetRender.wrapText("", p, w, 2).isEmpty());
    }
}
