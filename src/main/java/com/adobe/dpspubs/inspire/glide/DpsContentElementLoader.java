/*
 * Model loader that Glide uses for DpsGlideUrl models. It hands each request a new
 * DpsContentElementFetcher, and its nested factory builds a fresh, stateless loader on each build
 * call, so teardown has nothing to release.
 */
package com.adobe.dpspubs.inspire.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * DpsContentElementLoader is registered with Glide. It is used to provide the data fetcher
 * (DpsContentElementFetcher) to fetch the data.
 */
public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final DpsGlideUrl model, final int width, final int height) {
        // Width and height are ignored, because the fetcher picks its source from the URL alone.
        return new DpsContentElementFetcher(model);
    }

    /**
     * Factory
     */
    public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream> {

        @Override
        public ModelLoader<DpsGlideUrl, InputStream> build(final Context context, final GenericLoaderFactory factories) {
            return new DpsContentElementLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
