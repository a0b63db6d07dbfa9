/*
 * Launches the app on the sample content, scrolls the browse page to its end, and finds the web
 * views of the "htmlcard1" card and the "dynbanner1" banner. For each, it checks the CARD web view
 * type and that it loaded index.html from the banner's root folder. It also checks that each stays
 * hidden until HtmlPages.finishLoading and then fades in to full alpha. It then hands the card's
 * client a navto link and checks that an ARTICLE web view for "html1" appears.
 * RecordingWebViewShadow, set in @Config, records the loaded URLs that HtmlPages.shadow reads.
 */
package com.adobe.dpspubs.inspire.browseview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.webview.DpsSystemWebView;
import com.adobe.dpspubs.inspire.webview.HtmlPages;
import com.adobe.dpspubs.inspire.webview.IDpsWebViewSetting;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: an HTML card and a dynamic banner show their pages through HtmlCardView; a card link opens an article. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.adobe.dpspubs.inspire.webview.RecordingWebViewShadow.class)
public class HtmlCardTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void theHtmlCardAndTheDynamicBannerShowTheirPages() throws Exception {
        AppRun.startServer();
        CollectionActivity activity = AppRun.launch().get();
        // The first shown BrowseView in depth-first order; the assertion message is the screen's
        // visible text, to help diagnose a miss.
        BrowseView browseView = find(activity.getWindow().getDecorView(), BrowseView.class);
        assertNotNull(AppRun.visibleText(activity.getWindow().getDecorView()), browseView);
        // The two are the last cards of the browse page.
        for (int i = 0; i < 10; i++) {
            browseView.scrollBy(0, 300);
            AppRun.runFor(100);
        }
        AppRun.settle(activity, 15000);

        DpsSystemWebView card = cardPage(activity, "htmlcard1");
        DpsSystemWebView banner = cardPage(activity, "dynbanner1");
        for (DpsSystemWebView page : new DpsSystemWebView[] { card, banner }) {
            DynamicBanner dynamicBanner = (DynamicBanner) page.getDpsWebViewContext().getContentElement();
            assertEquals(IDpsWebViewSetting.WebViewType.CARD, page.getWebViewType());
            // The page must be the banner's own index.html, as a file URI; the next line checks
            // that the file exists on disk.
            assertEquals(Uri.fromFile(new File(dynamicBanner.getRoot(), "index.html")).toString(), HtmlPages.shadow(page).getLastLoadedUrl());
            assertTrue(new File(dynamicBanner.getRoot(), "index.html").isFile());
            // Hidden until the page has loaded, then faded in.
            assertFalse(page.isShown());
            HtmlPages.finishLoading(page);
        }
        // 400 ms of main-looper time lets the fade-in run to the end, so alpha is exactly 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(card.isShown() && banner.isShown());
        assertEquals(1f, card.getAlpha(), 0f);
        assertEquals(1f, banner.getAlpha(), 0f);
        // A card scrolls with its browse page, so the viewer does not take its drags.
        assertFalse(card.isViewerNavigationEnabled());

        // The card's link opens the HTML article.
        assertTrue(card.getDpsWebViewClient().shouldOverrideUrlLoading(card, "navto://article/html1"));
        AppRun.settle(activity, 15000);
        DpsSystemWebView article = HtmlPages.pageOf(activity, "html1");
        assertNotNull(AppRun.visibleText(activity.getWindow().getDecorView()), article);
        assertEquals(IDpsWebViewSetting.WebViewType.ARTICLE, article.getWebViewType());
    }

    /** The web view of the HtmlCardView that shows the named dynamic banner. */
    private static DpsSystemWebView cardPage(CollectionActivity activity, String name) {
        DpsSystemWebView page = HtmlPages.waitForPage(activity, name, 10000);
        assertNotNull("no page of " + name, page);
        // Confirms the page is hosted by an HtmlCardView and is not some other web view showing
        // the same content.
        assertTrue(page.getParent() instanceof HtmlCardView);
        return page;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
