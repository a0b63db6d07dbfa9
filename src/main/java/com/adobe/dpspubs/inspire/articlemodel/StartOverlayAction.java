package com.adobe.dpspubs.inspire.articlemodel;

/**
 * The Android binding for individual actions available for the animation player.
 */
public final class StartOverlayAction extends OverlayAction {
    /**
     * When false, the animation loops.
     */
    public boolean stopAtEnd = false; ///< stop at the last frame forward; loop otherwise
}
