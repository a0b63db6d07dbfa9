/*
 * Serves as Glide's disk cache through one process-wide instance, so other code can later get the
 * same cache with get() and find files by the same keys. The first static get call creates the
 * instance. Each Key becomes a hex file name through the injected key generator. The underlying
 * DiskLruCache is opened on first use with one file per entry, and clear() drops it so the next
 * call reopens it. IO failures are logged under the pinning category and end as a null result or a
 * no-op, so callers never see an exception.
 */
package com.adobe.dpspubs.inspire.glide;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;

import java.io.File;
import java.io.IOException;

/**
 * Glide's disk cache, kept in one instance the app can reach outside Glide: pinning copies cached
 * browse page images from it. Entries are files named by {@link DpsSafeKeyGenerator}.
 */
public class DpsDiskLruCacheWrapper implements DiskCache {

    /**
     * Passed to DiskLruCache.open as the cache format version.
     */
    private static final int APP_VERSION = 1;
    /**
     * One value per entry, which is why get and put always use file index 0.
     */
    private static final int VALUE_COUNT = 1;

    /**
     * Guarded by the class lock held by both static get methods.
     */
    private static DpsDiskLruCacheWrapper _wrapper = null;

    private final File _directory;
    private final int _maxSize;
    private final DpsSafeKeyGenerator _safeKeyGenerator;
    /**
     * Opened lazily by getDiskCache and reset by clear; both hold this instance's lock while
     * touching it.
     */
    private DiskLruCache _diskLruCache = null;

    /**
     * Returns the cache, creating it on the first call; later calls return the same cache whatever
     * they pass.
     */
    public static synchronized DiskCache get(File directory, int maxSize) {
        if (_wrapper == null) {
            // The directory and size from this first call stay fixed for the life of the process.
            _wrapper = new DpsDiskLruCacheWrapper(directory, maxSize,
                    MainApplication.getApplication().getApplicationGraph().get(DpsSafeKeyGenerator.class));
        }
        return _wrapper;
    }

    /**
     * @return the cache, or null until Glide has created it
     */
    public static synchronized DpsDiskLruCacheWrapper get() {
        return _wrapper;
    }

    DpsDiskLruCacheWrapper(File directory, int maxSize, DpsSafeKeyGenerator safeKeyGenerator) {
        _directory = directory;
        _maxSize = maxSize;
        _safeKeyGenerator = safeKeyGenerator;
    }

    private synchronized DiskLruCache getDiskCache() throws IOException {
        if (_diskLruCache == null) {
            // If opening throws, the field stays null and the caller logs the failure, so the next
            // call tries to open the cache again.
            _diskLruCache = DiskLruCache.open(_directory, APP_VERSION, VALUE_COUNT, _maxSize);
        }
        return _diskLruCache;
    }

    /**
     * @return the cached file, or null when the key is not cached
     */
    @Override
    public File get(Key key) {
        final String safeKey = _safeKeyGenerator.getSafeKey(key);
        File result = null;
        try {
            final DiskLruCache.Value value = getDiskCache().get(safeKey);
            // A null value means no entry exists for the name, so the method returns null.
            if (value != null) {
                result = value.getFile(0);
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, e);
        }
        return result;
    }

    @Override
    public void put(Key key, Writer writer) {
        final String safeKey = _safeKeyGenerator.getSafeKey(key);
        try {
            // The cache hands out one editor per key at a time; null means another write of the
            // same key is under way, and that one is kept.
            final DiskLruCache.Editor editor = getDiskCache().edit(safeKey);
            if (editor != null) {
                try {
                    // If the writer reports failure, nothing is committed and the cache keeps
                    // whatever it held before.
                    if (writer.write(editor.getFile(0))) {
                        editor.commit();
                    }
                } finally {
                    // Runs on success and on exceptions alike; it discards an uncommitted file and
                    // frees the key's editor, so a later put of the same key can get an editor.
                    editor.abortUnlessCommitted();
                }
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, e);
        }
    }

    @Override
    public void delete(Key key) {
        try {
            getDiskCache().remove(_safeKeyGenerator.getSafeKey(key));
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, e);
        }
    }

    @Override
    public synchronized void clear() {
        try {
            getDiskCache().delete();
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, e);
        } finally {
            // Deleting closes the cache; the next use opens a new one.
            _diskLruCache = null;
        }
    }
}
