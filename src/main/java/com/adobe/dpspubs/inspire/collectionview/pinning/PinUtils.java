/*
 * Shared helper for collection pinning. It starts services by explicit class name, builds
 * navigation intents, posts, replaces or cancels per-collection download notifications, and
 * classifies download failures as retryable or not. The three public show methods each pick a text
 * resource and a system icon and hand off to one private builder. That builder adds a cached cover
 * thumbnail as the large icon when one is found, plus a tap intent routed through the pin
 * notification service. Show and dismiss key the notification by the hash of the collection's
 * entity id, so a later show replaces an earlier one and dismiss removes it.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.glide.DpsDiskLruCacheWrapper;
import com.adobe.dpspubs.inspire.glide.DpsOriginalKey;
import com.adobe.dpspubs.inspire.image.BitmapFactory;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.utils.UiUtils;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PinUtils
{        
    @Inject
    public PinUtils(SettingsService settings, BitmapFactory bitmapFactory)
    {
        _settingsService = settings;
        _bitmapFactory = bitmapFactory;

    }

    /**
     * Sends an explicit intent to the named service through the application context, so it needs
     * no Activity; the action string is the only data carried.
     */
    public void sendServiceAction(String action, String packageName, String className)
    {
        DpsLog.d(DpsLogCategory.PINNING, "Sending intent with action %s", action);
        Intent intent = new Intent(action);
        intent.setClassName(packageName, className);
        MainApplication.getAppContext().startService(intent);
    }

    public NotificationCompat.Builder createNotificationBuilder(Context context)
    {
        return new NotificationCompat.Builder(context);
    }

    public NotificationManager getNotificationManager(Context context)
    {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Intent getNavToIntent(Collection collection)
    {
        return new Intent("dps.action.NAVTO", Uri.parse("navto://collection/" + collection.getName() + "?openTo=browsePage"));
    }

    private void showDownloadNotification(Collection collection, String notificationContentText, int iconResId)
    {
        Context context = MainApplication.getAppContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        builder.setSmallIcon(iconResId);
        // If no thumbnail is found or decoded, only the large icon is left unset; the notification
        // is still posted.
        setNotificationLargeIcon(builder, collection);
        builder.setContentTitle(collection.getTitle() == null ? "" : collection.getTitle());
        builder.setContentText(notificationContentText);

        Intent intent = getNavToIntent(collection);
        // The navigation intent is routed to PinNotificationService rather than straight to an
        // Activity, and FLAG_ONE_SHOT lets the pending intent fire only once.
        intent.setClassName(PinNotificationService.PACKAGE_NAME, PinNotificationService.CANONICAL_CLASS_NAME);
        PendingIntent contentPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(contentPendingIntent);
        // Auto-cancel removes the notification when it is tapped; it is never made ongoing, so it
        // stays swipeable.
        builder.setAutoCancel(true);

        // Uses the same id formula as dismissSwipeableDownloadNotification; posting again with
        // this id replaces this collection's notification instead of stacking a new one.
        int notificationId = collection.getEntityId().hashCode();
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Displays a "Download Complete" notification with the cover thumbnail to the left, collection title and the
     * status text below the title. Also calls setAutoCancel() and sets the content intent so that the
     * notification is swipeable and can be tapped to navigate to the collection
     */
    public void showDownloadCompletedNotification(Collection collection)
    {
        String text = MainApplication.getResourceString(R.string.pin_notification_download_complete);
        int iconResId = android.R.drawable.stat_sys_download_done;
        showDownloadNotification(collection, text, iconResId);
    }

    public void showDownloadFailedNoInternetNotification(Collection collection)
    {
        String text = MainApplication.getResourceString(R.string.pin_notification_no_internet);
        // Both failure notifications share the system warning icon and differ only in their text.
        int iconResId = android.R.drawable.stat_sys_warning;
        showDownloadNotification(collection, text, iconResId);
    }

    public void showDownloadFailedContentNotFoundNotification(Collection collection)
    {
        String text = MainApplication.getResourceString(R.string.pin_notification_content_not_found);
        int iconResId = android.R.drawable.stat_sys_warning;
        showDownloadNotification(collection, text, iconResId);
    }

    public void dismissSwipeableDownloadNotification(Collection collection)
    {
        NotificationManager notificationManager = getNotificationManager(MainApplication.getAppContext());

        // Must match the id computed in showDownloadNotification, or the cancel misses.
        int notificationId = collection.getEntityId().hashCode();
        notificationManager.cancel(notificationId);
    }
    
    private void setNotificationLargeIcon(NotificationCompat.Builder builder, Collection collection)
    {
        File thumb = null;

        // The target decode size is 64 dp converted to pixels for the current display, used for
        // both width and height.
        int miniThumbWidth = UiUtils.dpToPx(MainApplication.getAppContext().getResources().getDisplayMetrics(), 64);
        // disk cache may not be initialized and we don't know which thumbnail is in it so check them all
        List<String> allHrefs = collection.getDynamicThumbnailHref().getHrefsForAllSizes();
        // Tries each size's href in order and stops at the first one found in the disk cache; an
        // href whose delivery URL can't be built is logged and skipped instead of ending the
        // search.
        for (String resourceLocation : allHrefs)
        {
            String url;
            try
            {
                url = _settingsService.createDeliveryUrl(collection.getId(), resourceLocation);
            }
            catch (IOException e)
            {
                DpsLog.e(DpsLogCategory.PINNING, e, "Failed to create url for notification icon for collection \"%s\"", collection.getName());
                continue;
            }

            GlideUrl glideUrl = new GlideUrl(url);
            // The lookup key combines the URL's cache key with an empty signature, which is how
            // the stored original is found.
            DpsOriginalKey originalKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
            // While the cache wrapper is absent, every pass leaves thumb null and the loop runs to
            // the end.
            thumb = DpsDiskLruCacheWrapper.get() == null ? null : DpsDiskLruCacheWrapper.get().get(originalKey);
            if (thumb != null)
            {
                DpsLog.d(DpsLogCategory.PINNING, "Found glide cached thumbnail for href %s", resourceLocation);
                break;
            }
        }

        Bitmap largeIcon = null;
        if (thumb != null)
        {
            // Decodes outside the bitmap pool within the 64 dp square; a null result leaves the
            // notification without a large icon.
            largeIcon = _bitmapFactory.decodeFileWithoutBitmapPool(thumb, miniThumbWidth, miniThumbWidth);
            if (largeIcon != null)
            {
                DpsLog.d(DpsLogCategory.PINNING, "Setting large icon to notification - width=%d, height=%d, collection=%s",
                        largeIcon.getWidth(), largeIcon.getHeight(), collection.getName());
                builder.setLargeIcon(largeIcon);
                
            }
            else
            {
                DpsLog.d(DpsLogCategory.PINNING, "Failed to decode bitmap for file %s", thumb);
            }
        }
        else
        {
            DpsLog.d(DpsLogCategory.PINNING, "Glide did not have a cached thumbnail to display for the download notification for collection \"%s\"", collection.getName());
        }
    }

    public boolean isRecoverableException(DistributionException e)
    {
        ViewerExceptionCode code = e.getErrorCode();
        int responseCode = e.getResponseCode();
        // Retryable cases are no network, not enough space, or a bad response with status 500 or
        // above. Example: BAD_RESPONSE with 503 gives true and with 404 gives false; any other
        // code gives false whatever the status.
        return code == ViewerExceptionCode.NETWORK_UNAVAILABLE || code == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD
                || (code == ViewerExceptionCode.BAD_RESPONSE && responseCode >= 500);
    }

    /**
     * Set once through the constructor and read only by setNotificationLargeIcon.
     */
    private final SettingsService _settingsService;
    private final BitmapFactory _bitmapFactory;

}
