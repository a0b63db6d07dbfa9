/*
 * Maps the horizontal justification options to the lowercase strings "left", "right" and "center",
 * which toString returns and fromString parses back.
 */
package com.adobe.dpspubs.inspire.articlemodel;

/**
 * The options available for justifying an asset along the horizontal axis.
 */
public enum HorizontalJustification {
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private String _name;

    HorizontalJustification(String pValue) {
        _name = pValue;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * The match is exact and case-sensitive through contentEquals, so any CharSequence can be
     * passed, but "Left" or null throws IllegalArgumentException.
     */
    public static HorizontalJustification fromString(CharSequence pStr) {
        if (pStr != null) {
            for (HorizontalJustification hj : HorizontalJustification.values()) {
                if (hj.toString().contentEquals(pStr)) {
                    return hj;
                }
            }
        }
        throw new IllegalArgumentException("Unknown justification value");
    }
}
