/*
 * WebView calls reach these Robolectric hooks: evaluateJavascript appends each script before the
 * usual shadow handling, and getProgress returns the value a test last set.
 */
package com.adobe.dpspubs.inspire.webview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView shadow, keeping every script a web view was asked to run (the shadow
 * keeps only the last), in order: what the page would have run. It also reports the load progress
 * a test gives it, as a web view reports its page's.
 */
@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {
    private final List<String> _scripts = new ArrayList<>();
    /**
     * Stays 0, meaning no progress, until a test calls setProgress.
     */
    private int _progress = 0;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        _scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected int getProgress() {
        return _progress;
    }

    public void setProgress(int progress) {
        _progress = progress;
    }

    public List<String> getEvaluatedScripts() {
        // Returns the live list, not a copy, so scripts run after this call also show up in it.
        return _scripts;
    }
}
