/*
 * Launches the app against the local server and taps the PDF article's card. It then polls the top
 * articles for up to 40 seconds, in 250 ms looper runs, until the HTML, PDF and fixed-layout
 * articles are parsed. Finally it checks each parsed model against the served sample: the HTML
 * article's manifests and downloaded files, the PDF article's tiles and page numbers, and the
 * fixed-layout article's image tiles and the overlays on its first page. Waiting on state rather
 * than a fixed delay lets the test go on as soon as all three are ready.
 */
package com.adobe.dpspubs.inspire.operation.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.articlemodel.ButtonOverlay;
import com.adobe.dpspubs.inspire.articlemodel.HyperlinkOverlay;
import com.adobe.dpspubs.inspire.articlemodel.IOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.ImageOverlay;
import com.adobe.dpspubs.inspire.articlemodel.LayoutType;
import com.adobe.dpspubs.inspire.articlemodel.MultiStateOverlay;
import com.adobe.dpspubs.inspire.articlemodel.NextStateOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.articlemodel.RasterAsset;
import com.adobe.dpspubs.inspire.browseview.view.ImageCardView;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Tile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Open an article's content: a tap on the PDF article's card opens it; its article view
 * controller and those of its neighbours download manifest.xml, manifest.json and the resources,
 * and each article parses (the HTML index; the Article.xml pages of the PDF and fixed-layout
 * articles; the fixed-layout article's overlays).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenArticleContentTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void tappingACardDownloadsAndParsesTheArticles() throws Exception {
        AppRun.startServer();
        CollectionActivity activity = AppRun.launch().get();
        ImageCardView card = AppRun.findCard(activity.getWindow().getDecorView(), "A PDF Article");
        // The failure message is the visible text, so if no card has that title the failure shows
        // what the screen held.
        assertNotNull(AppRun.visibleText(activity.getWindow().getDecorView()), card);
        card.performClick();

        Map<String, Article> articles = AppRun.topArticles();
        // The loop ends at the deadline or once all articles are ready; if time runs out, the
        // assertions below show which article was not.
        long end = System.currentTimeMillis() + 40000;
        // The HTML article must also have its manifest JSON, which the loop checks separately from
        // being parsed.
        while (System.currentTimeMillis() < end
                && !(articles.get("html1").isParsed() && articles.get("html1").getManifestJson() != null
                        && articles.get("pdf1").isParsed() && articles.get("fixed1").isParsed())) {
            AppRun.runFor(250);
        }

        Article html = articles.get("html1");
        assertTrue(html.isParsed());
        assertTrue(html.getManifest().isHtmlIndexType());
        assertEquals("index.html", html.getManifest().indexHRef);
        assertNotNull(html.getManifestJson());
        // The files must exist under the article's root, which shows the download wrote them, not
        // only that parsing succeeded.
        for (String name : new String[] {"manifest.xml", "manifest.json", "index.html"}) {
            assertTrue(name, new File(html.getRoot(), name).isFile());
        }

        Article pdf = articles.get("pdf1");
        assertTrue(pdf.isParsed());
        assertFalse(pdf.isFitToScreen());
        assertEquals(LayoutType.VERTICAL, pdf.getLayoutPolicy());
        assertTrue(pdf.getTiles().size() >= 2);
        for (Tile tile : pdf.getTiles()) {
            assertTrue(tile.content instanceof PdfAsset);
            assertTrue(new File(tile.content.uri.getPath()).isFile());
            // Tiles count from 0 and PDF pages from 1: tile 0 shows page 1, and tile 1 shows page
            // 2.
            assertEquals(tile.index + 1, ((PdfAsset) tile.content).pageIndex);
        }

        Article fixed = articles.get("fixed1");
        assertTrue(fixed.isParsed());
        assertTrue(fixed.getTiles().size() >= 2);
        for (Tile tile : fixed.getTiles()) {
            assertTrue(tile.content instanceof RasterAsset);
            assertTrue(new File(tile.content.uri.getPath()).isFile());
        }
        // Overlays are keyed by id so they can be looked up whatever their order in the tile's
        // list.
        Map<String, Overlay> overlays = new HashMap<>();
        for (Overlay overlay : fixed.getTiles().get(0).overlays) {
            overlays.put(overlay.id, overlay);
        }
        // The casts also check types: an overlay of the wrong kind fails with a
        // ClassCastException.
        assertEquals("http://127.0.0.1:8380/about.html", ((HyperlinkOverlay) overlays.get("link1")).uri.toString());
        assertTrue(overlays.get("image1") instanceof ImageOverlay);
        MultiStateOverlay states = (MultiStateOverlay) overlays.get("states1");
        assertEquals(2, states.states.size());
        assertEquals("A", states.defaultState.id);
        ButtonOverlay button = (ButtonOverlay) overlays.get("button1");
        IOverlayBinding binding = button.bindings.get(0);
        // The button's first binding must be an event binding whose action moves states1 to its
        // next state.
        NextStateOverlayAction action = (NextStateOverlayAction) ((OnEventOverlayBinding) binding).action;
        assertEquals("states1", action.target);
    }
}
