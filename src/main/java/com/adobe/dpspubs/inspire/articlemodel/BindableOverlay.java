package com.adobe.dpspubs.inspire.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android binding of an {@link Overlay} that handle bindings to controllers of other overlays.
 * {@link Overlay} subclasses can implement common functionality in the BindableOverlay so it can be
 * reused by multiple overlay types.
 */
public abstract class BindableOverlay extends Overlay {

    /**
     * The controller bindings.
     */
    public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

    /**
     * Constructor for {@link BindableOverlay}.
     * @param pId The id of this {@link Overlay}.
     */
    public BindableOverlay(String pId) {
        // The bindings list is final and starts empty. Subclasses add to it in place instead of
        // replacing it, so every reference to the list stays current.
        super(pId);
    }
}
