package com.adobe.dpspubs.inspire.articlemodel;

/**
 * Represents an action to go to next or previous state of a multi-state overlay.
 */
public final class NextStateOverlayAction extends OverlayAction {

    public boolean stopAtEnd;     ///< stop at first or last state, whichever target state moving forward

    public boolean isForwardDirection;      ///< forward to next state if true; backward to previous state if false

    /**
     * stopAtEnd always starts false, so stepping wraps around unless a caller sets it.
     */
    public NextStateOverlayAction(boolean forward) {
        stopAtEnd = false;
        isForwardDirection = forward;
    }
}
