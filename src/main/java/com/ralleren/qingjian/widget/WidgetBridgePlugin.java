/*
 * Exposes two calls to the web layer. setData stores the given "data" object as the widget
 * payload, and clear stores an empty object. Both then redraw every widget and resolve the call,
 * or reject it with a message if anything throws.
 */
package com.ralleren.qingjian.widget;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

// JS 侧经 window.Capacitor.Plugins.WidgetBridge 调用
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    @PluginMethod
    public void setData(PluginCall call) {
        try {
            JSObject in = call.getObject("data");
            // A missing "data" argument becomes an empty object; otherwise it is copied through
            // its string form into a plain JSONObject.
            JSONObject data = in == null ? new JSONObject() : new JSONObject(in.toString());
            WidgetData.save(getContext(), data);
            WidgetUpdater.refreshAll(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("小组件数据写入失败");
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        try {
            // This writes "{}" rather than removing the key, and that string is non-blank, so load
            // still reports synced as true afterwards.
            WidgetData.save(getContext(), new JSONObject());
            WidgetUpdater.refreshAll(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("小组件数据清理失败");
        }
    }
}
