package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.content.delegates.IPlayable;

/**
 * Content which can play videos and audio.
 */
public interface IPlayableContent
{
    /**
     * Returns the delegate that MediaPlaybackManager pauses, resets and releases.
     */
    IPlayable getPlayDelegate();
}
