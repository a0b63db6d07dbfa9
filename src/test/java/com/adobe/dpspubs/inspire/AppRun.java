/*
 * Test helpers that drive the app under Robolectric against a local content server. One static
 * server is shared, and an exclusive lock on a lock file keeps concurrent builds off the port at
 * the same time; startServer, takeServerDown and stopServer manage both. launch builds
 * CollectionActivity from the launcher intent, then settle and runFor pump the main looper with
 * real-time sleeps so that background threads can finish. Other helpers search the view tree for
 * text and cards, copy sample content for tests, answer the opt-in dialog, and dump the visible
 * text plus a PNG screenshot.
 */
package com.adobe.dpspubs.inspire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.browseview.view.ImageCardView;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.standin.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a launcher tap does, against the content server stand-in: shared by the
 * start (AppStart) and the tests of the jobs.
 */
public final class AppRun {
    /**
     * Null while no server runs; it is set and cleared only under the class lock.
     */
    private static ContentServer _server;
    /**
     * Held from the first start until stopServer; closing its channel releases the lock.
     */
    private static FileLock _serverLock;

    private AppRun() {
    }

    /**
     * Starts the stand-in on the port the settings name. Builds that run side by side on this
     * machine take turns: each holds a lock file while its server runs.
     */
    public static synchronized ContentServer startServer() throws IOException {
        return startServer(new File(ContentServer.DEFAULT_FOLDER));
    }

    /** As startServer(), serving another folder (e.g. a test's changed copy of the sample). */
    public static synchronized ContentServer startServer(File folder) throws IOException {
        // A later call returns the running server and ignores the folder passed in.
        if (_server == null) {
            // The lock is taken before the server starts, so this call blocks until no other build
            // holds the lock file.
            lockServerPort();
            _server = new ContentServer(folder);
            _server.start(ContentServer.DEFAULT_PORT);
        }
        return _server;
    }

    /**
     * Stops the server but keeps this build's turn on the port, so that the app meets a server
     * that is down (connection refused) rather than another build's server; stopServer() ends it.
     */
    public static synchronized void takeServerDown() throws IOException {
        // Takes the lock even when no server was running, so the port stays reserved while the
        // server is down.
        lockServerPort();
        if (_server != null) {
            _server.stop();
            _server = null;
        }
    }

    public static synchronized void stopServer() throws IOException {
        if (_server != null) {
            _server.stop();
            _server = null;
        }
        // Closing the channel releases the file lock; the lock file itself stays on disk.
        if (_serverLock != null) {
            _serverLock.channel().close();
            _serverLock = null;
        }
    }

    private static void lockServerPort() throws IOException {
        if (_serverLock == null) {
            // The lock path comes from the inspire.server.lock system property, and falls back to
            // a hidden file in the user's home folder.
            File lockFile = new File(System.getProperty("inspire.server.lock",
                    new File(System.getProperty("user.home"), ".inspire-content-server.lock").getPath()));
            // lock() blocks until the exclusive lock is granted; CREATE makes the file on first
            // use.
            _serverLock = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        }
    }

