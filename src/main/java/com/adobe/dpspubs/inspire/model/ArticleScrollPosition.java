/*
 * Immutable value object for a reading position. Each public constructor fills only what its
 * source knows and passes markers for the rest (-1 tile indices, NaN scale, zero fraction) to one
 * private constructor. Views read the getters to restore the position. equals and
 * equalsIntervalIndexWindow let callers tell a real move from a repeat of the same position or
 * tile window.
 */
package com.adobe.dpspubs.inspire.model;

import java.util.Locale;

/**
 * Reading position inside an article, kept on its CollectionElement.
 * <ul>
 * <li>From a view that scrolled: the unscaled pixel offset, plus the first, last and focus tiles
 * on screen (fixed layout and PDF), or the scale factor of the web view (HTML).</li>
 * <li>From navigation: a tile position (integer part the focus tile, fraction part the offset
 * into it) or a percentage of the article. Its options ask the view to work the pixel offset out
 * again (FORCE_RECALCULATE_PIXELOFFSET); its tile window is not known yet (-1).</li>
 * </ul>
 */
public class ArticleScrollPosition extends ScrollPosition {

    private static final long serialVersionUID = 1L;

    /**
     * NONE means the stored pixel offset can be used as it is. FORCE_RECALCULATE_PIXELOFFSET is
     * set only by the navigation constructor, whose pixel offset is always 0.
     */
    public enum ScrollPositionOptions {
        NONE,
        FORCE_RECALCULATE_PIXELOFFSET
    }

    /**
     * The start of an article: first tile, no offset.
     */
    public static final ArticleScrollPosition BEGINNING = new ArticleScrollPosition(0, 0, 0, 0);

    private final int _pixelOffset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;
    /**
     * Holds a value in [0, 1) for a tile position, since it is the position minus its floor. For a
     * percentage it holds the raw percentage, unchanged.
     */
    private final double _fractionOffset;
    private final boolean _isPercentage;
    private final float _scaleFactor;
    private final ScrollPositionOptions _options;

    /**
     * A position a fixed layout or PDF view scrolled to.
     */
    public ArticleScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
        // The fraction is 0 and the scale is NaN because a scrolled fixed layout or PDF view
        // already gives its offset in pixels.
        this(pixelOffset, firstIndex, lastIndex, focusIndex, 0, false, Float.NaN, ScrollPositionOptions.NONE);
    }

    /**
     * A position an HTML view scrolled to, with the scale the offset was taken at.
     */
    public ArticleScrollPosition(int pixelOffset, float scaleFactor) {
        // First and last are -1 because a web view has no tiles; the focus tile is 0.
        this(pixelOffset, -1, -1, 0, 0, false, scaleFactor, ScrollPositionOptions.NONE);
    }

    /**
     * A position to navigate to: a tile position such as 2.5 (half way into tile 2), or with
     * isPercentage a percentage of the whole article such as 25.
     */
    public ArticleScrollPosition(double position, boolean isPercentage) {
        // Example: 2.5 gives focus floor(2.5) = 2 and fraction 0.5. -0.25 gives focus -1 and
        // fraction 0.75, since floor rounds down. 25 with isPercentage gives focus 0 and fraction
        // 25. The pixel offset stays 0 in every case.
        this(0, -1, -1, isPercentage ? 0 : (int) Math.floor(position),
                isPercentage ? position : position - Math.floor(position),
                isPercentage, Float.NaN, ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET);
    }

    private ArticleScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex, double fractionOffset,
                                  boolean isPercentage, float scaleFactor, ScrollPositionOptions options) {
        _pixelOffset = pixelOffset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
        _fractionOffset = fractionOffset;
        _isPercentage = isPercentage;
        _scaleFactor = scaleFactor;
        _options = options;
    }

    public int getPixelOffset() {
        return _pixelOffset;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    /**
     * The fraction of the focus tile, or the percentage of the article when isPercentage().
     */
    public double getFractionOffset() {
        return _fractionOffset;
    }

    public boolean isPercentage() {
        return _isPercentage;
    }

    /**
     * NaN when the position was not taken from a web view.
     */
    public float getScaleFactor() {
        return _scaleFactor;
    }

    public ScrollPositionOptions getOptions() {
        return _options;
    }

    @Override
    public boolean equals(Object in) {
        if (this == in) {
            return true;
        }
        if (!(in instanceof ArticleScrollPosition)) {
            return false;
        }
        ArticleScrollPosition other = (ArticleScrollPosition) in;
        // Double.compare and Float.compare are used instead of ==, so two positions whose scale is
        // NaN still compare equal. They do tell 0.0 from -0.0, though.
        return _pixelOffset == other._pixelOffset && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex
                && _focusIndex == other._focusIndex && Double.compare(_fractionOffset, other._fractionOffset) == 0
                && _isPercentage == other._isPercentage && Float.compare(_scaleFactor, other._scaleFactor) == 0
                && _options == other._options;
    }

    /**
     * Compares only the window of tiles on screen.
     */
    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition in) {
        if (!(in instanceof ArticleScrollPosition)) {
            return false;
        }
        ArticleScrollPosition other = (ArticleScrollPosition) in;
        // Any two HTML positions (both -1/-1) match here, whatever their pixel offsets.
        return _firstIndex == other._firstIndex && _lastIndex == other._lastIndex;
    }

    @Override
    public int hashCode() {
        // Uses only the focus tile, pixel offset and first index, which equals also compares, so
        // equal positions always hash alike. Example: focus 2, offset 100, first 1 gives 31 * (62
        // + 100) + 1 = 5023.
        return 31 * (31 * _focusIndex + _pixelOffset) + _firstIndex;
    }

    @Override
    public String toString() {
        // Locale.US keeps '.' as the decimal separator on any device locale. A missing scale
        // prints as NaN.
        return String.format(Locale.US, "%s: Pixel offset: %d, First: %d, Last: %d, Focus: %d, Fraction: %f, Percentage: %b, Scale: %f, Options: %s",
                getClass().getSimpleName(), _pixelOffset, _firstIndex, _lastIndex, _focusIndex, _fractionOffset,
                _isPercentage, _scaleFactor, _options);
    }
}
