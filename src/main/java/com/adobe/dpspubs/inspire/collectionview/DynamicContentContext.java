package com.adobe.dpspubs.inspire.collectionview;

import android.os.Build;

import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Context that associates a {@link DynamicContent} instance with its
 * information about shared resources. This hangs onto the DynamicContent so the
 * content can be consumed later.
 */
public class DynamicContentContext {
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final Map<String, SharedResource> _sharedResources;
    private final boolean _enableWebViewCaching;

    /**
     * @param collectionElement
     *            the collection element associated with this dynamic content
     * @param dynamicContent
     *            the dynamic content instance
     * @param sharedResources
     *            the shared resources relevant to this dynamic content
     */
    public DynamicContentContext(CollectionElement collectionElement, DynamicContent dynamicContent,
            List<SharedResource> sharedResources) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;

        // The shared resources are indexed by entity ID. When two resources share an ID, the later
        // one in the list wins. A null list throws here.
        Map<String, SharedResource> sharedResourceMap = new HashMap<String, SharedResource>();
        for (SharedResource sharedResource : sharedResources) {
            sharedResourceMap.put(sharedResource.getEntityId(), sharedResource);
        }

        _sharedResources = sharedResourceMap;
        // The map is never null at this point, so caching depends only on there being no shared
        // resources or on API level 21 or higher. For example, on API 19 with two shared
        // resources, caching is off.
        _enableWebViewCaching = (_sharedResources == null || _sharedResources.isEmpty()
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public DynamicContent getDynamicContent() {
        return _dynamicContent;
    }

    public Map<String, SharedResource> getSharedResources() {
        return _sharedResources;
    }

    public boolean isWebViewCachingEnabled() {
        return _enableWebViewCaching;
    }

}
