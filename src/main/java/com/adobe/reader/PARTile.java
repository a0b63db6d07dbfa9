/*
 * Wraps one tile bitmap taken from the app's bitmap pool, with an atomic state, a reference count
 * and a reentrant lock. The constructor moves the state from kUninitialized to kEmpty once a
 * bitmap is obtained. setState stops accepting changes after kInvalid. When the count drops to
 * zero, releaseRef hands the bitmap back to the pool. Pixel copies between tiles go through a
 * buffer from the pool.
 */
package com.adobe.reader;

import android.graphics.Bitmap;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class manages creation, destruction and locking of Tile represented
 * by Bitmap.
 */
class PARTile {
	public Bitmap mBitmap = null;
	private AtomicInteger mState = new AtomicInteger(kUninitialized);
	private int mOverlayRequirement = 0;
	private boolean mIsThumbnail = false;
	private int mWidth = 0;
	private int mHeight = 0;
	private final AtomicInteger mRefCount = new AtomicInteger(0);
	private final ReentrantLock mLock = new ReentrantLock();

	public static final int KILO_VALUE = 1024;
	public static final int kUninitialized = 1;
	public static final int kEmpty = 2;
	public static final int kPartial = 3;
	public static final int kDirty = 4;
	public static final int kComplete = 5;
	public static final int kInvalid = 6;
	
	public static final int kUnknown = 1;
	public static final int kRequired = 2;
	public static final int kNotRequired = 3;
	
	// Factor applied to the size of tiles with transparency.
	public static final double FACTOR_TILE_SIZE_APPROX = 2;

	public PARTile(int width, int height, PARTileKey key) {
		mWidth = width;
		mHeight = height;
		mOverlayRequirement = kUnknown;

		ARBitmapPool bitmapPool = ARApp.getBitmapPool();

		if(key.mMemoryInfo == PARTileKey.kInMemory)
		{
			// Only kPageWithTransparentBackground tiles ask the pool for a bitmap with alpha;
			// every other type passes false.
			mBitmap = bitmapPool.obtainBitmap(mWidth, mHeight, (key.mTileType == PARTileKey.kPageWithTransparentBackground)? true : false);
		}
		else
		{
			// Disk tiles are not supported.
			DpsLog.e(DpsLogCategory.PDF, "Unsupported Tile Type");
		}
		// An in-memory key that gets no bitmap stays kUninitialized. Any other memory kind becomes
		// kEmpty even though mBitmap is null.
		if((mBitmap != null) || (key.mMemoryInfo != PARTileKey.kInMemory))
			mState.set(kEmpty);
	}
	
	public int[] getPixels()
	{
		ARBitmapPool bitmapPool = ARApp.getBitmapPool();
		// With a null bitmap, the pool buffer is returned without being filled.
		int pixels[] = bitmapPool.getPixelBuffer(mWidth, mHeight);
		if(mBitmap != null) {
			mBitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
		}
		return pixels;
	}
	
	public void setPixels(int[] pixels)
	{
		if(mBitmap != null)
			mBitmap.setPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
	}
	
	// Not implemented.
	public void fill(int xMin,int yMin,int xMax,int yMax,int color)
	{
	}
	
	/**
	 * The source's pixels are written with this tile's width as stride, so both tiles need
	 * matching dimensions.
	 */
	public void copyPixels(PARTile srcTile)
	{
		int pixels[] = srcTile.getPixels();
		setPixels(pixels);
	}
	
	public int getState() {
		return mState.get();
	}

	public void setState(int state) {
		// kInvalid is terminal; once it is set, later setState calls are ignored.
		if (mState.get() != kInvalid) {
			mState.set(state);
		}
	}

	public int getOverlayRequirement() {
		return mOverlayRequirement;
	}

	public void setOverlayRequirement(int overlayRequirement) {
		mOverlayRequirement = overlayRequirement;
	}

	public void addRef() {
		mRefCount.incrementAndGet();
	}

	public void releaseRef() {
		// The count starts at 0, so each releaseRef must follow a matching addRef. Only the call
		// that reaches exactly zero frees the bitmap.
		if (mRefCount.decrementAndGet() == 0) {
			if(mBitmap != null)
			{
				if(!mIsThumbnail)
					ARApp.getBitmapPool().releaseBitmap(mBitmap);
			}
			mBitmap = null;
		}
	}

	public void lock() {
		mLock.lock();
	}

	public void unlock() {
		// Unlocking without holding the lock throws IllegalMonitorStateException. It is swallowed,
		// so an unbalanced unlock has no effect.
		try {
			mLock.unlock();
		} catch (IllegalMonitorStateException e) {
			// NOP
		}
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
	
	// Calculate tile size in KB
	public static double calculateTileSize(int width, int height, boolean hasTransparency) {
		// Two bytes per pixel. Example: a 256x256 tile gives 256*256*2/1024 = 128 KB, doubled to
		// 256 KB when hasTransparency is true.
		double result = width * height * 2.0;
		result = result/ KILO_VALUE;
		if (hasTransparency)
			result = result * FACTOR_TILE_SIZE_APPROX;
		return result;
	}
}
