/*
 * Builds an InAppBrowserClient from an article and a map of the current versions of its shared
 * resources, keyed by entity id. The factory holds no state, so one instance serves every caller.
 */
package com.adobe.dpspubs.inspire.webview;

import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the web view clients of the in-app browser.
 */
@Singleton
public class WebViewClientFactory
{
    @Inject
    public WebViewClientFactory()
    {
    }

    /**
     * The article (or null) is the one whose link opened the browser; links into its shared
     * resources are served from the current versions of those resources, keyed by entity id.
     */
    public InAppBrowserClient createInAppBrowserClient(Article article)
    {
        // A fresh map is built on each call. With a null article it stays empty, and the client
        // gets no shared resources.
        Map<String, SharedResource> sharedResources = new HashMap<String, SharedResource>();
        if (article != null)
        {
            for (DynamicContentSharedResource contentSharedResource : article.getSharedResources())
            {
                UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
                // References that are null or have no current version are skipped, so the map
                // never holds a null value.
                if (reference != null && reference.getCurrent() != null)
                {
                    // If two entries share an entity id, the later one overwrites the earlier.
                    sharedResources.put(reference.getEntityId(), reference.getCurrent());
                }
            }
        }
        return new InAppBrowserClient(article, sharedResources);
    }
}
