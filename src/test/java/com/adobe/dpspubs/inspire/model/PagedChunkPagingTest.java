/*
 * Drives a collection's paging against a local copy of the sample content. The first page's
 * next-page link is rewritten to a path that is not served yet. The test then makes that path
 * missing, then truncated, then unreachable, and finally serves a copy of the real second page
 * there. Every model call goes through offMainThread, which runs the work on its own thread while
 * the main looper turns, so operations that post to the main thread can finish. The second test
 * loads the next page straight after the refresh and checks that each element appears once.
 */
package com.adobe.dpspubs.inspire.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Paging a collection's elements (PagedChunk.loadMore through the collection's load-more
 * operation): a page that is missing (404), a malformed page and no network each fail the load
 * with the DistributionException the code reports and leave the chunk as it was; the page once
 * served joins the chunk, which is then complete.
 */
@RunWith(RobolectricTestRunner.class)
public class PagedChunkPagingTest {
    /**
     * Nothing is served at this path until the test writes it, so each failing case is set up by
     * creating or changing one file.
     */
    private static final String NEXT_PAGE = "/publication/p1/view/child/elements/later";

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void loadingTheNextPageAndItsFailures() throws Exception {
        // The first page is rewritten before startServer, so the server only ever serves the
        // rewritten link.
        File served = AppRun.sampleCopy("paging-content");
        File firstPage = new File(served, "edge/publication/p1/view/child/elements/index.json");
        String text = new String(Files.readAllBytes(firstPage.toPath()), StandardCharsets.UTF_8);
        // This check guards the replace below: if the sample's link were different, replace would
        // leave the page unchanged and the next-page assertions would fail later for a less clear
        // reason.
        assertTrue(text.contains("\"/publication/p1/view/child/elements/2\""));
        Files.write(firstPage.toPath(), text.replace("\"/publication/p1/view/child/elements/2\"", "\"" + NEXT_PAGE + "\"").getBytes(StandardCharsets.UTF_8));
        AppRun.startServer(served);

        // The publication, its top stories and their child collection, as the launch syncs them.
        Publication publication = MainApplication.getPublication().getCurrent();
        offMainThread(() -> assertCompleted(publication.refresh()));
        // Each level may be a shell: refreshed refreshes it when needed, and elementNamed picks
        // the named element from its leading chunk, going from top-level content to "top" and then
        // to "child".
        Collection child = offMainThread(() -> refreshed(elementNamed(refreshed(elementNamed(refreshed(publication.getTopLevelContent()), "top")), "child")));
        ISignalingPagedChunk chunk = child.getLeadingChunk();
        // The rewritten link shows the chunk came from the edited first page; one element and an
        // incomplete chunk mean one page is still left to load.
        assertEquals(NEXT_PAGE, chunk.getNextPage());
        assertNull(chunk.getPrevPage());
        assertFalse(chunk.isComplete());
        assertEquals(1, chunk.currentSize());

        // The next-page link is mapped under the served edge folder; the file does not exist yet,
        // so the first load meets a 404.
        File nextPage = new File(served, "edge" + NEXT_PAGE + "/index.json");
        assertLoadFails(child, chunk, ViewerExceptionCode.BAD_RESPONSE, 404);

        // The truncated JSON makes the page present but unparsable, and the failure reports -1 as
        // its response code, unlike the 404 case.
        nextPage.getParentFile().mkdirs();
        Files.write(nextPage.toPath(), "{\"version\":\"1\",\"_embedded\":{\"elements\":[{\"entityType\":".getBytes(StandardCharsets.UTF_8));
        assertLoadFails(child, chunk, ViewerExceptionCode.PARSE_ERROR, -1);

        // The real second page is put in place before the network goes, so the failure that
        // follows can come only from the lost connection, not from the page.
        FileUtils.copyFile(new File(served, "edge/publication/p1/view/child/elements/2/index.json"), nextPage);
        ConnectivityManager connectivity = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that setNetwork can restore this same network afterwards.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        setNetwork(connectivity, null);
        // Both the reported network and the server are taken away, so the load cannot reach the
        // page either way.
        AppRun.takeServerDown();
        assertLoadFails(child, chunk, ViewerExceptionCode.NETWORK_UNAVAILABLE, -1);

        // The network is restored and the server restarted over the same folder, which now holds
        // the real second page.
        setNetwork(connectivity, network);
        AppRun.stopServer();
        AppRun.startServer(served);
        // chunk is reassigned below, so the lambda needs an effectively final copy.
        final ISignalingPagedChunk firstChunk = chunk;
        offMainThread(() -> assertCompleted(child.loadMoreElements(firstChunk, ISignalingPagedChunk.LoadMoreOption.NEXT)));
        // The leading chunk is read again rather than reusing firstChunk, because the assertions
        // target whatever the collection now leads with.
        chunk = child.getLeadingChunk();
        List<String> names = new ArrayList<>();
        for (CollectionElement element : chunk.getElementsClone()) {
            names.add(element.getContentElement().getName());
        }
        // The order is the first page's child1 followed by the second page's child2.
        assertEquals("[child1, child2]", names.toString());
        // No next-page link and a complete chunk: the served second page ends the paging.
        assertNull(chunk.getNextPage());
        assertTrue(chunk.isComplete());
    }

