/*
 * Configures Glide with the default decode format and a size-capped disk cache in a DpsDiskCache
 * folder. It also registers two InputStream loaders, one for plain GlideUrl models and one for
 * DpsGlideUrl models, so that the second kind goes through the local-first content element fetch.
 */
package com.adobe.dpspubs.inspire.glide;

import android.content.Context;

import com.adobe.dpspubs.inspire.MainApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.File;
import java.io.InputStream;

/**
 * DpsGlideModule.
 */
public class DpsGlideModule implements GlideModule {

    @Override
    public void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.DEFAULT);

        // Disk cache in the external cache dir, falling back to the internal cache dir.
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // The external cache directory can be null, for example when that storage is
                // unavailable, so the internal cache directory is used instead.
                File cacheLocation = MainApplication.getAppContext().getExternalCacheDir();
                if (cacheLocation == null) {
                    cacheLocation = MainApplication.getAppContext().getCacheDir();
                }
                cacheLocation = new File(cacheLocation, "DpsDiskCache");
                // The result of mkdirs is not checked, so the cache is built even if the folder
                // could not be created.
                cacheLocation.mkdirs();
                // The cap is 250 * 1024 * 1024 = 262,144,000 bytes.
                return DpsDiskLruCacheWrapper.get(cacheLocation, 250 * 1024 * 1024); // 250MB
            }
        });
    }

    @Override
    public void registerComponents(final Context context, final Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
        glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
    }
}
