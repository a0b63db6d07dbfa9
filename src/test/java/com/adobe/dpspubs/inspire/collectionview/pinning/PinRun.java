/*
 * Shared harness for the pinning tests. It launches the app to the pinnable collection, finds and
 * taps views by their text, and reads the HUD pin icon, the pin dialog and the posted
 * notifications. Robolectric records startService calls without running them. runUntil therefore
 * pairs each main-looper idle with deliverServiceIntents, which feeds those intents to a single
 * PinNotificationService controller kept across calls. That controller and its start id are
 * instance state, so a test keeps one PinRun for its whole run.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.Screen;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.standin.ContentServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Steps shared by the pinning and purge tests: the way to the pinnable sample collection
 * "offline", its HUD pin icon and dialog, and PinNotificationService run the way the system runs a
 * started service (Robolectric only records startService).
 */
public final class PinRun {
    /** The pinnable sample collection; its product is free, so the stand-in entitles it to everyone. */
    public static final String OFFLINE = "Offline Reading";

    /**
     * Null while no service exists; set on the first matching intent and cleared when the service
     * stops itself.
     */
    private ServiceController<PinNotificationService> _service;
    /**
     * Incremented for each delivered intent, so every startCommand gets a new id; it is not reset
     * when the service is destroyed.
     */
    private int _startId;

