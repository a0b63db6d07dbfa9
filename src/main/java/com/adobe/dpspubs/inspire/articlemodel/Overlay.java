package com.adobe.dpspubs.inspire.articlemodel;

import android.graphics.Rect;

import com.adobe.dpspubs.inspire.model.Tile;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all overlays processed by layout engine.
 */
public abstract class Overlay {
    /**
     * The identifier for this overlay.
     */
    public String id;

    /**
     * Bounds of the overlay.
     */
    public Rect bounds;

    /**
     * The tiles of this overlay.
     */
    public final List<Tile> tiles = new ArrayList<Tile>();

    /**
     * The overlay's content description for accessibility.
     */
    public String contentDescriptionForAutomation;

    /**
     * Constructor for {@link Overlay}
     *
     * @param pId The id of this Overlay.
     */
    protected Overlay(String pId) {
        // Only the id is set here; the bounds start null and the tiles list is final and starts
        // empty.
        id = pId;
    }
}
