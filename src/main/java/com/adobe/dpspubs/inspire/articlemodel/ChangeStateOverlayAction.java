package com.adobe.dpspubs.inspire.articlemodel;

/**
 * The Android binding for individual actions available for the animation player.
 */
public final class ChangeStateOverlayAction extends OverlayAction {
    /**
     * This is the id of a state in the target's states map; the shown code does not check that the
     * id exists there.
     */
    public String state;  ///< the state name to change to
}
