/*
 * Drives one full launch against the local content server and checks what it stored: the
 * endpoints, the publication, the collection tree, the card templates and the layout. It then
 * simulates a process restart with the server down and checks that the same browse page is drawn
 * again. The first half reads state through MainApplication's static getters once AppRun.launch
 * returns. The second half relies on the stop, takeServerDown, freshProcess, onCreate and launch
 * steps running in that order, so nothing can come from the network or from leftover statics.
 */
package com.adobe.dpspubs.inspire.operation.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.Screen;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.Layout;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launch sync: the first launch fetches the endpoints, the publication, its collections,
 * their elements, the layout and card templates and stores them; a second launch (a new process
 * on the same storage) with the server down shows the browse page from what was stored.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchSyncTest {
    @After
    public void tearDown() throws IOException {
        // Runs after every test, even one whose assertions fail, so a server started by the test
        // is always stopped.
        AppRun.stopServer();
    }

    @Test
    public void firstLaunchSyncsAndStoresAndASecondLaunchWithTheServerDownShowsWhatWasStored() throws Exception {
        AppRun.startServer();
        ActivityController<CollectionActivity> controller = AppRun.launch();

        // The endpoint URLs are read back from the private preferences file, so this check covers
        // what is still there for the restart below, not just what is held in memory.
        SharedPreferences endpoints = MainApplication.getAppContext().getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
        assertEquals("http://127.0.0.1:8380/edge", endpoints.getString("edge", null));
        assertEquals("http://127.0.0.1:8380/es", endpoints.getString("entitlement", null));

        Publication publication = MainApplication.getPublication().getCurrent();
        // Each isShell check below asserts that the sync filled the entity in rather than leaving
        // it as a shell.
        assertFalse(publication.isShell());
        assertEquals("p1", publication.getName());
        assertEquals("/content/p1/logo.png", publication.getLogoHref());

        // The top level collection is the publication's menu; its first element, the top stories
        // collection, opens to its browse page.
        Collection tlc = (Collection) publication.getTopLevelContent().getContentElement();
        assertFalse(tlc.isShell());
        // The test indexes the cloned element list; element 0 of the top level collection is taken
        // as the top stories collection.
        List<CollectionElement> tlcElements = tlc.getLeadingChunk().getElementsClone();
        Collection top = (Collection) tlcElements.get(0).getContentElement();
        assertEquals("top", top.getName());
        assertFalse(top.isShell());
        assertEquals(Collection.OpenTo.BROWSE_PAGE, top.getOpenTo());
        assertEquals("Top Stories", top.getTitle());

        List<String> names = new ArrayList<>();
        // Every element of the top stories chunk must carry a non-shell card template; the names
        // are collected so the containsAll failure message lists what was actually there.
        for (CollectionElement element : top.getLeadingChunk().getElementsClone()) {
            names.add(element.getContentElement().getName());
            assertNotNull(element.getContentElement().getName() + " has its card template", element.getCardTemplate());
            assertFalse(element.getCardTemplate().isShell());
        }
        // containsAll rather than equals, so extra elements or a different order still pass.
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("html1", "pdf1", "fixed1", "banner1", "child")));
        assertTrue(top.getLeadingChunk().isComplete());

        Layout layout = top.getLayout();
        assertFalse(layout.isShell());
        // Two cells per row is what the served layout must give; the card templates are then
        // matched by name with containsAll, as the elements were.
        assertEquals(2, layout.getCellsPerRow());
        List<String> templates = new ArrayList<>();
        for (LayoutCardTemplate template : layout.getCardTemplates()) {
            templates.add(template.getCardTemplate().getName());
        }
        assertTrue(templates.toString(), templates.containsAll(java.util.Arrays.asList("article-card", "banner-card", "collection-card")));

        // visibleText gathers the rendered text of the decor view tree, so this checks that the
        // browse page actually drew cards with these titles, not only that the model holds them.
        String text = AppRun.visibleText(controller.get().getWindow().getDecorView());
        assertTrue(text, text.contains("An HTML Article") && text.contains("More Stories"));

        // A second launch (a new process on the same storage: statics cleared, the application
        // created again) with the server down shows what was stored.
        controller.pause().stop().destroy();
        // The server goes down before the statics are cleared and the application is created
        // again, so any network attempt during the relaunch fails and the page can only be built
        // from stored data.
        AppRun.takeServerDown();
        Screen.freshProcess();
        MainApplication.getApplication().onCreate();
        controller = AppRun.launch();

        assertFalse(MainApplication.getPublication().getCurrent().isShell());
        text = AppRun.visibleText(controller.get().getWindow().getDecorView());
        // The second launch also expects the PDF article's card, which the check after the first
        // launch did not ask for.
        assertTrue(text, text.contains("An HTML Article") && text.contains("A PDF Article") && text.contains("More Stories"));
    }
}
