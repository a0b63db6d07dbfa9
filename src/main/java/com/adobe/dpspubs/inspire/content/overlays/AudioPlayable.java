/*
 * Plays the sound of an audio overlay and tracks its state through an anonymous
 * ContentPlayDelegate, whose overrides drive a MediaPlayer only when the base state change is
 * accepted. The player is created on first play and prepared asynchronously. onPrepared seeks to
 * any saved position and starts the player only if the state is still PLAYING. Releasing the
 * player keeps its position for the next play, while completion, errors and reset go back to the
 * start. Audio focus is requested on each start and abandoned on pause or release, and losing
 * focus pauses playback.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.AudioOverlay;
import com.adobe.dpspubs.inspire.content.IPlayableContent;
import com.adobe.dpspubs.inspire.content.delegates.ContentPlayDelegate;
import com.adobe.dpspubs.inspire.content.delegates.IPlayable;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.MediaUtils;

import java.io.IOException;

/**
 * The sound of an audio overlay, played with a MediaPlayer. It outlives its overlay view when it
 * plays in the background.
 */
public class AudioPlayable implements IPlayableContent, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final AudioOverlay _overlay;
    private final String _displayTitle;
    private final String _displaySubtext;
    private final MediaUtils _mediaUtils;
    /**
     * Redrawn on every play state change, so it can show the state.
     */
    private final View _stateView;

    private MediaPlayer _mediaPlayer = null;
    /**
     * True only between onPrepared and releasePlayer; every call that needs a prepared player
     * checks it first.
     */
    private boolean _isPrepared = false;
    /**
     * Where playback goes on after the player was released.
     */
    private int _resumePosition = 0;

    private final AudioManager.OnAudioFocusChangeListener _audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only full or transient loss pauses; other focus changes are ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus, pausing %s", _overlay.id);
                _playDelegate.pause();
            }
        }
    };

    private final ContentPlayDelegate _playDelegate = new ContentPlayDelegate(this) {
        @Override
        public boolean play() {
            // Example: play while already PLAYING returns false and skips startPlayer, so audio
            // focus is not requested again.
            if (super.play()) {
                startPlayer();
                return true;
            }
            return false;
        }

        @Override
        public boolean pause() {
            if (super.pause()) {
                pausePlayer();
                return true;
            }
            return false;
        }

        @Override
        public boolean reset() {
            if (super.reset()) {
                // The player is paused and rewound to 0. If the player is still preparing,
                // onPrepared later sees position 0 and the STOPPED state, and does not start it.
                pausePlayer();
                _resumePosition = 0;
                if (_isPrepared) {
                    _mediaPlayer.seekTo(0);
                }
                return true;
            }
            return false;
        }

        @Override
        public void release() {
            // The base release pauses when PLAYING. The player's position is then saved, so if it
            // is released at 42000 ms, the next play prepares a new player that resumes at 42000
            // ms.
            super.release();
            releasePlayer();
        }

        @Override
        protected boolean setPlayState(PlayState playState) {
            final boolean changed = super.setPlayState(playState);
            if (changed && _stateView != null) {
                // postInvalidate is used because state changes can come from player callbacks and
                // audio focus callbacks, not only from the UI thread.
                _stateView.postInvalidate();
            }
            return changed;
        }
    };

    public AudioPlayable(AudioOverlay overlay, String displayTitle, String displaySubtext, MediaUtils mediaUtils,
                         View stateView) {
        _overlay = overlay;
        _displayTitle = displayTitle;
        _displaySubtext = displaySubtext;
        _mediaUtils = mediaUtils;
        _stateView = stateView;
    }

    public AudioOverlay getAudioOverlay() {
        return _overlay;
    }

    public String getDisplayTitle() {
        return _displayTitle;
    }

    public String getDisplaySubtext() {
        return _displaySubtext;
    }

    /**
     * @return the length in milliseconds, or 0 until the player is prepared
     */
    public long getDuration() {
        // Returns 0 until onPrepared, including after a release.
        return _isPrepared ? _mediaPlayer.getDuration() : 0;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    /**
     * Starts playing, preparing the player first if needed; playback then starts once prepared.
     */
    private void startPlayer() {
        // Focus is requested on each start, and pausePlayer and releasePlayer abandon it again.
        _mediaUtils.getAudioManager().requestAudioFocus(_audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The listeners are attached before prepareAsync, so onPrepared and onError reach this
            // object.
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            try {
                _mediaPlayer.setDataSource(MainApplication.getAppContext(), _overlay.uri);
                _mediaPlayer.prepareAsync();
            } catch (IOException | RuntimeException e) {
                DpsLog.e(DpsLogCategory.AUDIO, e, "Unable to play audio %s", _overlay.uri);
                releasePlayer();
                _playDelegate.reset();
            }
        } else if (_isPrepared) {
            _mediaPlayer.start();
        }
    }

    private void pausePlayer() {
        if (_isPrepared && _mediaPlayer.isPlaying()) {
            _mediaPlayer.pause();
        }
        _mediaUtils.getAudioManager().abandonAudioFocus(_audioFocusListener);
    }

    private void releasePlayer() {
        if (_mediaPlayer != null) {
            if (_isPrepared) {
                // The position is saved only from a prepared player; otherwise the last saved
                // value stays.
                _resumePosition = _mediaPlayer.getCurrentPosition();
            }
            _mediaPlayer.release();
            _mediaPlayer = null;
            _isPrepared = false;
        }
        _mediaUtils.getAudioManager().abandonAudioFocus(_audioFocusListener);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        _isPrepared = true;
        // Jumps to the position saved by the previous release; 0 means the player starts from the
        // beginning.
        if (_resumePosition > 0) {
            mediaPlayer.seekTo(_resumePosition);
        }
        // A pause that came during preparation leaves the player ready but silent.
        if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playing to the end returns the state to STOPPED and rewinds, so the play image gives way
        // to the pause image.
        _playDelegate.reset();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        DpsLog.e(DpsLogCategory.AUDIO, "Audio error (what=%d, extra=%d) for %s", what, extra, _overlay.uri);
        releasePlayer();
        // The position saved by releasePlayer is dropped, so the next play starts from the
        // beginning.
        _resumePosition = 0;
        _playDelegate.reset();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }
}
