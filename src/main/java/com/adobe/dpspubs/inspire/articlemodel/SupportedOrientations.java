/*
 * Maps article orientation support to strings: NONE is "never", BOTH is "always", LANDSCAPE_ONLY
 * is "landscape" and PORTRAIT_ONLY is "portrait".
 */
package com.adobe.dpspubs.inspire.articlemodel;

/**
 * Layout orientation for an article.
 */
public enum SupportedOrientations {
    NONE("never"), BOTH("always"), LANDSCAPE_ONLY("landscape"), PORTRAIT_ONLY("portrait");

    private String _name;

    SupportedOrientations(String pValue) {
        _name = pValue;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * The match is case-insensitive against these strings, not the constant names, so "ALWAYS"
     * gives BOTH, while "BOTH" or null throws IllegalArgumentException.
     */
    public static SupportedOrientations fromString(String pStr) {
        if (pStr != null) {
            for (SupportedOrientations type : values()) {
                if (pStr.equalsIgnoreCase(type.toString())) {
                    return type;
                }
            }
        }

        throw new IllegalArgumentException("Unknown orientation");
    }
}
