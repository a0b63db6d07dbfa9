/*
 * Drives the pin dialog end to end against a local content server. First, a pin held in progress
 * by the server is cancelled from the dialog. Then the collection is pinned to completion and
 * unpinned from the same dialog. PinRun supplies the launch, the taps and the polling. The server
 * is started before each test and stopped after it. The held article request has to be released
 * before the second pin, so that its download can finish.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import static com.adobe.dpspubs.inspire.collectionview.pinning.PinRun.OFFLINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.FilteredCollection.PinState;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionOperationList;
import com.adobe.dpspubs.standin.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The pin dialog: it cancels a pin in progress, and unpins a pinned collection (its completion notification goes too). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinDialogTest {
    /**
     * One PinRun per test instance, because its service controller and start id carry across the
     * runUntil calls within the test.
     */
    private final PinRun _run = new PinRun();
    private ContentServer _server;
    private CollectionActivity _activity;

    @Before
    public void setUp() throws Exception {
        // The server has to be running before launchToOffline, which waits for the collection to
        // open from its content.
        _server = AppRun.startServer();
        _activity = _run.launchToOffline();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void dialogCancelsAPinInProgressAndUnpinsAPinnedCollection() throws Exception {
        // Taken from the application graph so the test can see the pin operation that the icon
        // started.
        PinManager pinManager = MainApplication.getApplication().getApplicationGraph().get(PinManager.class);

        // A pin in progress is cancelled from the dialog.
        final FilteredCollection offline = _run.startHeldPin(_server, _activity);
        // Captured before cancelling, because afterwards the manager returns null for the
        // collection and only this reference still shows the CANCELLED state.
        final PinCollectionOperationList pin = pinManager.getPinOperation(offline);
        _run.tapPin(_activity);
        AlertDialog dialog = _run.pinDialog(_activity);
        assertEquals(MainApplication.getResourceString(R.string.unpin_inprogress_collection), _run.dialogMessage(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polled rather than asserted at once: the cancel runs through the main looper and the
        // started service, which runUntil pumps every 20 ms for up to 5 s.
        assertTrue(_run.runUntil(5000, () -> offline.isPinStateSet(PinState.NONE) && pin.getState() == OperationState.CANCELLED));
        assertNull(pinManager.getPinOperation(offline));
        assertEquals(R.drawable.toolbar_download_normal, _run.pinIcon(_activity));
        // Releases the article request held since startHeldPin, so the next pin can complete.
        _server.release();

        // Pinned to the end, the collection is unpinned from the dialog.
        _run.tapPin(_activity);
        // Waits for both the PINNED state and the per-collection completion notification, so the
        // unpin below has a notification to remove.
        assertTrue(_run.runUntil(20000, () -> offline.isPinStateSet(PinState.PINNED) && _run.collectionNotification(offline) != null));
        _run.tapPin(_activity);
        dialog = _run.pinDialog(_activity);
        // The unpin message names the collection by its title, unlike the in-progress message,
        // which is a fixed resource string.
        assertEquals("Remove the downloaded copy of " + OFFLINE + "?", _run.dialogMessage(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The icon is part of the polled condition, so the final assertion does not run before the
        // view has updated.
        assertTrue(_run.runUntil(10000, () -> offline.isPinStateSet(PinState.NONE) && _run.collectionNotification(offline) == null
                && _run.pinIcon(_activity) == R.drawable.toolbar_download_normal));
        assertEquals(R.drawable.toolbar_download_normal, _run.pinIcon(_activity));
    }
}
