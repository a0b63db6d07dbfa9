package com.adobe.dpspubs.inspire.articlemodel;

/**
 * The Android binding for individual actions available for the animation player.
 */
public final class SetPropertyOverlayAction extends OverlayAction {
    /**
     * The name of the property.
     */
    public String propertyName;

    /**
     * The value of the property (in string representation).
     */
    public String propertyValue;
}
