/*
 * Two values: Google's store, or none.
 */
package com.adobe.dpspubs.inspire.model.enums;

/**
 * The store the app sells through, from the Marketplace setting.
 */
public enum Marketplace {
    GOOGLE,
    NONE
}
