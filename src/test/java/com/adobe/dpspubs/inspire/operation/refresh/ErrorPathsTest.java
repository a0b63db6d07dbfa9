/*
 * Launches the app against a served sample whose publication file is removed. It tries four times:
 * with no network and the server down, then online with the file missing, then with a truncated
 * body, and finally with the original bytes restored. At each failing step, assertShowsFailure
 * checks the splash screen. refreshFailure then repeats the publication refresh off the main
 * thread to read the exception it ends with. Connectivity changes go through the Robolectric
 * shadow plus a broadcast, and the retry button with settle drives each new attempt.
 */
package com.adobe.dpspubs.inspire.operation.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Error paths of the first launch: with no network, then with the publication missing
 * (404), then malformed, the app stays on its splash with the failure message and a retry
 * button, and the publication refresh ends in the error the code reports (the connection
 * failure, DistributionException BAD_RESPONSE 404, the parse error); coming back online and the
 * retry button try again, and once the publication is served the browse page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void noNetworkA404AndAMalformedBodyEndInTheReportedErrors() throws Exception {
        File served = AppRun.sampleCopy("error-paths-content");
        File publicationFile = new File(served, "edge/publication/p1/index.json");
        // The original bytes are kept in memory so the last step can restore exactly what the
        // sample served.
        byte[] publicationJson = Files.readAllBytes(publicationFile.toPath());
        publicationFile.delete();

        ConnectivityManager connectivity = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Both the reported network and the server are removed before launch, so the first launch
        // cannot connect.
        setNetwork(connectivity, null);
        AppRun.takeServerDown();
        CollectionActivity activity = AppRun.launch().get();
        View screen = activity.getWindow().getDecorView();
        assertShowsFailure(screen);
        // A connection failure comes through as an IOException, not a DistributionException.
        assertTrue(refreshFailure() instanceof IOException);

        // Back online, the app tries again and meets the 404.
        AppRun.stopServer();
        // The server is up before the connectivity broadcast, so the attempt that follows reaches
        // it and meets the missing file.
        AppRun.startServer(served);
        setNetwork(connectivity, network);
        AppRun.settle(activity, 10000);
        assertShowsFailure(screen);
        DistributionException notFound = (DistributionException) refreshFailure();
        assertEquals(ViewerExceptionCode.BAD_RESPONSE, notFound.getErrorCode());
        assertEquals(404, notFound.getResponseCode());

        // A body cut off mid-object: the server answers, but parsing fails.
        Files.write(publicationFile.toPath(), "{\"entityType\":\"publication\",\"_links\":{".getBytes(StandardCharsets.UTF_8));
        retry(activity);
        assertShowsFailure(screen);
        assertTrue(refreshFailure() instanceof EntityDeliveryServiceParserException);

        Files.write(publicationFile.toPath(), publicationJson);
        retry(activity);
        // With the file restored, the retry reaches the browse page, found by a card's title; the
        // message lists the visible text.
        assertNotNull(AppRun.visibleText(screen), AppRun.findText(screen, "An HTML Article"));
    }

    /**
     * The failure text, the visible retry button and the still-shell publication together show
     * that the launch stopped before any content loaded.
     */
    private static void assertShowsFailure(View screen) {
        assertNotNull(AppRun.visibleText(screen), AppRun.findText(screen, MainApplication.getResourceString(R.string.download_failed)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.splash_screen_retry_button).getVisibility());
        assertTrue(MainApplication.getPublication().getCurrent().isShell());
    }

    private static void retry(CollectionActivity activity) {
        activity.findViewById(R.id.splash_screen_retry_button).performClick();
        // Runs the activity for up to 15 s so the new attempt ends before the next check.
        AppRun.settle(activity, 15000);
    }

    /** The failure of the publication refresh the launch makes, made again now. */
    private static Throwable refreshFailure() throws Exception {
        final Publication publication = MainApplication.getPublication().getCurrent();
        // The refresh and its wait run on a worker thread while this thread turns the looper in 20
        // ms steps, so the refresh's main-thread work can go on.
        FutureTask<EntityRefreshOperation> task = new FutureTask<>(() -> {
            EntityRefreshOperation refresh = publication.refresh();
            refresh.waitForCompletion();
            return refresh;
        });
        new Thread(task, "test-refresh").start();
        while (!task.isDone()) {
            AppRun.runFor(20);
        }
        // get() does not block, since isDone is already true; an exception inside the worker would
        // come out as an ExecutionException.
        EntityRefreshOperation refresh = task.get();
        assertEquals(OperationState.FAILED, refresh.getState());
        return refresh.getThrowable();
    }

    private static void setNetwork(ConnectivityManager connectivity, NetworkInfo network) {
        // A null network means none; the broadcast and the 100 ms run let the app react to the
        // change.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        MainApplication.getAppContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.runFor(100);
    }
}
