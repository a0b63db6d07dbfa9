package com.adobe.dpspubs.inspire.articlemodel;

/**
 * The Android binding for an image button.
 *
 * The button overlay derives from {@link BindableOverlay} so it can bind controller tap events to other overlays.
 */
public class ButtonOverlay extends BindableOverlay {
    /*
     * The amount of time to spend transitioning between states, in milliseconds.
     */
    public int stateTransitionDuration = 500;

    /**
     * The image to display in the "normal" state
     */
    public Asset normalAsset;

    /**
     * The image to display in the "selected" state
     */
    public Asset selectedAsset;

    /**
     * The image to display in the "down" state
     */
    public Asset downAsset;

    /**
     * The image to display in the "disabled"
     */
    public Asset disabledAsset;

    /**
     * Constructor for {@link ButtonOverlay}.
     *
     * @param pId The id of this Overlay.
     */
    public ButtonOverlay(String pId) {
        // The four state assets start null. The transition between states defaults to 500 ms, the
        // same default that MultiStateOverlay uses.
        super(pId);
    }
}
