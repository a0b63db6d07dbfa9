package com.adobe.dpspubs.inspire.articlemodel;

/**
* The Android binding for individual actions available for the animation player.
*/
public final class PlaySlideshowOverlayAction extends OverlayAction {
    public boolean stopAtEnd = false; ///< stop at first or last state moving forward; loop otherwise

    /**
     * The default of 2000 ms gives one state every 2 seconds, plus the transition time, which
     * defaults to 0.
     */
    public int delayInMs = 2000; ///< delay in milliseconds/ms between each state when playing the slideshow
    public boolean reverseDirection = false; ///< play in reverse direction
    public boolean toggle = false; ///< pause slideshow when already playing

    /**
     * State transition duration in milliseconds/ms for the slideshow animation player
     */
    public int stateTransitionDurationInMs = 0;

}
