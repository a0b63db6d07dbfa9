package com.adobe.dpspubs.inspire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.standin.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as a launcher tap does, against the content server stand-in: shared by the
 * start (AppStart) and the tests of the jobs.
 */
public final class AppRun {
    private static ContentServer _server;
    private static FileLock _serverLock;

    private AppRun() {
    }

    /**
     * Starts the stand-in on the port the settings name. Builds that run side by side on this
     * machine take turns: each holds a lock file while its server runs.
     */
    public static synchronized ContentServer startServer() throws IOException {
        if (_server == null) {
            File lockFile = new File(System.getProperty("user.home"), ".inspire-content-server.lock");
            _serverLock = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
            _server = new ContentServer(new File(ContentServer.DEFAULT_FOLDER));
            _server.start(ContentServer.DEFAULT_PORT);
        }
        return _server;
    }

    public static synchronized void stopServer() throws IOException {
        if (_server != null) {
            _server.stop();
            _server = null;
            _serverLock.channel().close();
            _serverLock = null;
        }
    }

    /** The launcher intent: MAIN / LAUNCHER to CollectionActivity. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(MainApplication.getAppContext(), CollectionActivity.class.getName());
    }

    public static ActivityController<CollectionActivity> launch() {
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class, launcherIntent()).setup();
        settle(controller.get(), 20000);
        return controller;
    }

    /**
     * Runs the main looper while the app's background work goes on, until the visible text has
     * not changed for a second and a half, or the time is up.
     */
    public static void settle(Activity activity, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        String last = null;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = visibleText(activity.getWindow().getDecorView());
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of every shown TextView under the view, one per line. */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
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

    /** Draws the activity's window into a PNG. */
    public static void screenshot(Activity activity, File out) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
