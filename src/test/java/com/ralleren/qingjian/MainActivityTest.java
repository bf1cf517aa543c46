/*
 * Starts the app as the launcher does and checks three things: the local page is loaded, all four
 * plugins are registered and a WidgetBridge call comes back successful, and the ids in the
 * generated R classes resolve to the expected names in the resource table.
 */
package com.ralleren.qingjian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithTheFourPluginsAndAnswersACall() throws Exception {
        AppHost host = AppHost.start();
        assertEquals("https://localhost", shadowOf(host.activity.getBridge().getWebView()).getLastLoadedUrl());
        for (String name : new String[]{"ZwBridge", "CalBridge", "UniImport", "WidgetBridge"}) {
            assertNotNull(name, host.activity.getBridge().getPlugin(name));
        }
        JSONObject r = host.call("WidgetBridge", "clear", null);
        assertTrue(r.toString(), r.getBoolean("success"));

        // The committed R classes name the resources that aapt put into the table.
        Resources res = host.activity.getResources();
        assertEquals("轻简课表", res.getString(R.string.app_name));
        assertEquals("com.ralleren.qingjian:layout/widget_week", res.getResourceName(R.layout.widget_week));
        assertEquals("com.ralleren.qingjian:id/wnext", res.getResourceName(R.id.wnext));
        assertEquals("com.ralleren.qingjian:xml/widget_today_info", res.getResourceName(R.xml.widget_today_info));
        // Capacitor's theme id equals the app's own, so library resources share the app's single R
        // table.
        assertEquals(R.style.AppTheme_NoActionBar, com.getcapacitor.android.R.style.AppTheme_NoActionBar);
        // An androidx attribute resolves under the app's package name, as merged library resources
        // do.
        assertEquals("com.ralleren.qingjian:attr/coordinatorLayoutStyle",
            res.getResourceName(androidx.coordinatorlayout.R.attr.coordinatorLayoutStyle));
    }
}
