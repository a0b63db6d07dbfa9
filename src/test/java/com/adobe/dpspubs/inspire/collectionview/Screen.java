/*
 * Drives the browse UI under Robolectric as a user would: it waits for what the screen shows,
 * finds views by their visible text and sends touches and keys. waitFor alternates drawing a frame
 * and pass(), which sleeps for real time so background threads progress and then idles the main
 * looper by the same span, so posted work, animations and frame-driven scrolling all advance.
 * Lookups go through find(), which prunes invisible or transparent subtrees and keeps only views
 * that overlap the window, so text, card and textView report just what a user could see.
 * freshProcess must be called at the start of each test, before the activity is built.
 */
package com.adobe.dpspubs.inspire.collectionview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.browseview.view.ImageCardView;
import com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a user sees and does on the activity's screen, for the browse UI's tests: the text shown
 * on screen (views scrolled off it, such as the pager's neighbour pages, do not count), the card
 * of a title, swipes, the back key and the toolbar's navigation button.
 */
public final class Screen {

    private Screen() {
    }

    /**
     * Clears what CollectionViewController keeps per process (the application-level start-up run
     * and the restore of purchases are asked for once a process) and the database the process keeps open (OrmLite's helper, and
     * the DAO each stored class keeps with its cache of objects), as a new process would have
     * them: Robolectric gives each test a new application and data folder but keeps the statics
     * of the earlier tests in the same JVM, so a test would otherwise read an earlier test's data.
     */
    public static void freshProcess() {
        // A renamed or removed field raises NoSuchFieldException, which becomes an AssertionError
        // so the test fails at once instead of sharing state.
        try {
            for (String name : new String[] {"_hasInitialApplicationRunnableBeenRequested", "_hasInitialApplicationRunnableCompleted"}) {
                java.lang.reflect.Field field = com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewController.class.getDeclaredField(name);
                field.setAccessible(true);
                // The fields are static, so null is passed as the instance.
                field.setBoolean(null, false);
            }
            // a new process restores purchases at its first collection load
            Field restore = com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewController.class.getDeclaredField("_needsRestorePurchases");
            restore.setAccessible(true);
            ((java.util.concurrent.atomic.AtomicBoolean) restore.get(null)).set(true);
            // Dropping the helper OpenHelperManager holds makes its next request build a new one
            // on the new application's data folder.
            OpenHelperManager.setHelper(null);
            Field helpers = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
            helpers.setAccessible(true);
            ((AtomicInteger) helpers.get(null)).set(0);
            // the stored classes, as the OrmLite configuration lists them
            String config = new String(Files.readAllBytes(Paths.get("src/main/res/raw/ormlite_config.txt")), StandardCharsets.UTF_8);
            // (?m) makes ^ and $ match at each line, so a line "dataClass=a.b.C" gives "a.b.C" in
            // group 1.
            Matcher dataClass = Pattern.compile("(?m)^dataClass=(\\S+)$").matcher(config);
            while (dataClass.find()) {
                // Every listed class must declare a static _dao; nulling it drops the DAO and its
                // object cache, so the next use builds both again.
                Field dao = Class.forName(dataClass.group(1)).getDeclaredField("_dao");
                dao.setAccessible(true);
                dao.set(null, null);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Something the test waits to see. */
    interface Condition {
        /**
         * Polled on the main thread before every pass and once at the deadline check, so it may
         * act (LaunchTest taps retry in it) as well as test.
         */
        boolean holds();
    }

    /**
     * Runs the main looper while the app's background work goes on until the condition holds, then
     * a little longer for the screen to settle; fails after the time given. The window is drawn
     * between the passes, as the display draws its frames.
     */
    static void waitFor(Activity activity, String what, long maxMillis, Condition condition) {
        // The deadline is wall-clock time, while pass() moves both the real clock and the looper
        // clock by the same amount.
        long end = System.currentTimeMillis() + maxMillis;
        // The condition is checked before any pass, so one that already holds goes straight to the
        // settling passes.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // The message lists the on-screen text, so a timeout shows what the user would
                // have seen.
                throw new AssertionError("no " + what + " after " + maxMillis + " ms; the screen shows:\n" + text(activity));
            }
            drawFrame(activity);
            pass(50);
        }
        // Six more frames and passes let 300 ms of both clocks run, so animations started by the
        // change that met the condition can end.
        for (int i = 0; i < 6; i++) {
            drawFrame(activity);
            pass(50);
        }
    }

    /**
     * One bitmap is reused across frames and replaced only when the window's size changes, so each
     * frame does not allocate.
     */
    private static Bitmap _frame;

    /**
     * Draws the activity's window once at the clock's time, as the display does for a frame:
     * Robolectric draws nothing by itself, and what moves on as it is drawn (a drawer or a scroll
     * settling, a view animation such as the pull-to-refresh spinner's) would otherwise stand still.
     */
    static void drawFrame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size, and Bitmap.createBitmap rejects zero
        // dimensions, so no frame is drawn until layout.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        try {
            // the frame's time, which view animations read through View.getDrawingTime()
            Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
            attachInfoField.setAccessible(true);
            Object attachInfo = attachInfoField.get(decor);
            // mAttachInfo is null while the decor is detached; then the time is left alone and the
            // window is drawn anyway.
            if (attachInfo != null) {
                Field drawingTime = attachInfo.getClass().getDeclaredField("mDrawingTime");
                drawingTime.setAccessible(true);
                // SystemClock.uptimeMillis follows the looper clock pass() moves on, so each
                // frame's drawing time advances with it.
                drawingTime.setLong(attachInfo, SystemClock.uptimeMillis());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (_frame == null || _frame.getWidth() != decor.getWidth() || _frame.getHeight() != decor.getHeight()) {
            _frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // The drawn pixels are never read; drawing is only for the animation and scroll steps it
        // runs.
        decor.draw(new Canvas(_frame));
    }

    /**
     * Lets the time pass for the app: its background work runs on, and the main looper's clock
     * moves on so that what is due on it (frames, animations, delayed posts) runs.
     */
    public static void pass(long millis) {
        try {
            // A real sleep, not only the looper clock, because the app's background threads run on
            // real time.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the looper still idles for the full span.
            Thread.currentThread().interrupt();
        }
        // idleFor runs every main-looper task that falls due within the span, delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until the text is on the screen. */
    static void waitForText(final Activity activity, final String value, long maxMillis) {
        waitFor(activity, "\"" + value + "\"", maxMillis, new Condition() {
            @Override
            public boolean holds() {
                return textView(activity, value) != null;
            }
        });
    }

    /** The text of the shown TextViews that lie on the screen, one per line. */
    static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (TextView view : find(activity.getWindow().getDecorView(), TextView.class)) {
            CharSequence value = view.getText();
            // Blank texts are skipped and values are trimmed, so "  Title " gives the line
            // "Title".
            if (value != null && value.toString().trim().length() > 0) {
                text.append(value.toString().trim()).append('\n');
            }
        }
        return text.toString();
    }

    /** The shown views of the type that lie on the screen, in drawing order. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // An invisible or fully transparent view ends the walk for its whole subtree, whatever its
        // children's own visibility.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        // The on-screen test applies only to matching views; an off-screen group is still walked,
        // so each child is tested on its own position.
        if (type.isInstance(view) && onScreen(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    private static boolean onScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        View root = view.getRootView();
        // The view must have a size and overlap the root: with a root 1000 wide, a pager page at x
        // = 1000 fails the first bound, and one at x = -1000 of width 1000 fails the second.
        return view.getWidth() > 0 && view.getHeight() > 0 && location[0] < root.getWidth() && location[0] + view.getWidth() > 0
                && location[1] < root.getHeight() && location[1] + view.getHeight() > 0;
    }

    /** The card on screen whose text holds the title, or null. */
    static ImageCardView card(Activity activity, String title) {
        // Cards are visited in drawing order and the first whose shown TextView matches exactly
        // wins; a title that is only part of a text does not match.
        for (ImageCardView card : find(activity.getWindow().getDecorView(), ImageCardView.class)) {
            for (TextView text : find(card, TextView.class)) {
                if (title.contentEquals(text.getText())) {
                    return card;
                }
            }
        }
        return null;
    }

    /** The shown TextView on screen with exactly this text, or null. */
    static TextView textView(Activity activity, String value) {
        for (TextView text : find(activity.getWindow().getDecorView(), TextView.class)) {
            // contentEquals needs the whole text to match, so a longer text that contains the
            // value is not found.
            if (value.contentEquals(text.getText())) {
                return text;
            }
        }
        return null;
    }

    /** The toolbar's title. */
    static CharSequence title(Activity activity) {
        // The cast fails if R.id.toolbar is not a support Toolbar, and the title may be null when
        // none is set.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    /** A finger moving across the screen from one point to another in 60 ms. */
    public static void swipe(Activity activity, float x1, float y1, float x2, float y2) {
        // All events share this down time, and their event times run 0, 10, … 50, 60 ms after it.
        long start = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            // The moves step a fifth of the way each: from x = 900 to x = 100 they land at 740,
            // 580, 420, 260 and 100, so the last move already reaches the end point before the up.
            activity.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** A swipe from right to left across the middle of the screen: to the next page. */
    static void swipeToNext(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The swipe runs from 90% to 10% of the width at 60% of the height, a long horizontal
        // stroke that stays clear of the toolbar.
        swipe(activity, root.getWidth() * 0.9f, root.getHeight() * 0.6f, root.getWidth() * 0.1f, root.getHeight() * 0.6f);
    }

    /** The back key, pressed and let go. */
    static void pressBack(Activity activity) {
        // Both the down and up are sent, since back handling may act on either one.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A tap on the toolbar's navigation button (the drawer toggle, or up). */
    static void tapToolbarNavigation(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The first ImageButton child in child order is taken as the navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no navigation button on the toolbar");
    }
}
