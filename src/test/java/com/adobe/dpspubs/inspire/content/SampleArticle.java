/*
 * Helpers that put the fixed-layout sample article on screen and act on it. open taps the
 * article's card, waits for the app to settle, picks the page scroller in view, and turns it back
 * to the first page. overlayAt finds an overlay view by its layout margins among the scroller's
 * children. nextPage and open both turn pages with the same slow drag along the foot of the pages,
 * so no overlay takes the touch and no fling carries past the page.
 */
package com.adobe.dpspubs.inspire.content;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dpspubs.inspire.AppRun;

/**
 * The fixed-layout sample article ("A Fixed Layout Article", stubs/content-server/edge/content/fixed1)
 * in the running app: opening it from its card, finding its overlays, turning its pages.
 */
public final class SampleArticle {

    private SampleArticle() {
    }

    /**
     * Taps the article's card on the browse page and returns the ScrollView2D of pages on screen
     * (the articles beside it in the collection have theirs off screen), turned back to the first
     * page if the article opened where an earlier reading left it.
     */
    public static ScrollView2D open(Activity activity) {
        // The 15000 passed to settle bounds the wait for the article to load after the tap.
        Touch.tap(AppRun.findText(activity.getWindow().getDecorView(), "A Fixed Layout Article"));
        AppRun.settle(activity, 15000);
        final int[] location = new int[2];
        // Neighbouring articles also hold ScrollView2Ds, so a scroller is chosen only if it holds
        // a CrossfadeView page and its left edge lies within the window's width.
        for (ScrollView2D scrollView : Touch.find(activity.getWindow().getDecorView(), ScrollView2D.class)) {
            final ViewGroup content = scrollView.getContentView();
            scrollView.getLocationInWindow(location);
            for (int i = 0; i < content.getChildCount(); i++) {
                if (content.getChildAt(i) instanceof CrossfadeView && location[0] >= 0
                        && location[0] < activity.getWindow().getDecorView().getWidth()) {
                    // Turns back one page at a time until the scroll is 0, because the article may
                    // reopen at the page where it was last left.
                    while (scrollView.getScrollX() > 0) {
                        turnPage(scrollView, -1);
                    }
                    return scrollView;
                }
            }
        }
        // Null when no scroller in view holds pages, so callers check for it.
        return null;
    }

    /**
     * The view of the overlay placed at the given unscaled bounds on the pages (a page's overlays
     * are offset by the page widths before it).
     */
    public static View overlayAt(ScrollView2D pages, int left, int top) {
        final ViewGroup content = pages.getContentView();
        for (int i = 0; i < content.getChildCount(); i++) {
            final View child = content.getChildAt(i);
            // Only children whose layout params carry margins can be placed by them; others are
            // passed over.
            if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                // Pages are skipped so that a page whose margins match the given bounds is not
                // returned in place of an overlay.
                if (params.leftMargin == left && params.topMargin == top && !(child instanceof CrossfadeView)) {
                    return child;
                }
            }
        }
        return null;
    }

    /** Swipes the pages on to the next one, along their foot where no overlay is, and lets them come to rest. */
    public static void nextPage(ScrollView2D pages) {
        turnPage(pages, 1);
    }

    /**
     * A slow drag over most of a page: the pages come to rest on the next one without a fling
     * that could carry on into the articles beside this one.
     */
    private static void turnPage(ScrollView2D pages, int direction) {
        final int[] centre = Touch.centre(pages);
        // Ten pixels above the bottom edge of the pages.
        final int foot = centre[1] + pages.getHeight() / 2 - 10;
        // Each side gets 30 percent of the width, so the drag covers 60 percent. For a 1000 px
        // width and direction 1 it runs from centre+300 to centre-300; direction -1 reverses it.
        final int half = pages.getWidth() * 3 / 10;
        // At 800 ms the drag is slow enough that lifting the finger gives no fling, and it passes
        // half a page, so the pages settle on the neighbouring page.
        Touch.swipe((Activity) pages.getContext(), centre[0] + half * direction, foot, centre[0] - half * direction, foot, 800);
        Touch.idle(1000);
        // After the looper clock moves on, the app gets a further 500 ms, so the new page's
        // content is loaded before the caller reads it.
        AppRun.runFor(500);
    }
}
