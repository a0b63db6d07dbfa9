package com.adobe.dpspubs.inspire.glide;

import com.adobe.dpspubs.inspire.model.ContentElement;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

/**
 * DpsGlideUrl encapsulates all the info need for fetching the content element.
 */
public class DpsGlideUrl extends GlideUrl {
    private final ContentElement _contentElement;
    private final String _originalUrl;

    /**
     * Ctor.
     *
     * @param contentElement the content element
     * @param downSampledUrl the downSampledUrl
     * @param originalUrl url
     */
    public DpsGlideUrl(final ContentElement contentElement, final String downSampledUrl, final String originalUrl) {
        // The down-sampled url becomes the Glide url, so getCacheKey returns the down-sampled key.
        super(downSampledUrl, Headers.DEFAULT);

        _contentElement = contentElement;
        _originalUrl = originalUrl;
    }

    /**
     * Get the content element
     * @return the content element
     */
    public ContentElement getContentElement() {
        return _contentElement;
    }

    /**
     * Get the original url key
     * @return the original url key; null otherwise
     */
    public String getOriginalCacheKey() {
        // Null when no original url was given; the fetcher then skips the second local lookup.
        String cacheKey = null;
        if (_originalUrl != null) {
            // Wrapping in a GlideUrl gives the same cache key form Glide uses for any url.
            GlideUrl origGlideUrl = new GlideUrl(_originalUrl, Headers.DEFAULT);
            cacheKey = origGlideUrl.getCacheKey();
        }
        return cacheKey;
    }
}
