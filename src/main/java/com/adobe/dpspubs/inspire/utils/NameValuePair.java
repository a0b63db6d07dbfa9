/*
 * Pair of strings, set once in the constructor and never changed; either may be null, as no check
 * is made.
 */
package com.adobe.dpspubs.inspire.utils;

/**
 * A name and a value, for query parameters, form fields and request headers.
 */
public class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
