/*
 * Runs CollectionViewUtils, taken from the application graph, on hand-built intents. The tests
 * check which LoadAt it reads from the extras and in what priority, and how a deep link on the
 * project's own scheme becomes a navto string. They also check that a LoadAt parcelled inside an
 * Intent comes back with its type, search text and child target intact. Robolectric supplies
 * working Intent, Uri and Parcel classes for all of this.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;

import com.adobe.dpspubs.inspire.MainApplication;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reading of CollectionActivity's intents: the LoadAt of the extras, and the deep link's navto. */
@RunWith(RobolectricTestRunner.class)
public class CollectionViewUtilsTest {

    /**
     * Taken from the application's object graph rather than built directly, so it carries whatever
     * dependencies the graph supplies.
     */
    private final CollectionViewUtils _utils = MainApplication.getApplication().getApplicationGraph().get(CollectionViewUtils.class);

    @Test
    public void loadAtFromIntentTakesSideloadThenLoadAtThenQueryElseTheTopLevelContent() {
        // the launcher intent has no extras: the top-level content, with no element yet
        LoadAt launch = _utils.getLoadAtFromIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, launch.getType());
        assertEquals(-1, launch.getCollectionElementId().intValue());

        // a search intent's query
        LoadAt search = _utils.getLoadAtFromIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "pdf"));
        assertEquals(LoadAt.Type.LOAD_VIA_SEARCH, search.getType());
        assertEquals("pdf", search.getSearchString());

        // a LoadAt handed over in the extras wins over a query
        LoadAt given = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT, 7);
        Intent withBoth = new Intent().putExtra("load_at", given).putExtra("query", "pdf");
        LoadAt read = _utils.getLoadAtFromIntent(withBoth);
        assertEquals(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT, read.getType());
        assertEquals(7, read.getCollectionElementId().intValue());

        // a sideload folder wins over both
        LoadAt sideload = _utils.getLoadAtFromIntent(new Intent(withBoth).putExtra("sideload_dir", "/sdcard/articles"));
        assertEquals(LoadAt.Type.LOAD_VIA_SIDELOADING, sideload.getType());
        // getSideloadDirs returns a list, and a single sideload_dir extra yields a one-element
        // list holding that path unchanged.
        assertEquals(Arrays.asList("/sdcard/articles"), sideload.getSideloadDirs());

        // extras that name none of them fall back to the top-level content
        assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, _utils.getLoadAtFromIntent(new Intent().putExtra("other", 1)).getType());
    }

    @Test
    public void deepLinksOfThisProjectBecomeNavtoLinks() {
        // an article, a collection, and both; a ";version" parameter is dropped
        assertEquals("navto://article/pdf1", navTo("dps.p1://open?entityRef=publication/p1/article/pdf1"));
        // A leading slash on the viewRef path and a ;version suffix are both tolerated, and only
        // the last segment, the view name, reaches the navto link.
        assertEquals("navto://collection/child", navTo("dps.p1://open?viewRef=/publication/p1/view/child;version=3"));
        // When both references are present, the result nests the article under the collection. The
        // article name comes from entityRef and the collection name from viewRef.
        assertEquals("navto://collection/child/article/child1",
                navTo("dps.p1://open?entityRef=publication/p1/article/child1;version=2&viewRef=publication/p1/view/child"));

        // another project's reference, the wrong entity type, a malformed path, another scheme and an opaque link are ignored
        assertNull(navTo("dps.p1://open?entityRef=publication/other/article/pdf1"));
        assertNull(navTo("dps.p1://open?entityRef=publication/p1/view/pdf1"));
        assertNull(navTo("dps.p1://open?entityRef=publication/p1/article"));
        // An unusable entityRef does not void the whole link, because the viewRef still produces a
        // collection-only navto.
        assertEquals("navto://collection/child", navTo("dps.p1://open?entityRef=publication/p1/article/x/y&viewRef=publication/p1/view/child"));
        assertNull(navTo("http://example.invalid/?entityRef=publication/p1/article/pdf1"));
        // With no // after the scheme the Uri is opaque, and the expected result is null rather
        // than a reading of the query part.
        assertNull(navTo("dps.p1:?entityRef=publication/p1/article/pdf1"));
        assertNull(_utils.getNavToFromIntent(new Intent(Intent.ACTION_MAIN)));
        assertNull(_utils.getNavToFromIntent(null));
    }

    /**
     * Wraps the string in an ACTION_VIEW intent with the parsed Uri as its data.
     */
    private String navTo(String uri) {
        return _utils.getNavToFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void loadAtSurvivesTheIntentsSerialization() {
        LoadAt.Target child = new LoadAt.ArticleTarget("pdf1", "2");
        LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT, "pdf", child);
        Intent intent = new Intent().putExtra("load_at", loadAt);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Writing the whole Intent to a Parcel and reading it back through Intent.CREATOR forces
        // LoadAt through its Parcelable code. An in-memory putExtra and get would hand back the
        // same object without doing that.
        intent.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 after writing, or createFromParcel would start at
        // the end of the data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        LoadAt read = _utils.getLoadAtFromIntent(copy);
        assertEquals(LoadAt.Type.LOAD_VIA_SEARCH_RESULT, read.getType());
        assertEquals("pdf", read.getSearchString());
        assertEquals("pdf1", read.getChildTarget().name);
        assertEquals("2", ((LoadAt.ArticleTarget) read.getChildTarget()).fragment);
        // assertSame on the class proves the child target is rebuilt as an ArticleTarget, not as
        // the base Target type.
        assertSame(LoadAt.ArticleTarget.class, read.getChildTarget().getClass());
    }
}
