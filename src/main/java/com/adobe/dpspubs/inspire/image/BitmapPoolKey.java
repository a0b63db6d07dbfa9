/*
 * Keys the bitmap pool map by dimension and config, so two keys match only when both are equal.
 */
package com.adobe.dpspubs.inspire.image;

import android.graphics.Bitmap;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;

public class BitmapPoolKey {

    private final Dimension _dimension;

    private final Bitmap.Config _config;

    public BitmapPoolKey(Dimension dimension, Bitmap.Config config) {
        _dimension = dimension;
        _config = config;
    }

    public Dimension getDimension() {
        return _dimension;
    }

    public Bitmap.Config getConfig() {
        return _config;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (o instanceof BitmapPoolKey) {
            BitmapPoolKey rhs = (BitmapPoolKey) o;
            if (rhs != this) {
                // Configs are enum values, so == suffices, and Dimension.equals decides the size
                // match. The identity and non-key cases are settled before this point.
                if (_config == rhs._config && _dimension.equals(rhs._dimension)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    // IMPORTANT: hash_code must be consistent with the results from
    // equals(Object), due to how HashMaps work.
    @Override
    public int hashCode() {
        // All ARGB_8888 keys share one hash and so one bucket, leaving equals to separate their
        // sizes. Other configs hash by dimension.
        return _config == Bitmap.Config.ARGB_8888 ? 0x1564 : _dimension.hashCode() + 0xab2;
    }
}
