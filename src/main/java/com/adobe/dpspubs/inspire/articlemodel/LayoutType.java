/*
 * Maps the two layout directions to the strings "vertical" and "horizontal", which toString
 * returns and fromString parses back.
 */
package com.adobe.dpspubs.inspire.articlemodel;

/**
 * Layout type.
 */
public enum LayoutType {
    VERTICAL("vertical"),
    HORIZONTAL("horizontal");

    private String _name;

    LayoutType(String pValue) {
        _name = pValue;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Unlike the justification enums, this match ignores case, so "Vertical" yields VERTICAL; null
     * or unknown text throws IllegalArgumentException.
     */
    public static LayoutType fromString(String pStr) {
        if (pStr != null) {
            for (LayoutType lt : values()) {
                if (pStr.equalsIgnoreCase(lt.toString())) {
                    return lt;
                }
            }
        }
        throw new IllegalArgumentException("Unknown layout");
    }
}
