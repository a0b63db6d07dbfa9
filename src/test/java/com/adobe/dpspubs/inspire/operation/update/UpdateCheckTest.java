/*
 * Robolectric tests for collection and article update checks against a served copy of sample
 * content. Each test launches the app on version 1, then rewrites the served JSON files on disk so
 * the server publishes version 2. The first test triggers the check by stopping and restarting the
 * activity, sees the update pill, and clicks it to take the new collection. The second runs two
 * update checks on a background thread while the test thread keeps pumping the app.
 */
package com.adobe.dpspubs.inspire.operation.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.Screen;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Update check: after the server publishes a new version of the top stories collection
 * (one of its articles revised), coming back to the app finds it (the update pill) and a tap on
 * the pill takes it (the new collection version and the revised card). A newer version already
 * stored (an article the collection's check brought in) still becomes its reference's latest.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void aChangedCollectionIsFoundAndTaken() throws Exception {
        Screen.freshProcess();
        File served = AppRun.sampleCopy("update-check-content");
        AppRun.startServer(served);
        ActivityController<CollectionActivity> controller = AppRun.launch();
        CollectionActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        assertNotNull(AppRun.findText(screen, "An HTML Article"));
        CollectionElement topElement = topStoriesElement();
        // Before any edit, the shown top stories collection is version 1; later assertions compare
        // against this.
        assertEquals("/publication/p1/view/top;version=1", topElement.getContentElement().getSelfHref());

        File top = new File(served, "edge/publication/p1/view/top/index.json");
        // Both the version field and the self href in the collection's index must move to 2.
        replace(top, "\"version\": \"1\"", "\"version\": \"2\"");
        replace(top, "/publication/p1/view/top;version=1", "/publication/p1/view/top;version=2");
        // The revised title and the version 2 article href are written into both the collection's
        // element list and the article's own index. The revised card text can only appear after
        // the update is taken.
        for (String entity : new String[] {"view/top/elements/index.json", "article/html1/index.json"}) {
            File file = new File(served, "edge/publication/p1/" + entity);
            replace(file, "\"title\": \"An HTML Article\"", "\"title\": \"An HTML Article, Revised\"");
            replace(file, "/publication/p1/article/html1;version=1", "/publication/p1/article/html1;version=2");
        }

        // Leaving the app and coming back checks the shown collection for an update.
        controller.pause().stop();
        // The app is kept stopped for 300 ms before it comes back to the foreground.
        AppRun.runFor(300);
        controller.restart().start().resume();
        AppRun.settle(activity, 20000);
        TextView pill = AppRun.findText(screen, "Update available");
        // The visible text is the failure message, so a missing pill shows what was on screen
        // instead.
        assertNotNull(AppRun.visibleText(screen), pill);
        assertTrue(topElement.canUpdate());
        // Finding an update does not take it: the element still points at version 1 until the pill
        // is clicked.
        assertEquals("/publication/p1/view/top;version=1", topElement.getContentElement().getSelfHref());

        ((View) pill.getParent()).performClick();
        AppRun.settle(activity, 20000);
        assertEquals("/publication/p1/view/top;version=2", topElement.getContentElement().getSelfHref());
        assertFalse(topElement.canUpdate());
        assertNotNull(AppRun.visibleText(screen), AppRun.findText(screen, "An HTML Article, Revised"));
        assertNull(AppRun.findText(screen, "Update available"));
        Collection taken = (Collection) topElement.getContentElement();
        // The taken collection's first element must now point at the article's version 2.
        assertEquals("/publication/p1/article/html1;version=2",
                taken.getLeadingChunk().getElementsClone().get(0).getContentElement().getSelfHref());
    }

    @Test
    public void aNewerVersionAlreadyKnownBecomesTheLatest() throws Exception {
        Screen.freshProcess();
        File served = AppRun.sampleCopy("update-check-known-version");
        AppRun.startServer(served);
        AppRun.launch();
        Article article = AppRun.topArticles().get("html1");
        // The reference is created while the server still serves version 1, so its latest starts
        // there.
        UnversionedReference<Article> reference = MainApplication.getApplication().getApplicationGraph()
                .get(EntityFactory.class).getOrCreateUnversionedReference(article.getEntityId(), article);
        for (String entity : new String[] {"view/top/index.json", "view/top/elements/index.json", "article/html1/index.json"}) {
            File file = new File(served, "edge/publication/p1/" + entity);
            // String.replace changes every occurrence, so all version 1 hrefs in each of the three
            // files become version 2.
            replace(file, ";version=1", ";version=2");
        }

        // The collection's update check brings the new article version into the database first.
        FutureTask<Void> checks = new FutureTask<>(() -> {
            // The collection's check runs first and stores the version 2 article. The reference's
            // own check must then settle on that stored version as its latest.
            topStoriesElement().getUnversionedReference().checkForUpdate().waitForCompletion();
            reference.checkForUpdate().waitForCompletion();
            return null;
        });
        new Thread(checks, "test-update-checks").start();
        // Each waitForCompletion blocks the background thread, so the test thread advances the app
        // 20 ms at a time until both checks finish.
        while (!checks.isDone()) {
            AppRun.runFor(20);
        }
        // get() rethrows any failure from the background checks, wrapped in an ExecutionException,
        // so it fails the test.
        checks.get();
        assertEquals("/publication/p1/article/html1;version=2", reference.getLatest().getSelfHref());
    }

    /** The top stories collection's element in the top level collection. */
    private static CollectionElement topStoriesElement() {
        // The top stories collection is taken to be the first element of the top-level
        // collection's leading chunk.
        Collection tlc = (Collection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement();
        return tlc.getLeadingChunk().getElementsClone().get(0);
    }

    private static void replace(File file, String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The assertion fails the test when the pattern is absent, so an edit can never silently
        // leave the served file unchanged.
        assertTrue(from + " in " + file, text.contains(from));
        // Every occurrence is replaced, and the file is read and written back as UTF-8 in place.
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}
