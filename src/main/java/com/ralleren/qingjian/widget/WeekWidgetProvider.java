/*
 * Draws the this-week widget in the same way as the today widget, and adds per-instance ‹ ›
 * buttons that move the shown week. A button tap arrives as a broadcast carrying ACT_STEP, the
 * widget id and a step of -1 or 1. onReceive adds the step to that instance's stored offset and
 * clamps it. It refuses forward moves past the term's last week, saves the offset and redraws only
 * that instance. updateAll reads the saved offset on every redraw and passes it to the header
 * renderer, while the list service receives only the widget id.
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

import java.time.LocalDate;

// 本周课表小组件：支持每实例独立的翻页偏移（点 ‹ › 按钮）
public class WeekWidgetProvider extends AppWidgetProvider {

    // 默认尺寸（dp），取不到实例尺寸时使用
    private static final int DEF_W = 250;
    private static final int DEF_H = 180;
    /**
     * Private action name for the step broadcasts; onReceive matches it exactly, and every other
     * action keeps the standard handling.
     */
    private static final String ACT_STEP = "com.ralleren.qingjian.widget.WEEK_STEP";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        updateAll(ctx, mgr, ids);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
        updateAll(ctx, mgr, new int[]{id});
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // Passing other actions to super keeps the update and resize callbacks working.
        if (!ACT_STEP.equals(action)) { super.onReceive(ctx, intent); return; }
        try {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            int dir = intent.getIntExtra("step", 0);
            // An invalid id or a zero step means the extras are missing, and the tap is ignored.
            if (id == AppWidgetManager.INVALID_APPWIDGET_ID || dir == 0) return;
            WidgetData d = WidgetUpdater.safeLoad(ctx);
            int off = WidgetData.offsetOf(ctx, id) + dir;
            // The offset stays within -20..30 weeks from the current week; at 30, another forward
            // tap computes 31, clamps back to 30 and just redraws.
            off = Math.max(-20, Math.min(30, off));
            // 不翻过学期末：拿不到学期日期时不限制
            if (dir > 0) {
                LocalDate monday = d.weekMonday(off);
                // Only forward steps are checked. Example: with totalWeeks 20 and the current week
                // being week 20, offset 1 lands in week 21 and the tap returns without saving.
                // Without a term start weekNo is always 1, so this never blocks.
                if (d.weekNo(monday) > d.totalWeeks) return;
            }
            WidgetData.setOffset(ctx, id, off);
            // onReceive is given no manager, so one is fetched to redraw just this instance.
            updateAll(ctx, AppWidgetManager.getInstance(ctx), new int[]{id});
        } catch (Throwable ignored) {}
    }

    static void updateAll(Context ctx, AppWidgetManager mgr, int[] ids) {
        if (ids == null || ids.length == 0) return;
        WidgetData data = WidgetUpdater.safeLoad(ctx);
        float density = WidgetUpdater.safeDensity(ctx);
        for (int id : ids) {
            int[] dp = WidgetUpdater.safeSize(mgr, id, DEF_W, DEF_H);
            int wPx = Math.max(1, Math.round(dp[0] * density));
            int hPx = Math.max(1, Math.round(dp[1] * density));
            try {
                int off = WidgetData.offsetOf(ctx, id);
                RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_week);
                views.setImageViewBitmap(R.id.wbgw, WidgetRender.cardBg(data, wPx, hPx, density));
                views.setImageViewBitmap(R.id.wheadH, WidgetRender.weekHead(data, wPx, density, off));
                views.setViewVisibility(R.id.wempty, data.synced ? View.GONE : View.VISIBLE);
                views.setTextColor(R.id.wempty, data.dark ? 0xFF98A2AE : 0xFF77808C);

                // 课程列表数据源
                Intent svc = new Intent(ctx, WidgetWeekService.class);
                svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
                views.setRemoteAdapter(R.id.wlist, svc);
                PendingIntent open = WidgetUpdater.openApp(ctx, id);
                views.setPendingIntentTemplate(R.id.wlist, open);
                views.setOnClickPendingIntent(R.id.wheadH, open);
                // Each arrow's PendingIntent targets this provider with ACT_STEP, the instance id
                // and the step direction.
                views.setOnClickPendingIntent(R.id.wprev, WidgetUpdater.step(ctx, WeekWidgetProvider.class, ACT_STEP, id, -1));
                views.setOnClickPendingIntent(R.id.wnext, WidgetUpdater.step(ctx, WeekWidgetProvider.class, ACT_STEP, id, 1));

                mgr.updateAppWidget(id, views);
            } catch (Throwable ignored) {
                fallback(ctx, mgr, id, data, wPx, hPx, density);
            }
        }
        try {
            mgr.notifyAppWidgetViewDataChanged(ids, R.id.wlist);
        } catch (Throwable ignored) {}
    }

    private static void fallback(Context ctx, AppWidgetManager mgr, int id,
                                 WidgetData d, int wPx, int hPx, float density) {
        try {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_week);
            v.setImageViewBitmap(R.id.wbgw, WidgetRender.cardBg(d, wPx, hPx, density));
            v.setViewVisibility(R.id.wempty, View.VISIBLE);
            v.setTextColor(R.id.wempty, d.dark ? 0xFF98A2AE : 0xFF77808C);
            v.setOnClickPendingIntent(R.id.wempty, WidgetUpdater.openApp(ctx, id));
            mgr.updateAppWidget(id, v);
        } catch (Throwable ignored) {}
    }
}
