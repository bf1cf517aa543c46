/*
 * Gathers the helpers that both widget providers share. refreshAll looks up the current instance
 * ids of each provider and passes them to that provider's updateAll, and it ignores any failure.
 * The other helpers clamp the screen density and the size options to fixed bounds. The safe*
 * wrappers fall back to defaults when loading data or reading options fails. The rest build the
 * open-app and page-step PendingIntents for each instance and push a finished bitmap into one
 * instance's RemoteViews.
 */
package com.ralleren.qingjian.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralleren.qingjian.MainActivity;
import com.ralleren.qingjian.R;

/**
 * 小组件刷新的集中入口。
 *
 * 数据变化时只需调用 refreshAll：它找出两个 Provider 的现有实例，
 * 调各自的 updateAll，让它们重新算位图。
 */
public class WidgetUpdater {

    /** 让两个 Provider 各自按现有实例刷新一轮。 */
    public static void refreshAll(Context ctx) {
        // Both refreshes share one try, so an exception from the today provider also skips the
        // week refresh.
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(ctx);
            TodayWidgetProvider.updateAll(ctx, m, m.getAppWidgetIds(
                    new ComponentName(ctx, TodayWidgetProvider.class)));
            WeekWidgetProvider.updateAll(ctx, m, m.getAppWidgetIds(
                    new ComponentName(ctx, WeekWidgetProvider.class)));
        } catch (Throwable ignored) {
            // 刷新失败就静默，不让主流程崩。
        }
    }

    // --- 自定义 Action：挂件点 -/+ 翻页用 ---
    static final String ACTION_DAY_STEP = "com.ralleren.qingjian.widget.DAY_STEP";
    /**
     * step() puts these actions into its intents, and EXTRA_STEP carries the delta as an int.
     */
    static final String ACTION_WEEK_STEP = "com.ralleren.qingjian.widget.WEEK_STEP";
    static final String EXTRA_STEP = "step"; // +1 / -1

    /** 设备密度，非正时按 2 计，封顶 2.75。 */
    static float density(Context ctx) {
        float d = ctx.getResources().getDisplayMetrics().density;
        if (d <= 0) d = 2f;
        // Example: a density of 3.0 returns 2.75 and 1.5 returns 1.5, so bitmaps are never drawn
        // at more than 2.75 px per dp.
        return Math.min(d, 2.75f);
    }

    /**
     * 从挂件 options 取尺寸（dp），取不到用给定默认值，并设保底。
     * 返回 {wdp, hdp}。
     */
    static int[] sizeDp(Bundle opts, int minWdpDefault, int minHdpDefault) {
        if (opts != null) {
            int w = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            // A size of 0 or less counts as missing, so the caller's default stays.
            if (w > 0) minWdpDefault = w;
            if (h > 0) minHdpDefault = h;
        }
        // 保底尺寸，别缩到看不清。
        minWdpDefault = Math.max(minWdpDefault, 120);
        // Example: with defaults of 250 and 180, options giving width 100 and no height yield
        // {120, 180}. Null options still get the same floor.
        minHdpDefault = Math.max(minHdpDefault, 70);
        return new int[]{minWdpDefault, minHdpDefault};
    }

    /** 读数据，任何异常都给空存档（不让坏存档弄崩 Provider）。 */
    static WidgetData safeLoad(Context ctx) {
        try { return WidgetData.load(ctx); }
        catch (Throwable t) { return new WidgetData(); }
    }

    /**
     * Follows the same rules as density(), but any failure while reading resources yields 2.
     */
    static float safeDensity(Context ctx) {
        try { return WidgetUpdater.density(ctx); }
        catch (Throwable t) { return 2f; }
    }

    /** 读挂件尺寸 option，异常给个安全默认。 */
    static int[] safeSize(AppWidgetManager m, int appWidgetId, int defWdp, int defHdp) {
        try {
            return WidgetUpdater.sizeDp(m.getAppWidgetOptions(appWidgetId), defWdp, defHdp);
        } catch (Throwable t) {
            // This fallback returns the defaults as given, without the 120 by 70 floor that sizeDp
            // applies.
            return new int[]{defWdp, defHdp};
        }
    }

    /** 点挂件打开 App 的 PendingIntent，请求码按小组件实例区分。 */
    static PendingIntent openApp(Context ctx, int appWidgetId) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the widget id as the request code gives each instance its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one rather than keeping the old
        // ones.
        return PendingIntent.getActivity(ctx, appWidgetId, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent step(Context ctx, Class<?> providerCls, String action,
                              int appWidgetId, int delta) {
        Intent i = new Intent(ctx, providerCls);
        i.setAction(action);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.putExtra(EXTRA_STEP, delta);
        // 每个实例每个方向用固定请求码，-/+ 两个 PendingIntent 互不覆盖。
        int req = appWidgetId * 8 + (delta > 0 ? 1 : 0);
        return PendingIntent.getBroadcast(ctx, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 把位图投到挂件上，设置无障碍描述，并绑定点按打开 App。 */
    static void push(Context ctx, AppWidgetManager m, int appWidgetId, Bitmap bmp, boolean isWeek) {
        // A null bitmap leaves the widget showing what it showed before.
        if (bmp == null) return;
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_image);
        rv.setImageViewBitmap(R.id.wimg, bmp);
        // A failure here only drops the accessibility description; the image and the click action
        // are still set.
        try {
            rv.setContentDescription(R.id.wroot,
                    ctx.getString(isWeek ? R.string.widget_week_name : R.string.widget_today_name));
        } catch (Throwable ignored) {}
        rv.setOnClickPendingIntent(R.id.wroot, openApp(ctx, appWidgetId));
        // The RemoteViews built here replaces this instance's whole view.
        m.updateAppWidget(appWidgetId, rv);
    }

    private WidgetUpdater() {}
}
