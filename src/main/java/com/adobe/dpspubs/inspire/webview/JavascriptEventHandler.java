/*
 * Receiver of touch events and scroll queries sent from page JavaScript.
 */
package com.adobe.dpspubs.inspire.webview;

public interface JavascriptEventHandler {

    public void onJSEvent(String eventType, int scrollX, int scrollY, int dX, int dY, boolean consumed);
    public boolean canScroll(int scrollX, int scrollY, int dX, int dY);
}
