/*
 * Uses a MainApplication subclass whose resources rewrite the raw application settings to add a
 * small purge threshold and purge amount. This makes a purge happen after only a few sample
 * articles. The test opens the PDF article and waits until it and the fixed-layout article are
 * parsed. It then presses back and polls until both article folders are gone and both download
 * states are NOTHING. Finally it opens the PDF article again and waits for it to install once
 * more. The other purge tests use SmallCacheApplication through their Config annotations.
 */
package com.adobe.dpspubs.inspire.operation.purge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.KeyEvent;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.DynamicContent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Purge: with the settings' cache threshold at 10 000 bytes (purge amount 8 000), the
 * articles downloaded while one is read stay while they are shown, and are purged, files and
 * download state, once the reader goes back to the browse page; opened again, one downloads
 * again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurgeTest.SmallCacheApplication.class)
public class PurgeTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void contentPastTheThresholdIsPurgedOnceNotShown() throws Exception {
        AppRun.startServer();
        CollectionActivity activity = AppRun.launch().get();
        AppRun.findCard(activity.getWindow().getDecorView(), "A PDF Article").performClick();

        Map<String, Article> articles = AppRun.topArticles();
        long end = System.currentTimeMillis() + 40000;
        // Polls for up to 40 s until both articles are parsed.
        while (System.currentTimeMillis() < end && !(articles.get("pdf1").isParsed() && articles.get("fixed1").isParsed())) {
            AppRun.runFor(250);
        }
        Article pdf = articles.get("pdf1");
        Article fixed = articles.get("fixed1");
        // Shown articles are blocked from purging, over the threshold as they are.
        assertTrue(pdf.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML));
        assertTrue(new File(fixed.getRoot(), "page1.png").isFile());
        // The roots are captured before going back so their removal can be checked afterwards.
        File pdfRoot = pdf.getRoot();
        File fixedRoot = fixed.getRoot();

        // A full back press, key down then key up, sent through the activity's key dispatch.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        end = System.currentTimeMillis() + 20000;
        // Keeps running until both folders are gone and both states are NOTHING, or 20 s pass.
        while (System.currentTimeMillis() < end && (fixedRoot.exists() || pdfRoot.exists()
                || !fixed.isDownloaded(DynamicContent.DownloadPart.NOTHING) || !pdf.isDownloaded(DynamicContent.DownloadPart.NOTHING))) {
            AppRun.runFor(250);
        }
        assertFalse(fixedRoot.exists());
        assertFalse(pdfRoot.exists());
        assertTrue(fixed.isDownloaded(DynamicContent.DownloadPart.NOTHING));
        assertTrue(pdf.isDownloaded(DynamicContent.DownloadPart.NOTHING));

        // Opened again, the purged article downloads again.
        AppRun.findCard(activity.getWindow().getDecorView(), "A PDF Article").performClick();
        end = System.currentTimeMillis() + 30000;
        // At least two tiles on a reinstalled article shows that the download and the parse both
        // ran again after the purge.
        while (System.currentTimeMillis() < end && !(pdf.isInstalled() && pdf.getTiles().size() >= 2)) {
            AppRun.runFor(250);
        }
        assertTrue(new File(pdf.getRoot(), "Article.xml").isFile());
        assertTrue(pdf.getTiles().size() >= 2);
    }

    /** The app built with a small cache: its settings give CachePurgeThreshold and CachePurgeAmount. */
    public static class SmallCacheApplication extends MainApplication {
        /**
         * Built on the first call and reused, so every caller gets the same wrapped Resources.
         */
        private Resources _resources;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (_resources == null) {
                // The wrapper shares the base's assets, display metrics and configuration; only
                // openRawResource behaves differently.
                _resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        // Every raw resource other than the settings passes straight to the base.
                        if (id != R.raw.application_settings) {
                            return base.openRawResource(id);
                        }
                        // The settings are read whole as UTF-8, and the two entries are inserted
                        // just before the closing Android tag; if that tag is absent, replace
                        // changes nothing and the settings pass through unchanged.
                        try (InputStream in = base.openRawResource(id)) {
                            String settings = IOUtils.toString(in, "UTF-8").replace("</Android>",
                                    "<CachePurgeThreshold>10000</CachePurgeThreshold><CachePurgeAmount>8000</CachePurgeAmount></Android>");
                            return new ByteArrayInputStream(settings.getBytes(StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            // openRawResource declares no IOException, so a read failure is
                            // rethrown unchecked.
                            throw new IllegalStateException(e);
                        }
                    }
                };
            }
            return _resources;
        }
    }
}
