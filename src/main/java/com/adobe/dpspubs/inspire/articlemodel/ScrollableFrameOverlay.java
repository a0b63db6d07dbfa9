package com.adobe.dpspubs.inspire.articlemodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrollable frame overlay.  It displays a collection of overlays which can be scrolled
 * horizontally and vertically.  This overlay is also bindable.
 */
public class ScrollableFrameOverlay extends BindableOverlay {

    /**
     * If set, the scrollbar is visible.
     */
    public boolean showScrollIndicators = true;

    /**
     * If set, this scrollable frame overlay can be scrolled vertically.
     */
    public boolean allowVerticalScroll = false;

    /**
     * If set, this scrollable frame overlay can be scrolled horizontally.
     */
    public boolean allowHorizontalScroll = false;

    /**
     * If set, restricts the area where scrolling is permitted.
     */
    public Rect scrollableBounds = null;

    /**
     * The overlay to display in the scrollable frame overlay.
     */
    public final List<Overlay> children = new ArrayList<Overlay>();

    /**
     * Rows, columns and layers of overlays that represent chunks of the scrollable display view.
     */
    public Overlay[][][] overlayChunkGrid;

    /**
     * Constructor for {@link ScrollableFrameOverlay}.
     * @param pId The id of this Overlay.
     */
    public ScrollableFrameOverlay(String pId) {
        // Both scroll axes start off, so the frame does not scroll until one is enabled. The chunk
        // grid starts null.
        super(pId);
    }
}
