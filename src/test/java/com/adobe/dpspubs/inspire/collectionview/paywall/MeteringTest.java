/*
 * Runs one metering scenario with the content server set to a single remaining preview. A metered
 * article read for less than the dwell time and then left keeps the preview. A second read past
 * the dwell time uses it up, and another metered article then shows the no-previews status.
 * canPreview on a metered article that is never opened shows whether the preview has been counted.
 * A handler on the previews-depleted signal records whether the article being read stays readable
 * at the moment previews run out.
 */
package com.adobe.dpspubs.inspire.collectionview.paywall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.entitlement.EntitlementScreens;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.webview.DpsSystemWebView;
import com.adobe.dpspubs.inspire.webview.HtmlPages;
import com.adobe.dpspubs.inspire.webview.RecordingWebViewShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: metered articles read while previews remain, count once the dwell time has passed, then the paywall shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class MeteringTest {

    /** Opens the first metered article from the browse page; its page loads. */
    private static void openMeteredArticle(CollectionActivity activity) {
        EntitlementScreens.card(activity, "A Metered Article").performClick();
        DpsSystemWebView page = HtmlPages.waitForPage(activity, "meter1", 15000);
        assertNotNull("the metered article opens", page);
        // finishLoading is called on the page before the caller starts spending reading time on
        // it.
        HtmlPages.finishLoading(page);
    }

    @After
    public void stopServer() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void aMeteredArticleReadsWhilePreviewsRemain() throws Exception {
        AppRun.startServer().setRemainingPreviews(1);
        CollectionActivity activity = AppRun.launch().get();
        // the first launch asks about usage tracking; the user answers before tapping on
        AppRun.answerOptIn(false);
        EntitlementService entitlementService = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
        View decor = activity.getWindow().getDecorView();
        String noneLeft = activity.getString(R.string.paywall_metering_status_title);

        EntitlementScreens.drawerItem(activity, "Premium Stories").performClick();
        EntitlementScreens.settle(activity, 10000);
        // The article is fetched by its full DAO id. meter2 is never opened, so canPreview on it
        // shows only whether a preview remains.
        Article meter2 = Article.getDao().queryForId("Article::::/publication/p1/article/meter2;version=1");
        // what the article page's depleted handler asks of the article being read, as the signal fires
        final Article meter1 = Article.getDao().queryForId("Article::::/publication/p1/article/meter1;version=1");
        final boolean[] readableWhenDepleted = new boolean[1];
        // held here until checked, as signals hold their handlers weakly
        Signal.Handler<Boolean> depletedHandler = depleted -> readableWhenDepleted[0] = depleted && entitlementService.canPreview(meter1);
        entitlementService.getPreviewsDepletedSignal().add(depletedHandler);

        // read for less than the dwell time (a phone's 15 s, as the settings name none), then
        // left: not counted
        openMeteredArticle(activity);
        EntitlementScreens.pass(5000);
        assertNull(AppRun.findText(decor, noneLeft));
        activity.onBackPressed();
        // 5 s plus 11 s is 16 s, past the 15 s dwell time, but the article was left at 5 s, so
        // nothing is counted.
        EntitlementScreens.pass(11000);
        assertTrue(entitlementService.canPreview(meter2));

        // read again until the dwell time has passed: counted, and the last preview is gone; the
        // article read stays readable
        openMeteredArticle(activity);
        EntitlementScreens.pass(8000);
        assertTrue(entitlementService.canPreview(meter2));
        // 8 s plus 8 s makes 16 s on the page, crossing the 15 s dwell time between the two
        // checks, so the preview is used only after the second pass.
        EntitlementScreens.pass(8000);
        assertFalse(entitlementService.canPreview(meter2));
        assertTrue(entitlementService.canPreview(meter1));
        assertTrue("readable as the previews run out", readableWhenDepleted[0]);
        // Removed once it has been checked, so the handler no longer fires for the rest of the
        // test.
        entitlementService.getPreviewsDepletedSignal().remove(depletedHandler);
        assertNotNull("its page stays", HtmlPages.pageOf(activity, "meter1"));

        activity.onBackPressed();
        EntitlementScreens.settle(activity, 5000);
        EntitlementScreens.card(activity, "A Second Metered Article").performClick();
        // With no previews left, the second metered article must show the metering status title
        // within 20 s.
        EntitlementScreens.waitForText(activity, noneLeft, 20000);
        assertNotNull(AppRun.findText(decor, activity.getString(R.string.paywall_metering_status_subtext_weekly)));
    }
}
