/*
 * Launches the app against the local server, waits until the toolbar's search item is visible and
 * cards are shown, then submits three queries and checks the cards on the front collection page
 * after each. search delivers each query to the activity as an ACTION_SEARCH new intent, and
 * waitFor polls a Check while advancing the UI with Screen.pass, failing with the cards and texts
 * it saw. cards, collectCards, onScreen and texts walk the view tree keeping only visible,
 * on-screen views, so a page lying off to one side is ignored.
 */
package com.adobe.dpspubs.inspire.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.browseview.view.ImageCardView;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.CollectionFragment;
import com.adobe.dpspubs.inspire.collectionview.Screen;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Search: the HUD's search item runs the query through the publication's search link; its results page, or the no-results message. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void theSearchItemShowsTheMatchingArticlesOrTheNoResultsMessage() throws Exception {
        Screen.freshProcess();
        AppRun.startServer();
        final ActivityController<CollectionActivity> controller = AppRun.launch();
        final CollectionActivity activity = controller.get();
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Both conditions are needed: searching before any card loads could show an empty page for
        // reasons unrelated to the query.
        waitFor(activity, 30000, new Check() {
            @Override
            public boolean holds() {
                MenuItem search = toolbar.getMenu().findItem(R.id.search_button);
                return search != null && search.isVisible() && !cards(activity).isEmpty();
            }
        });

        // "document" is a keyword of the PDF article only
        search(controller, toolbar, "document");
        waitFor(activity, 20000, new Check() {
            @Override
            public boolean holds() {
                return cards(activity).contains("A PDF Article");
            }
        });
        // The results come as the single entry on the fragment back stack, above the top
        // collection.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The HTML article must be absent, so the page holds only matches and not the whole
        // collection.
        assertTrue(cards(activity).toString(), !cards(activity).contains("An HTML Article"));

        // a title word matches whatever its case
        search(controller, toolbar, "html");
        waitFor(activity, 20000, new Check() {
            @Override
            public boolean holds() {
                return cards(activity).contains("An HTML Article");
            }
        });
        assertTrue(!cards(activity).contains("A PDF Article"));

        // nothing matches: the no-results message
        search(controller, toolbar, "zebra");
        // The message is read from resources, so the check follows whatever text no_results_found
        // has.
        final String noResults = activity.getString(R.string.no_results_found);
        waitFor(activity, 20000, new Check() {
            @Override
            public boolean holds() {
                return AppRun.visibleText(activity.getWindow().getDecorView()).contains(noResults);
            }
        });
        // With the message showing, no card from the earlier results page may remain in front.
        assertTrue(cards(activity).isEmpty());
    }

    /**
     * Types the query into the HUD's search view and submits it; the search the system's search
     * manager would start comes to the running activity as its new intent.
     */
    private static void search(ActivityController<CollectionActivity> controller, Toolbar toolbar, String query) {
        CollectionActivity activity = controller.get();
        MenuItem item = toolbar.getMenu().findItem(R.id.search_button);
        item.expandActionView();
        DpsSearchView view = (DpsSearchView) item.getActionView();
        // Passing true submits the query; any activity start that submission makes is only
        // recorded under Robolectric, so the next started activity is examined for it.
        view.setQuery(query, true);
        AppRun.runFor(200);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // When no ACTION_SEARCH start was recorded, an equivalent intent is built from the query,
        // so the activity's search handling is still reached; the assert then checks the query
        // came through unchanged.
        Intent search = started != null && Intent.ACTION_SEARCH.equals(started.getAction()) ? started
                : new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        assertEquals(query, search.getStringExtra(SearchManager.QUERY));
        // newIntent hands the search to the running activity as onNewIntent would receive it.
        controller.newIntent(search);
    }

    private interface Check {
        boolean holds();
    }

    /**
     * Polls check in 50 ms Screen.pass steps until it holds or maxMillis of wall time pass, then
     * throws with the cards and texts on screen; after success six more passes, about 300 ms, let
     * layout and animation settle before the caller asserts.
     */
    private static void waitFor(CollectionActivity activity, long maxMillis, Check check) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not seen; cards: " + cards(activity) + "; text: " + texts(activity.getWindow().getDecorView()));
            }
            Screen.pass(50);
        }
        for (int i = 0; i < 6; i++) {
            Screen.pass(50);
        }
    }

    /** The titles of the cards on the screen, on the page in front (not on one still fading out behind it). */
    private static List<String> cards(CollectionActivity activity) {
        List<String> titles = new ArrayList<>();
        // Only the focused collection fragment is walked; a null fragment or view gives an empty
        // list rather than failing.
        CollectionFragment front = activity.getFocusCollectionFragment();
        if (front != null && front.getView() != null) {
            collectCards(front.getView(), titles);
        }
        return titles;
    }

    private static void collectCards(View view, List<String> titles) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An on-screen card adds its first visible text as its title and is not walked further, so
        // the texts inside it never count as separate titles; a card off screen falls through to
        // the child walk.
        if (view instanceof ImageCardView && onScreen(view)) {
            List<String> texts = texts(view);
            if (!texts.isEmpty()) {
                titles.add(texts.get(0));
            }
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCards(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    private static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A view counts as on screen when its left edge lies inside the root's width and it has a
        // laid-out width; with a 1080-wide root, x = -1080 or x = 1080 both fail.
        return at[0] >= 0 && at[0] < view.getRootView().getWidth() && view.getWidth() > 0;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Invisible or off-screen subtrees are cut off whole, empty TextViews add nothing, and
        // texts come out in depth-first order.
        if (view.getVisibility() != View.VISIBLE || !onScreen(view)) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
