/*
 * Enables viewer navigation for a web view only when it sits in a collection context and shows an
 * article or an overlay. The web view type is read on every call rather than stored at
 * construction.
 */
package com.adobe.dpspubs.inspire.webview;

import com.adobe.dpspubs.inspire.collectionview.CollectionContext;

/**
 * Contract of current HTML content. An article or overlay page shown in a collection view shares
 * its gestures with the viewer: the page's touch events decide whether a gesture scrolls the page
 * or goes to the viewer (to change articles, show the HUD ...). A card's page scrolls with its
 * browse page, so it keeps its own gestures.
 */
public class JupiterHtmlContract implements IHtmlContract
{
    private final DpsSystemWebView _webView;
    /**
     * May be null; null turns viewer navigation off whatever the web view type.
     */
    private final CollectionContext _collectionContext;

    public JupiterHtmlContract(DpsSystemWebView webView, CollectionContext collectionContext)
    {
        _webView = webView;
        _collectionContext = collectionContext;
    }

    @Override
    public boolean isViewerNavigationEnabled()
    {
        IDpsWebViewSetting.WebViewType type = _webView.getWebViewType();
        // Any other web view type returns false.
        return (_collectionContext != null)
                && (type == IDpsWebViewSetting.WebViewType.ARTICLE || type == IDpsWebViewSetting.WebViewType.OVERLAY);
    }
}
