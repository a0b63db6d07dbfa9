/*
 * Checks pinning below the UI level. It covers which DistributionExceptions
 * PinUtils.isRecoverableException treats as retryable. It also covers how the pin-state operations
 * from OperationFactory change a collection's pin state, and whether DatabaseUtils then lists the
 * collection as having one. All helpers come from the application's Dagger graph. The state test
 * walks one collection through a fixed order of steps, and each step builds on the state the
 * previous one left.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.FilteredCollection.PinState;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.ExceptionUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import dagger.ObjectGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The rules pinning rests on: which download failures PinUtils retries rather than marks pinned-with-error, and the pin states the pin steps move a collection through and store. */
@RunWith(RobolectricTestRunner.class)
public class PinRulesTest {
    /**
     * Read when the test instance is created; both tests resolve their helpers from it.
     */
    private final ObjectGraph _graph = MainApplication.getApplication().getApplicationGraph();

    @Test
    public void onlyLostNetworkFullDiskAndServerErrorsAreRecoverable() {
        // A device with 200 MB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        PinUtils pinUtils = _graph.get(PinUtils.class);
        ExceptionUtils exceptionUtils = _graph.get(ExceptionUtils.class);

        // A server that went away refuses the connection: no network, retried.
        DistributionException refused = exceptionUtils.convertIOException(new ConnectException("Connection refused"));
        assertEquals(ViewerExceptionCode.NETWORK_UNAVAILABLE, refused.getErrorCode());
        assertTrue(pinUtils.isRecoverableException(refused));
        // A response code of -1 is passed for the disk failure; only the error code decides this
        // case.
        assertTrue(pinUtils.isRecoverableException(failure(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, -1)));
        // With BAD_RESPONSE, 500 and 503 count as recoverable while 404 and 499 below do not, so
        // the line falls between 499 and 500.
        assertTrue(pinUtils.isRecoverableException(failure(ViewerExceptionCode.BAD_RESPONSE, 500)));
        assertTrue(pinUtils.isRecoverableException(failure(ViewerExceptionCode.BAD_RESPONSE, 503)));

        // Content the server does not have, or an answer cut short while online with space: final.
        assertFalse(pinUtils.isRecoverableException(failure(ViewerExceptionCode.BAD_RESPONSE, 404)));
        // 499 is the highest status just under the recoverable 500, which checks the boundary from
        // below.
        assertFalse(pinUtils.isRecoverableException(failure(ViewerExceptionCode.BAD_RESPONSE, 499)));
        // A plain IOException, not a refused connection, maps to UNKNOWN_ERROR, and that code is
        // not retried.
        DistributionException cut = exceptionUtils.convertIOException(new IOException("unexpected end of stream"));
        assertEquals(ViewerExceptionCode.UNKNOWN_ERROR, cut.getErrorCode());
        assertFalse(pinUtils.isRecoverableException(cut));
    }

    @Test
    public void pinStepsMoveTheCollectionThroughItsPinStatesAndStoreThem() throws Exception {
        FilteredCollection collection = _graph.get(EntityFactory.class).getOrCreateFilteredCollection("pinstates");
        OperationFactory operations = _graph.get(OperationFactory.class);
        // Baseline for the walk below: a new collection starts with no pin state and is absent
        // from the stored query.
        assertTrue(collection.isPinStateSet(PinState.NONE));
        assertFalse(storedWithPinState(collection));

        // The steps are blocking calls, made off the main thread as the pin list makes them.
        offMain(() -> operations.createSetCollectionPinInProgressOperation(collection, true).run());
        assertTrue(collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT));
        // Any state other than NONE puts the collection in the database query that
        // storedWithPinState makes.
        assertTrue(storedWithPinState(collection));
        offMain(() -> operations.createSetCollectionPinnedOperation(collection).run());
        assertTrue(collection.isPinStateSet(PinState.PINNED));

        // A pinned collection is not moved back to in progress.
        offMain(() -> operations.createSetCollectionPinInProgressOperation(collection, false).run());
        assertTrue(collection.isPinStateSet(PinState.PINNED));

        // A pin that ended with an error is: that is how a retry starts over.
        offMain(() -> operations.createSetCollectionPinnedWithErrorOperation(collection).run());
        assertTrue(collection.isPinStateSet(PinState.PINNED_WITH_ERROR));
        offMain(() -> operations.createSetCollectionPinInProgressOperation(collection, false).run());
        assertTrue(collection.isPinStateSet(PinState.PIN_IN_PROGRESS));

        // Clearing the flags returns the collection to NONE and drops it from that query again.
        offMain(() -> operations.createClearPinFlagsOperation(collection).run());
        assertTrue(collection.isPinStateSet(PinState.NONE));
        assertFalse(storedWithPinState(collection));
    }

    /**
     * Runs the step on a new thread and waits up to 10 s. The join timeout does not fail the test,
     * and an exception on that thread is not rethrown here, so a step that hangs or throws shows
     * up only as a wrong state in the next assertion.
     */
    private static void offMain(Runnable step) throws Exception {
        Thread thread = new Thread(step);
        thread.start();
        thread.join(10000);
    }

    private static DistributionException failure(ViewerExceptionCode code, int responseCode) {
        // Uses the code's name as the message; only the error code and the response code matter to
        // the checks above.
        return new DistributionException(code, code.name(), null, null, responseCode);
    }

    /** Whether the database lists the collection among those with a pin state. */
    private boolean storedWithPinState(FilteredCollection collection) {
        // Gathers the ids of every collection whose pin state is not NONE, then checks membership
        // by id rather than by object identity.
        List<String> ids = new ArrayList<>();
        for (FilteredCollection stored : _graph.get(DatabaseUtils.class).getCollectionsWithoutPinState(PinState.NONE, "lastAccessedTime", true)) {
            ids.add(stored.getId());
        }
        return ids.contains(collection.getId());
    }
}
