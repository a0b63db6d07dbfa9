/*
 * Holds a slideshow overlay's settings as public fields: its assets, a Layout of display bounds
 * and buttons, and playback flags and timings with their starting values.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import android.graphics.Rect;

import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay
{
    static final class Button
    {
        public String selectedId;
        public String defaultId;
        public String targetId;
        public Rect bounds;
        public boolean stopEnabled;
    }

    static final class Layout
    {
        public Rect displayBounds;
        public List<Button> buttons;
    }

    /**
     * A LinkedHashMap keeps the assets in the order they were put, so iterating over it follows
     * that order rather than hash order.
     */
    public LinkedHashMap<String, Asset> assets;
    public Layout layout;

    public boolean crossFadeImages = true;
    public float crossFadeImageDelay = 0.5f;
    public boolean defaultSelected = true;
    public boolean autoStart = false;
    public float autoStartDelay = 0.0f;
    public int loopCount = -1;
    public boolean reverseImageOrder = false;
    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    public boolean swipeStop = false;
    public float autoTransitionDuration = 2.0f;
    public boolean autoPlayStopAtLast = false;

    /**
     * Only the id goes to the Overlay constructor. assets and layout start null, and every other
     * field starts at the value given above.
     */
    public SlideshowOverlay(String id)
    {
        super(id);
    }
}
