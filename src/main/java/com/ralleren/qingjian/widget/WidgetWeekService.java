/*
 * Supplies the rows of the week widget's list for one widget instance. onGetViewFactory reads the
 * instance id from the intent and creates a RowFactory for it. onDataSetChanged reloads the data,
 * density, page offset and widget size, and from them it works out the row width, row count and
 * row height. getViewAt then reads those fields to draw each position through
 * WidgetRender.weekRow.
 */
package com.ralleren.qingjian.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ralleren.qingjian.R;

/**
 * 周挂件列表的数据来源服务（每个挂件实例一份）。
 *
 * 列表每行是一段时间，画成一张位图；本 Factory 提供行数、每行位图和点按的 fill-in Intent。
 * 读数据和算尺寸放在 onDataSetChanged 里做。
 */
public class WidgetWeekService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing id yields INVALID_APPWIDGET_ID, and the checks in onDataSetChanged handle
        // that case.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Each call creates a new factory bound to the one instance id read above.
        return new RowFactory(getApplicationContext(), appWidgetId);
    }

    static class RowFactory implements RemoteViewsFactory {

        private final Context ctx;
        private final int appWidgetId;

        private WidgetData data;
        private float density = 2f;
        private int w = 0;          // 行宽 px
        /**
         * This starting value of 8 is replaced by WidgetRender.periodCount on every reload.
         */
        private int count = 8;
        private float rowH = 0f;    // 行高 px
        private int offset = 0;     // 该实例的翻页偏移

        RowFactory(Context ctx, int appWidgetId) {
            this.ctx = ctx;
            this.appWidgetId = appWidgetId;
        }

        @Override public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            data = WidgetData.load(ctx);
            density = WidgetUpdater.density(ctx);
            // An invalid id has no stored offset to look up, so the first page is shown.
            offset = (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) ? 0 : WidgetData.offsetOf(ctx, appWidgetId);
            // 行尺寸由挂件总尺寸推出：宽度占满，行高由总高和行数算出。
            int[] wd = {250, 250};
            try {
                AppWidgetManager m = AppWidgetManager.getInstance(ctx);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    wd = WidgetUpdater.sizeDp(m.getAppWidgetOptions(appWidgetId), 250, 180);
                }
            } catch (Throwable ignored) {}
            // Example: 250 dp at density 2 gives 500 px, and the max keeps the width at least 1
            // px.
            w = Math.max(1, Math.round(wd[0] * density));
            count = WidgetRender.periodCount(data);
            int totalH = Math.max(1, Math.round(wd[1] * density));
            // rowH depends on both the total height and the count, so it changes on a resize or
            // when the number of periods changes.
            rowH = WidgetRender.weekRowH(totalH, count, density);
        }

        @Override public void onDestroy() {}

        @Override public int getCount() { return count; }

        @Override
        public RemoteViews getViewAt(int position) {
            // data stays null until the first onDataSetChanged, and positions outside 0..count-1
            // get no view.
            if (data == null || position < 0 || position >= count) return null;
            Bitmap row = WidgetRender.weekRow(data, w, position, rowH, count, density, offset);
            if (row == null) return null;
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_week_row);
            rv.setImageViewBitmap(R.id.wrowimg, row);
            // 空的 fill-in Intent：点任一行都走列表统一的点按模板。
            rv.setOnClickFillInIntent(R.id.wrowimg, new Intent());
            return rv;
        }

        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        /**
         * The position serves as the id and is declared stable, so ids stay tied to positions
         * across reloads.
         */
        @Override public long getItemId(int position) { return position; }
        @Override public boolean hasStableIds() { return true; }
    }
}
