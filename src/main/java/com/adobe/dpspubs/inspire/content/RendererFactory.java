/*
 * Single shared source of renderers that picks a PDF or raster renderer by asset type and gives
 * each one the matching scheduler and injected helpers. PDF and raster renderers get separate
 * schedulers built on one background executor, so work for each kind is queued apart. Every PDF
 * renderer made here shares one PDF scheduler, and every raster renderer shares the other.
 */
package com.adobe.dpspubs.inspire.content;

import android.graphics.Rect;

import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.articlemodel.RasterAsset;
import com.adobe.dpspubs.inspire.image.BitmapFactory;
import com.adobe.dpspubs.inspire.pdf.PdfLibrary;
import com.adobe.dpspubs.inspire.pdf.PdfManager;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.PrioritizedTaskScheduler;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory {

	@Inject PdfManager                  _pdfManager;
	@Inject BitmapFactory               _bitmapFactory;
	@Inject ThreadUtils	                _threadUtils;
	@Inject FileUtils                   _fileUtils;

	private final BackgroundExecutor _executor;
	private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _pdfScheduler;
	private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _rasterScheduler;

	@Inject
	public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
		_pdfScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
		_rasterScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
	}
	
	/**
	 * Full-page path: PDF renderers are made non-scalable with no sub-page region and are given
	 * the asset's declared size, while raster renderers get no declared size. Any other type
	 * throws IllegalArgumentException, and a null asset throws NullPointerException when its class
	 * name is read.
	 */
	public AbstractRenderer rendererForAsset(Asset asset) {
        AbstractRenderer renderer;
		if (asset instanceof PdfAsset) {
			renderer = new PdfAssetRenderer((PdfAsset)asset, _pdfScheduler,
											 _pdfManager, false, null, _threadUtils, _bitmapFactory, _fileUtils);
            renderer.setContentDeclaredSize(asset.size);
		} else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
		} else {
		    throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
		}

        return renderer;
	}

	/**
	 * Same as the PDF branch above, but lets the caller choose scalability and the sub-page region
	 * to render.
	 */
	public AbstractRenderer rendererForPdfAsset(PdfAsset pdfAsset, boolean scalable, Rect subPageRegion)
	{
        AbstractRenderer renderer = new PdfAssetRenderer(pdfAsset, _pdfScheduler,
                                                          _pdfManager, scalable, subPageRegion,
                                                          _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(pdfAsset.size);
		return renderer;
	}

	public void logResourceInformation()
	{
		final PdfLibrary pdfLibrary = _pdfManager.getPdfLibrary();
		pdfLibrary.logResourceInformation();
	}
}
