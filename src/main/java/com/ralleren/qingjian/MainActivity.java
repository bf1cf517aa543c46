/*
 * Starts the Capacitor bridge activity with four native plugin classes registered, including the
 * system calendar bridge and the home screen widget bridge, so the web layer can call them once
 * the activity has been created.
 */
package com.ralleren.qingjian;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.ralleren.qingjian.calbridge.CalBridgePlugin;
import com.ralleren.qingjian.uniimport.UniImportPlugin;
import com.ralleren.qingjian.widget.WidgetBridgePlugin;
import com.ralleren.qingjian.zwbridge.ZwBridgePlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 在 super.onCreate 之前注册插件
        registerPlugin(ZwBridgePlugin.class);
        registerPlugin(CalBridgePlugin.class);     // 系统日历
        registerPlugin(UniImportPlugin.class);
        registerPlugin(WidgetBridgePlugin.class);  // 主屏幕小组件
        super.onCreate(savedInstanceState);
    }
}
