package com.adobe.dpspubs.inspire.articlemodel;

import android.net.Uri;

/**
 * Abstract base class for content assets for Android platform.
 */
public abstract class Asset {
    /**
     * The URI of the content of the asset.
     */
    public Uri uri;

    /**
     * The content's source expressed as a portion of the an absolute or relative URL, not including the
     * article name. Useful if assets need to refer to each other (e.g. multiple PDF pages from the same file).
     * Can also be empty if there is no such relationship.
     */
    public String source;

    /**
     * Size of the asset
     */
    public Dimension size;


    /**
     * Constructor for {@link Asset}.
     *
     * @param pUri    The URI of this Asset
     * @param pSource The source of this Asset.
     * @param pSize   The size of this Asset.
     */
    public Asset(Uri pUri, String pSource, Dimension pSize) {
        // This only holds when assertions are enabled; without them a null URI is stored as is.
        // The source and size may be null.
        assert (pUri != null);

        uri = pUri;
        source = pSource;
        size = pSize;
    }
}
