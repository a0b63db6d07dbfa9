package com.adobe.dpspubs.inspire.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.content.MemoryManager;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The BitmapFactory class decodes and scales bitmaps, using the bitmap pool.
 */
@Singleton
public class BitmapFactory {
    private final FileUtils _fileUtils;
    private final BitmapUtils _bitmapUtils;
    private final BitmapPool _bitmapPool;
    private final MemoryManager _memoryManager;
    /**
     * Fixed once, at class load, from the screen size; either 2048 or 4096.
     */
    public final static int MAX_BITMAP_SIZE = getMaxBitmapSize();

    /**
     * Constructor
     *
     * @param fileUtils    which file utilities
     * @param bitmapUtils  which bitmap utilities
     * @param bitmapPool   which bitmap pool
     * @param memoryManager which memory manager
     */
    @Inject
    public BitmapFactory(final FileUtils fileUtils, final BitmapUtils bitmapUtils, final BitmapPool bitmapPool, final MemoryManager memoryManager) {
        _fileUtils = fileUtils;
        _bitmapUtils = bitmapUtils;
        _bitmapPool = bitmapPool;
        _memoryManager = memoryManager;
    }

    /**
     * Reuse Bitmap without BitmapPool.
     *
     * @param overlay   the overlay that's making the request
     * @param lifecycle lifecycle state of the content delegate that's making the request
     * @param pdfAsset  the pdfAsset with filled in dimensions
     * @param opt       overridable options
     * @return the Options object
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(final Overlay overlay, final IContentLifecycle.LifecycleState lifecycle, final Asset pdfAsset, android.graphics.BitmapFactory.Options opt) {
        // If Options parameter is null, create it with the desired size and add a mutable bitmap.
        if (opt == null) {
            opt = new android.graphics.BitmapFactory.Options();
            opt.inMutable = true;
            opt.inSampleSize = getMinimumInSampleSize(pdfAsset.size);
        } else {
            // Make sure that the Options object is still valid:
            if (opt.inBitmap != null) {
                // A reused inBitmap is only valid when sampling is 1 and its size equals the asset
                // size exactly; otherwise it is recycled and sampling is recomputed.
                if ((opt.inSampleSize != 1) || (pdfAsset.size.width != opt.inBitmap.getWidth()) || (pdfAsset.size.height != opt.inBitmap.getHeight())) {
                    opt.inBitmap.recycle();
                    opt.inBitmap = null;
                    opt.inSampleSize = getMinimumInSampleSize(pdfAsset.size);
                }
            }
        }

        // decode the asset
        Bitmap bitmap = null;
        String pdfPath = pdfAsset.uri.getPath();
        try {
            // On OutOfMemoryError the memory manager is told and bitmap stays null, so the
            // returned options carry no inBitmap.
            bitmap = BitmapFactoryInstrumentation.decodeFile(pdfPath, opt);
        } catch (OutOfMemoryError e) {
            _memoryManager.onOutOfMemory(overlay, lifecycle);
        }
        // The decoded bitmap is stored back in the options so the next call can decode into it.
        opt.inBitmap = bitmap;
        return opt;
    }

    /**
     * decodeFileWithoutBitmapPool will decode and scale down the file if necessary
     * The calling code is responsible for recycling the returned Bitmap (by calling recycle on the returned object),
     * once the Bitmap is no longer needed
     *
     * @param file      the image file
     * @param maxWidth  the maximum width
     * @param maxHeight the maximum height
     * @return the Bitmap; NULL, if decoding runs out of memory
     */
    public Bitmap decodeFileWithoutBitmapPool(final File file, final int maxWidth, final int maxHeight) {
        String imageFilePath = file.getAbsolutePath();

        // Get image dimensions
        Dimension dimensions = getDimensions(imageFilePath);

        // Calculate value for inSampleSize
        final int scaleFactorW = dimensions.width / maxWidth;
        final int scaleFactorH = dimensions.height / maxHeight;
        final int initScaleFactor = getMinimumInSampleSize(dimensions);
        final int postInitScaleFactor = Math.max(scaleFactorW, scaleFactorH);
        // The larger of the size-limit power of two and the fit ratio is taken; e.g. a 5000x3000
        // image with max 1000x1000 on a 4096 limit gives max(2, 5) = 5.
        int scaleFactor = Math.max(initScaleFactor, postInitScaleFactor);

        final android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options();
        opt.inMutable = true;
        opt.inSampleSize = scaleFactor;

        // decode the image with the given inSampleSize
        // Since we are not recycling/reusing the bitmap, we don't need to get and set the decodeOptions back into bitmap.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactoryInstrumentation.decodeFile(imageFilePath, opt);
            // decodeFile returns null when the file cannot be decoded; null is then returned.
            if (bitmap == null) {
                return null;
            }
            final int targetWidth = bitmap.getWidth();
            final int targetHeight = bitmap.getHeight();

            final float fitX = (float) maxWidth / targetWidth;
            final float fitY = (float) maxHeight / targetHeight;

            // Scale image to fit into given maxWidth / maxHeight
            Bitmap scaledBitmap;

            // The axis with the smaller fit ratio decides; e.g. 2000x1000 into 500x500 gives fitX
            // 0.25, fitY 0.5, so width 500, height 250.
            if (fitX > fitY) {
                // We are scaling by the height here
                // Calculate width, since we only have the height to go on
                final int fittingWidth = (int) (targetWidth * fitY);

                scaledBitmap = createScaledBitmap(bitmap, fittingWidth, maxHeight);
            } else {
                // We are scaling by the width here
                final int fittingHeight = (int) (targetHeight * fitX);

                scaledBitmap = createScaledBitmap(bitmap, maxWidth, fittingHeight);
            }
            // createScaledBitmap returns the same instance when the size is unchanged.
            if (scaledBitmap != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaledBitmap;
        } catch (OutOfMemoryError e) {
            // notify system that we are running out of memory, so that e.g. the main thread can try to function from a reduced feature set
            _memoryManager.onOutOfMemory(imageFilePath, null);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Utility function: scale the source bitmap object to the required size
     *
     * @param sourceBitmap: The source bitmap that needs to be converted
     * @param width:        The new width required
     * @param height:       The new height required
     * @return A new bitmap object scaled to the required size, or the source bitmap if it already has that size
     */
    public Bitmap createScaledBitmap(final Bitmap sourceBitmap, final int width, final int height) {
        final int srcWidth = sourceBitmap.getWidth();
        final int srcHeight = sourceBitmap.getHeight();
        DpsLog.d(DpsLogCategory.PINNING, "createScaledBitmap requestedWidth=%d, requestedHeight=%d, srcWidth=%d, srcHeight=%d", width, height, srcWidth, srcHeight);

        Bitmap targetBitmap = sourceBitmap;
        // Same size returns the source itself, so callers must not recycle the source and keep the
        // result.
        if ((width != srcWidth) || (height != srcHeight)) {
            // The bitmap must be scaled: draw it onto a new bitmap of the requested size
            targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas();

            Paint paint = new Paint();
            // Filtering smooths the resample when drawing into the new size.
            paint.setFilterBitmap(true);

            bitmapCanvas.setBitmap(targetBitmap);
            bitmapCanvas.drawBitmap(sourceBitmap, null, new Rect(0, 0, width, height), paint);
        }

        return targetBitmap;
    }

    /**
     * Decode and image into a RefCountedBitmap with options set to recycle the Bitmap.
     *
     * @param decodeFile path to file to decode
     * @return A RefCountedBitmap; null if decoding failed.
     */
    public RefCountedBitmap decodeFile(final String decodeFile) {
        // Make sure we have a regular unicode path before calling decodeFile.
        final String imageFilePath = _fileUtils.normalizeUnicodeInFilePath(decodeFile);


        // Get image dimensions
        Dimension dimensions = getDimensions(imageFilePath);
        int inSampleSize = getMinimumInSampleSize(dimensions);
        dimensions = getScaledDimensions(dimensions, inSampleSize);

        RefCountedBitmap refCountedBitmap;

        // Only full-size decodes are served from the pool; on a miss refCountedBitmap stays null
        // and the method returns null.
        if (inSampleSize == 1) {
            // In this case we want to recycle the bitmap.
            // Try to reuse the bitmap.
            refCountedBitmap = _bitmapPool.getBitmap(dimensions, Bitmap.Config.ARGB_8888, false);
            if (refCountedBitmap != null) {
                // Got a bitmap to reuse, populate the options and decode the image from disk!
                // the calling context will own this bitmap now.
                android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), inSampleSize);
                Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(imageFilePath, options);
                // The decoder may return a new bitmap instead of reusing inBitmap; only an
                // in-place decode keeps the pooled bitmap.
                if ((bitmap != null) && (bitmap == refCountedBitmap.getBitmap())) {
                    refCountedBitmap.setOptions(options);
                } else {
                    // File could not be decoded into the reused bitmap
                    refCountedBitmap.release();
                    refCountedBitmap = null;
                }
            }
        } else {
            // decode and create a new bitmap instance in the case we are NOT using inSampleSize = 1
            // the calling context will own this bitmap now.
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(imageFilePath, options);
            refCountedBitmap = _bitmapPool.refCountBitmap(bitmap, options);
        }

        if (refCountedBitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refCountedBitmap;
    }

    /**
     * Calculate the closest, greater or equal, power of two inSampleSize necessary to avoid using a bitmap larger than
     * MAX_BITMAP_SIZE.
     *
     * @param dimensions , the dimensions from the Bitmap decode
     * @return The power of two inSampleSize necessary to avoid using a bitmap larger than MAX_BITMAP_SIZE.
     */
    public int getMinimumInSampleSize(final Dimension dimensions) {
        int inSampleSize = 1;
        if ((dimensions.width > MAX_BITMAP_SIZE) || (dimensions.height > MAX_BITMAP_SIZE)) {
            // Uses the larger side; e.g. width 9000 with a 4096 limit: ceil(9000/4096) = 3,
            // log2(3) rounds up to 2, so inSampleSize = 4.
            int scaleFactor = (int) Math.ceil(Math.log((int) (dimensions.width > dimensions.height ? Math.ceil((double) dimensions.width / MAX_BITMAP_SIZE) : Math.ceil((double) dimensions.height / MAX_BITMAP_SIZE))) / Math.log(2));
            inSampleSize = (int) Math.pow(2, scaleFactor);
        }
        return inSampleSize;
    }

    /**
     * Calculates new bitmaps dimensions based on a previously obtained dimensions (with the inJustDecodeBounds flag set to true) and an inSampleSize option
     *
     * @param dimensions , the dimensions from the Bitmap decode
     * @param inSampleSize the divisor for both dimensions; must be greater than 0
     * @return new dimension
     */
    public Dimension getScaledDimensions(final Dimension dimensions, final int inSampleSize) {
        Dimension result;

        // Zero would divide by zero and negatives make no sense as a divisor.
        if (inSampleSize < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        } else if (inSampleSize != 1) {
            // Integer division truncates; e.g. 4097/2 = 2048.
            result = new Dimension(dimensions.width / inSampleSize, dimensions.height / inSampleSize);
        } else {
            result = dimensions;
        }

        return result;
    }

    /**
     * Given a bitmap, copy it and create a RefCountedPdfBitmap with it.
     *
     * @param bitmap the bitmap to create a copy of, and add to the pool
     * @return RefCountedPdfBitmap instance
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(final Bitmap bitmap) {
        final RefCountedPdfBitmap refCountedPdfBitmap;

        if (bitmap != null) {
            // If the pool cannot create a bitmap of this size, drain it.
            if (!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())) {
                _bitmapPool.drain();
            }

            // The copy keeps the source's config and mutability; the caller keeps ownership of the
            // original.
            Bitmap bmpCopy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(bmpCopy, 1);
            refCountedPdfBitmap = _bitmapPool.refCountPdfBitmap(bmpCopy, options);

        } else {
            refCountedPdfBitmap = null;
        }
        return refCountedPdfBitmap;
    }

    /**
     * Release resources of the BitmapPool
     */
    public void releaseResources() {
        _bitmapPool.releaseResources();
    }

    /**
     * Get dimensions of an image file
     *
     * @param pathName file name path of the file
     * @return Dimentions Object
     */
    private Dimension getDimensions(final String pathName) {
        android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // Only bounds are read; outWidth and outHeight are -1 when the file cannot be decoded.
        BitmapFactoryInstrumentation.decodeFile(pathName, opt);

        return new Dimension(opt.outWidth, opt.outHeight);
    }

    /**
     * Calculate value of largest support bitmap based on screen size
     *
     * @return the value of largest support bitmap based on screen size
     */
    private static int getMaxBitmapSize() {
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The larger screen side is used so the limit holds in either orientation.
        int maxBitmapSize = Math.max(metrics.widthPixels, metrics.heightPixels);

        // In the event the device exceeds the sizes below (largest == 4096), we're still going to try and support 4096.
        if (maxBitmapSize <= 2048) {
            maxBitmapSize = 2048;
        } else if (maxBitmapSize > 2048 && maxBitmapSize <= 4096) {
            maxBitmapSize = 4096;
        } else {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxBitmapSize);
            maxBitmapSize = 4096;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);
        return maxBitmapSize;
    }
}
