/*
 * Connects DpsOkHttpFetcher to Glide: the Factory builds this loader, and the loader gives each
 * url its own fetcher.
 */
package com.adobe.dpspubs.inspire.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * Loads Glide urls through {@link DpsOkHttpFetcher}; registered with Glide by DpsGlideModule.
 */
public class DpsOkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // Width and height are ignored. A new fetcher is needed each time because a fetcher holds
        // its own call and stream.
        return new DpsOkHttpFetcher(model);
    }

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new DpsOkHttpUrlLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
