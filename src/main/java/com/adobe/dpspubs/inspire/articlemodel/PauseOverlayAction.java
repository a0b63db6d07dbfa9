package com.adobe.dpspubs.inspire.articlemodel;

/**
 * The Android binding for individual actions available for the animation player.
 */
public final class PauseOverlayAction extends OverlayAction {
    // This action doesn't require any properties.
}
