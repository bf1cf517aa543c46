/*
 * Draws the home-screen widget as separate ARGB bitmaps. The week view is one header bitmap
 * (weekHead) plus one bitmap per period row (weekRow), with row height from weekRowH and row count
 * from periodCount. The today view is a title bitmap (todayHead) plus side-by-side course rows
 * (todayPairRow), or a placeholder row (todayPairEmpty). cardBg draws the rounded card behind
 * them. Each public method builds a Theme from WidgetData and the density. Header and rows share
 * the same column geometry (padding, gutPx gutter, equal columns), so the separately drawn bitmaps
 * line up when stacked.
 */
package com.ralleren.qingjian.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * 小部件的位图绘制：周视图（周栏、节次行）、今日视图（标题行、课程格）与卡片底。
 *
 * <p>尺寸以 dp 书写，经 dp() 乘以 density 转为像素。
 */
public class WidgetRender {

    /**
     * Sizes in dp: WEEK_PAD is the side padding, WEEK_HEAD the header bitmap height, WEEK_BOTTOM
     * the space weekRowH holds back below the rows, and PAIR_HEAD the todayHead height.
     */
    static final float WEEK_PAD = 10f;
    static final float WEEK_HEAD = 52f;
    static final float WEEK_BOTTOM = 14f;
    static final float WEEK_GUT = 32f;
    static final float PAIR_HEAD = 52f;

    // 周栏翻页键的尺寸（dp）。
    static final float WEEK_BTN = 32f;
    static final float WEEK_BTN_GAP = 4f;
    static final float WEEK_BTN_END = 8f;
    static final float WEEK_BTN_TOP = 4f;
    /**
     * Indexed by ISO day-of-week minus one, so Monday is at 0: weekHead uses the column index and
     * todayHead uses getValue() - 1.
     */
    private static final String[] DAY_CN = {"一", "二", "三", "四", "五", "六", "日"};

    /** 标尺栏宽按可用宽度（dp）分档。 */
    static float gutPx(int totalWidthPx, float density) {
        // Thresholds are in dp, so the result does not depend on screen density. For example, 1080
        // px at density 3 is 360dp, which gives a 32dp gutter (96 px); a 300dp width gives 26dp.
        float wDp = totalWidthPx / density;
        float gutDp = wDp < 280f ? 22f : (wDp < 340f ? 26f : 32f);
        return dp(density, gutDp);
    }

    /**
     * 周栏两个翻页键的矩形，index 0 为左键、1 为右键，从右上角起排。
     */
    static RectF weekBtnRect(int totalWidthPx, float density, int index) {
        float end = dp(density, WEEK_BTN_END);
        float s = dp(density, WEEK_BTN);
        // The right key (index 1) ends WEEK_BTN_END from the right edge; the left key is shifted
        // one button plus one gap further left. At 1080 px and density 3, the right key spans
        // 960–1056 and the left key 852–948.
        float right = totalWidthPx - end - (1 - index) * (dp(density, WEEK_BTN_GAP) + s);
        float top = dp(density, WEEK_BTN_TOP);
        return new RectF(right - s, top, right, top + s);
    }

    // =========================================================== 周栏

