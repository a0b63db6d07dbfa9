/*
 * Lists the overlay kinds together with the string each one is written as. toString returns that
 * string, and fromString maps the string back to its constant.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

public enum OverlayType
{
    AD("ad"),
    APPLICATION("application"),
    AUDIO("audio"),
    BUTTON("button"),
    CONTAINER("container"),
    HYPERLINK("hyperlink"),
    IMAGE("image"),
    IMAGE_PAN("imagepan"),
    IMAGE_SEQUENCE("360"),
    PANORAMA("panorama"),
    SCROLLABLE_FRAME("scrollable frame"),
    SLIDESHOW("slideshow"),
    VIDEO("video"),
    WEBVIEW("webview");

    private String _name;
    private OverlayType(String name) { _name = name; }
    @Override public String toString() { return _name; }

    /**
     * Matching is exact and case-sensitive against each constant's string. For example, "360"
     * gives IMAGE_SEQUENCE, while "Image", an unknown value or null throws
     * IllegalArgumentException.
     */
    public static OverlayType fromString(String value)
    {
        if (value != null) {
            for (OverlayType e : OverlayType.values()) {
                if (value.equals(e.toString())) return e;
            }
        }

        throw new IllegalArgumentException("Unknown overlay type");
    }
}
