package com.adobe.dpspubs.inspire.articlemodel;

/**
 * The Android binding for individual actions available for the animation player.
 */
public final class SleepOverlayAction extends OverlayAction {
    /**
     * The default of 0 means no pause.
     */
    public int timeInMs = 0;
}
