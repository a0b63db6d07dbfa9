/*
 * Checks a pin that fails because the content server stops while one article request is held. The
 * failure is taken as lost network, shown by a notification and the error icon, and left
 * recoverable. The test then backs out to the top page and fires the notification's content
 * intent. runUntil delivers that intent to PinNotificationService, which reopens the collection.
 * Finally the server is restarted before the dialog's re-pin offer is accepted. The order matters:
 * if the positive button were clicked with the server still down, the retry would fail again.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import static com.adobe.dpspubs.inspire.collectionview.pinning.PinRun.OFFLINE;
import static com.adobe.dpspubs.inspire.collectionview.pinning.PinRun.text;
import static com.adobe.dpspubs.inspire.collectionview.pinning.PinRun.title;
import static com.adobe.dpspubs.inspire.collectionview.pinning.PinRun.toolbarTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.FilteredCollection.PinState;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.standin.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A failed pin: the stand-in goes away mid-pin; no-internet notification and error icon; the notification's tap opens the collection through PinNotificationService; the dialog pins it again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinFailureTest {
    private final PinRun _run = new PinRun();
    private ContentServer _server;
    private CollectionActivity _activity;

    @Before
    public void setUp() throws Exception {
        _server = AppRun.startServer();
        _activity = _run.launchToOffline();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void serverGoingAwayMidPinFailsWithANotificationThatOpensTheCollectionThenTheDialogPinsAgain() throws Exception {
        PinManager pinManager = MainApplication.getApplication().getApplicationGraph().get(PinManager.class);
        final FilteredCollection offline = _run.startHeldPin(_server, _activity);
        // Stopping the server while the second article is held turns that request into a failed
        // connection.
        _server.stop();
        // The notification and the icon are polled together, so the assertions below read a
        // failure that has reached both.
        assertTrue(_run.runUntil(20000, () -> _run.collectionNotification(offline) != null
                && _run.pinIcon(_activity) == R.drawable.toolbar_download_error));
        // The refused connection counts as no network: a recoverable failure, so the pin keeps its
        // in-progress state to be retried, and its operation shows the error state.
        Notification failed = _run.collectionNotification(offline);
        assertEquals(OFFLINE, title(failed));
        assertEquals(MainApplication.getResourceString(R.string.pin_notification_no_internet), text(failed));
        // FAILED here, with the collection still PIN_IN_PROGRESS, is what separates a recoverable
        // failure from PINNED_WITH_ERROR.
        assertEquals(OperationState.FAILED, pinManager.getPinOperation(offline).getState());
        assertTrue(offline.isPinStateSet(PinState.PIN_IN_PROGRESS));
        // The content description follows the error icon, giving a second check of the same state.
        assertEquals("error pinning", _run.pinView(_activity).getContentDescription());

        // Tapping the notification opens the collection, through PinNotificationService.
        _activity.onBackPressed();
        // Leaving the collection makes the content intent below reopen it; the toolbar check
        // proves the top page is shown first.
        AppRun.settle(_activity, 3000);
        assertEquals("Top Stories", String.valueOf(toolbarTitle(_activity)));
        // send() only queues a start of PinNotificationService; runUntil's deliverServiceIntents
        // is what runs it and lets it open the collection.
        failed.contentIntent.send();
        assertTrue(_run.runUntil(20000, () -> OFFLINE.equals(String.valueOf(toolbarTitle(_activity)))));
        AppRun.settle(_activity, 3000);

        // While the stand-in is away the pin stays failed (shown again, the collection resumes it,
        // and it fails again); the dialog offers to try again, and with the stand-in back that pins it.
        assertTrue(_run.runUntil(10000, () -> pinManager.getPinOperation(offline) != null
                && pinManager.getPinOperation(offline).getState() == OperationState.FAILED));
        _run.tapPin(_activity);
        AlertDialog dialog = _run.pinDialog(_activity);
        assertEquals(MainApplication.getResourceString(R.string.repin_failed_collection_no_internet), _run.dialogMessage(dialog));
        // Restarted on the default port before the click, so the retried pin reaches it.
        _server.start(ContentServer.DEFAULT_PORT);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(_run.runUntil(20000, () -> offline.isPinStateSet(PinState.PINNED)
                && _run.pinIcon(_activity) == R.drawable.toolbar_download_downloaded));
        assertEquals(R.drawable.toolbar_download_downloaded, _run.pinIcon(_activity));
    }
}