    /**
     * The app from the launcher against the stand-in, with the pinnable sample collection open
     * and its pin icon shown. The device has room, so a failed download is put down to the network.
     */
    public CollectionActivity launchToOffline() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        CollectionActivity activity = AppRun.launch().get();
        // true: the launch only counts as done once the pin icon is shown.
        openFromTop(activity, OFFLINE, true);
        return activity;
    }

    /**
     * Opens a collection from the top browse page ("Top Stories") as a reader does: swipes up
     * until its card is on screen and taps it; returns once the toolbar shows its title and the HUD shows the pin
     * icon or not, as asked.
     */
    public void openFromTop(CollectionActivity activity, String title, boolean pinIcon) {
        // Waits for the top page first, because a tap before it loads would miss the card.
        runUntil(20000, () -> "Top Stories".equals(String.valueOf(toolbarTitle(activity))));
        AppRun.settle(activity, 3000);
        // If scrollTo returns null because the card never came on screen, tap ends the test with a
        // NullPointerException.
        tap(scrollTo(activity, title, true));
        // Both the title and the visibility of the pin icon must match. The boolean result is not
        // checked, so a timeout only surfaces in the caller's later checks.
        runUntil(20000, () -> title.equals(String.valueOf(toolbarTitle(activity))) && pinViewShown(activity) == pinIcon);
        AppRun.settle(activity, 3000);
    }

    /** Swipes the page up (or down) until the text is on screen, and returns its view. */
    public View scrollTo(Activity activity, String text, boolean up) {
        View decor = activity.getWindow().getDecorView();
        // At most 10 swipes; the loop stops as soon as the view lies fully inside the root view.
        for (int i = 0; i < 10 && !onScreen(findText(decor, text)); i++) {
            // Swiping up drags from y 380 to y 180 at x 160, moving the content up; swiping down
            // runs the reverse.
            swipe(activity, 160, up ? 380 : 180, 160, up ? 180 : 380);
            // A condition that is never true turns runUntil into a plain 400 ms pump of the looper
            // and the services, which lets the scroll settle.
            runUntil(400, () -> false);
        }
        // Looked up again because the view may only have appeared on the last swipe; it is
        // returned even if still off screen, or null if never found.
        return findText(decor, text);
    }

    public static CharSequence toolbarTitle(CollectionActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    /**
     * Taps the pin icon while the stand-in holds the second page's article, so that the pin stays
     * in progress; returns the collection being pinned.
     */
    public FilteredCollection startHeldPin(ContentServer server, CollectionActivity activity) throws InterruptedException {
        // The hold must be set before the tap, or the second article's request could finish before
        // it is held.
        server.hold("/edge/content/off2/");
        tapPin(activity);
        // Asserting that the request arrived shows the pin has gone past the first article and is
        // parked on the second.
        assertTrue(server.awaitHeldRequest(10000));
        return pinnedCollection();
    }

    /** The collection the pin icon last asked PinManager to pin (the top of its stack). */
    public FilteredCollection pinnedCollection() {
        PinManager.CollectionToPin top = MainApplication.getApplication().getApplicationGraph().get(PinManager.class).getTopPinCollection();
        // Null when no pin has been requested.
        return top == null ? null : top.collection;
    }

    public PinView pinView(CollectionActivity activity) {
        return (PinView) activity.getSupportActionBar().getCustomView();
    }

    public boolean pinViewShown(CollectionActivity activity) {
        // The custom view counts as shown only when DISPLAY_SHOW_CUSTOM is set in the action bar's
        // options, whatever the view itself reports.
        return (activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM) != 0;
    }

    /** The drawable the pin icon shows. */
    public int pinIcon(CollectionActivity activity) {
        ImageView icon = (ImageView) pinView(activity).findViewById(R.id.pin_icon);
        // Compares by the resource id the drawable was created from, so tests can assert against
        // R.drawable constants.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    public void tapPin(CollectionActivity activity) {
        // Idling the main looper after the click lets the dialog or the pin request that the click
        // posted run before this returns.
        pinView(activity).findViewById(R.id.pin_circle_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog PinCollectionDialogFragment shows, or null. */
    public AlertDialog pinDialog(CollectionActivity activity) {
        // Looked up by its fragment tag; this stays null until a tap has shown the dialog.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PinCollectionDialog");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    public String dialogMessage(AlertDialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** Runs the main looper and the started services until the condition holds or the time is up. */
    public boolean runUntil(long maxMillis, BooleanSupplier condition) {
        // Wall-clock deadline with a 20 ms sleep between rounds, so 5000 ms allows at most about
        // 250 rounds.
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServiceIntents();
            // Checked after pumping, so work queued in this round is visible.
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up without a final check.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check at the deadline, without another pump.
        return condition.getAsBoolean();
    }

    /**
     * Hands the intents started for PinNotificationService to it, creating it first as the system
     * does, and destroys it once it has stopped itself.
     */
    public void deliverServiceIntents() {
        Intent intent;
        // Pulls until the queue is empty, so starts queued while a start command runs are
        // delivered in the same call.
        while ((intent = shadowOf(MainApplication.getApplication()).getNextStartedService()) != null) {
            // Intents for other services are taken off the queue and dropped, not delivered.
            if (intent.getComponent() == null || !PinNotificationService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (_service == null) {
                // Built and created with the first intent, because the system creates a service
                // before its first start.
                _service = Robolectric.buildService(PinNotificationService.class, intent).create();
            }
            // Each start is delivered with flags 0 and the next start id.
            _service.withIntent(intent).startCommand(0, ++_startId);
            // A service that stopped itself is destroyed and forgotten, so the next intent builds
            // a new instance.
            if (shadowOf(_service.get()).isStoppedBySelf()) {
                _service.destroy();
                _service = null;
            }
            // Idles after each start, so work the service posted runs before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public boolean serviceRunning() {
        // True from the first delivered start until the service stops itself.
        return _service != null;
    }

    public NotificationManager notificationManager() {
        return (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification posted under the id, or null. */
    public Notification notification(int id) {
        return shadowOf(notificationManager()).getNotification(id);
    }

    /** PinNotificationService's ongoing progress notification, or null. */
    public Notification progressNotification() {
        return notification(111);
    }

    /** The completion or failure notification PinUtils posts for the collection, or null. */
    public Notification collectionNotification(FilteredCollection collection) {
        // Looked up under the hash code of the collection's entity id.
        return notification(collection.getEntityId().hashCode());
    }

    public static String text(Notification notification) {
        // String.valueOf turns missing text into the string "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    public static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The content elements of every chunk of the collection, in order. */
    public static List<ContentElement> contentElements(FilteredCollection collection) {
        List<ContentElement> elements = new ArrayList<>();
        // Flattens the chunks in their order, keeping each chunk's element order.
        for (ISignalingPagedChunk chunk : collection.getChunks().getChunks()) {
            for (CollectionElement element : chunk.getElementsClone()) {
                elements.add(element.getContentElement());
            }
        }
        return elements;
    }

    /** The first shown view whose text is the given text, or null. */
    public static View findText(View view, String text) {
        // A hidden view prunes its whole subtree, so nothing inside it can match.
        if (!view.isShown()) {
            return null;
        }
        // Exact text match, searched depth first; the first match wins.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the view is shown and lies on the screen. */
    public static boolean onScreen(View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        View root = view.getRootView();
        // Needs a laid-out size and the whole view vertically inside the root. For example, a 100
        // px view at y 900 in a 960 px root ends at 1000 and counts as off screen. The horizontal
        // position is not checked.
        return view.getWidth() > 0 && view.getHeight() > 0 && location[1] >= 0 && location[1] + view.getHeight() <= root.getHeight();
    }

    /** A finger moving across the screen from one point to another in 60 ms. */
    public static void swipe(Activity activity, float x1, float y1, float x2, float y2) {
        Screen.swipe(activity, x1, y1, x2, y2);
        // Idling runs what the gesture posted before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view, or the nearest clickable view around it. */
    public static void tap(View view) {
        // Climbs the parents until it finds a clickable one; if there is none, view ends as null
        // and performClick throws a NullPointerException.
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
