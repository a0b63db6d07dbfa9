/*
 * Maps the vertical justification options to "top", "bottom" and "center", which toString returns
 * and fromString parses back.
 */
package com.adobe.dpspubs.inspire.articlemodel;

/**
 * The options available for justifying an asset along the vertical axis.
 */
public enum VerticalJustification {
    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");

    private String _name;

    VerticalJustification(String pValue) {
        _name = pValue;
    }

    /**
     * The comparison is exact and case-sensitive through contentEquals, so "Top", null or any
     * other text throws IllegalArgumentException.
     */
    public static VerticalJustification fromString(CharSequence pStr) {
        if (pStr != null) {
            for (VerticalJustification vj : VerticalJustification.values()) {
                if (vj.toString().contentEquals(pStr)) {
                    return vj;
                }
            }
        }
        throw new IllegalArgumentException("Unknown justification value");
    }

    public String toString() {
        return _name;
    }
}
