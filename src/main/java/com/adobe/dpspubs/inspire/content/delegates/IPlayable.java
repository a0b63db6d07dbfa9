/*
 * Defines the play controls and play states of media content, and the single listener that is told
 * of each state change. The boolean results report whether the state moved, so callers can tell a
 * no-op apart from a real change.
 */
package com.adobe.dpspubs.inspire.content.delegates;

import com.adobe.dpspubs.inspire.content.IPlayableContent;

/**
 * Playback control of a piece of media content, as driven by MediaPlaybackManager and the
 * overlays.
 */
public interface IPlayable {

    /**
     * In ContentPlayDelegate, content starts STOPPED, play moves it to PLAYING from either other
     * state, and only PLAYING can move to PAUSED.
     */
    enum PlayState {
        STOPPED,
        PLAYING,
        PAUSED
    }

    /**
     * Receives the playable content, not the IPlayable, so a listener can identify the source of
     * the change.
     */
    interface OnPlayStateChangedListener {
        void onPlayStateChange(IPlayableContent playable, PlayState newState);
    }

    /**
     * @return true if the content was not already playing
     */
    boolean play();

    /**
     * @return true if the content was playing
     */
    boolean pause();

    /**
     * Rewinds to the start and stops.
     *
     * @return true if the content was not already stopped
     */
    boolean reset();

    /**
     * Frees the player; a later play prepares it again.
     */
    void release();

    /**
     * Reflects the requested state, which can be PLAYING while an AudioPlayable player is still
     * preparing.
     */
    PlayState getPlayState();

    /**
     * A single listener; null removes it.
     */
    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);
}
