/*
 * Renders a raster asset by decoding the image file at the asset URI's path through the shared
 * bitmap factory, while the scheduler it receives is passed on to the AbstractRenderer superclass.
 */
package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.articlemodel.RasterAsset;
import com.adobe.dpspubs.inspire.image.BitmapFactory;
import com.adobe.dpspubs.inspire.image.RefCountedBitmap;
import com.adobe.dpspubs.inspire.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

public class RasterAssetRenderer extends AbstractRenderer {

    private final RasterAsset   _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset,
			            	   PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler,
			            	   BitmapFactory bitmapFactory) {
		super(scheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
	}
	
	@Override
	public RefCountedBitmap render() {
        // Only the URI's path is used, so the URI must point at a local file.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
	}

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
