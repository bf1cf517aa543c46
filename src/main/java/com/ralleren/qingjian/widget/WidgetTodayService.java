/*
 * Supplies the rows of the today widget's scrolling list. Each onDataSetChanged reloads the stored
 * data and pairs today's courses with tomorrow's by their sorted position. getViewAt draws each
 * pair into one bitmap as wide as the widget. When neither day has a course, a single placeholder
 * row is produced instead.
 */
package com.ralleren.qingjian.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ralleren.qingjian.R;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

// 今日课表滚动列表：左今天、右明天，每项是并排的一对课（缺的一侧为空）
public class WidgetTodayService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The id comes from the per-instance intent the provider builds; INVALID_APPWIDGET_ID if
        // absent.
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        return new RowFactory(getApplicationContext(), id);
    }

    private static class Row {
        WidgetData.Course left, right;
    }

    static class RowFactory implements RemoteViewsFactory {
        private final Context ctx;
        private final int widgetId;
        private final List<Row> rows = new ArrayList<>();
        private WidgetData data;
        private float density = 1f;
        private int width = 1;
        /**
         * When set, the single row in rows is drawn as the empty-state picture instead of a course
         * pair.
         */
        private boolean emptyOnly = false;

        RowFactory(Context ctx, int widgetId) {
            this.ctx = ctx;
            this.widgetId = widgetId;
        }

        @Override public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            rows.clear();
            emptyOnly = false;
            data = WidgetData.load(ctx);
            density = WidgetUpdater.density(ctx);
            // Only the width is used here; the height default of 180 has no effect on the rows.
            int[] dp = WidgetUpdater.sizeDp(AppWidgetManager.getInstance(ctx).getAppWidgetOptions(widgetId), 250, 180);
            width = Math.max(1, Math.round(dp[0] * density));
            LocalDate today = LocalDate.now();
            List<WidgetData.Course> lefts = data.coursesOf(today);
            List<WidgetData.Course> rights = data.coursesOf(today.plusDays(1));
            // Example: 3 courses today and 1 tomorrow give 3 rows, and rows 2 and 3 have a null
            // right side.
            int n = Math.max(lefts.size(), rights.size());
            if (n == 0) {
                // 两天都没课：只放一项空状态
                emptyOnly = true;
                rows.add(new Row());
                return;
            }
            for (int i = 0; i < n; i++) {
                Row r = new Row();
                r.left = i < lefts.size() ? lefts.get(i) : null;
                r.right = i < rights.size() ? rights.get(i) : null;
                rows.add(r);
            }
        }

        @Override public void onDestroy() { rows.clear(); }
        @Override public int getCount() { return rows.size(); }

        @Override
        public RemoteViews getViewAt(int position) {
            // Out-of-range positions return null instead of throwing.
            if (position < 0 || position >= rows.size()) return null;
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_today_row);
            // 整项绘成一张位图
            Bitmap b;
            try {
                if (emptyOnly) {
                    b = WidgetRender.todayPairEmpty(data, width, density);
                } else {
                    Row row = rows.get(position);
                    b = WidgetRender.todayPairRow(data, row.left, row.right, width, density);
                }
            } catch (Throwable t) {
                return null;   // 绘制失败 → 该项为空
            }
            if (b == null) return null;
            v.setImageViewBitmap(R.id.trowimg, b);
            // An empty fill-in intent lets a row tap fire the provider's template PendingIntent
            // unchanged.
            v.setOnClickFillInIntent(R.id.trowimg, new Intent());
            return v;
        }

        /**
         * Returning null here keeps the system's default loading view.
         */
        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        /**
         * Ids are positions, and with a single view type they are declared stable.
         */
        @Override public long getItemId(int position) { return position; }
        @Override public boolean hasStableIds() { return true; }
    }
}