    /** The launcher intent: MAIN / LAUNCHER to CollectionActivity. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(MainApplication.getAppContext(), CollectionActivity.class.getName());
    }

    public static ActivityController<CollectionActivity> launch() {
        // setup() takes the activity through create, start, resume and visible before the wait
        // begins.
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class, launcherIntent()).setup();
        // Allows up to 20 seconds for the content to appear and stop changing.
        settle(controller.get(), 20000);
        return controller;
    }

    /**
     * Runs the main looper while the app's background work goes on, until the visible text has
     * not changed for a second and a half, or the time is up.
     */
    public static void settle(Activity activity, long maxMillis) {
        // Example: if the text stops changing at 2 s, the loop returns on the first pass after
        // about 3.5 s; if the text keeps changing, the loop ends at maxMillis without an error.
        long end = System.currentTimeMillis() + maxMillis;
        String last = null;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // Idling runs the queued main-thread messages, such as results posted by background
            // threads. The sleep between passes lets those threads make progress in real time.
            shadowOf(Looper.getMainLooper()).idle();
            String text = visibleText(activity.getWindow().getDecorView());
            // The first pass always differs from null, so at least 1.5 s pass before the method
            // returns.
            if (!text.equals(last)) {
                last = text;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 1500) {
                return;
            }
            sleep(50);
        }
    }

    /** Runs the main looper for the given time while background work goes on. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        // A last pass runs any messages posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of every shown TextView under the view, one per line. */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // Gone, invisible or fully transparent views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            // Text that is only whitespace is left out and the rest is trimmed, so the result
            // holds only the shown words.
            if (value != null && value.toString().trim().length() > 0) {
                text.append(value.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    /** The first shown TextView under the view whose text is the given text, or null. */
    public static TextView findText(View view, String text) {
        // Unlike collectText, this does not check alpha, so a fully transparent view can still
        // match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches against the whole trimmed text, not a part of it.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The articles of the top stories collection (the first element of the top level collection), by name. */
    public static Map<String, Article> topArticles() {
        // The casts assume the top level content and its first element are collections; any other
        // shape throws ClassCastException.
        Collection tlc = (Collection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement();
        Collection top = (Collection) tlc.getLeadingChunk().getElementsClone().get(0).getContentElement();
        Map<String, Article> articles = new HashMap<>();
        for (CollectionElement element : top.getLeadingChunk().getElementsClone()) {
            // Elements that are not articles are skipped; if two articles share a name, the later
            // one is kept.
            if (element.getContentElement() instanceof Article) {
                articles.put(element.getContentElement().getName(), (Article) element.getContentElement());
            }
        }
        return articles;
    }

    /** The card under the view whose text holds the title, or null. */
    public static ImageCardView findCard(View view, String title) {
        // Matches a substring of the card's visible text and checks the card before its children.
        // A hidden card has empty visible text, so it never matches.
        if (view instanceof ImageCardView && visibleText(view).contains(title)) {
            return (ImageCardView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageCardView card = findCard(((ViewGroup) view).getChildAt(i), title);
                if (card != null) {
                    return card;
                }
            }
        }
        return null;
    }

    /** A fresh copy of the sample content in the temporary folder, under the name, for a test to publish anew. */
    public static File sampleCopy(String name) throws IOException {
        // The same name reuses the same folder, which copyTree empties first.
        File copy = new File(System.getProperty("java.io.tmpdir"), name);
        copyTree(new File(ContentServer.DEFAULT_FOLDER).toPath(), copy.toPath());
        return copy;
    }

    /** Copies the folder's tree into the other folder, whose own files go first. */
    public static void copyTree(Path from, Path to) throws IOException {
        // Clears the target's existing contents except its root folder, deepest paths first: the
        // reverse order puts a/b/c before a/b, so each folder is empty before it is deleted. This
        // is skipped when the target lies inside the source, where it would delete the files about
        // to be copied.
        if (Files.isDirectory(to) && !to.startsWith(from)) {
            try (Stream<Path> old = Files.walk(to)) {
                old.sorted((a, b) -> b.compareTo(a)).filter(p -> !p.equals(to)).forEach(p -> p.toFile().delete());
            }
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolving the relative path as a string lets the source and the target sit on
                // different file systems.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Files are copied in walk order, which lists each folder before its contents,
                    // so every folder already exists when its files arrive.
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Runs a start class's start method under JUnit, as Robolectric only runs under a JUnit runner, and exits with its result. */
    public static void runStart(Class<?> start) {
        // Only the method named start is run.
        Result result = new JUnitCore().run(Request.method(start, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon main thread running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Answers the analytics opt-in prompt that the first launch shows: allow, or do not allow. */
    public static void answerOptIn(boolean allow) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The title text is checked, so a different alert dialog is never answered in its place.
        if (prompt == null || !prompt.isShowing()
                || findText(prompt.getWindow().getDecorView(), prompt.getContext().getString(R.string.alert_enable_tracking_title)) == null) {
            throw new AssertionError("no analytics opt-in prompt is shown");
        }
        prompt.getButton(allow ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives the app 300 ms to act on the answer.
        runFor(300);
    }

    /** Prints the visible text of the activity and of a dialog shown over it, and writes the screen to the PNG. */
    public static void show(Activity activity, File png) throws IOException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Uses only the latest dialog, and only while it is showing.
        View dialogDecor = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        System.out.println("== visible text");
        System.out.print(visibleText(activity.getWindow().getDecorView()));
        if (dialogDecor != null) {
            System.out.println("== dialog");
            System.out.print(visibleText(dialogDecor));
        }
        screenshot(activity, dialogDecor, png);
        System.out.println("== screen: " + png.getPath());
    }

    /**
     * Draws the activity's window, and the dialog's window (if any) over it, dimmed behind and at
     * the place its gravity gives it (Robolectric lays each window out at the top left), into a PNG.
     */
    private static void screenshot(Activity activity, View dialogDecor, File out) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap has the size of the activity window, so any part of the dialog that falls
        // outside the window is cut off.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialogDecor != null) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) dialogDecor.getLayoutParams();
            // Example: a dimAmount of 0.6 gives alpha 153, a black wash over the activity.
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            Rect place = new Rect();
            // Places the dialog's size inside the window bounds and shifts it by the x and y
            // offsets. Example: CENTER puts a 600-wide dialog in a 1080-wide window at left 240.
            Gravity.apply(params.gravity, dialogDecor.getWidth(), dialogDecor.getHeight(),
                    new Rect(0, 0, decor.getWidth(), decor.getHeight()), params.x, params.y, place);
            canvas.translate(place.left, place.top);
            dialogDecor.draw(canvas);
        }
        // Creates any missing folders on the output path.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see it; the loops here keep
            // going until their time runs out.
            Thread.currentThread().interrupt();
        }
    }
}
