/*
 * Runs the app with the small-cache settings of PurgeTest.SmallCacheApplication and uses PinRun to
 * open the offline collection, pin it and wait until it is pinned. It then records the pinned
 * files. Next it reads the fixed-layout article and goes back to the browse page. It waits for
 * that article's folder and download state to be purged, then checks that every recorded pinned
 * file and every pinned dynamic element is still installed.
 */
package com.adobe.dpspubs.inspire.operation.purge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinRun;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Purge with pinned content: past the settings' threshold (10 000 bytes, amount 8 000) an article read is purged once left, while the pinned collection stays on disk. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PurgeTest.SmallCacheApplication.class)
public class PurgeKeepsPinnedTest {
    /**
     * Drives the UI for this test: launching, pinning, scrolling, tapping and polling with a
     * timeout.
     */
    private final PinRun _run = new PinRun();

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void purgePastTheThresholdKeepsThePinnedCollection() throws Exception {
        AppRun.startServer();
        CollectionActivity activity = _run.launchToOffline();
        _run.tapPin(activity);
        final FilteredCollection offline = _run.pinnedCollection();
        // Pinning finishes in the background; runUntil polls the condition for up to 30 s and
        // returns whether it held.
        assertTrue(_run.runUntil(30000, () -> offline.isPinStateSet(FilteredCollection.PinState.PINNED)));
        // The snapshot holds the files directly in the pinned collection's root, plus each dynamic
        // element's index.html. The count of 7 ties the test to the sample's layout, so a change
        // in the sample shows up here before the purge checks.
        List<File> pinnedFiles = new ArrayList<>();
        for (File image : offline.getRoot().listFiles()) {
            pinnedFiles.add(image);
        }
        for (ContentElement element : PinRun.contentElements(offline)) {
            if (element instanceof DynamicContent) {
                pinnedFiles.add(new File(((DynamicContent) element).getRoot(), "index.html"));
            }
        }
        assertEquals(7, pinnedFiles.size());

        // Leaves the offline collection for the browse page before opening the article.
        activity.onBackPressed();
        AppRun.settle(activity, 5000);
        // The fixed-layout article, read, is past the threshold on its own; shown, it is kept.
        PinRun.tap(_run.scrollTo(activity, "A Fixed Layout Article", false));
        final Article fixed = topArticle("fixed1");
        // Waits for both the install and the first page image, so the article's content is on disk
        // before the reader leaves.
        assertTrue(_run.runUntil(40000, () -> fixed.isInstalled() && new File(fixed.getRoot(), "page1.png").isFile()));
        // The root is captured now so its removal can be checked after the purge.
        File fixedRoot = fixed.getRoot();

        // Back on the browse page it is no longer shown, and the purge takes it.
        activity.onBackPressed();
        // Both must hold: the folder is gone and the download state is back to NOTHING.
        assertTrue(_run.runUntil(20000, () -> !fixedRoot.exists() && fixed.isDownloaded(DynamicContent.DownloadPart.NOTHING)));
        assertTrue(fixed.isDownloaded(DynamicContent.DownloadPart.NOTHING));
        // Every file recorded before the purge must still be a file.
        for (File file : pinnedFiles) {
            assertTrue(file.getPath(), file.isFile());
        }
        for (ContentElement element : PinRun.contentElements(offline)) {
            if (element instanceof DynamicContent) {
                assertTrue(element.getName(), ((DynamicContent) element).isInstalled());
            }
        }
    }

    /**
     * Walks from the current publication's top-level content to the first element of its leading
     * chunk, then searches that collection's leading chunk for an article with the given name. An
     * element of another type fails the cast, and a missing name throws IllegalStateException.
     */
    private static Article topArticle(String name) {
        Collection tlc = (Collection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement();
        Collection top = (Collection) tlc.getLeadingChunk().getElementsClone().get(0).getContentElement();
        for (CollectionElement element : top.getLeadingChunk().getElementsClone()) {
            if (name.equals(element.getContentElement().getName())) {
                return (Article) element.getContentElement();
            }
        }
        throw new IllegalStateException("No article " + name);
    }
}
