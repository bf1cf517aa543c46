/*
 * Draws the today-schedule home-screen widget. Both the periodic update and the resize callback go
 * through updateAll. It loads the stored data once, then for each instance turns its dp size into
 * pixels, renders the background and header bitmaps, binds the scrolling list to
 * WidgetTodayService and sends the views to AppWidgetManager. If building one instance throws,
 * only that instance gets the reduced fallback layout. After the loop, every instance's list is
 * told to reload its rows.
 */
package com.ralleren.qingjian.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.ralleren.qingjian.R;

// 今日课表小组件：标题 + 课程滚动列表
public class TodayWidgetProvider extends AppWidgetProvider {

    // 默认尺寸（dp），取不到实例尺寸时使用
    private static final int DEF_W = 250;
    private static final int DEF_H = 110;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        updateAll(ctx, mgr, ids);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
        updateAll(ctx, mgr, new int[]{id});
    }

    static void updateAll(Context ctx, AppWidgetManager mgr, int[] ids) {
        if (ids == null || ids.length == 0) return;
        WidgetData data = WidgetUpdater.safeLoad(ctx);
        float density = WidgetUpdater.safeDensity(ctx);
        for (int id : ids) {
            int[] dp = WidgetUpdater.safeSize(mgr, id, DEF_W, DEF_H);
            // Pixel size is dp times density, for example 250 dp at density 2.0 gives 500 px; the
            // floor of 1 keeps bitmap sizes positive even if the reported size is zero.
            int wPx = Math.max(1, Math.round(dp[0] * density));
            int hPx = Math.max(1, Math.round(dp[1] * density));
            try {
                RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_today);
                views.setImageViewBitmap(R.id.tbgw, WidgetRender.cardBg(data, wPx, hPx, density));
                views.setImageViewBitmap(R.id.theadH, WidgetRender.todayHead(data, wPx, density));
                // The empty-state hint shows only while the app has never written a non-blank
                // payload.
                views.setViewVisibility(R.id.tempty, data.synced ? View.GONE : View.VISIBLE);
                views.setTextColor(R.id.tempty, data.dark ? 0xFF98A2AE : 0xFF77808C);

                // 滚动列表数据源（widget_today_row 每项是一张整块绘好的位图）
                Intent svc = new Intent(ctx, WidgetTodayService.class);
                svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                // Extras are ignored when intents are compared, so putting the intent's own URI
                // into its data makes each instance's intent distinct and keeps the system from
                // sharing one list adapter across widget ids.
                svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
                views.setRemoteAdapter(R.id.tlist, svc);

                // 点列表项 / 点标题 → 打开 APP（PendingIntent 模板 + 填充意图）
                PendingIntent open = WidgetUpdater.openApp(ctx, id);
                // List rows add only an empty fill-in intent, so tapping any row fires this same
                // template.
                views.setPendingIntentTemplate(R.id.tlist, open);
                views.setOnClickPendingIntent(R.id.theadH, open);

                mgr.updateAppWidget(id, views);
            } catch (Throwable ignored) {
                // 出错时降级为背景 + 空状态提示
                fallback(ctx, mgr, id, data, wPx, hPx, density);
            }
        }
        // 通知滚动列表重新加载数据
        try {
            // This makes each bound list factory run onDataSetChanged again, so rows follow the
            // data just loaded rather than a cached set.
            mgr.notifyAppWidgetViewDataChanged(ids, R.id.tlist);
        } catch (Throwable ignored) {}
    }

    private static void fallback(Context ctx, AppWidgetManager mgr, int id,
                                 WidgetData d, int wPx, int hPx, float density) {
        try {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_today);
            v.setImageViewBitmap(R.id.tbgw, WidgetRender.cardBg(d, wPx, hPx, density));
            v.setViewVisibility(R.id.tempty, View.VISIBLE);
            v.setTextColor(R.id.tempty, d.dark ? 0xFF98A2AE : 0xFF77808C);
            // The fallback has no header or list actions, so the hint itself is made the tap
            // target that opens the app.
            v.setOnClickPendingIntent(R.id.tempty, WidgetUpdater.openApp(ctx, id));
            mgr.updateAppWidget(id, v);
        } catch (Throwable ignored) {}
    }
}
