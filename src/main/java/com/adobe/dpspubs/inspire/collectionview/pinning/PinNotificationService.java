package com.adobe.dpspubs.inspire.collectionview.pinning;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionOperationList;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.inject.Inject;

/**
 * Displays download of collections as a persistently running notification for further background functionality
 * and in-app navigation.
 *
 */
public class PinNotificationService extends Service {
    /**
     * Filled by the static injection class, not by the instance injector, so the static update
     * methods only work after static injection has run on the graph.
     */
    @Inject
    static PinUtils _pinUtils;

    /** Package name used to address intents to this service */
    static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();

    /** Intent fields for identifying notification service as receiver */
    static final String CANONICAL_CLASS_NAME = PinNotificationService.class.getCanonicalName();

    /** Persistent notification identifier */
    private static final int DPSNOTIFICATION_ID = 111;

    /** Android notification builder (for data updating) */
    private NotificationCompat.Builder _notificationBuilder;

    /** Title for displayed notification */
    private String _title;

    /** Maximum download progress amount (0% progress = 0/max) */
    private long _maxProgress;

    /** Current download progress */
    private long _currentProgress;

    /** List of pending collections */
    private List<String> _pendingCollections;

    /** Maximum lines to show already-enqueued collections */
    private final int MAX_LARGE_NOTIFICATION_LINES = 4;
    /**
     * Resolved when the service is constructed, which requires the application context to exist at
     * that point.
     */
    private final String NOTIFICATION_SUBTEXT = MainApplication.getResourceString(R.string.downloading);

    /** Component dependencies */
    @Inject
    PinManager _pinManager;

    /**
     * Fields start empty so that the first updateOperation() treats every value as changed and
     * fills the whole notification.
     */
    public PinNotificationService() {
        _notificationBuilder = null;
        _title = null;
        _maxProgress = 0;
        _currentProgress = 0;
        _pendingCollections = null;
        // Injection is done by hand here because the service is created by Android, not by the
        // object graph; _pinManager is non-null from this point on.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DpsLog.i(DpsLogCategory.PINNING, "Pin notification service %d created.", this.hashCode());
        _notificationBuilder = _pinUtils.createNotificationBuilder(this);

        // This notification stays in foreground while downloading operation exists
        _notificationBuilder.setOngoing(true);

        // Make sure notification is displayed publicly
        _notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // The category, priority and ticker are set once in onCreate; updates later on only change
        // title, style, number and progress.
        _notificationBuilder.setCategory(Notification.CATEGORY_PROGRESS);

        _notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);  // Rotating arrow
        _notificationBuilder.setTicker("");
        _notificationBuilder.setContentText(NOTIFICATION_SUBTEXT);

        // Filling the builder before startForeground ensures the first foreground notification
        // already shows the current title and progress.
        updateOperation();

