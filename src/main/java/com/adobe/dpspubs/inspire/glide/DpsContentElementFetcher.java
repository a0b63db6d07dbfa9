/*
 * Serves image data for a DpsGlideUrl to Glide, preferring a file already stored under the content
 * element's collection root and otherwise fetching over the network through DpsOkHttpFetcher. The
 * file name comes from the injected safe key generator, applied first to the URL's own cache key
 * and then to the original URL's key. Whichever stream is opened is kept in a field so that
 * cleanup can close it after Glide has read it.
 */
package com.adobe.dpspubs.inspire.glide;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

/**
 * DpsContentElementFetcher.
 */
public class DpsContentElementFetcher implements DataFetcher<InputStream> {
    private final DpsGlideUrl _url;

    @Inject DpsSafeKeyGenerator _safeKeyGenerator;

    private DpsOkHttpFetcher _okHttpFetcher = null;
    private FileInputStream _fileInputStream = null;

    /**
     * Ctor.
     *
     * @param url The url
     */
    public DpsContentElementFetcher(final DpsGlideUrl url) {
        _url = url;
        // This fills _safeKeyGenerator, so it must run before loadData, which uses that field
        // without a null check.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(final Priority priority) throws Exception {
        // The URL's cache key is paired with the empty signature, and the generator turns that key
        // into the file name looked up under the collection root.
        final DpsOriginalKey cacheKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
        final String safeKey = _safeKeyGenerator.getSafeKey(cacheKey);
        final ContentElement contentElement = _url.getContentElement();
        if (contentElement instanceof Collection) {
            File result = loadFromLocalStorage(contentElement, safeKey);
            // The second lookup runs only when the first file is missing and an original URL
            // exists, since getOriginalCacheKey returns null without one.
            if (result == null && _url.getOriginalCacheKey() != null) {
                final DpsOriginalKey origCacheKey = new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
                final String origSafeKey = _safeKeyGenerator.getSafeKey(origCacheKey);
                result = loadFromLocalStorage(contentElement, origSafeKey);
            }
            if (result != null) {
                DpsLog.v(DpsLogCategory.PINNING, "DpsContentElementFetcher: contentElement is loaded from disk");
                // The stream is kept in a field so cleanup can close it; the network fetcher is
                // then never created.
                _fileInputStream = new FileInputStream(result);
                return _fileInputStream;
            }
        } else {
            // Elements that are not collections skip the disk lookup and fall through to the
            // network fetch.
            DpsLog.e(DpsLogCategory.PINNING, "DpsContentElementFetcher invalid contentElement type");
        }

        // The file is not present locally -- let OkHttp fetch it
        _okHttpFetcher = new DpsOkHttpFetcher(_url);
        // The delegate is kept so cleanup can release its resources too.
        return _okHttpFetcher.loadData(priority);
    }

    @Override
    public void cleanup() {
        // Close errors are ignored, and clearing the field makes a second cleanup call do nothing.
        if (_fileInputStream != null) {
            try {
                _fileInputStream.close();
            } catch (IOException e) {
                /* no-op*/
            }
            _fileInputStream = null;
        }
        if (_okHttpFetcher != null) {
            _okHttpFetcher.cleanup();
            _okHttpFetcher = null;
        }
    }

    @Override
    public String getId() {
        // The id is always the URL's own cache key, even when the file found under the original
        // URL's key is served.
        return _url.getCacheKey();
    }

    /**
     * Nothing is stopped here, so a load already running goes on until it finishes.
     */
    @Override
    public void cancel() {
    }

    /**
     * Returns the file named fileName directly under the collection root, or null when no such
     * file exists.
     */
    private File loadFromLocalStorage(final ContentElement contentElement, final String fileName) {
        File result = new File(((FilteredCollection)contentElement).getRoot(), fileName);
        if (!result.exists()) {
            result = null;
        }
        return result;
    }
}
