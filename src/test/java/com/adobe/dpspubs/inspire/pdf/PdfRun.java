/*
 * Static helpers for the PDF article tests. openCard swipes the browse page until a titled card
 * lies in the middle of the window and taps it. pageViews collects the PdfAssetView instances on
 * screen, sorted by their top in the window. tapPage converts a point in page units to window
 * pixels before tapping it. Each gesture is followed by AppRun.settle or runFor, so the caller's
 * next lookup sees its result.
 */
package com.adobe.dpspubs.inspire.pdf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.content.PdfAssetView;
import com.adobe.dpspubs.inspire.content.Touch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * For the tests of the PDF articles: opens an article from its card on the browse page, lists
 * the shown PDF page views top to bottom, and reads the PDF library the app's graph holds.
 */
public final class PdfRun {

    /**
     * Private, so the class is used only through its static methods.
     */
    private PdfRun() {
    }

    /** Scrolls the browse page until the card with the title is on screen, then taps it. */
    public static void openCard(Activity activity, String title) {
        final View decor = activity.getWindow().getDecorView();
        // At most eight swipes. If the card is still not in place after that, an AssertionError
        // names the title.
        for (int i = 0; i < 8; i++) {
            final TextView card = AppRun.findText(decor, title);
            if (card != null) {
                final int[] location = new int[2];
                card.getLocationInWindow(location);
                // below the toolbar and above the bottom of the window
                if (location[1] > decor.getHeight() / 5 && location[1] + card.getHeight() < decor.getHeight() * 4 / 5) {
                    Touch.tap(card);
                    AppRun.settle(activity, 15000);
                    return;
                }
            }
            // Swipes upward from three quarters to one third of the height in 300 ms, a drag of
            // five twelfths of the window; for a 1200 px window that is from 900 to 400.
            Touch.swipe(activity, decor.getWidth() / 2, decor.getHeight() * 3 / 4, decor.getWidth() / 2, decor.getHeight() / 3, 300);
            AppRun.settle(activity, 3000);
        }
        throw new AssertionError("no card on the browse page: " + title);
    }

    /** The shown PDF page views (one per sub-page), from the top of the article down. */
    public static List<PdfAssetView> pageViews(Activity activity) {
        final List<PdfAssetView> views = new ArrayList<PdfAssetView>();
        for (PdfAssetView view : Touch.find(activity.getWindow().getDecorView(), PdfAssetView.class)) {
            // isShown drops views that are attached but hidden, so only pages on screen are
            // counted.
            if (view.isShown()) {
                views.add(view);
            }
        }
        Collections.sort(views, new Comparator<PdfAssetView>() {
            @Override
            public int compare(PdfAssetView a, PdfAssetView b) {
                // Comparing the window tops orders the views from the top of the article down.
                return Integer.compare(top(a), top(b));
            }
        });
        return views;
    }

    /** The view's top in window coordinates. */
    public static int top(View view) {
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }

    /** A tap at a point of a PDF page given in page units, on the view that shows that part. */
    public static void tapPage(View pageView, float pageWidth, float x, float y) {
        // Pixels per page unit. For example, a 1224 px wide view of a 612 unit wide page gives 2,
        // so page point (100, 50) is tapped 200 px right of and 100 px below the view's window
        // origin.
        final float scale = pageView.getWidth() / pageWidth;
        final int[] location = new int[2];
        pageView.getLocationInWindow(location);
        Touch.tap((Activity) pageView.getContext(), location[0] + x * scale, location[1] + y * scale);
        // Half a second lets the tap's handling run before the caller checks its effect.
        AppRun.runFor(500);
    }

    /**
     * Looks the library up through the graph's PdfManager on every call.
     */
    public static PdfLibrary library() {
        return MainApplication.getApplication().getApplicationGraph().get(PdfManager.class).getPdfLibrary();
    }
}
