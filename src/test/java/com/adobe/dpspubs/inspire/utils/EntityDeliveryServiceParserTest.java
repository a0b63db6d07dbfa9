/*
 * Checks EntityDeliveryServiceParser, taken from the application graph before each test, against
 * small JSON bodies written with single quotes that json swaps for double ones. Each test parses
 * one entity kind: a publication with its top-level collection link, a collection with its element
 * summaries, an elements page, a layout with its card templates, and card templates. Descriptors
 * parsed from full bodies are not shells, while those made from links or embedded summaries are
 * marked isShell. Malformed or mistyped bodies must throw EntityDeliveryServiceParserException,
 * but a bad card width escapes as NumberFormatException.
 */
package com.adobe.dpspubs.inspire.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.BannerDescriptor;
import com.adobe.dpspubs.inspire.model.vo.CardTemplateDescriptor;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ElementsDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LayoutDescriptor;
import com.adobe.dpspubs.inspire.model.vo.PublicationDescriptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The delivery service JSON rules the launch sync rests on: self hrefs, link forms, the type
 * check, element summaries and paging links, layout card template references, card sizes, dates,
 * and the parse errors of malformed bodies.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityDeliveryServiceParserTest {
    private EntityDeliveryServiceParser _parser;

    @Before
    public void setUp() {
        _parser = MainApplication.getApplication().getApplicationGraph().get(EntityDeliveryServiceParser.class);
    }

    private static InputStream json(String text) {
        return new ByteArrayInputStream(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void publicationGivesItsTopLevelCollectionAndDates() throws Exception {
        PublicationDescriptor publication = _parser.parsePublication(json("{'entityType':'publication','entityName':'p1',"
                + "'entityId':'urn:p1','published':'2024-01-15T09:00:00Z','modified':'2024-01-15T11:00:00+02:00','created':'yesterday',"
                + "'socialSharingEnabled':true,'searchSettings':{'enabled':true,'productionAppEnabled':true},"
                + "'_links':{'self':{'href':'/publication/p1?deviceSegment=phone_android'},"
                + "'topLevelContentBrowsePage':{'href':'/publication/p1/view/main','entityId':'urn:p1:view:main','entityName':'main'}}}"));
        // The self href keeps its query string as given.
        assertEquals("/publication/p1?deviceSegment=phone_android", publication.selfHref);
        // A full publication body gives a descriptor that is not a shell.
        assertFalse(publication.isShell);
        assertTrue(publication.socialSharingEnabled);
        // Z and +hh:mm offsets name the same instant here; an unreadable date is dropped.
        assertEquals(new Date(1705309200000L), publication.published);
        // 11:00 at +02:00 is 09:00 UTC, the same instant as the published Z time, so the two dates
        // are equal.
        assertEquals(publication.published, publication.modified);
        // The unreadable created value becomes null instead of failing the whole parse.
        assertNull(publication.created);

        // The top-level collection is built from the link alone, taking its href, entityId and
        // entityName, and is therefore a shell.
        CollectionDescriptor top = Publication.getTopLevelContentDescriptor(publication);
        assertEquals("/publication/p1/view/main", top.selfHref);
        assertEquals("urn:p1:view:main", top.entityId);
        assertEquals("main", top.name);
        assertTrue(top.isShell);
    }

    @Test
    public void wrongEntityTypeAndMalformedBodiesAreParseErrors() throws Exception {
        String[] bad = {
                "{'entityType':'article','_links':{'self':{'href':'/a'}}}",   // not a view
                "{'entityType':'view','title':'Top',",                        // cut short
                "<html>Not found</html>",                                      // not JSON at all
        };
        // Each bad body is tried on its own; one that parses fails the test naming it, and all
        // three faults must surface as the same exception type.
        for (String body : bad) {
            try {
                _parser.parseCollection(json(body));
                fail("parsed " + body);
            } catch (EntityDeliveryServiceParserException expected) {
                // the refresh reports this as its failure
            }
        }
        // A search result is read as a view.
        assertEquals("/search", _parser.parseCollection(json("{'entityType':'search','_links':{'self':{'href':'/search'}}}")).selfHref);
    }

    @Test
    public void collectionLinksAndElementSummaries() throws Exception {
        CollectionDescriptor collection = _parser.parseCollection(json("{'entityType':'view','entityName':'top','openTo':'browsePage',"
                + "'lateralNavigation':false,'productIds':['a','b'],"
                + "'_links':{'self':{'href':'/publication/p1/view/top;version=1'},"
                + "'browsePage':[{'name':'tablet','href':'/bp/tablet'},{'name':'default','href':'/bp/default'}],"
                + "'layout':{'href':'/publication/p1/layout/l1','entityId':'urn:p1:layout:l1','version':'1'}},"
                + "'_embedded':{'elements':["
                + "{'entityType':'article','entityName':'a1','sortValue':'001','fitToScreen':'false','productIds':['x'],"
                + "'_links':{'self':{'href':'/a1;version=1'},'cardTemplate':{'href':'/ct','entityName':'card'}}},"
                + "{'entityType':'banner','entityName':'b1','tapAction':'webLink','url':'http://example.invalid/',"
                + "'_links':{'self':{'href':'/b1;version=1'}}},"
                + "{'entityType':'unknownThing','_links':{'self':{'href':'/u'}}},"
                + "{'entityType':'view','entityName':'child','_links':{'self':{'href':'/child'}}}]}}"));
        // browsePage wins over self, and of a link array only the "default" entry counts.
        assertEquals("/bp/default", collection.selfHref);
        assertEquals("browsePage", collection.openTo);
        // lateralNavigation false is read into horizontalNavigation.
        assertFalse(collection.horizontalNavigation);
        assertEquals(2, collection.productIds.size());
        // The layout link alone is enough to resolve a layout descriptor with its href.
        assertEquals("/publication/p1/layout/l1", _parser.linkToLayoutDescriptor(collection.links.get("layout")).selfHref);

        List<?> elements = collection.elements.elements;
        // The unknownThing element is left out, so four summaries give three descriptors: article,
        // banner and view, in input order.
        assertEquals(3, elements.size());
        ArticleDescriptor article = (ArticleDescriptor) elements.get(0);
        // Embedded elements are summaries, so the article is a shell.
        assertTrue(article.isShell);
        assertEquals("/a1;version=1", article.selfHref);
        assertEquals("001", article.sortValue);
        // fitToScreen arrives as the string false and is still read as a boolean.
        assertFalse(article.isFitToScreen);
        // The element's productIds array is not kept on the summary, unlike the collection's own
        // productIds above.
        assertNull(article.productIds);
        BannerDescriptor banner = (BannerDescriptor) elements.get(1);
        assertEquals("webLink", banner.tapAction);
        assertEquals("http://example.invalid/", banner.url);
        assertEquals("/child", ((CollectionDescriptor) elements.get(2)).selfHref);
    }

    @Test
    public void elementsPageCarriesItsPagingLinks() throws Exception {
        ElementsDescriptor page = _parser.parseElements(json("{'version':'1','totalNumberOfItems':4,"
                + "'_links':{'next':{'href':'/e/3'},'prev':{'href':'/e/1'}},"
                + "'_embedded':{'elements':[{'entityType':'article','entityName':'a2','_links':{'self':{'href':'/a2'}}}]}}"));
        assertEquals(Integer.valueOf(4), page.totalNumberOfItems);
        assertEquals("/e/3", page.links.get("next").href);
        assertEquals("/e/1", page.links.get("prev").href);
        assertEquals(1, page.elements.size());
    }

    @Test
    public void layoutNamesItsCardTemplatesAndCardSizesAreCells() throws Exception {
        LayoutDescriptor layout = _parser.parseLayout(json("{'entityType':'layout','entityName':'l1','cellsPerLine':3,'cellAspectRatio':1.5,"
                + "'_links':{'self':{'href':'/l1'},'cardTemplates':[{'href':'/ct/a','entityId':'urn:ct:a','name':'a'},{'href':'/ct/b','name':'b'}]}}"));
        assertEquals(Integer.valueOf(3), layout.cellsPerLine);
        // 1.5 is exact in float, so a zero delta is enough.
        assertEquals(1.5f, layout.cellAspectRatio, 0f);
        @SuppressWarnings("unchecked")
        List<CardTemplateDescriptor> templates = (List<CardTemplateDescriptor>) layout.links.get("cardTemplates").otherData.get("cardTemplates");
        assertEquals(2, templates.size());
        assertEquals("a", templates.get(0).name);
        assertEquals("urn:ct:a", templates.get(0).entityId);
        assertEquals("/ct/b", templates.get(1).selfHref);
        // Templates built from link entries are shells, and the second one has no entityId in its
        // link.
        assertTrue(templates.get(1).isShell);

        CardTemplateDescriptor wide = _parser.parseCardTemplate(json("{'entityType':'cardTemplate','entityName':'w','cardWidth':'max-width','cardHeight':2,"
                + "'_links':{'self':{'href':'/ct/w'}}}"));
        // max-width is stored as -1 in place of a cell count, while a number such as 2 stays a
        // count of cells.
        assertEquals(Integer.valueOf(-1), wide.width);
        assertEquals(Integer.valueOf(2), wide.height);
        // Parsed from its own body, the template is not a shell.
        assertFalse(wide.isShell);
        try {
            // wide is neither a number nor max-width; the NumberFormatException leaves the parser
            // unwrapped, unlike the body errors above.
            _parser.parseCardTemplate(json("{'entityType':'cardTemplate','cardWidth':'wide','_links':{'self':{'href':'/ct/x'}}}"));
            fail("a card width must be a number of cells or max-width");
        } catch (NumberFormatException expected) {
            // as the code has it: not wrapped
        }
    }
}
