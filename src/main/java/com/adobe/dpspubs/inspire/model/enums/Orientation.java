/*
 * The two device orientations.
 */
package com.adobe.dpspubs.inspire.model.enums;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
