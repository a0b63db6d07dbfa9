/*
 * Opens the HTML article as the link tests do, then plays drags from both sides: native touch
 * events go to the web view, and the page's touch events go to its JavaScript interface. The web
 * view's gesture target is read while the drag is in progress. The test then asks the article's
 * client for script URLs and compares each answer, decoded as UTF-8, with the app's packaged
 * asset.
 */
package com.adobe.dpspubs.inspire.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebResourceResponse;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.google.common.io.ByteStreams;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What a page gets from the app: its drags shared with the viewer by its touch events, and the Cordova scripts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class PageContractTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void thePageReportsDragsAndGetsTheAppsScripts() throws Exception {
        AppRun.startServer();
        CollectionActivity activity = AppRun.launch().get();
        HtmlPages.tapCard(activity, "An HTML Article");
        DpsSystemWebView page = HtmlPages.pageOf(activity, "html1");
        HtmlPages.finishLoading(page);
        AppRun.settle(activity, 3000);
        DpsWebViewJavascriptInterface script = (DpsWebViewJavascriptInterface) HtmlPages.shadow(page).getJavascriptInterface("_adobedps_native_overlay");
        assertTrue(page.isViewerNavigationEnabled());

        // An article keeps a vertical drag; a horizontal one on a page that cannot scroll sideways
        // goes to the viewer (to change articles), unless the page's own script used it.
        assertEquals(GestureTarget.WEBVIEW, drag(page, script, 0, -40, false));
        // A move of -40 sideways and 3 down is mostly horizontal; when the page did not use it,
        // the drag goes to CENTRAL.
        assertEquals(GestureTarget.CENTRAL, drag(page, script, -40, 3, false));
        // The same move with pageUsedIt true stays with WEBVIEW, so the page's report decides over
        // the direction.
        assertEquals(GestureTarget.WEBVIEW, drag(page, script, -40, 3, true));
        // Passing 0 and 40 as the last two arguments gives true, and 40 and 0 gives false,
        // matching the vertical and horizontal drags above.
        assertTrue(script.api15CanScroll(0, 0, 0, 40));
        assertTrue(!script.api15CanScroll(0, 0, 40, 0));

        // cordova.js, its plugin list and the plugins' scripts come from the app, wherever the
        // page loads them from; other scripts do not.
        DpsSystemWebViewClient client = page.getDpsWebViewClient();
        // Where the page loads the script from does not matter: a local file path and a remote
        // path both get the packaged asset.
        assertEquals(asset(activity, "www/cordova.js"), text(client.shouldInterceptRequest(page, "file:///sdcard/article/cordova.js")));
        assertEquals(asset(activity, "www/cordova_plugins.js"), text(client.shouldInterceptRequest(page, "https://example.com/js/cordova_plugins.js")));
        assertEquals(asset(activity, "www/plugins/user.js"), text(client.shouldInterceptRequest(page, "https://example.com/js/plugins/user.js")));
        // null lets the web view fetch the script itself.
        assertNull(client.shouldInterceptRequest(page, "https://example.com/js/app.js"));
    }

    /**
     * A finger goes down on the page, the page's script reports its move, and the finger lifts;
     * returns who had the drag.
     */
    private static GestureTarget drag(DpsSystemWebView page, DpsWebViewJavascriptInterface script, int dX, int dY, boolean pageUsedIt) {
        // Both events share this downTime, so the down and the up form one gesture.
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        script.jsEvent("touchstart", 0, 0, 0, 0, false);
        // Only this event differs between the three drags: it carries the deltas and whether the
        // page's script used the move.
        script.jsEvent("touchmove", 0, 0, dX, dY, pageUsedIt);
        // The target is read after the move has been processed and before the finger lifts, while
        // the drag is still in progress.
        AppRun.runFor(100);
        GestureTarget target = page.getGestureTarget();
        // The up event lands at the start point plus the deltas, so the native gesture matches
        // what the page reported.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100 + dX, 200 + dY, 0));
        script.jsEvent("touchend", 0, 0, 0, 0, false);
        AppRun.runFor(100);
        return target;
    }

    private static String text(WebResourceResponse response) throws Exception {
        // Called only on intercepted answers; a null response would have no data to read.
        return new String(ByteStreams.toByteArray(response.getData()), "UTF-8");
    }

    private static String asset(CollectionActivity activity, String path) throws Exception {
        // try-with-resources closes the asset stream once it has been read.
        try (InputStream in = activity.getAssets().open(path)) {
            return new String(ByteStreams.toByteArray(in), "UTF-8");
        }
    }
}
