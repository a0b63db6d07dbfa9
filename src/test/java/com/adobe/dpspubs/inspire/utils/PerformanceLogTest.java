/*
 * Runs the whole app in its performance flavour against the test server, opens the collection,
 * accepts the opt-in, then drives the toolbar's two log items by their titles. Writing is checked
 * by reading the file back as UTF-8 and finding a BROWSEVIEW_RENDER action, so a render timing
 * must already be recorded when the item is tapped. Deleting is checked by the file no longer
 * existing.
 */
package com.adobe.dpspubs.inspire.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The performance flavour's menu: "Write Performance Log" writes the timings into the app's external files folder, "Delete Performance Log" deletes them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerformanceLogTest {

    /** The performance build; MainApplication reads the flavour as it starts (each test class runs in a JVM of its own). */
    @BeforeClass
    public static void performanceFlavour() {
        System.setProperty("inspire.flavor", "performance");
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including one whose assertion failed, so the server the test
        // started never outlives it.
        AppRun.stopServer();
    }

    @Test
    public void theMenuWritesAndDeletesTheLog() throws Exception {
        AppRun.startServer();
        CollectionActivity activity = AppRun.launch().get();
        AppRun.answerOptIn(true);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // getExternalFilesDir(null) is the root of the app's external files folder, which is where
        // the written log is expected.
        File log = new File(activity.getExternalFilesDir(null), "performance_log.xml");

        tap(menu, "Write Performance Log");
        String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("<action>BROWSEVIEW_RENDER</action>"));

        tap(menu, "Delete Performance Log");
        assertFalse(log.exists());
    }

    private static void tap(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // performIdentifierAction returns false when nothing handled the item, so this
                // also catches an item that exists but does nothing.
                assertTrue(menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
                return;
            }
        }
        // Reached only when no title matched, so a renamed item fails with its title in the
        // message.
        throw new AssertionError("no menu item " + title);
    }
}
