package com.ralleren.qingjian.zwbridge;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// JS 侧经 window.Capacitor.Plugins.ZwBridge 调用；MainActivity 只注册它，未调用任何方法
@CapacitorPlugin(name = "ZwBridge")
public class ZwBridgePlugin extends Plugin {
}
