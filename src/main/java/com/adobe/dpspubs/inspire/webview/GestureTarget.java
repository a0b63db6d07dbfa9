/*
 * Owner of the current touch gesture: web content, central viewer detector, or undecided.
 */
package com.adobe.dpspubs.inspire.webview;

public enum GestureTarget {

    WEBVIEW, CENTRAL, UNKNOWN,
}
