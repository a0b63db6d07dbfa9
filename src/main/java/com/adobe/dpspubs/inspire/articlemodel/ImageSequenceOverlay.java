package com.adobe.dpspubs.inspire.articlemodel;

import java.util.List;

/***
 * The Android binding for an image sequence overlay, which is a special overlay that displays
 * a collection of image assets in a specified order.
 */
public class ImageSequenceOverlay extends Overlay {
    // The image assets to display in this image sequence.
    public List<Asset> assets;

    // The number of images per second to display.
    public float framesPerSecond = 16.0f;

    // Whether this sequence should automatically start playing as soon as its owning
    // content frame becomes visible.
    public boolean autoStart = false;

    // If autoStart is true, the amount of delay to wait before autoplaying begins.
    public int autoStartDelay = 0;

    // The number of times to play the image sequence.
    public int loopCount = 0;


    // If autoPlayStopAtLast is true, after autoplaying reaches the last asset, it stays on that
    // one.
    public boolean autoPlayStopAtLast = false;

    // If tapEnabled is true, allow user to tap screen to advance to the next image in the
    // image sequence.
    public boolean tapEnabled = true;

    // If swipeEnabled is true, allow user to manipulate the image sequence using horizontal
    // or vertical swipe gestures.
    public boolean swipeEnabled = true;

    // If true, the view will behave as a circular view when manipulated through swipe to start
    // and end at the first and last view states.  Otherwise, scrolling through the swipe gesture
    // will achieve a maximum or minimum value and stop.
    public boolean circularViewEnabled = true;

    // If true, display the image sequence in the reverse order.
    public boolean reverseImageOrder = false;

    /**
     * Constructor for {@link ImageSequenceOverlay}.
     *
     * @param pId The id of this Overlay.
     */
    public ImageSequenceOverlay(String pId) {
        // Tapping, swiping and circular viewing are all on by default; autostart and reverse order
        // are off.
        super(pId);
    }
}
