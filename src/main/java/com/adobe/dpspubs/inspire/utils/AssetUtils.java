/*
 * Singleton that keeps the injected Android Context in a private field set by its constructor.
 */
package com.adobe.dpspubs.inspire.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@SuppressWarnings("unused")
@Singleton 
public class AssetUtils {

    @Inject
    public AssetUtils(Context context) {
        this._context = context;
    }

    private Context _context;
}
