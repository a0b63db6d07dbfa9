/*
 * Reports whether viewer navigation gestures are enabled for HTML content.
 */
package com.adobe.dpspubs.inspire.webview;

public interface IHtmlContract {

    boolean isViewerNavigationEnabled();

}
