/*
 * Helpers for tests that drive the app's screens under Robolectric: they let time pass and find
 * views by their visible text. pass is the base step, sleeping in real time for background threads
 * and then moving the main looper on by the same amount. settle and waitForText loop over pass and
 * read the decor view's text through AppRun, while drawerItem and card look up the view to tap.
 */
package com.adobe.dpspubs.inspire.entitlement;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.browseview.view.ImageCardView;

import java.time.Duration;

/** What the tests of sign-in, paywall and metering tap and wait for on the app's screens. */
public final class EntitlementScreens {

    private EntitlementScreens() {
    }

    /**
     * Lets time pass for the app: its background work runs on and the main looper's clock moves
     * on, so that delayed posts and animations run.
     */
    public static void pass(long millis) {
        // The bound is wall-clock time, so a positive millis runs at least one 20 ms step, and
        // zero or a negative value runs none.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                // Real sleep gives threads off the main looper time to work. The looper's clock is
                // then moved on by the same 20 ms, since it only advances through idleFor.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag but keeps looping until the time is up.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** As pass, until the activity's text has stayed the same for a second, or the time is up. */
    public static void settle(Activity activity, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        String last = null;
        // last starts as null, so the first read always counts as a change. The text then has to
        // stay unchanged for more than a second across 50 ms passes.
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            pass(50);
            String text = AppRun.visibleText(activity.getWindow().getDecorView());
            if (!text.equals(last)) {
                last = text;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 1000) {
                // This is the only early return. When maxMillis runs out the method returns
                // without failing, so callers must check the screen themselves.
                return;
            }
        }
    }

    /** Lets time pass until a view shows the text; fails after the time given. */
    public static View waitForText(Activity activity, String text, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        View found;
        // Searches before passing any time, so a view already showing the text is returned at
        // once. The deadline is only checked after a miss.
        while ((found = AppRun.findText(activity.getWindow().getDecorView(), text)) == null) {
            if (System.currentTimeMillis() > end) {
                // The message includes the whole visible text, to show what the screen had
                // instead.
                throw new AssertionError("no \"" + text + "\" after " + maxMillis + " ms; the screen shows:\n"
                        + AppRun.visibleText(activity.getWindow().getDecorView()));
            }
            pass(50);
        }
        return found;
    }

    /**
     * The drawer's item with this text. It is tapped where the drawer list holds it: the
     * toolbar's navigation button does not open the drawer under Robolectric yet.
     */
    public static View drawerItem(Activity activity, String text) {
        // The search is limited to drawer_list, so the same text elsewhere on the screen is never
        // returned.
        View item = AppRun.findText(activity.findViewById(R.id.drawer_list), text);
        assertNotNull("the drawer has the item " + text, item);
        return item;
    }

    /** The card that shows this title. */
    public static View card(Activity activity, String title) {
        View text = AppRun.findText(activity.getWindow().getDecorView(), title);
        assertNotNull("a card shows " + title, text);
        ViewParent parent = text.getParent();
        // Walks up from the title's view to the nearest ImageCardView ancestor. A title outside
        // any card ends at null and fails the assertion below.
        while (parent != null && !(parent instanceof ImageCardView)) {
            parent = parent.getParent();
        }
        assertNotNull(title + " is on a card", parent);
        return (View) parent;
    }
}
