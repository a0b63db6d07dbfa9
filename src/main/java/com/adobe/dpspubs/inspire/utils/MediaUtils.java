/*
 * Holds the one remote control client and media receiver that the app registers for background
 * audio, and starts the background audio service. registerRemoteControlClient swaps the receiver
 * when a different one is passed and creates the client only once. unregisterRemoteControlClient
 * releases both only when it is given that same client, so the two calls are meant to be paired.
 * The context passed in is used for system services, for registering receivers and for starting
 * the service.
 */
package com.adobe.dpspubs.inspire.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RemoteControlClient;

import com.adobe.dpspubs.inspire.content.overlays.AudioPlayable;
import com.adobe.dpspubs.inspire.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Access to the device's audio: the audio manager, the remote control client of background audio
 * and the service that shows it in a notification.
 */
@Singleton
public class MediaUtils {

    private final Context _context;
    private RemoteControlClient _remoteControlClient = null;
    private BroadcastReceiver _mediaReceiver = null;

    @Inject
    public MediaUtils(Context context) {
        _context = context;
    }

    public AudioManager getAudioManager() {
        return (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Registers the remote control client of background audio, the same one until it is
     * unregistered. The receiver gets the media buttons, and the "audio becoming noisy" broadcast
     * when the headphones are pulled out.
     */
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver) {
        // Identity check: passing the receiver that is already registered does nothing, so a
        // receiver is never registered twice. A different receiver replaces the old one only after
        // the old one is unregistered.
        if (_mediaReceiver != receiver) {
            if (_mediaReceiver != null) {
                _context.unregisterReceiver(_mediaReceiver);
            }
            final IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            _context.registerReceiver(receiver, filter);
            _mediaReceiver = receiver;
        }
        // The client is created and registered with the audio manager only once. Later calls
        // return the same instance until unregisterRemoteControlClient is called with it and
        // clears the field.
        if (_remoteControlClient == null) {
            final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setPackage(_context.getPackageName());
            // Media button presses come back as a broadcast limited to this app's package, through
            // request code 0.
            final PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(_context, 0, mediaButtonIntent, 0);

            _remoteControlClient = new RemoteControlClient(mediaButtonPendingIntent);
            _remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
            getAudioManager().registerRemoteControlClient(_remoteControlClient);
        }
        return _remoteControlClient;
    }

    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
        getAudioManager().unregisterRemoteControlClient(remoteControlClient);
        // The audio manager drops any client passed in. The held client and receiver are released
        // only when the client is the one this class created; any other client leaves both
        // registered.
        if (remoteControlClient == _remoteControlClient) {
            _remoteControlClient = null;
            if (_mediaReceiver != null) {
                _context.unregisterReceiver(_mediaReceiver);
                _mediaReceiver = null;
            }
        }
    }

    /**
     * Sends an action (BackgroundAudioService.ACTION_*) for the background audio to the service.
     */
    public void startBackgroundAudioService(AudioPlayable playable, String action) {
        final Intent intent = new Intent(_context, BackgroundAudioService.class);
        intent.setAction(action);
        // Only the overlay's id goes into the intent, and the code reads it without a null check,
        // so playable and its audio overlay must not be null.
        intent.putExtra(BackgroundAudioService.EXTRA_OVERLAY_ID, playable.getAudioOverlay().id);
        _context.startService(intent);
    }
}
