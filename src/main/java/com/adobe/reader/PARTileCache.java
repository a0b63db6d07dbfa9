/*
 * Stores PARTile objects in a SynchronizedTileCache keyed by PARTileKey. Each instance takes a
 * unique id from a static atomic counter, and setDiskCachePath uses it as a subfolder name under
 * ARViewer.mTileCachePath. getTile and removeTile build the key from the same nine values, so a
 * tile is reached only with matching fields and a zoom equal after truncation to four decimals.
 * Tile dimensions and fit checks are delegated to the shared bitmap pool.
 */
package com.adobe.reader;

import android.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

class PARTileCache {

	private SynchronizedTileCache mMap = null;
	private final int kInitialCapacity = 5;
	private final float kLoadFactor = 0.75f;
	private String mDiskCachePath = null;
	private static final AtomicInteger cacheIDGenerator = new AtomicInteger(0);
	private int mCacheID = 0;

	public PARTileCache() {
		mMap = new SynchronizedTileCache(kInitialCapacity, kLoadFactor);
		mCacheID = cacheIDGenerator.incrementAndGet();
		setDiskCachePath();
	}

	public String getDiskCachePath()
	{
		return mDiskCachePath;
	}

	public PARTile getTile(int xPos, int yPos, double zoomLevel, int page,
			int viewMode, int width, int height, int memoryInfo, int tileType, boolean create)
	{
		PARTileKey key = new PARTileKey(xPos, yPos, zoomLevel, page, viewMode, width, height, memoryInfo, tileType);
		return mMap.getTile(key, create);
	}

	public void removeTile(int xPos, int yPos, double zoomLevel, int page,
			int viewMode, int width, int height, int memoryInfo, int tileType)
	{
		PARTileKey key = new PARTileKey(xPos, yPos, zoomLevel, page, viewMode, width, height, memoryInfo, tileType);
		removeTile(key);
	}

	public boolean canFitTile(int width, int height, int tileType)
	{
		ARBitmapPool bitmapPool = ARApp.getBitmapPool();
		// The transparency flag follows the tile type the same way the PARTile constructor does,
		// so the fit check matches the bitmap the tile would request.
		return bitmapPool.canObtainBitmap(width, height, false, (tileType == PARTileKey.kPageWithTransparentBackground)? true : false);
	}

	public int calculateTileWidth(int screenWidth, int screenHeight)
	{
		ARBitmapPool bitmapPool = ARApp.getBitmapPool();
		return bitmapPool.getBitmapWidth(screenWidth, screenHeight);
	}

	public int calculateTileHeight(int screenWidth, int screenHeight)
	{
		ARBitmapPool bitmapPool = ARApp.getBitmapPool();
		return bitmapPool.getBitmapHeight(screenWidth, screenHeight);
	}

	private void removeTile(PARTileKey key) {
		PARTile obj = mMap.remove(key);
		// Release reference because it is no longer associated with the map
		if (obj != null) {
			obj.releaseRef();
		}
	}

	private void setDiskCachePath()
	{
		// ARViewer's constructor sets this static path and nulls it if the folder could not be
		// made. In that case mDiskCachePath stays null.
		String uniqueDir = ARViewer.mTileCachePath;
		String cacheDir = null;
		if (uniqueDir != null) {			
			// Example: with cache id 3 the folder is the tile cache path plus "/3", and the stored
			// path gets a trailing separator.
			uniqueDir = uniqueDir  + File.separator + mCacheID;
			try {
				File f = new File(uniqueDir);
				boolean success = false;
				if (!f.exists())
				{
					// mkdirs also creates missing parents. A false result leaves cacheDir null.
					success = f.mkdirs();
				}
				else
					success = true;
				if (success)
					cacheDir = uniqueDir  + File.separator;
			}
			catch(SecurityException ex)
			{
				// A SecurityException is only logged; mDiskCachePath then stays null.
				Log.d("PARTileCache", "In Security Exception");
			}
		}
		mDiskCachePath = cacheDir;
	}
}
