package com.adobe.reader;

class PARTileKey {
	public int mPage = 0;
	public int mViewMode = 2;
	public int mXPos = 0;
	public int mYPos = 0;
	public double mZoomLevel = 1.00;
	public int mWidth = 0;
	public int mHeight = 0;
	public int mMemoryInfo = 0;
	public int mTileType = 0;

	public static final int kInMemory = 1;
	public static final int kOnDisk = 0;

	public static final int kPage = 1;
	public static final int kThumbnail = 2;
	public static final int kPageWithTransparentBackground = 3;
	public static final int kTypeUnknown = 0;

	// Precision factor when comparing zoom levels.
	public static final int kPrecisionFactor = 10000;

	PARTileKey(int xPos, int yPos, double zoomLevel, int page, int viewMode, int width,
			int height, int memoryInfo, int tileType) {
		mXPos = xPos;
		mYPos = yPos;
		mZoomLevel = zoomLevel;
		mPage = page;
		mViewMode = viewMode;
		mWidth = width;
		mHeight = height;
		mMemoryInfo = memoryInfo;
		mTileType = tileType;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		PARTileKey localKey = (PARTileKey) obj;

		// Since this number is multiplied directly with the zoom level below
		// for obtaining the precise value, you should not add too many digits
		// post the decimal dot, as it could lead to overflow for Integer
		// datatype in the first step.
		double kLocalPrecisionFactor = kPrecisionFactor;
		// Zoom is truncated to 4 decimals: 1.23456 and 1.23459 both become 1.2345 and compare
		// equal.
		double thisZoomLevel = ((int) ((kLocalPrecisionFactor * mZoomLevel))) / kLocalPrecisionFactor;
		double otherZoomLevel = ((int) ((kLocalPrecisionFactor * localKey.mZoomLevel))) / kLocalPrecisionFactor;

		return (mMemoryInfo == localKey.mMemoryInfo
				&& mTileType == localKey.mTileType && mWidth == localKey.mWidth
				&& mHeight == localKey.mHeight
				&& mViewMode == localKey.mViewMode
				&& mPage == localKey.mPage
				&& thisZoomLevel == otherZoomLevel
				&& mXPos == localKey.mXPos && mYPos == localKey.mYPos);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		result = prime * result + mXPos;
		result = prime * result + mYPos;
		result = prime * result + mPage;
		result = prime * result + mViewMode;
		result = prime * result + mWidth;
		result = prime * result + mHeight;
		result = prime * result + mMemoryInfo;
		result = prime * result + mTileType;

		// Since this number is multiplied directly with the zoom level below
		// for obtaining the precise value, you should not add too many digits
		// post the decimal dot, as it could lead to overflow in the first
		// step.
		double kLocalPrecisionFactor = kPrecisionFactor;

		// Hashes the same truncated zoom as equals, so keys that are equal always hash alike.
		double roundedZoomVal = (int) (kLocalPrecisionFactor * mZoomLevel)/ kLocalPrecisionFactor;
		long temp = Double.doubleToLongBits(roundedZoomVal);
		result = prime * result + (int) (temp ^ (temp >>> 32));

		return result;
	}
}
