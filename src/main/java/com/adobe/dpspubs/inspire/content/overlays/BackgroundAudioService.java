/*
 * Receives toggle, play, pause, stop and notification-refresh commands as started-service intents
 * and applies them to the background audio playable held by the injected MediaPlaybackManager.
 * Every command first checks that a background playable still exists. When the intent names an
 * overlay, it also checks that this is still the same overlay; otherwise the service stops, or
 * only redraws its notification. After acting, updateNotification reads the play state. Playing
 * makes the service foreground with an ongoing notification, paused leaves a plain dismissible
 * notification, and stopped removes it. The notification's toggle and close buttons send
 * ACTION_TOGGLE and ACTION_STOP back to this same service.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.content.MediaPlaybackManager;
import com.adobe.dpspubs.inspire.content.delegates.IPlayable;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * Controls the background audio (MediaPlaybackManager's background playable) from the media
 * buttons and from its notification, and keeps that notification up to date: in the foreground
 * while the audio plays, dismissible while paused, gone once it stops.
 */
public class BackgroundAudioService extends Service {

    /**
     * Actions read by onStartCommand. Any other action, including ACTION_UPDATE_NOTIFICATION or no
     * action at all, skips the playback branch and only redraws the notification.
     */
    public static final String ACTION_TOGGLE = "TOGGLE_BACKGROUND_AUDIO";
    public static final String ACTION_PLAY = "PLAY_BACKGROUND_AUDIO";
    public static final String ACTION_PAUSE = "PAUSE_BACKGROUND_AUDIO";
    public static final String ACTION_STOP = "STOP_BACKGROUND_AUDIO";
    public static final String ACTION_UPDATE_NOTIFICATION = "UPDATE_BACKGROUND_AUDIO_NOTIFICATION";
    /**
     * The id of the audio overlay the action is meant for; an action for audio that is no longer
     * the background audio is dropped.
     */
    public static final String EXTRA_OVERLAY_ID = "overlayId";

    /**
     * One id for every notify, startForeground and cancel call, so each update replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0x4175;

    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    OverlayFactory _overlayFactory;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fills the @Inject fields; it must run before onStartCommand, which reads _mediaManager
        // at once.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started with intents; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final AudioPlayable playable = _mediaManager.getBackgroundAudioPlayable();
        // A null intent is treated as having no action and no overlay id, so it only refreshes the
        // notification.
        final String action = intent != null ? intent.getAction() : null;
        final String overlayId = intent != null ? intent.getStringExtra(EXTRA_OVERLAY_ID) : null;

        // With no background audio there is nothing to control, so whatever the action, the
        // notification is cleared and the service ends.
        if (playable == null) {
            DpsLog.d(DpsLogCategory.AUDIO, "BackgroundAudioService: %s for audio that is not playing in the background", action);
            stop();
            return START_NOT_STICKY;
        }
        // A command meant for an overlay that is no longer the background audio is dropped, but
        // the notification is redrawn for the current audio. Intents without the extra, such as
        // those built by actionIntent, always act on the current audio.
        if (overlayId != null && !overlayId.equals(playable.getAudioOverlay().id)) {
            DpsLog.d(DpsLogCategory.AUDIO, "BackgroundAudioService: %s for audio that is not playing in the background", action);
            updateNotification(playable);
            return START_NOT_STICKY;
        }

        final IPlayable delegate = playable.getPlayDelegate();
        if (ACTION_TOGGLE.equals(action)) {
            // Pauses only when PLAYING; any other state, paused or stopped, plays.
            if (delegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                delegate.pause();
            } else {
                delegate.play();
            }
        } else if (ACTION_PLAY.equals(action)) {
            delegate.play();
        } else if (ACTION_PAUSE.equals(action)) {
            delegate.pause();
        } else if (ACTION_STOP.equals(action)) {
            // The delegate is reset and released, then the manager's reference is cleared so later
            // commands take the null branch above. The notification is then removed by stop
            // instead of being redrawn.
            delegate.reset();
            delegate.release();
            _mediaManager.setBackgroundAudioPlayable(null);
            stop();
            return START_NOT_STICKY;
        }

        updateNotification(playable);
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    private void updateNotification(AudioPlayable playable) {
        final IPlayable.PlayState state = playable.getPlayDelegate().getPlayState();
        // A stopped delegate gets no notification at all; the service ends instead.
        if (state == IPlayable.PlayState.STOPPED) {
            stop();
            return;
        }
        final boolean playing = state == IPlayable.PlayState.PLAYING;

        final RemoteViews views = _overlayFactory.getViewForAudioNotification();
        views.setTextViewText(R.id.audio_notification_title, playable.getDisplayTitle());
        views.setTextViewText(R.id.audio_notification_subtext, playable.getDisplaySubtext());
        views.setImageViewResource(R.id.audio_notification_toggle,
                playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // The buttons' intents carry no overlay id, so they always act on whatever audio is
        // current when tapped.
        views.setOnClickPendingIntent(R.id.audio_notification_toggle, actionIntent(ACTION_TOGGLE, 1));
        views.setOnClickPendingIntent(R.id.audio_notification_close, actionIntent(ACTION_STOP, 2));

        // setOngoing(playing) means the notification cannot be swiped away while the audio plays,
        // but can be once it is paused.
        final Notification notification = _overlayFactory.getBuilderForAudioNotification(this)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContent(views)
                .setOngoing(playing)
                .build();

        // While playing, startForeground keeps the service alive along with the audio. While
        // paused, stopForeground(false) leaves foreground but keeps the notification, and the
        // updated one is posted under the same id.
        if (playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent actionIntent(String action, int requestCode) {
        final Intent intent = new Intent(this, BackgroundAudioService.class);
        intent.setAction(action);
        // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of creating a
        // second one.
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void stop() {
        // Leaves foreground and removes the notification, then ends the service. cancel also
        // covers the paused case, where the notification was posted outside foreground.
        stopForeground(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        stopSelf();
    }
}
