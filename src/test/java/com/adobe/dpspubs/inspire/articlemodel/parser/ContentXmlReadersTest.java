/*
 * Tests for the readers that turn an article's downloaded files into descriptors: the manifest.xml
 * and manifest.json readers, the Article.xml reader together with its overlays document, and the
 * folio XML reader. Each reader comes from the application graph and reads from an in-memory
 * stream built by text, so test bodies are written with single quotes. Successful reads are
 * checked field by field, and each list of malformed bodies must end in ArticleReaderException.
 * The Article.xml tests create an article entity first, because the reader takes the article and
 * uses its fit-to-screen flag to choose the layout and where pages and overlays are placed.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.ButtonOverlay;
import com.adobe.dpspubs.inspire.articlemodel.HyperlinkOverlay;
import com.adobe.dpspubs.inspire.articlemodel.LayoutType;
import com.adobe.dpspubs.inspire.articlemodel.MultiStateOverlay;
import com.adobe.dpspubs.inspire.articlemodel.NextStateOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The readers of an article's downloaded files: manifest.xml (index kind, overlays, resources,
 * the required and minimum format version), manifest.json (shared resources), Article.xml
 * (pages, renditions, layout) with the overlays document, and their error branches.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentXmlReadersTest {
    /**
     * Base URI that every relative href is resolved against, as the PDF asset's uri shows.
     */
    private static final Uri ROOT = Uri.parse("file:///content/a1/");

    private static InputStream text(String text) {
        // Turns every single quote into a double quote before UTF-8 encoding, so XML and JSON can
        // be written inside Java strings without escapes; no test body may therefore need a
        // literal single quote.
        return new ByteArrayInputStream(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private static <T> T get(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    @Test
    public void manifestXmlNamesIndexOverlaysAndResources() throws Exception {
        DynamicContentManifestXmlReader reader = get(DynamicContentManifestXmlReader.class);
        // An index typed text/html marks an HTML article, which has no overlays document.
        DynamicContentManifestDescriptor html = reader.readManifestXml(text("<manifest version='3.0.0' targetViewer='33.0.0'>"
                + "<index type='text/html' href='index.html'/><extras><extra href='x'/></extras>"
                + "<resources><resource href='index.html' type='text/html' length='1202' md5='AAEC'/><resource href='a.css'/></resources></manifest>"));
        assertTrue(html.isHtmlIndexType());
        assertEquals("index.html", html.indexHRef);
        assertNull(html.overlaysHRef);
        assertEquals(2, html.resources.size());
        assertEquals(1202, html.resources.get("index.html").length);
        assertEquals("AAEC", html.resources.get("index.html").md5);
        // A resource without a length attribute reads as length 0 rather than failing.
        assertEquals(0, html.resources.get("a.css").length);

        DynamicContentManifestDescriptor fixed = reader.readManifestXml(text("<manifest version='3.0.0'>"
                + "<index type='application/xml' href='Article.xml'/><overlays href='Overlays.xml'/><resources/></manifest>"));
        assertFalse(fixed.isHtmlIndexType());
        assertEquals("Overlays.xml", fixed.overlaysHRef);
        assertEquals(ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION, fixed.targetViewerVersion);

        // An element nested inside a resource must not be counted as a resource of its own; two
        // resources are still read.
        DynamicContentManifestDescriptor nested = reader.readManifestXml(text("<manifest version='3.0.0'><index type='text/html' href='index.html'/>"
                + "<resources><resource href='a.css'><extra/></resource><resource href='b.js'/></resources></manifest>"));
        assertEquals(2, nested.resources.size());

        // Each body breaks one rule: no version, a version below the minimum, a wrong root
        // element, a length that is not a number, and a document cut off mid-tag.
        String[] bad = {
                "<manifest><index type='text/html' href='index.html'/></manifest>",                  // no version
                "<manifest version='0.9.0'><index type='text/html' href='index.html'/></manifest>",  // older than the app reads
                "<folio version='3.0.0'/>",                                                             // not a manifest
                "<manifest version='3.0.0'><resources><resource href='a' length='big'/></resources></manifest>",
                "<manifest version='3.0.0'><index",                                                    // cut short
        };
        for (String body : bad) {
            try {
                reader.readManifestXml(text(body));
                fail("read " + body);
            } catch (ArticleReaderException expected) {
                // the download's parse step fails with it
            }
        }
    }

    @Test
    public void manifestJsonKeepsSymbolicLinksAsSharedResources() throws Exception {
        // The other link list is not read as resources; both entries under resources are, and the
        // symbolic-link one also appears among the shared resources.
        ManifestJsonDescriptor manifest = get(ManifestJsonReader.class).readManifestJson(text("{'version':'3.0.0','targetViewer':'33.0.0',"
                + "'_links':{'other':[{'href':'o'}],'resources':[{'href':'sr/link.json','type':'application/vnd.adobe.symboliclink+json','length':120},"
                + "{'href':'index.html','type':'text/html','length':10,'md5':'m'}]}}"));
        assertEquals("3.0.0", manifest.formatVersion.toString());
        assertEquals(2, manifest.resources.size());
        assertEquals(1, manifest.sharedResources.size());
        assertEquals("sr/link.json", manifest.sharedResources.get(0).href);
        assertEquals(120, manifest.sharedResources.get(0).length);
    }

    @Test
    public void manifestJsonEmptyFileFails() throws Exception {
        ManifestJsonReader reader = get(ManifestJsonReader.class);
        // The read runs on its own thread so that a reader that never returns on empty input fails
        // this test after 10 seconds instead of blocking the run.
        FutureTask<ManifestJsonDescriptor> read = new FutureTask<>(() -> reader.readManifestJson(text("")));
        Thread thread = new Thread(read, "read-empty-manifest");
        thread.start();
        thread.join(10000);
        boolean hung = thread.isAlive();
        // Ends the thread whether or not it finished, before the hang is reported.
        thread.stop();
        assertFalse("an empty manifest.json still read after 10 s", hung);
        try {
            // FutureTask wraps whatever the reader threw in ExecutionException, so the check is on
            // its cause.
            read.get();
            fail("read an empty manifest.json");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof ArticleReaderException);
        }
    }

    @Test
    public void articleXmlPagesAndOverlays() throws Exception {
        ArticleXmlReader reader = get(ArticleXmlReader.class);
        String pdfPages = "<article version='3.0.0' layout='horizontal' width='612' height='792'><meta/><content>"
                + "<page><rendition type='pdf' href='doc.pdf#1' width='612' height='792'/><rendition type='raster' role='thumbnail' href='t1.png'/></page>"
                + "<page><rendition type='pdf' href='doc.pdf#2' width='612' height='792'/></page></content></article>";
        // Not fit to screen: read as a vertical strip whatever Article.xml says.
        ArticleDescriptor strip = reader.readArticleXml(article("a1", false), text(pdfPages), null, ROOT, null, false);
        assertEquals(LayoutType.VERTICAL, strip.layoutPolicy);
        assertEquals(2, strip.tiles.size());
        PdfAsset second = (PdfAsset) strip.tiles.get(1).content;
        // The page index comes from the fragment of doc.pdf#2, and the URI is that href resolved
        // against ROOT.
        assertEquals(2, second.pageIndex);
        assertEquals("file:///content/a1/doc.pdf#2", second.uri.toString());

        // Fit to screen and wider than high: the landscape bounds of each overlay are kept.
        String wide = "<article version='3.0.0' layout='horizontal' width='1024' height='768'><content>"
                + "<page><rendition type='raster' href='p1.png' width='1024' height='768'/></page>"
                + "<page><rendition type='raster' href='p2.png' width='1024' height='768'/></page></content></article>";
        String overlays = "<overlays>"
                + "<overlay id='link' type='hyperlink'><portraitBounds><rectangle x='10' y='10' width='50' height='50'/></portraitBounds>"
                + "<landscapeBounds><rectangle x='20' y='800' width='100' height='40'/></landscapeBounds>"
                + "<data><url>http://example.invalid/a</url></data></overlay>"
                + "<overlay id='states' type='container'><landscapeBounds><rectangle x='20' y='20' width='300' height='200'/></landscapeBounds>"
                + "<data><children>"
                + "<overlay id='s1' type='image'><landscapeBounds><rectangle x='0' y='0' width='300' height='200'/></landscapeBounds>"
                + "<data><overlayAsset type='raster' width='300' height='200' landscape='true'>s1.png</overlayAsset></data></overlay>"
                + "<overlay id='s2' type='image'><landscapeBounds><rectangle x='0' y='0' width='300' height='200'/></landscapeBounds>"
                + "<data><overlayAsset type='raster' width='300' height='200' landscape='true'>s2.png</overlayAsset></data></overlay>"
                + "</children><states default='two'><state id='one'><item id='s1'/></state><state id='two'><item id='s2'/></state></states></data></overlay>"
                + "</overlays>";
        ArticleDescriptor pages = reader.readArticleXml(article("a2", true), text(wide), text(overlays), ROOT, null, false);
        assertEquals(LayoutType.HORIZONTAL, pages.layoutPolicy);
        // The two tiles are the two 1024 by 768 pages side by side, the first starting at x 0 and
        // the second at x 1024.
        Tile first = pages.tiles.get(0);
        Tile next = pages.tiles.get(1);
        // The container with a states element becomes a multi-state overlay; its default names
        // state two, not the first listed.
        MultiStateOverlay states = (MultiStateOverlay) only(first, "states");
        assertEquals("two", states.defaultState.id);
        assertEquals(2, states.states.size());
        // Overlay bounds run down the pages as one strip: y 800 of pages 768 high is on the
        // second page, placed beside the first in a horizontal article.
        HyperlinkOverlay link = (HyperlinkOverlay) only(next, "link");
        assertEquals("http://example.invalid/a", link.uri.toString());
        // The landscape rectangle is at x 20, y 800; 800 is past one page height of 768, so it
        // lands on tile 1 at top 800 - 768 = 32, and its left is 20 + 1024 = 1044 in the
        // horizontal strip.
        assertEquals(1044, link.bounds.left);
        assertEquals(32, link.bounds.top);

        // A slideshow with no layout for the article's orientation is left out; the rest reads.
        String slideshow = overlays.replace("<overlays>", "<overlays><overlay id='show' type='slideshow'>"
                + "<landscapeBounds><rectangle x='20' y='300' width='300' height='200'/></landscapeBounds><data>"
                + "<overlayAsset id='i1' type='raster' width='300' height='200' landscape='true'>i1.png</overlayAsset>"
                + "<portraitLayout><displayBounds><rectangle x='0' y='0' width='300' height='200'/></displayBounds></portraitLayout></data></overlay>");
        ArticleDescriptor withSlideshow = reader.readArticleXml(article("a4", true), text(wide), text(slideshow), ROOT, null, false);
        assertEquals(1, withSlideshow.tiles.get(0).overlays.size());
        only(withSlideshow.tiles.get(1), "link");

        // A fit-to-screen page narrower than the view is centred, and its overlays move with it.
        String square = "<article version='3.0.0' layout='horizontal' width='1024' height='768'><content>"
                + "<page><rendition type='raster' href='p1.png' width='768' height='768'/></page></content></article>";
        ArticleDescriptor centred = reader.readArticleXml(article("a5", true), text(square), text(overlays), ROOT, null, false);
        // The 768-wide page in a 1024-wide view is centred at (1024 - 768) / 2 = 128, and the
        // states overlay's x of 20 moves with it to 148.
        assertEquals(148, only(centred.tiles.get(0), "states").bounds.left);

        // Each body is wrong in one way: an unknown layout, a page with two PDF renditions, a page
        // with only a thumbnail, a PDF rendition without href, a page with no rendition element,
        // and a root that is not article.
        String[] bad = {
                "<article version='3.0.0' layout='diagonal' width='10' height='10'><content/></article>",
                "<article version='3.0.0'><content><page><rendition type='pdf' href='a.pdf'/><rendition type='pdf' href='b.pdf'/></page></content></article>",
                "<article version='3.0.0'><content><page><rendition type='raster' role='thumbnail' href='t.png'/></page></content></article>",
                "<article version='3.0.0'><content><page><rendition type='pdf'/></page></content></article>",
                "<article version='3.0.0'><content><page><image href='a.png'/></page></content></article>",
                "<folio version='3.0.0'/>",
        };
        for (String body : bad) {
            try {
                // The overlays document is null here, so every failure comes from Article.xml
                // alone.
                reader.readArticleXml(article("a3", true), text(body), null, ROOT, null, false);
                fail("read " + body);
            } catch (ArticleReaderException expected) {
                // the download's parse step fails with it
            }
        }
    }

    @Test
    public void reverseOrderSlideshowNextButtonStepsBack() throws Exception {
        // With reverse image order the slideshow starts at its last state, so next goes backward.
        String overlays = "<overlays><overlay id='show' type='slideshow'><portraitBounds><rectangle x='0' y='0' width='300' height='200'/></portraitBounds><data>"
                + "<overlayAsset id='i1' type='raster' width='300' height='200'>i1.png</overlayAsset>"
                + "<overlayAsset id='i2' type='raster' width='300' height='200'>i2.png</overlayAsset><reverseImageOrder>true</reverseImageOrder>"
                + "<portraitLayout><displayBounds><rectangle x='0' y='0' width='300' height='200'/></displayBounds><buttons><button targetID='nextSlide'>"
                + "<bounds><rectangle x='0' y='0' width='20' height='20'/></bounds></button></buttons></portraitLayout></data></overlay></overlays>";
        String tall = "<article version='3.0.0' layout='vertical' width='768' height='1024'><content>"
                + "<page><rendition type='raster' href='p1.png' width='768' height='1024'/></page></content></article>";
        ArticleDescriptor article = get(ArticleXmlReader.class).readArticleXml(article("a6", true), text(tall), text(overlays), ROOT, null, false);
        // Both the Article.xml reader and the folio reader below read the same overlays markup,
        // and each must give a next button that steps backward.
        assertFalse("Article.xml next steps forward", stepsForward(only(article.tiles.get(0), "show_Button_1_nextSlide")));

        // The same slideshow inside a folio content stack, read by FolioXmlReader with only the
        // base URI.
        String folio = "<folio version='1.0.0' orientation='portrait'><targetDimensions><targetDimension wideDimension='1024' narrowDimension='768'/>"
                + "</targetDimensions><contentStacks><contentStack id='c' layout='vertical'><content><assets><asset>"
                + "<assetRendition type='raster' source='p1.png' width='768' height='1024'/></asset></assets>" + overlays + "</content></contentStack></contentStacks></folio>";
        ArticleDescriptor fromFolio = get(FolioXmlReader.class).readArticleFolioXml(text(folio), ROOT, false);
        assertFalse("folio next steps forward", stepsForward(only(fromFolio.tiles.get(0), "show_Button_1_nextSlide")));
    }

    private static boolean stepsForward(Overlay button) {
        // Follows the button's first binding to its next-state action; a cast fails if the reader
        // built a different kind of overlay, binding or action.
        return ((NextStateOverlayAction) ((OnEventOverlayBinding) ((ButtonOverlay) button).bindings.get(0)).action).isForwardDirection;
    }

    /**
     * Returns the one overlay with this id on the tile and fails if none or more than one is
     * found.
     */
    private static Overlay only(Tile tile, String id) {
        Overlay found = null;
        for (Overlay overlay : tile.overlays) {
            if (id.equals(overlay.id)) {
                assertNull("one " + id, found);
                found = overlay;
            }
        }
        assertTrue(id + " on tile " + tile.index, found != null);
        return found;
    }

    /**
     * Articles come from the entity factory by descriptor, so each test uses a distinct name to
     * get its own article with the wanted fit-to-screen flag.
     */
    private static Article article(String name, boolean fitToScreen) {
        ArticleDescriptor descriptor = new ArticleDescriptor();
        descriptor.name = name;
        descriptor.entityId = "urn:p1:article:" + name;
        descriptor.selfHref = "/publication/p1/article/" + name;
        descriptor.publicationId = "p1";
        descriptor.isFitToScreen = fitToScreen;
        descriptor.isShell = false;
        return get(EntityFactory.class).getOrCreateArticle(descriptor);
    }
}
