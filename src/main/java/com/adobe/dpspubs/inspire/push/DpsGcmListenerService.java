/*
 * Receives GCM downstream messages and posts a notification that opens CollectionActivity, but
 * only when PushService reports that the user has opted in. The constructor pulls PushService from
 * the application object graph, so that graph must exist before the system creates this service.
 * onMessageReceived reads the message text and logs it with the sender and the tracking id. It
 * then hands the whole data bundle to sendNotification, which tags the bundle as push-sourced and
 * forwards it as intent extras.
 */
package com.adobe.dpspubs.inspire.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.google.android.gms.gcm.GcmListenerService;

import javax.inject.Inject;

public class DpsGcmListenerService extends GcmListenerService {
	
	/**
	 * Extra key and value that sendNotification puts into the launch intent, so the opened
	 * activity can tell that the launch came from a push.
	 */
	public static String INTENT_SOURCE =	"dpsIntentSource";
	public static String PUSH	=	"push";
	
    @Inject
    PushService _pushService;

    public DpsGcmListenerService(){
    	MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");

        // for the tracking information
        String adbId = data.getString("adb_m_id", "NULL");

        DpsLog.d(DpsLogCategory.PUSH, "From: %s", from);
        DpsLog.d(DpsLogCategory.PUSH, "Message: %s", message);
        DpsLog.d(DpsLogCategory.PUSH, "adb_m_id : %s", adbId);

        // Opt-in status is loaded lazily from preferences on the first call, so a message that
        // arrives while the user is opted out is logged but never shown.
        if(_pushService.isUserOptedIn()){
            sendNotification(message, data);
        }
    }
    
    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, Bundle dataBundle) {
        Intent intent = new Intent(this, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Writing into the received bundle changes that bundle, and the source marker is then
        // copied into the intent along with every other payload key.
        dataBundle.putString(INTENT_SOURCE, PUSH);
        intent.putExtras(dataBundle);
        // Request code 0 combined with FLAG_UPDATE_CURRENT makes each new message replace the
        // extras of the previous pending intent, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_announcement_white)
                .setContentTitle(getString(R.string.homeScreenTitle))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        		.setStyle(new NotificationCompat.BigTextStyle()
        			.bigText(message));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification id is fixed at 0, so each new message replaces the notification already
        // shown instead of stacking beside it.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
