package com.adobe.dpspubs.inspire.articlemodel;

/**
 * Abstract base class of the Android binding of an {@link OverlayAction} or a {@link OverlayActionGroup}.
 */
public abstract class BaseOverlayAction {
    /**
     * Specifies the number of times to repeat this action during playback.
     */
    public int loopCount = 1;
}
