/*
 * Always enables viewer navigation; the web view argument is ignored and not stored.
 */
package com.adobe.dpspubs.inspire.webview;

/**
 * Contract of migrated (legacy) HTML content. Its pages get the early event bridge, which reports
 * every touch from the start of the load, and leave all navigation gestures they do not use to
 * the viewer.
 */
public class MigratedHtmlContract implements IHtmlContract
{
    public MigratedHtmlContract(DpsSystemWebView webView)
    {
    }

    @Override
    public boolean isViewerNavigationEnabled()
    {
        // A fixed answer, independent of web view type or context.
        return true;
    }
}
