/*
 * Static helpers shared by the HTML tests. They walk an activity's view tree depth first to find
 * cards and the app's web views, and stand in for the page by calling the web view client's
 * callbacks and Cordova's exec bridge directly. The web view's shadow, cast to
 * RecordingWebViewShadow, is the shared state: it holds the last loaded URL, the JavaScript
 * interfaces the app registered and the scripts the app evaluated. exec finds its answers by
 * counting that script list before and after the call.
 */
package com.adobe.dpspubs.inspire.webview;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.browseview.view.ImageCardView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Test helper of the HTML jobs: finds the app's web views and cards, and plays the page's side
 * of a web view (the page finishing, an exec call), which Robolectric's WebView does not run.
 * Tests that use it run with {@code @Config(shadows = RecordingWebViewShadow.class)}.
 */
public final class HtmlPages {
    /**
     * Private because the class only holds static helpers.
     */
    private HtmlPages() {
    }

    /** Taps the browse page's card with the given title, and lets the app open what it shows. */
    public static void tapCard(Activity activity, String title) {
        // Takes the first shown ImageCardView, depth first, whose visible text contains the title,
        // so a title that is part of an earlier card's text matches that card instead.
        View card = find(activity.getWindow().getDecorView(), ImageCardView.class, title);
        // On failure the message carries all the window's visible text, showing which cards were
        // actually there.
        assertNotNull("no card " + title + " in\n" + AppRun.visibleText(activity.getWindow().getDecorView()), card);
        card.performClick();
        // settle runs the app after the click, so the content the card opens is in the view tree
        // when the caller looks for it.
        AppRun.settle(activity, 15000);
    }

    /** The app's web views under the view, in layout order. */
    public static List<DpsSystemWebView> webViews(View view) {
        List<DpsSystemWebView> result = new ArrayList<>();
        // Pre-order: a web view comes before anything inside it, and siblings come in child index
        // order.
        collect(view, result);
        return result;
    }

    /** The web view that shows the named article or banner, or null. */
    public static DpsSystemWebView pageOf(Activity activity, String entityName) {
        for (DpsSystemWebView webView : webViews(activity.getWindow().getDecorView())) {
            DpsWebViewContext context = webView.getDpsWebViewContext();
            // A web view whose context or content element is still null is skipped rather than
            // dereferenced.
            if (context != null && context.getContentElement() != null && entityName.equals(context.getContentElement().getName())) {
                return webView;
            }
        }
        return null;
    }

    /** Runs the app until a web view shows the named article or banner; returns it, or null. */
    public static DpsSystemWebView waitForPage(Activity activity, String entityName, long maxMillis) {
        // Wall-clock time bounds the wait while AppRun.runFor advances the app in 100 ms steps. A
        // page found at once returns without running anything, and a maxMillis of zero gives a
        // single look.
        long end = System.currentTimeMillis() + maxMillis;
        DpsSystemWebView page = pageOf(activity, entityName);
        while (page == null && System.currentTimeMillis() < end) {
            AppRun.runFor(100);
            page = pageOf(activity, entityName);
        }
        return page;
    }

    public static RecordingWebViewShadow shadow(WebView webView) {
        return (RecordingWebViewShadow) Shadow.extract(webView);
    }

    /** What the web view does when its page has loaded: its client hears of the start and the finish. */
    public static void finishLoading(DpsSystemWebView webView) {
        // The callbacks name the URL the app last asked the web view to load.
        String url = shadow(webView).getLastLoadedUrl();
        // Start is sent before finish, the order of a real load; null is passed as the favicon.
        webView.getDpsWebViewClient().onPageStarted(webView, url, null);
        webView.getDpsWebViewClient().onPageFinished(webView, url);
    }

    /**
     * The page's cordova.exec call as assets/www/cordova.js makes it (callback id: service and
     * action); returns the first script the app then runs in the page to answer
     * (cordova.nativeCallback ...), or null when none came.
     */
    public static String exec(DpsSystemWebView webView, String service, String action, String argsJson) {
        List<String> answers = execAll(webView, service, action, argsJson);
        // Keeps only the first answer; later scripts from the same call are dropped here, and
        // execAll returns them all.
        return answers.isEmpty() ? null : answers.get(0);
    }

    /** As exec, returning every script the app ran in the page in answer, in order. */
    public static List<String> execAll(DpsSystemWebView webView, String service, String action, String argsJson) {
        RecordingWebViewShadow shadow = shadow(webView);
        // Counted before the call, so only scripts run in answer to this exec are returned, not
        // ones left over from loading.
        int before = shadow.getEvaluatedScripts().size();
        SystemWebViewEngine.ExecBridge bridge = (SystemWebViewEngine.ExecBridge) shadow.getJavascriptInterface(SystemWebViewEngine.BRIDGE_NAME);
        // The callback id is service and action joined with no separator: service "User" and
        // action "get" give "Userget".
        bridge.exec(service, action, service + action, argsJson);
        long end = System.currentTimeMillis() + 3000;
        // Waits up to three seconds, in 50 ms steps, for the first new script; if none comes the
        // loop simply ends.
        while (shadow.getEvaluatedScripts().size() == before && System.currentTimeMillis() < end) {
            AppRun.runFor(50);
        }
        // A further 200 ms run lets any follow-up answers arrive after the first one, so execAll
        // can see more than one script.
        AppRun.runFor(200);
        // Copied, so scripts the app evaluates later do not change the list handed back; with no
        // answers it is empty.
        return new ArrayList<>(shadow.getEvaluatedScripts().subList(before, shadow.getEvaluatedScripts().size()));
    }

    /**
     * Installs an outside app (as a browser and a mail app would be) that views the given URL
     * schemes, so the app's external intents find an activity.
     */
    public static ComponentName installOutsideApp(String... schemes) {
        // Every call uses this one component. addActivityIfNotPresent keeps a second call from
        // adding it twice, while each call still adds a filter for its own schemes.
        ComponentName app = new ComponentName("com.example.outside", "com.example.outside.ViewActivity");
        ShadowPackageManager packageManager = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // All schemes go into one filter, so it matches any of them. With no schemes, the filter
        // matches no intent whose data has a scheme.
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packageManager.addIntentFilterForActivity(app, filter);
        return app;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // isShown also requires every ancestor to be visible, so a card under a hidden parent is
        // never returned.
        if (type.isInstance(view) && view.isShown() && AppRun.visibleText(view).contains(text)) {
            return (T) view;
        }
        // The view itself is tested before its children, so an outer match wins over one inside
        // it.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<DpsSystemWebView> result) {
        // A matched web view is still searched, since it may itself be a ViewGroup holding others.
        if (view instanceof DpsSystemWebView) {
            result.add((DpsSystemWebView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), result);
            }
        }
    }
}
