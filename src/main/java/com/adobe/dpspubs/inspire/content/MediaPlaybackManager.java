/*
 * Coordinates one foreground playable, one background audio playable and the system media hooks
 * around them. Switching either playable through its setter pauses and releases whichever old
 * playables must stop. The background setter also moves a play-state listener onto the new audio
 * and keeps a RemoteControlClient's metadata and playback state in step. As a BroadcastReceiver,
 * the class pauses audio when output becomes noisy and turns media-button presses into commands
 * for the background audio service. A handler on the current fragment's stopped signal pauses
 * foreground playback unless the activity is changing configuration.
 */
package com.adobe.dpspubs.inspire.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.AudioOverlay;
import com.adobe.dpspubs.inspire.collectionview.CollectionFragment;
import com.adobe.dpspubs.inspire.collectionview.model.VideoOverlayViewModel;
import com.adobe.dpspubs.inspire.content.delegates.IPlayable;
import com.adobe.dpspubs.inspire.content.overlays.AudioPlayable;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks the foreground and background playables to coordinate their lifecycles
 */
@SuppressWarnings("unused")
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
    @Inject
    public MediaPlaybackManager()
    {
        // Injects itself only when the application exists; otherwise _mediaUtils stays null until
        // something else injects it.
        Context application = MainApplication.getApplication();
        if (application != null)
        {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }
    }

    /**
     * Only the two fullscreen-overlay accessors are synchronized; the rest of the state is read
     * and written without a lock.
     */
    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel fullscreenVideoOverlay)
    {
        _fullscreenVideoOverlay = fullscreenVideoOverlay;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay()
    {
        return _fullscreenVideoOverlay;
    }

    public void setFocusContent(IPlayableContent playableContent, CollectionFragment fragment)
    {
        // Passing the current content again does nothing, so the fragment handler is not moved
        // either.
        if (_foregroundPlayable == playableContent)
        {
            return;
        }
        // The old foreground playable is always stopped. Background audio is stopped only when new
        // focus content arrives, so clearing focus with null lets it keep playing.
        stopPlayables(playableContent != null, true);
        _foregroundPlayable = playableContent;

        // Moves the stopped-signal handler from the previous fragment to the new one, so only one
        // fragment pauses foreground playback. A null fragment leaves none.
        if (_fragment != fragment)
        {
            if (_fragment != null)
            {
                _fragment.getStoppedSignal().remove(_fragmentPausedHandler);
            }

            _fragment = fragment;
            if (fragment != null)
            {
                _fragment.getStoppedSignal().add(_fragmentPausedHandler);
            }
        }
    }

    /**
     * Sets the AudioPlayable that will continue to play in the background. When
     * the playable switches, the old playable will be stopped.
     */
    public void setBackgroundAudioPlayable(AudioPlayable playable)
    {
        // cancel the current playable and stop its notification
        if (_backgroundAudioPlayable != playable)
        {
            // The old background audio is always stopped. The foreground playable is stopped only
            // when new audio is set, so clearing with null leaves the foreground running.
            stopPlayables(true, playable != null);

            if (_backgroundAudioPlayable != null)
            {
                IPlayable backgroundAudioDelegate = _backgroundAudioPlayable.getPlayDelegate();
                // Detaching the listener stops the old audio's later state changes from reaching
                // the notification or the remote client.
                backgroundAudioDelegate.setOnPlayStateChangedListener(null);

            }
            _backgroundAudioPlayable = playable;
            if (_backgroundAudioPlayable != null)
            {
                IPlayable backgroundAudioDelegate = _backgroundAudioPlayable.getPlayDelegate();
                backgroundAudioDelegate.setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
                // Fires the listener once with the current state, so the notification and remote
                // client start in sync.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, backgroundAudioDelegate.getPlayState());
            }
        }
        // Runs on every call with a non-null playable, including a repeat of the current one, so
        // the registration and metadata are refreshed each time.
        if (_backgroundAudioPlayable != null)
        {
            // Associate the client with this background audio source
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            // Add the media metadata, using the subtext for author, artist and album
            String subtitle = _backgroundAudioPlayable.getDisplaySubtext();
            RemoteControlClient.MetadataEditor mediaMetadata = _backgroundAudioRemoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, subtitle)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, subtitle)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, subtitle)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());

            mediaMetadata.apply();

            // Set the playback state
            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        else if (_backgroundAudioRemoteControlClient != null)
        {
            // Clearing the background playable unregisters the client and drops the reference, so
            // a later null call skips this step.
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    public IPlayableContent getFocusContent()
    {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable()
    {
        return _backgroundAudioPlayable;
    }

    /**
     * Stop the foreground playable, if any
     */
    public void onFocusEntityChanged()
    {
        if(null != _foregroundPlayable)
        {
            // Unlike stopPlayables, this resets the player instead of pausing it before release,
            // and it leaves background audio alone.
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    /**
     * Cancels both playables if desired.
     * 
     * @param background whether to stop the background audio playable
     * @param foreground whether to stop the foreground playable
     */
    private void stopPlayables(boolean background, boolean foreground)
    {
        // Only the foreground reference is cleared here; a caller that stops background audio must
        // replace _backgroundAudioPlayable itself.
        if(null != _backgroundAudioPlayable && background)
        {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if(null != _foregroundPlayable && foreground)
        {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // The key event is read for every intent but is only used in the media-button branch.
        KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
        {
            // Foreground content is paused here only when it is audio; other foreground playables
            // keep playing.
            if (null != _foregroundPlayable && _foregroundPlayable instanceof AudioPlayable)
            {
                IPlayable foregroundDelegate = _foregroundPlayable.getPlayDelegate();
                AudioOverlay overlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", overlay.id);
                foregroundDelegate.pause();
            }

            if (null != _backgroundAudioPlayable)
            {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null && keyEvent.getAction() == KeyEvent.ACTION_UP)
        {
            // This branch runs only when background audio exists and only on key-up, so each press
            // sends one command instead of one for the down event and one for the up event.
            String backgroundAction = null;
            switch (keyEvent.getKeyCode())
            {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Play or Pause depending on the current state
                    backgroundAction = "TOGGLE_BACKGROUND_AUDIO";
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    backgroundAction = "STOP_BACKGROUND_AUDIO";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    backgroundAction = "PLAY_BACKGROUND_AUDIO";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    backgroundAction = "PAUSE_BACKGROUND_AUDIO";
                    break;
            }
            // Any other key code leaves the action null and sends nothing.
            if (backgroundAction != null)
            {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, backgroundAction);
            }
        }
    }

    private VideoOverlayViewModel _fullscreenVideoOverlay = null;
    private IPlayableContent _foregroundPlayable = null;
    /**
     * Static, so the background audio reference is shared by every instance rather than held per
     * manager.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;
    private CollectionFragment _fragment = null;

    @Inject MediaUtils _mediaUtils;

    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener()
    {
        @Override
        public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState newState)
        {
            // Ignores callbacks from any playable other than the current background audio, such as
            // one that was just replaced.
            if(playable == _backgroundAudioPlayable)
            {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
                if (_backgroundAudioRemoteControlClient != null)
                {
                    // PLAYING maps to the playing state; every other state is shown as paused.
                    _backgroundAudioRemoteControlClient.setPlaybackState(newState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                }

            }
        }
    };

    /**
     * setFocusContent keeps this handler on at most one fragment's stopped signal at a time, so
     * _fragment is the fragment that fired.
     */
    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>()
    {

        @Override
        public void onDispatch(Void object)
        {
            // We don't want to stop the video if we are just rotating
            if (_fragment.getActivity() == null || _fragment.getActivity().isChangingConfigurations())
            {
                return;
            }

            if (null != _foregroundPlayable)
            {
                // Pause and release the foreground player
                _foregroundPlayable.getPlayDelegate().pause();
                _foregroundPlayable.getPlayDelegate().release();

                // The reference is dropped only when the activity is finishing; otherwise the
                // paused content stays as the focus content.
                if (_fragment.getActivity().isFinishing())
                {
                    _foregroundPlayable = null;
                }
            }
        }
    };
}