    public static Bitmap weekHead(WidgetData data, int totalWidthPx, float density, int page) {
        // Bitmap.createBitmap rejects a width of zero or less, so such widths return null before
        // any drawing.
        if (totalWidthPx <= 0) return null;
        int h = Math.round(dp(density, WEEK_HEAD));
        Bitmap out = Bitmap.createBitmap(totalWidthPx, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Theme t = Theme.of(data, density);

        LocalDate monday = data.weekMonday(page);
        int weekNo = data.weekNo(monday);
        float pad = dp(density, WEEK_PAD);
        // Day columns start after the padding and the gutter. weekRow repeats this exact
        // calculation, so columns in the header and rows stay aligned.
        int cols = data.showWeekend ? 7 : 5;
        float x0 = pad + gutPx(totalWidthPx, density);
        float x1 = totalWidthPx - pad;
        float colW = (x1 - x0) / cols;
        // 标题文字与翻页键垂直居中对齐
        float centerY = dp(density, WEEK_BTN_TOP) + dp(density, WEEK_BTN) / 2f;

        String lead;
        if (weekNo >= 1 && weekNo <= data.totalWeeks) {
            lead = "第 " + weekNo + " 周";
        } else {
            lead = "未开学";
        }
        Paint p = text(density, 12.0f, t.accent, true);
        // Subtracting half of ascent plus descent (ascent is negative) centres the glyph box on
        // centerY, the vertical middle of the nav keys.
        c.drawText(lead, pad, centerY - (p.ascent() + p.descent()) / 2f, p);
        Paint dateP = text(density, 9.2f, t.tertiary, false);
        // The range ends on Friday or Sunday, depending on whether weekend columns are shown.
        LocalDate lastDay = monday.plusDays(cols - 1);
        String range = (monday.getMonthValue()) + "/" + monday.getDayOfMonth()
                + "-" + lastDay.getMonthValue() + "/" + lastDay.getDayOfMonth();
        float rangeX = p.measureText(lead) + pad + dp(density, 7f);
        // The date range must end at least 6dp before the left nav key; otherwise it is left out.
        float rangeClipX = weekBtnRect(totalWidthPx, density, 0).left - dp(density, 6f);
        // 日期范围放不下就不画
        if (dateP.measureText(range) + rangeX <= rangeClipX) {
            c.drawText(range, rangeX, centerY - (dateP.ascent() + dateP.descent()) / 2f, dateP);
        }

        Paint navFg = text(density, 17f, t.secondary, true);
        Paint navOn = text(density, 17f, t.accent, true);
        // The key background is white at alpha 30 on dark themes and black at alpha 18 on light
        // ones.
        Paint navBg = fill(withAlpha(t.dark ? 0xFFFFFF : 0x000000, t.dark ? 30 : 18));
        Paint navLine = stroke(density, 1f, t.line);
        String[] glyphs = {"‹", "›"};
        for (int i = 0; i < 2; i++) {
            RectF b = weekBtnRect(totalWidthPx, density, i);
            float r = dp(density, 8);
            c.drawRoundRect(b, r, r, navBg);
            c.drawRoundRect(b, r, r, navLine);
            // 查看往周时右键高亮
            Paint np = (i == 1 && page < 0) ? navOn : navFg;
            c.drawText(glyphs[i], b.centerX() - np.measureText(glyphs[i]) / 2f,
                    b.centerY() - (np.ascent() + np.descent()) / 2f, np);
        }

        Paint line = stroke(density, 1f, t.line);
        // The separator runs 2dp below the nav keys. The vertical gutter line below also starts
        // here.
        float headLineY = dp(density, WEEK_BTN_TOP) + dp(density, WEEK_BTN) + dp(density, 2f);
        c.drawLine(pad, headLineY, x1, headLineY, line);
        // ISO day value: Monday is 1 and Sunday is 7, which matches column i + 1.
        int todayWd = LocalDate.now().getDayOfWeek().getValue();
        Paint cnP = text(density, 10.2f, t.secondary, true);
        Paint cnAccentP = text(density, 10.2f, t.accent, true);
        float dayBaseline = h - dp(density, 4f);
        for (int i = 0; i < cols; i++) {
            float cx = x0 + i * colW + colW / 2f;
            // Only page 0 shows the current week, so other pages never mark a "今" column.
            boolean today = (page == 0) && (i + 1 == todayWd);
            String cn = today ? "今" : DAY_CN[i];
            LocalDate day = monday.plusDays(i);
            drawCentered(c, cn + " " + day.getDayOfMonth(), cx, dayBaseline, today ? cnAccentP : cnP);
        }
        // Drawn 0.5dp above the bottom edge so the 1dp stroke is not half cut off by the bitmap
        // edge.
        c.drawLine(pad, h - dp(density, 0.5f), x1, h - dp(density, 0.5f), line);
        // 标尺栏与星期栏之间的竖线
        c.drawLine(x0 - dp(density, 0.5f), headLineY, x0 - dp(density, 0.5f), h, line);
        return out;
    }

    // =========================================================== 节次行

    /** 行高：把可用高度平均分给各行，限定在下限与 76dp 之间。 */
    static float weekRowH(int h, int rowCount, float density) {
        // The minimum row height is 62dp once the height reaches 240dp, and 52dp otherwise. For
        // h = 1200 px at density 3: 1002 px / 8 rows = 125 px, which is below the 186 px minimum,
        // so 186 px is returned.
        float floor = h >= dp(density, 240f) ? dp(density, 62f) : dp(density, 52f);
        // Content height is the full height minus header and bottom space, never below the floor.
        float content = Math.max(floor, h - dp(density, WEEK_HEAD) - dp(density, WEEK_BOTTOM));
        // A rowCount of zero or less is treated as 1, which avoids dividing by zero.
        float even = content / Math.max(1, rowCount);
        // Clamped between the floor and 76dp. At density 2 with h = 800 px and 4 rows: 668 / 4 =
        // 167 px, capped to 152 px (76dp).
        return Math.max(floor, Math.min(dp(density, 76f), even));
    }

    public static Bitmap weekRow(WidgetData data, int totalWidthPx, int row, float rowH,
                          int rowCount, float density, int page) {
        // row must be in [0, rowCount). Out-of-range rows, zero width or zero height return null
        // and produce no bitmap.
        if (totalWidthPx <= 0 || rowH <= 0f || row < 0 || row >= rowCount) return null;
        // The bitmap height is rowH rounded, while course boxes below still use the unrounded
        // rowH.
        int h = Math.round(rowH);
        Bitmap out = Bitmap.createBitmap(totalWidthPx, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Theme t = Theme.of(data, density);
        LocalDate monday = data.weekMonday(page);
        float pad = dp(density, WEEK_PAD);
        int cols = data.showWeekend ? 7 : 5;
        float x0 = pad + gutPx(totalWidthPx, density);
        float x1 = totalWidthPx - pad;
        float colW = (x1 - x0) / cols;
        int todayWd = LocalDate.now().getDayOfWeek().getValue();

        // 本周视图里给今天这一列铺底色
        if (page == 0 && todayWd - 1 >= 0 && todayWd - 1 < cols) {
            c.drawRect(x0 + (todayWd - 1) * colW, 0, x0 + todayWd * colW, h,
                    fill(t.accentSoft));
        }

        // 行底线
        c.drawLine(pad, h - dp(density, 0.5f), x1, h - dp(density, 0.5f),
                stroke(density, 1f, t.line));

        // periodCount can ask for more rows than the timetable has periods. Such rows show row + 1
        // as the number and no times.
        WidgetData.Period p = row < data.periods.size() ? data.periods.get(row) : null;
        Paint numP = text(density, 9.4f, t.secondary, true);
        Paint timeP = text(density, 7.6f, t.tertiary, false);
        float gut = gutPx(totalWidthPx, density);
        float gx0 = pad;
        float gx1 = gut + pad;
        float cxc = gut / 2f + pad;
        float midY = h / 2f;
        String hourTxt = String.valueOf(p != null ? p.n : row + 1);
        String startTxt = p != null && p.start != null ? p.start : "";
        String endTxt = p != null && p.end != null ? p.end : "";
        // 行够高时节次号下方画开始、结束时间，否则只画开始时间
        boolean merged = rowH >= dp(density, 32f) && (!startTxt.isEmpty() || !endTxt.isEmpty());
        // Clipping to the gutter keeps long time strings from spilling into the first day column.
        c.save();
        c.clipRect(gx0, 0, gx1, h);
        if (merged) {
            drawCentered(c, hourTxt, cxc, midY - dp(density, 9f), numP);
            drawCentered(c, startTxt, cxc, dp(density, 1.5f) + midY, timeP);
            drawCentered(c, endTxt, cxc, midY + dp(density, 9.5f), timeP);
        } else {
            drawCentered(c, hourTxt, cxc, midY - dp(density, 1.5f), numP);
            // In this branch the row is under 32dp or has no times; the start time is shown only
            // when the row is at least 20dp tall.
            if (!startTxt.isEmpty() && rowH >= dp(density, 20f)) {
                drawCentered(c, startTxt, cxc, midY + dp(density, 7.5f), timeP);
            }
        }
        c.restore();

        // Without synced data, a row shows only the ruler, today's tint and the bottom line.
        if (!data.synced) return out;
        // Here periodNo is row + 1 and is compared against the course's s..e range. A course
        // covers every row from s to e, inclusive.
        int periodNo = row + 1;
        float boxW = colW - dp(density, 7f);
        // 课名字号逐步缩小（不低于 7.8sp），直到三个字放得下一列
        float nameSp = 9.2f;
        Paint nameP = text(density, nameSp, t.chipText, true);
        // Each step re-measures a three-character sample 0.3sp smaller. The resulting Paint is
        // shared by every course name in this row.
        while (nameSp > 7.8f && nameP.measureText("毛泽东") > boxW) {
            nameSp -= 0.3f;
            nameP.setTextSize(nameSp * density);
        }
        float lineGap = dp(density, 10.6f);

        for (int col = 0; col < cols; col++) {
            float left = x0 + col * colW;
            LocalDate day = monday.plusDays(col);
            // A course covering several periods is drawn as one segment per row. Margins and
            // rounded corners appear only on its first and last rows, so the stacked row bitmaps
            // read as one block.
            for (WidgetData.Course cs : data.coursesOf(day)) {
                if (cs.s > periodNo || cs.e < periodNo) continue;
                boolean top = periodNo == cs.s;
                boolean bot = periodNo == cs.e;
                // The 1.5dp inset at a course's first and last period separates it from courses
                // directly above or below.
                float marginTop = top ? dp(density, 1.5f) : 0f;
                float marginBot = bot ? dp(density, 1.5f) : 0f;
                float boxH = rowH - marginTop - marginBot;
                if (boxH <= 0f) continue;

                // 只有课程的首节与末节带圆角
                float r = dp(density, 4f);
                float bTop = marginTop;
                float bBot = marginTop + boxH;
                RectF rect = new RectF(left + dp(density, 1f), bTop,
                        left + colW - dp(density, 1f), bBot);
                // Path.addRoundRect takes x/y radius pairs in the order top-left, top-right,
                // bottom-right, bottom-left.
                float[] radii = new float[8];
                radii[0] = top ? r : 0f; radii[1] = top ? r : 0f;
                radii[2] = top ? r : 0f; radii[3] = top ? r : 0f;
                radii[4] = bot ? r : 0f; radii[5] = bot ? r : 0f;
                radii[6] = bot ? r : 0f; radii[7] = bot ? r : 0f;
                Path path = new Path();
                path.addRoundRect(rect, radii, Path.Direction.CW);
                c.drawPath(path, fill(cs.color));
                // 文字只画在课程的首节里
                if (top) {
                    c.save();
                    c.clipRect(rect);
                    float tx = dp(density, 3f) + left;
                    float tw = colW - dp(density, 7f);
                    float tMaxH = dp(density, 18f);
                    // Only the first row's box height counts here, because text is drawn only in
                    // the first segment. A one-period course in a 62dp row gets boxH 59dp, availH
                    // 36dp, so 36 / 10.6 allows 3 name lines; in a 52dp row, 26dp allows 2.
                    float availH = boxH - dp(density, 5f) - tMaxH;
                    int maxLines = Math.max(1, Math.min(3, (int) (availH / lineGap)));
                    List<String> lines = wrapText(cs.name, nameP, tw, maxLines);
                    // The first name baseline sits 8.5dp below the top of the box, and each later
                    // line adds lineGap.
                    float y = bTop + dp(density, 8.5f);
                    for (String ln : lines) {
                        c.drawText(ln, tx, y, nameP);
                        y += lineGap;
                    }
                    // The room and teacher colour is a fixed translucent white, whatever the
                    // theme.
                    Paint meta = text(density, 7.8f, 0xE4FFFFFF, false);
                    float metaStep = dp(density, 9f);
                    String room = cs.room != null ? cs.room.trim() : "";
                    if (!room.isEmpty()) {
                        String rTxt = "@" + room;
                        // 先缩字号，仍放不下再折成两行
                        Paint rp = fitPaint(rTxt, meta, tw, 6.4f, density);
                        // fits is false only when the text is still too wide after shrinking to
                        // the minimum size. The room is then wrapped to at most two lines at that
                        // size.
                        boolean fits = rp.measureText(rTxt) <= tw;
                        if (fits) {
                            // A meta line is drawn only while its baseline is at least 1dp above
                            // the box bottom; later lines are skipped.
                            if (y <= bBot - dp(density, 1f)) {
                                c.drawText(rTxt, tx, y, rp);
                                y += metaStep;
                            }
                        } else {
                            for (String ln : wrapText(rTxt, rp, tw, 2)) {
                                if (y > bBot - dp(density, 1f)) break;
                                c.drawText(ln, tx, y, rp);
                                y += metaStep;
                            }
                        }
                    }
                    String teacher = cs.teacher != null ? cs.teacher.trim() : "";
                    if (!teacher.isEmpty() && y <= bBot - dp(density, 1f)) {
                        Paint tp = fitPaint(teacher, meta, tw, 6.4f, density);
                        // The teacher always takes a single line, with an ellipsis at the end if
                        // it is still too wide.
                        c.drawText(ellipsize(teacher, tp, tw), tx, y, tp);
                    }
                    c.restore();
                }
            }
        }
        return out;
    }

    // =========================================================== 今日行

    /** 今日卡标题行：课表名、日期与周次，以及今天 / 明天两栏的标签。 */
    public static Bitmap todayHead(WidgetData data, int totalWidthPx, float density) {
        if (totalWidthPx <= 0) return null;
        int h = Math.round(dp(density, PAIR_HEAD));
        Bitmap out = Bitmap.createBitmap(totalWidthPx, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Theme t = Theme.of(data, density);
        LocalDate today = LocalDate.now();
        int weekNo = data.weekNo(today);
        float pad = dp(density, 12f);
        // Page width is split in half: today's content on the left, tomorrow's on the right, with
        // a divider at half.
        float half = totalWidthPx / 2f;

        // 左：课表名
        String tname = data.tableName == null || data.tableName.isEmpty()
                ? "我的课程表" : data.tableName;
        Paint titleP = text(density, 13.4f, t.primary, true);
        // The title is limited to the left half minus padding so it cannot run into the
        // right-aligned date text.
        String label = ellipsize(tname, titleP, half - pad);
        c.drawText(label, pad, dp(density, 18f), titleP);

        // 右：日期 + 周
        Paint dateP = text(density, 9.2f, t.tertiary, false);
        String dayCn = DAY_CN[today.getDayOfWeek().getValue() - 1];
        // The week part is left out when the week number is outside 1..totalWeeks, so the text
        // becomes month.day followed only by the weekday.
        String week = weekNo >= 1 && weekNo <= data.totalWeeks ? "第" + weekNo + "周" : "";
        String right = (today.getMonthValue()) + "." + today.getDayOfMonth()
                + (week.isEmpty() ? "" : " " + week) + " 周" + dayCn;
        // Right-aligned: the measured width is subtracted from the right padding edge.
        c.drawText(right, totalWidthPx - pad - dateP.measureText(right), dp(density, 18f), dateP);

        // 第二行：今天 / 明天
        LocalDate tomorrow = today.plusDays(1);
        Paint todayP = text(density, 11.6f, t.accent, true);
        Paint tomP = text(density, 11.6f, t.secondary, true);
        c.drawText("今天", pad, dp(density, 38f), todayP);
        c.drawText("明天", half + pad, dp(density, 38f), tomP);
        Paint subP = text(density, 9.0f, t.tertiary, false);
        // The short date follows the label with a 6dp gap, measured from the label's own width.
        float x = todayP.measureText("今天") + pad + dp(density, 6f);
        c.drawText(today.getMonthValue() + "/" + today.getDayOfMonth(), x, dp(density, 38f), subP);
        x = half + pad + tomP.measureText("明天") + dp(density, 6f);
        c.drawText(tomorrow.getMonthValue() + "/" + tomorrow.getDayOfMonth(), x, dp(density, 38f), subP);

        // 中分隔 + 底线
        c.drawLine(half, dp(density, 2f), half, h, stroke(density, 1f, t.line));
        c.drawLine(pad, h - dp(density, 0.5f), totalWidthPx - pad, h - dp(density, 0.5f),
                stroke(density, 1f, t.line));
        return out;
    }

    private static Paint cellTimeP(float density) { return text(density, 9.0f, 0xEEFFFFFF, false); }
    private static Paint cellNameP(float density) { return text(density, 11.4f, 0xFFFFFFFF, true); }
    private static Paint cellSubP(float density)  { return text(density, 9.2f, 0xE2FFFFFF, false); }

    /** 左半或右半课程格的横向位置与宽度：{x, 宽}。 */
    private static float[] cellBox(int totalWidthPx, float density, boolean left) {
        // Both boxes are half minus 13dp wide, which leaves a 10dp gap around the centre divider
        // and 8dp at the outer edges.
        float pad = dp(density, 8f);
        float gap = dp(density, 5f);
        float half = totalWidthPx / 2f;
        if (left) {
            return new float[]{pad, half - pad - gap};
        }
        float x = half + gap;
        return new float[]{x, totalWidthPx - pad - x};
    }

    /** 一格课程内容所需的高度，与 cellDraw 的排版一致。 */
    private static float cellNeed(WidgetData data, WidgetData.Course c, float w, float density) {
        // A null course needs no height, so todayPairRow's maximum is taken from the other cell.
        if (c == null) return 0f;
        float innerW = w - dp(density, 14f);
        float timeRow = dp(density, 12f);
        float lineH = dp(density, 15f);
        float subStep = dp(density, 11.5f);
        // Each term matches a step in cellDraw: 6dp top, a 12dp time row, 15dp per name line,
        // 11.5dp per room line, and 11.5dp for a teacher, plus 6dp at the end. One name line, one
        // room line and a teacher need 62dp. Spacing changed in one method must be changed in the
        // other.
        float need = dp(density, 6f) + timeRow
                + wrapText(c.name, cellNameP(density), innerW, 2).size() * lineH;
        if (c.room != null && !c.room.trim().isEmpty()) {
            need += wrapText("@" + c.room.trim(), cellSubP(density), innerW, 2).size() * subStep;
        }
        if (c.teacher != null && !c.teacher.trim().isEmpty()) need += subStep;
        return need + dp(density, 6f);
    }

    /** 画一格课程：时间段、课程名（至多两行）、教室与教师，超出格子的行不画。 */
    private static void cellDraw(Canvas c, WidgetData data, WidgetData.Course cs,
                          float x0, float y0, float w, float h, float density) {
        // Nothing is drawn for a null course or an empty area; todayPairRow draws the hint text
        // for that half instead.
        if (cs == null || w <= 0f || h <= 0f) return;
        c.drawRoundRect(new RectF(x0, y0, x0 + w, h + y0),
                dp(density, 8f), dp(density, 8f), fill(cs.color));

        float pad = dp(density, 7f);
        float tx = x0 + pad;
        float innerW = w - dp(density, 14f);
        float y = y0 + dp(density, 6f);
        c.save();
        c.clipRect(new RectF(x0, y0, x0 + w, h + y0));

        Paint time = cellTimeP(density);
        String tr = data.timeRange(cs);
        if (!tr.isEmpty()) {
            // Subtracting the negative ascent puts the top of the text at y rather than the
            // baseline.
            c.drawText(ellipsize(tr, time, innerW), tx, y - time.ascent(), time);
        }
        // The time row always takes 12dp, even when the time range is empty, matching cellNeed.
        y += dp(density, 12f);

        Paint np = cellNameP(density);
        float lineH = dp(density, 15f);
        List<String> nameLines = wrapText(cs.name, np, innerW, 2);
        for (String ln : nameLines) {
            // A name line stops as soon as its baseline would pass the bottom of the cell.
            if (y - np.ascent() > h + y0) break;
            c.drawText(ln, tx, y - np.ascent(), np);
            y += lineH;
        }

        Paint sub = cellSubP(density);
        float subStep = dp(density, 11.5f);
        String room = cs.room == null ? "" : cs.room.trim();
        if (!room.isEmpty()) {
            for (String ln : wrapText("@" + room, sub, innerW, 2)) {
                // Room lines keep a 1dp margin above the cell bottom.
                if (y - sub.ascent() > h + y0 - dp(density, 1f)) break;
                c.drawText(ln, tx, y - sub.ascent(), sub);
                y += subStep;
            }
        }
        String teacher = cs.teacher == null ? "" : cs.teacher.trim();
        if (!teacher.isEmpty() && y - sub.ascent() <= h + y0 - dp(density, 1f)) {
            c.drawText(ellipsize(teacher, sub, innerW), tx, y - sub.ascent(), sub);
        }
        c.restore();
    }

    /**
     * 今天与明天同一序号的课程并排画在一张位图里，左半今天、右半明天。
     * 行高取两格所需高度的较大者，至少 36dp；缺课的一半画「没课啦」。
     */
    public static Bitmap todayPairRow(WidgetData data, WidgetData.Course a,
                                         WidgetData.Course b, int totalWidthPx, float density) {
        // Null is returned only when both courses are missing. One missing course still gets a row
        // with its half drawn as a hint.
        if (totalWidthPx <= 0 || (a == null && b == null)) return null;
        float[] todayBox = cellBox(totalWidthPx, density, true);
        float[] tomorrowBox = cellBox(totalWidthPx, density, false);
        float need = Math.max(cellNeed(data, a, todayBox[1], density), cellNeed(data, b, tomorrowBox[1], density));
        // With one course needing 62dp and the other 40dp, the row is 62dp tall; it is never below
        // 36dp.
        int h = Math.round(Math.max(dp(density, 36f), need));
        Bitmap out = Bitmap.createBitmap(totalWidthPx, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        float pad = dp(density, 2f);
        Theme t = Theme.of(data, density);
        // Each cell is inset 2dp at top and bottom, so its height is h minus 4dp.
        cellDraw(c, data, a, todayBox[0], pad, todayBox[1], h - 2 * pad, density);
        cellDraw(c, data, b, tomorrowBox[0], pad, tomorrowBox[1], h - 2 * pad, density);
        Paint ep = text(density, 9.0f, t.tertiary, false);
        if (a == null) halfHint(c, ep, todayBox[0], todayBox[1], h, "没课啦");
        if (b == null) halfHint(c, ep, tomorrowBox[0], tomorrowBox[1], h, "没课啦");
        return out;
    }

    /** 在半幅内水平、垂直居中画一行提示。 */
    private static void halfHint(Canvas c, Paint p, float x0, float hw, float h, String text) {
        float tw = p.measureText(text);
        // Centred on both axes within [x0, x0 + hw] and the full row height.
        c.drawText(text, x0 + (hw - tw) / 2f, h / 2f - (p.ascent() + p.descent()) / 2f, p);
    }

    /** 今天和明天都没课时的整行占位图：每半画一个颜文字和一行文字。 */
    public static Bitmap todayPairEmpty(WidgetData data, int totalWidthPx, float density) {
        if (totalWidthPx <= 0) return null;
        // The placeholder row has a fixed 76dp height, whatever the widget size.
        int h = Math.round(dp(density, 76f));
        Bitmap out = Bitmap.createBitmap(totalWidthPx, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Theme t = Theme.of(data, density);
        float[] todayBox = cellBox(totalWidthPx, density, true);
        float[] tomorrowBox = cellBox(totalWidthPx, density, false);
        Paint kao = text(density, 10.0f, t.tertiary, false);
        Paint lab = text(density, 9.4f, t.tertiary, false);
        float midY = h / 2f;
        // The kaomoji's top edge is 10dp above the middle and the label's top edge 10dp below it.
        // Subtracting ascent turns these top edges into baselines.
        float kaoY = midY - dp(density, 10f);
        float labY = midY + dp(density, 10f);
        String empty = "( ˘•ω•˘ )";
        c.drawText(empty, todayBox[0] + (todayBox[1] - kao.measureText(empty)) / 2f, kaoY - kao.ascent(), kao);
        c.drawText(empty, tomorrowBox[0] + (tomorrowBox[1] - kao.measureText(empty)) / 2f, kaoY - kao.ascent(), kao);
        c.drawText("今天没有课啦", todayBox[0] + (todayBox[1] - lab.measureText("今天没有课啦")) / 2f,
                labY - lab.ascent(), lab);
        c.drawText("明天没有课啦", tomorrowBox[0] + (tomorrowBox[1] - lab.measureText("明天没有课啦")) / 2f,
                labY - lab.ascent(), lab);
        return out;
    }

    // =========================================================== 卡片底

    public static Bitmap cardBg(WidgetData data, int w, int h, float density) {
        // The card fills the whole bitmap as a rounded rectangle, so the corners outside it stay
        // transparent.
        if (w <= 0 || h <= 0) return null;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        card(new Canvas(out), w, h, Theme.of(data, density));
        return out;
    }

    // =========================================================== 辅助

    /** 要显示的节数：作息表节数与课程最晚结束节的较大者，缺省 8，至多 14。 */
    static int periodCount(WidgetData data) {
        // Start from the timetable's period count and raise it to the latest period any course
        // ends in. For example, 10 periods and a course ending at 12 give 12; a course ending at
        // 20 is capped to 14; with no periods and no courses the result is 8.
        int last = data.periods.size();
        for (WidgetData.Course cs : data.courses) if (cs.e > last) last = cs.e;
        return last <= 0 ? 8 : Math.min(last, 14);
    }

    private static void card(Canvas c, int w, int h, Theme t) {
        // Theme carries the density so the 20dp corner radius can be converted without a separate
        // parameter.
        float cr = dp(t.den, 20f);
        c.drawRoundRect(new RectF(0, 0, w, h), cr, cr, fill(t.card));
    }

    /**
     * Only horizontal centring; the caller supplies the baseline.
     */
    private static void drawCentered(Canvas c, String s, float cx, float baselineY, Paint p) {
        c.drawText(s, cx - p.measureText(s) / 2f, baselineY, p);
    }

    /** 按 0.3sp 逐步缩小字号，直到放得下或降到 minSp。 */
    private static Paint fitPaint(String s, Paint base, float maxW, float minSp, float density) {
        // The base Paint is copied, so the shared meta Paint in weekRow keeps its size. The result
        // may still be too wide, which is why callers check the width again.
        Paint p = new Paint(base);
        float sp = p.getTextSize() / density;
        while (sp > minSp && p.measureText(s) > maxW) {
            sp -= 0.3f;
            p.setTextSize(sp * density);
        }
        return p;
    }

    private static String ellipsize(String s, Paint p, float maxW) {
        if (s == null) return "";
        // A null string or a width of zero or less gives an empty string rather than calling
        // TextUtils.
        if (maxW <= 0) return "";
        TextPaint tp = new TextPaint(p);
        return TextUtils.ellipsize(s, tp, maxW, TextUtils.TruncateAt.END).toString();
    }

    /** 逐字折行，至多 maxLines 行；有文字被截掉时末行以省略号收尾。 */
    static List<String> wrapText(String text, Paint p, float maxW, int maxLines) {
        List<String> out = new ArrayList<>();
        // Null or empty text, or no width, returns an empty list, so callers draw and count zero
        // lines.
        if (text == null || text.isEmpty() || maxW <= 0f) return out;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            // The line length check lets a line's first character through even if it alone is too
            // wide, so no empty line is ever emitted.
            if (p.measureText(line.toString() + ch) > maxW && line.length() > 0) {
                out.add(line.toString());
                line.setLength(0);
                // On reaching maxLines the loop stops before appending the character that
                // overflowed.
                if (out.size() == maxLines) break;
            }
            line.append(ch);
        }
        if (out.size() < maxLines && line.length() > 0) out.add(line.toString());
        if (out.size() == maxLines) {
            // Comparing the characters placed across all lines with the text length detects
            // truncation. With maxLines 2, a 10-character text split 4 + 4 leaves 8 < 10, so the
            // last line gets an ellipsis.
            int consumed = 0;
            for (String s : out) consumed += s.length();
            if (consumed < text.length()) {
                String last = out.get(maxLines - 1);
                // Characters are trimmed from the end until the line plus "…" fits, keeping at
                // least one character.
                while (last.length() > 1 && p.measureText(last + "…") > maxW) {
                    last = last.substring(0, last.length() - 1);
                }
                out.set(maxLines - 1, last + "…");
            }
        }
        return out;
    }

    private static Paint text(float density, float sp, int argb, boolean bold) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(argb);
        // Sizes are multiplied by density alone, so text scales like dp, not with the system font
        // scale.
        p.setTextSize(sp * density);
        p.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return p;
    }

    private static Paint fill(int argb) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(argb);
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    private static Paint stroke(float density, float strokeDp, int argb) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(argb);
        // Stroke width is at least 1 px, so lines stay visible at low densities.
        p.setStrokeWidth(Math.max(1f, strokeDp * density));
        p.setStyle(Paint.Style.STROKE);
        return p;
    }

    private static float dp(float density, float dp) { return dp * density; }

    private static int withAlpha(int rgb, int alpha) {
        // Any existing alpha in rgb is replaced: 0xFF3366CC with alpha 0x1F becomes 0x1F3366CC.
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * 小部件配色：按深浅色模式取字色与线色，强调色取自设置，卡片底按透明度设置合成。
     */
    static class Theme {
        float den;
        int card;
        int primary, secondary, tertiary;
        int line, accent, accentSoft, chipText;
        boolean dark;

        static Theme of(WidgetData data, float density) {
            Theme t = new Theme();
            t.den = density;
            t.dark = data.dark;
            t.card = cardColor(data, data.alpha);
            if (data.dark) {
                t.primary = 0xFFF3F5F8;
                t.secondary = 0xFF98A2AE;
                t.tertiary = 0xFF6F7885;
                t.line = 0x22FFFFFF;
                t.chipText = 0xFFFFFFFF;
            } else {
                t.primary = 0xFF1B1F24;
                t.secondary = 0xFF77808C;
                t.tertiary = 0xFF9AA2AD;
                t.line = 0x17000000;
                t.chipText = 0xFFFFFFFF;
            }
            t.accent = data.accent;
            // accentSoft is the accent at low alpha (0x33 dark, 0x1F light); weekRow uses it to
            // tint today's column.
            t.accentSoft = withAlpha(data.accent, data.dark ? 0x33 : 0x1F);
            return t;
        }

        /** 卡片底色，不透明度限定在 0.25–1 之间。 */
        static int cardColor(WidgetData data, float alpha) {
            // alpha 0.5 gives 128 (0x80); 0.1 is raised to 0.25, which rounds to 64 (0x40).
            float a = Math.max(0.25f, Math.min(1.0f, alpha));
            int opaquePart = Math.round(a * 255f) << 24;
            int rgb = data.dark ? 0x1C1F24 : 0xFFFFFF;
            return opaquePart | rgb;
        }
    }
}