    @Test
    public void aPageLoadedBeforeTheChunkIsReadShowsOnce() throws Exception {
        // Unlike the first test, the sample is served unedited, so the first page links to the
        // real second page.
        AppRun.startServer(AppRun.sampleCopy("paging-content"));
        Publication publication = MainApplication.getPublication().getCurrent();
        offMainThread(() -> assertCompleted(publication.refresh()));
        Collection child = offMainThread(() -> refreshed(elementNamed(refreshed(elementNamed(refreshed(publication.getTopLevelContent()), "top")), "child")));
        // The load runs before the test reads any elements; the assertion below checks that child2
        // is listed once, not twice.
        offMainThread(() -> assertCompleted(child.loadMoreElements(child.getLeadingChunk(), ISignalingPagedChunk.LoadMoreOption.NEXT)));
        List<String> names = new ArrayList<>();
        for (CollectionElement element : child.getLeadingChunk().getElementsClone()) {
            names.add(element.getContentElement().getName());
        }
        assertEquals("[child1, child2]", names.toString());
    }

    /**
     * Starts one NEXT load and waits for it off the main thread. It then checks that the load
     * FAILED with a DistributionException of the given code and response code. It also checks that
     * the chunk still holds its one element and its next-page link, so the next attempt starts
     * from the same state. Any other throwable type makes the cast fail the test.
     */
    private static void assertLoadFails(Collection collection, ISignalingPagedChunk chunk, ViewerExceptionCode code, int responseCode) throws Exception {
        Operation<?> load = offMainThread(() -> {
            Operation<?> started = collection.loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
            // The blocking wait happens in the worker, so the test thread stays free to turn the
            // looper.
            started.waitForCompletion();
            return started;
        });
        assertEquals(OperationState.FAILED, load.getState());
        DistributionException failure = (DistributionException) load.getThrowable();
        assertEquals(code, failure.getErrorCode());
        assertEquals(responseCode, failure.getResponseCode());
        assertEquals(1, chunk.currentSize());
        assertEquals(NEXT_PAGE, chunk.getNextPage());
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to offMainThread.
     */
    private interface Work<T> {
        T run() throws Exception;
    }

    private interface VoidWork {
        void run() throws Exception;
    }

    /**
     * Adapts void work to the value-returning form by returning null.
     */
    private static void offMainThread(VoidWork work) throws Exception {
        offMainThread(() -> {
            work.run();
            return null;
        });
    }

    /** Runs the work on a thread of its own, as the app runs operations, while the main looper turns. */
    private static <T> T offMainThread(Work<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work::run);
        new Thread(task, "test-work").start();
        // Polling in 20 ms looper steps keeps main-thread tasks posted by the work running until
        // the worker ends.
        while (!task.isDone()) {
            AppRun.runFor(20);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /**
     * A null network means none. The broadcast tells the app's listeners about the change, and the
     * 100 ms run lets them handle it.
     */
    private static void setNetwork(ConnectivityManager connectivity, NetworkInfo network) {
        shadowOf(connectivity).setActiveNetworkInfo(network);
        MainApplication.getAppContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.runFor(100);
    }

    private static void assertCompleted(Operation<?> operation) throws Exception {
        operation.waitForCompletion();
        // The failure message is the operation's throwable, so a failed operation shows its cause.
        assertEquals(String.valueOf(operation.getThrowable()), OperationState.COMPLETED, operation.getState());
    }

    /** The collection of the element, refreshed first if it is a shell, as the browse page does. */
    private static Collection refreshed(CollectionElement element) throws Exception {
        Collection collection = (Collection) element.getContentElement();
        if (collection.isShell()) {
            assertCompleted(collection.refresh());
            // Read again from the element, since after the refresh the element may hold a
            // different object than the shell.
            collection = (Collection) element.getContentElement();
        }
        assertFalse(collection.getName(), collection.isShell());
        return collection;
    }

    /**
     * Searches only a clone of the leading chunk, so elements on later pages are not found; a
     * missing name fails with an AssertionError naming the collection.
     */
    private static CollectionElement elementNamed(Collection collection, String name) {
        for (CollectionElement element : collection.getLeadingChunk().getElementsClone()) {
            if (name.equals(element.getContentElement().getName())) {
                return element;
            }
        }
        throw new AssertionError(name + " not in " + collection.getName());
    }
}
