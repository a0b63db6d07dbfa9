/*
 * Read-only configuration a web view is built from: its content and contexts, an identifier, the
 * kind of host it sits in, and flags for interaction, transparency and scaling to fit.
 */
package com.adobe.dpspubs.inspire.webview;

import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.model.ContentElement;

public interface IDpsWebViewSetting {

    public ContentElement getContentElement();
    public CollectionContext getCollectionContext();
    public DynamicContentContext getContentContext();
    public String getWebViewId();
    public WebViewType getWebViewType();
    public boolean isMigrated();
    public boolean userInteractionEnabled();
    public boolean useTransparentBackground();
    public boolean scaleContentToFit();

    /**
     * canScroll in JavascriptEventToViewerGesture gives ARTICLE a vertical-dominant fallback.
     */
    public enum WebViewType {
        ARTICLE,
        OVERLAY,
        CARD,
        DIALOG
    }
}
