/*
 * Records every script that native code evaluates in a WebView while still passing each one on to
 * ShadowWebView. The list is locked on each add and each copy, because the test's polling loop and
 * the code evaluating scripts may run on different threads.
 */
package com.ralleren.qingjian;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script that native code evaluates in it, not only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (evaluated) { evaluated.add(script); }
        // Still passes on to the base shadow, whose last-callback record AppHost.pageAnswer reads.
        super.evaluateJavascript(script, callback);
    }

    public List<String> evaluated() {
        // Hands back a copy, so callers can iterate without holding the lock.
        synchronized (evaluated) { return new ArrayList<>(evaluated); }
    }

    public static RecordingWebView of(WebView view) {
        return Shadow.extract(view);
    }
}
