/*
 * Launches the app against the test content server and checks three card thumbnails. Each must
 * have an image, its centre pixel must be close to its known colour, and the served file's exact
 * bytes must be stored as a file in the app's Glide disk cache. The cache folder is read by
 * reflection from DpsDiskLruCacheWrapper's private _directory field, so renaming that field breaks
 * the test.
 */
package com.adobe.dpspubs.inspire.glide;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.browseview.view.ImageCardView;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.content.Touch;
import com.adobe.dpspubs.standin.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: the browse page's card thumbnails load through Glide's app fetcher (OkHttp) into the app's disk cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardImagesTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    /** The card whose title is the text. */
    private static ImageCardView card(View root, String title) {
        // Walks up from the title text to the enclosing card, and returns null if no ancestor is
        // one.
        View view = AppRun.findText(root, title);
        while (view != null && !(view instanceof ImageCardView)) {
            view = (View) view.getParent();
        }
        return (ImageCardView) view;
    }

    /**
     * Compares whole file contents, so the cache must hold the served bytes unchanged, not a
     * re-encoded image. Every file in the folder is read in full for the comparison.
     */
    private static boolean cached(File cacheDir, File served) throws Exception {
        final byte[] bytes = Files.readAllBytes(served.toPath());
        for (File entry : cacheDir.listFiles()) {
            if (entry.isFile() && Arrays.equals(bytes, Files.readAllBytes(entry.toPath()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean near(int expected, int actual) {
        // Checks blue, green and red, 8 bits each at shifts 0, 8 and 16, allowing up to 8 levels
        // of difference; alpha at shift 24 is ignored. For example, expected 0x2196f3 against
        // 0x2094f0 differs by 3, 2 and 1, so it passes.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) > 8) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void thumbnailsComeFromTheServerThroughTheDiskCache() throws Exception {
        final ContentServer server = AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        // Lets half a second pass so the browse page can lay out its cards before any of them is
        // looked up.
        Touch.idle(500);
        final View root = activity.getWindow().getDecorView();
        final String[] titles = {"An HTML Article", "A PDF Article", "A Fixed Layout Article"};
        final String[] folders = {"html1", "pdf1", "fixed1"};
        // Colours are 0xRRGGBB, in the same order as titles and folders.
        final int[] colours = {0x2196f3, 0xf44336, 0x4caf50};

        // Glide's disk cache is the app's, in the folder it was first made in.
        assertNotNull(DpsDiskLruCacheWrapper.get());
        final Field directory = DpsDiskLruCacheWrapper.class.getDeclaredField("_directory");
        directory.setAccessible(true);
        final File cacheDir = (File) directory.get(DpsDiskLruCacheWrapper.get());

        for (int i = 0; i < titles.length; i++) {
            final ImageCardView card = card(root, titles[i]);
            assertNotNull(titles[i], card);
            final ImageView thumbnail = (ImageView) card.findViewById(R.id.card_thumbnail);
            assertNotNull(titles[i] + " has its image", thumbnail.getDrawable());
            // (Glide decodes to 16 bit colour.)
            assertTrue(titles[i] + "'s colour", near(colours[i], Touch.colourAt(thumbnail, thumbnail.getWidth() / 2, thumbnail.getHeight() / 2)));
            assertTrue(titles[i] + "'s image is in the disk cache",
                    cached(cacheDir, new File(server.getRoot(), "edge/content/" + folders[i] + "/thumb.png")));
        }
    }
}
