/*
 * Drives a PurgeManager directly, built from the application graph's services, over four articles
 * given access times and files of known sizes. One article is registered as a purge blocker. The
 * others are counted as purgeable in an order different from their access order. The test idles
 * the main looper until the two oldest unpinned roots are gone, then checks that the newest
 * unpinned article and the pinned one remain.
 */
package com.adobe.dpspubs.inspire.operation.purge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import dagger.ObjectGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The purge order: past the threshold, least recently read unpinned content goes first, pinned content never, down to the lower threshold. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurgeTest.SmallCacheApplication.class)
public class PurgeOrderTest {

    @Test
    public void purgesOldestUnpinnedFirstDownToTheLowerThreshold() throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        EntityFactory entities = graph.get(EntityFactory.class);
        OperationFactory operations = graph.get(OperationFactory.class);
        // A new manager built from the app's own services, so the test controls exactly which
        // articles it is told about.
        PurgeManager purgeManager = new PurgeManager(graph.get(SettingsService.class), graph.get(BackgroundExecutor.class),
                operations, graph.get(FileUtils.class), graph.get(DatabaseUtils.class));

        // Read in this order: the pinned one first of all, then the others, newest last.
        Article pinned = article(entities, operations, "pinned", 1000L, 6000);
        Article oldest = article(entities, operations, "oldest", 2000L, 6000);
        Article older = article(entities, operations, "older", 3000L, 3000);
        Article newest = article(entities, operations, "newest", 4000L, 1500);

        // The pinned article is never passed to updatePurgeableSize below, so only the other three
        // make up the 10 500 bytes.
        purgeManager.registerPurgeBlocker(pinned, this, true);
        // Counted in another order than read: 3 000 + 1 500 + 6 000 = 10 500 bytes unpinned.
        purgeManager.updatePurgeableSize(older);
        purgeManager.updatePurgeableSize(newest);
        purgeManager.updatePurgeableSize(oldest);

        // Waits until both expected deletions have happened or 15 s pass; idling the main looper
        // lets any purge work posted to it run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && (oldest.getRoot().exists() || older.getRoot().exists())) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // 10 500 - 6 000 = 4 500 is still past 2 000, so the next oldest goes; 1 500 is not.
        Thread.sleep(500);
        assertFalse(oldest.getRoot().exists());
        assertFalse(older.getRoot().exists());
        assertTrue(newest.getRoot().exists());
        assertTrue(pinned.getRoot().exists());
    }

    /** An article read at the given time, with that many bytes on disk. */
    private static Article article(EntityFactory entities, OperationFactory operations, String name, long readAt, int bytes)
            throws Exception {
        Article article = entities.getOrCreateArticle(name);
        // The access-time operation runs on its own thread and is joined for up to 10 s, so the
        // read time is recorded before the file is written.
        Thread thread = new Thread(() -> operations.createUpdateAccessedTimeOperation(article, readAt).run());
        thread.start();
        thread.join(10000);
        File root = article.getRoot();
        root.mkdirs();
        // A single file of exactly the given number of bytes sets the article's size on disk.
        try (FileOutputStream out = new FileOutputStream(new File(root, "content.bin"))) {
            out.write(new byte[bytes]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return article;
    }
}
