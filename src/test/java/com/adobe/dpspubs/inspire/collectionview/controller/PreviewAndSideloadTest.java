/*
 * Starts CollectionActivity directly from a hand-built intent. One test sets a phonegapServer
 * extra naming the local content server, and another sets a sideload_dir extra naming a temporary
 * folder. Each waits for an article's web view page, then checks where that page was loaded from
 * and that it uses DpsSystemWebViewClient. One preview test first rewrites a copied sample's
 * articles.json to add an ISO timestamp, then serves the copy.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.webview.DpsSystemWebView;
import com.adobe.dpspubs.inspire.webview.DpsSystemWebViewClient;
import com.adobe.dpspubs.inspire.webview.HtmlPages;
import com.adobe.dpspubs.inspire.webview.RecordingWebViewShadow;
import com.adobe.dpspubs.standin.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: CollectionActivity opened on a desktop preview server (phonegapServer) or a local folder (sideload_dir). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class PreviewAndSideloadTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void aPreviewServersArticlesLoadFromTheServer() throws Exception {
        AppRun.startServer();
        String server = "127.0.0.1:" + ContentServer.DEFAULT_PORT;
        CollectionActivity activity = start(new Intent().putExtra("phonegapServer", server));

        DpsSystemWebView page = HtmlPages.waitForPage(activity, "preview1", 10000);
        // The visible screen text is the failure message, so a page that never appears reports
        // what was on screen instead.
        assertNotNull(AppRun.visibleText(activity.getWindow().getDecorView()), page);
        Article article = (Article) page.getDpsWebViewContext().getContentElement();
        assertEquals("A Previewed Article", article.getTitle());
        assertTrue(article.isServedFromPhoneGap());
        assertEquals("http://" + server + "/preview1/", HtmlPages.shadow(page).getLastLoadedUrl());
        assertTrue(HtmlPages.shadow(page).getWebViewClient() instanceof DpsSystemWebViewClient);
        assertEquals(2, page.getDpsWebViewContext().getCollectionContext().getCollection().getLeadingChunk().getElements().size());
    }

    @Test
    public void aPreviewArticleWithAnIsoDateStillLoads() throws Exception {
        File served = AppRun.sampleCopy("preview-date-content");
        Path articles = new File(served, "www/articles.json").toPath();
        // The modified field is inserted by plain text replacement just before every accessState
        // key, so each article in the file gains it without the JSON being parsed.
        Files.writeString(articles, Files.readString(articles).replace("\"accessState\"", "\"modified\": \"2015-06-01T12:00:00Z\", \"accessState\""));
        // Serves the edited copy rather than the default folder, so the shared sample stays
        // unchanged.
        AppRun.startServer(served);
        CollectionActivity activity = start(new Intent().putExtra("phonegapServer", "127.0.0.1:" + ContentServer.DEFAULT_PORT));

        DpsSystemWebView page = HtmlPages.waitForPage(activity, "preview1", 10000);
        assertNotNull(AppRun.visibleText(activity.getWindow().getDecorView()), page);
        assertEquals("A Previewed Article", ((Article) page.getDpsWebViewContext().getContentElement()).getTitle());
    }

    @Test
    public void aLocalArticleFolderOpens() throws Exception {
        // The content comes from the folder, but the app still reads its endpoints from the configuration service.
        AppRun.startServer();
        File folder = _folder.newFolder("html1");
        // Only the manifest and the index page are copied from the server's html1 content, into a
        // folder also named html1.
        for (String name : new String[] { "manifest.xml", "index.html" }) {
            Files.copy(new File(ContentServer.DEFAULT_FOLDER, "edge/content/html1/" + name).toPath(), new File(folder, name).toPath());
        }
        CollectionActivity activity = start(new Intent().putExtra("sideload_dir", folder.getPath()));

        DpsSystemWebView page = HtmlPages.waitForPage(activity, "html1", 10000);
        assertNotNull(AppRun.visibleText(activity.getWindow().getDecorView()), page);
        // The page URL must be a file: URI to index.html inside the folder, not a server URL.
        assertEquals(Uri.fromFile(new File(folder, "index.html")).toString(), HtmlPages.shadow(page).getLastLoadedUrl());
        assertTrue(HtmlPages.shadow(page).getWebViewClient() instanceof DpsSystemWebViewClient);
    }

    private static CollectionActivity start(Intent extras) {
        // setClassName points the intent explicitly at CollectionActivity while keeping the
        // caller's extras.
        Intent intent = extras.setClassName(MainApplication.getAppContext(), CollectionActivity.class.getName());
        // setup() moves the activity through create, start and resume before the settle.
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        AppRun.settle(activity, 20000);
        return activity;
    }
}
