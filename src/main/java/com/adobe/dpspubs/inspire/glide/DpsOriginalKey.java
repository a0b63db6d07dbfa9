/*
 * Glide cache key made of a string id plus a signature key. Equality and the hash both combine the
 * two parts, and the disk cache digest is fed the UTF-8 bytes of the id followed by whatever the
 * signature adds. Both parts must be non-null, since every method dereferences them.
 */
package com.adobe.dpspubs.inspire.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * DpsOriginalKey.
 */
public class DpsOriginalKey implements Key {
    private final String id;
    private final Key signature;

    /**
     * Ctor.
     *
     * @param stringKey the string key
     * @param signature the signature
     */
    public DpsOriginalKey(final String stringKey, final Key signature) {
        super();
        this.id = stringKey;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        boolean eq = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                eq = false;
            } else {
                DpsOriginalKey that = (DpsOriginalKey) o;
                if (!id.equals(that.id)) {
                    eq = false;
                } else if (!signature.equals(that.signature)) {
                    eq = false;
                }
            }
        }
        return eq;
    }

    @Override
    public int hashCode() {
        // This follows the usual 31-multiplier combination, so keys that are equal always hash
        // equally.
        int result = id.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public void updateDiskCacheKey(final MessageDigest messageDigest) throws UnsupportedEncodingException {
        // The id goes in before the signature, so swapping the two would change every digest and
        // miss files already on disk.
        messageDigest.update(id.getBytes("UTF-8"));
        signature.updateDiskCacheKey(messageDigest);
    }

}
