/*
 * Holds the STOPPED, PLAYING or PAUSED state of one playable content and applies every change
 * through setPlayState, which ignores a change to the current state and reports real changes to a
 * single listener. play, pause and reset return whether the state moved. Subclasses override them
 * and drive the real player only when the base call returns true, so the player never repeats an
 * operation. release pauses, and changeVolume does nothing in the base class.
 */
package com.adobe.dpspubs.inspire.content.delegates;

import com.adobe.dpspubs.inspire.content.IPlayableContent;

/**
 * Keeps the play state of a playable content and reports its changes. Subclasses drive the actual
 * player when a state change is accepted.
 */
public class ContentPlayDelegate implements IPlayable {

    protected final IPlayableContent _content;
    /**
     * Starts as STOPPED; it is read and written under the lock on this object.
     */
    private PlayState _playState = PlayState.STOPPED;
    private OnPlayStateChangedListener _listener = null;

    public ContentPlayDelegate(IPlayableContent content) {
        _content = content;
    }

    @Override
    public boolean play() {
        // Returns false when the content is already PLAYING; from PAUSED or STOPPED it moves to
        // PLAYING and notifies the listener.
        return setPlayState(PlayState.PLAYING);
    }

    @Override
    public boolean pause() {
        // Only a playing content can be paused; a stopped one stays stopped.
        return _playState == PlayState.PLAYING && setPlayState(PlayState.PAUSED);
    }

    @Override
    public boolean reset() {
        return setPlayState(PlayState.STOPPED);
    }

    @Override
    public void release() {
        // A released player no longer plays.
        pause();
    }

    /**
     * The base delegate has no player, so there is no volume to change.
     *
     * @return true if the volume was applied
     */
    public boolean changeVolume(float volume) {
        // Always returns false in the base class; a subclass with a player overrides it.
        return false;
    }

    @Override
    public synchronized PlayState getPlayState() {
        return _playState;
    }

    @Override
    public synchronized void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        _listener = listener;
    }

    /**
     * @return true if the state changed
     */
    protected boolean setPlayState(PlayState playState) {
        final OnPlayStateChangedListener listener;
        synchronized (this) {
            // A change to the current state returns false with no notification; for example, reset
            // on a STOPPED delegate changes nothing.
            if (_playState == playState) {
                return false;
            }
            _playState = playState;
            // The listener is copied inside the lock, so a replacement set at the same moment does
            // not affect this notification.
            listener = _listener;
        }
        // Called outside the lock, so the listener may query this delegate.
        if (listener != null) {
            // The listener receives the content passed to the constructor, not this delegate.
            listener.onPlayStateChange(_content, playState);
        }
        return true;
    }
}
