/*
 * Keeps the names it computes in a bounded map shared by all callers. Only the map lookups are
 * locked; the hashing runs outside the lock.
 */
package com.adobe.dpspubs.inspire.glide;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns a Glide cache key into a file name: the hex SHA-256 of the key's disk cache bytes. The
 * disk cache and the pinned browse page images use the same names, so a pinned image can be found
 * under the name its Glide key gives.
 */
@Singleton
public class DpsSafeKeyGenerator {

    /**
     * Holds at most 1000 keys. Dropped keys are hashed again on their next use, and lookups depend
     * on the Key's equals and hashCode.
     */
    private final LruCache<Key, String> _safeKeys = new LruCache<Key, String>(1000);

    @Inject
    public DpsSafeKeyGenerator() {
    }

    /**
     * @return the file name for the key; null if the key cannot be hashed
     */
    public String getSafeKey(Key key) {
        String safeKey;
        // Two threads may both miss and hash the same key. Both compute the same string, so the
        // second put is harmless.
        synchronized (_safeKeys) {
            safeKey = _safeKeys.get(key);
        }
        if (safeKey == null) {
            try {
                // A new digest is made for each call, so concurrent callers never share one.
                final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDiskCacheKey(messageDigest);
                safeKey = Util.sha256BytesToHex(messageDigest.digest());
                synchronized (_safeKeys) {
                    _safeKeys.put(key, safeKey);
                }
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                // A failure is not stored in the map, so the next call tries to hash the key
                // again.
                DpsLog.e(DpsLogCategory.PINNING, e, "Unable to create a safe key for %s", key);
            }
        }
        return safeKey;
    }
}