        startForeground(DPSNOTIFICATION_ID, _notificationBuilder.build());
    }

    /**
     * Requests the notification service to update the notification display title
     */
    public static void updateNotificationDisplay() {
        // Signal to service to update notification
        _pinUtils.sendServiceAction("dps.action.UPDATE_PIN_DISPLAY", PACKAGE_NAME, CANONICAL_CLASS_NAME);
    }

    /**
     * Requests the notification service to update the notification display progress
     */
    public static void updateNotificationProgress() {
        // Signal to service to update notification
        _pinUtils.sendServiceAction("dps.action.UPDATE_PIN_PROGRESS", PACKAGE_NAME, CANONICAL_CLASS_NAME);
    }

    /**
     * Checks if pin collection stack has changed and updates notification.
     * Also checks if notification should be dismissed.
     */
    private void updateOperation() {
        // Get operation at end of stack
        PinManager.CollectionToPin lastCollection = _pinManager.getTopPinCollection();
        // Both the top entry and its operation must be present, or the service stops itself.
        PinCollectionOperationList op = null;
        if (lastCollection != null) {
            op = lastCollection.getOperation();
        }
        if (lastCollection != null && op != null) {
            boolean changed = false;
            OperationState state = op.getState();
            switch(state) {
                case COMPLETED:
                case CANCELLED:
                case FAILED:
                    // Dismiss downloading notification
                    DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
                    // A finished top operation ends the service; a following collection is
                    // expected to post a new UPDATE_PIN_DISPLAY that starts it again.
                    stopSelf();
                    break;

                default:

                    // Check title change
                    String title = (lastCollection.collection.getTitle() == null) ? "" : lastCollection.collection.getTitle();
                    if (!title.equals(_title)) {
                        // Update notification tap action (tapping on text)
                        Intent actionIntent = _pinUtils.getNavToIntent(lastCollection.collection);
                        // The tap intent is readdressed to this service, so a tap is delivered to
                        // onStartCommand as a NAVTO action instead of opening an activity
                        // directly.
                        actionIntent.setClassName(PACKAGE_NAME, CANONICAL_CLASS_NAME);
                        _notificationBuilder.setContentIntent(PendingIntent.getService(this, 0, actionIntent, 0));

                        _title = title;

                        // "Downloading title"
                        _notificationBuilder.setContentTitle(_title);

                        changed = true;
                    }

                    // Check pending collections change
                    Stack<PinManager.CollectionToPin> clonedPendingCollections = _pinManager.getPendingCollectionsClone();
                    boolean changedPendingCollections = false;
                    // Titles are compared position by position; a null _pendingCollections on the
                    // first run forces a rebuild.
                    if (_pendingCollections == null || clonedPendingCollections.size() != _pendingCollections.size()) {
                        changedPendingCollections = true;
                    }
                    else {
                        // Make sure all elements are the same
                        for (int i = 0; i < clonedPendingCollections.size(); i++) {
                            // Entries in _pendingCollections are titles, so two collections with
                            // equal titles in the same slot count as unchanged.
                            if (!TextUtils.equals(_pendingCollections.get(i), clonedPendingCollections.get(i).collection.getTitle())) {
                                // Different collection names in same location
                                changedPendingCollections = true;
                            }
                        }
                    }

                    // Update notification builder with pending collections
                    if (changedPendingCollections) {
                        // Update cached collections list
                        _pendingCollections = new ArrayList<>();
                        for (PinManager.CollectionToPin p : clonedPendingCollections) {
                            _pendingCollections.add(p.collection.getTitle());
                        }

                        // Update next collections view using style
                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                        // Only show pending downloads that are not currently being downloaded
                        if (_pendingCollections.size() > 1) {
                            // Show top element (one being downloaded) differently
                            inboxStyle.setSummaryText(NOTIFICATION_SUBTEXT);

                            // Add pending collections to the inbox
                            int smallestLineToAdd = Math.max(0, _pendingCollections.size() - 1 - MAX_LARGE_NOTIFICATION_LINES);
                            for (int i = _pendingCollections.size() - 2; i >= smallestLineToAdd; i--) {
                                inboxStyle.addLine(_pendingCollections.get(i));
                            }

                            // Show the last remaining collection, or an ellipsis if more collections are truncated
                            if (smallestLineToAdd == 1) {
                                inboxStyle.addLine(_pendingCollections.get(0));
                            }
                            else if (smallestLineToAdd > 1) {
                                inboxStyle.addLine("...");
                            }
                        }

                        // An empty inbox style is still set when only one collection remains,
                        // which clears the earlier lines.
                        _notificationBuilder.setStyle(inboxStyle);
                        if (_pendingCollections.size() > 1) {
                            _notificationBuilder.setNumber(_pendingCollections.size());
                        }
                        else {
                            // A number of 0 hides the count, since a single download needs no
                            // badge.
                            _notificationBuilder.setNumber(0);
                        }

                        changed = true;
                    }

                    // Check progress change
                    if (updateProgress(op)) {
                        changed = true;
                    }

                    if (changed) {
                        // Update collection pin notification
                        _pinUtils.dismissSwipeableDownloadNotification(lastCollection.collection);
                        NotificationManager nm = _pinUtils.getNotificationManager(PinNotificationService.this);
                        nm.notify(DPSNOTIFICATION_ID, _notificationBuilder.build());
                        DpsLog.d(DpsLogCategory.PINNING, "Pin notification changed. Updating pin notification with new text and state \"%s\" - \"%s\"", title, state);
                    }
                    break;
            }
        }
        else {
            // Dismiss notification
            _title = null;
            stopSelf();
            DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
        }
    }

    /**
     * Check operation progress and update. This method is only called when progress change event is called.
     * Dismisses notification when the pin stack becomes empty.
     */
    private void updateProgress() {
        // Get operation at end of stack
        PinManager.CollectionToPin lastCollection = _pinManager.getTopPinCollection();
        PinCollectionOperationList op = null;
        if (lastCollection != null) {
            op = lastCollection.getOperation();
        }
        if (lastCollection != null && op != null) {
            switch(op.getState()) {
                case COMPLETED:
                case CANCELLED:
                case FAILED:
                    // Dismiss downloading notification
                    DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
                    stopSelf();
                    break;
                default:
                    if (updateProgress(op)) {
                        NotificationManager nm = _pinUtils.getNotificationManager(PinNotificationService.this);
                        nm.notify(DPSNOTIFICATION_ID, _notificationBuilder.build());
                    }
                    break;
            }
        }
        else {
            // Dismiss notification
            DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
            stopSelf();
        }
    }

    /**
     * Updates progress fields for <code>notificationBuilder</code> based on current operation progress
     * @param operation Operation list with state and progress fields
     * @return True if progress was updated
     */
    private boolean updateProgress(PinCollectionOperationList operation) {
        // Update progress
        OperationProgress progress = operation.getProgress();
        if (progress == null) {
            // -1/-1 marks the indeterminate state so the switch happens only once; a failed
            // operation keeps its last progress bar.
            if (operation.getState() != OperationState.FAILED && (_maxProgress != -1 || _currentProgress != -1)) {
                _maxProgress = -1;
                _currentProgress = -1;

                // Switch to indeterminate progress
                _notificationBuilder.setProgress(0, 0, true);
                DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to indeterminate. %s", operation.getState());
                return true;
            }
        } else {
            // Only update the notification on change
            long max = progress.getMaxProgress();
            long current = progress.getCurrentProgress();
            // A notify() call is made only when a value changed, which avoids reposting on
            // repeated progress events.
            if (max != _maxProgress || current != _currentProgress) {
                _maxProgress = max;
                _currentProgress = current;
                // The casts to int truncate values above Integer.MAX_VALUE, so the bar assumes the
                // progress totals fit in an int.
                _notificationBuilder.setProgress((int)_maxProgress, (int)_currentProgress, false);
                DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to %d / %d.", _currentProgress, _maxProgress);
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    /**
     * Handles display update requests and navigation taps from the notification
     * @param intent Intent with action field for the requested update or navigation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the service is never restarted with a null intent, so the intent
        // here is expected to be non-null.
        String action = intent.getAction();
        DpsLog.v(DpsLogCategory.PINNING, "Pin notification service %d received action %s", this.hashCode(), action);

        if ("dps.action.UPDATE_PIN_DISPLAY".equals(action)) {
            // ----- UI update from pinning ------
            updateOperation();
        } else if ("dps.action.UPDATE_PIN_PROGRESS".equals(action)) {
            // ----- UI update from pinning ------
            updateProgress();
        } else if ("dps.action.NAVTO".equals(action)) {
            // ----- UI action from notification ------

            Uri collectionUri = intent.getData();
            DpsLog.d(DpsLogCategory.PINNING, "Pin notification service received %s", collectionUri);

            Activity currentActivity = MainApplication.getCurrentActivity();
            // An existing CollectionActivity is reused so that the back stack is kept; otherwise a
            // new task is started, which a Service context requires through
            // FLAG_ACTIVITY_NEW_TASK.
            if (currentActivity instanceof CollectionActivity) {
                DpsLog.v(DpsLogCategory.PINNING, "Current activity is a CollectionActivity. Calling navto method on it.");
                ((CollectionActivity)currentActivity).navigateTo(collectionUri);
            } else {

                DpsLog.v(DpsLogCategory.PINNING, "Current activity is not a CollectionActivity. Starting a new activity for the navto.");
                Intent navtoIntent = new Intent(this, CollectionActivity.class);
                navtoIntent.setAction("dps.action.NAVTO");
                navtoIntent.setData(collectionUri);
                navtoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(navtoIntent);
            }
        } else {
            DpsLog.e(DpsLogCategory.PINNING, "Unhandled intent action: %s", action);
        }

        // If the process is killed, the notification is not restored; a later pin update starts
        // the service again.
        return Service.START_NOT_STICKY;
    }
}
