/*
 * Draws tile bitmaps and solid rectangles onto an Android Canvas. It reuses one Paint and two
 * Rects across calls instead of allocating per draw, so paint color and alpha carry over from one
 * call to the next.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

class PARCanvas
{
	private Paint mPaint = new Paint();
	private Rect mSrcRect = new Rect();
	private Rect mDestRect = new Rect();

	void draw(Canvas c, Bitmap bitmap, int srcLeft, int srcTop, int srcRight, int srcBottom, 
			int destLeft, int destTop, int destRight, int destBottom)
	{
		if (c != null)
		{
			mSrcRect.set(srcLeft, srcTop, srcRight, srcBottom);
			mDestRect.set(destLeft, destTop, destRight, destBottom);

			// Rect.isEmpty is true when left >= right or top >= bottom, so a zero-width or
			// inverted rectangle on either side draws nothing.
			if (!mSrcRect.isEmpty() && !mDestRect.isEmpty())
			{
				if (bitmap != null)
				{
					DpsLog.v(DpsLogCategory.PERFORMANCE,
							"%d %d PARCanvas.draw bitmap srcRect(%d, %d, %d, %d) dstRect(%d, %d, %d, %d)",
							SystemClock.uptimeMillis(), this.hashCode(),
							srcLeft, srcTop, srcRight, srcBottom,
							destLeft, destTop, destRight, destBottom);
					// Bitmaps with alpha draw with no paint; opaque ones reuse mPaint, whose alpha
					// is restored first because the transparent branch or drawRect may have changed it.
					if (bitmap.hasAlpha()) {
						c.drawBitmap(bitmap, mSrcRect, mDestRect, null);
					} else {
						mPaint.setAlpha(255);
						c.drawBitmap(bitmap, mSrcRect, mDestRect, mPaint);		
					}
					
				}
				else
				{
					DpsLog.v(DpsLogCategory.PERFORMANCE,
							"%d %d PARCanvas.draw TRANSPARENT",	SystemClock.uptimeMillis(), this.hashCode());
					// Color 0 has alpha 0, so setColor also drops mPaint's alpha to 0. This is why
					// the opaque-bitmap branch resets alpha to 255 before drawing.
					mPaint.setColor(0);
					c.drawRect(mDestRect, mPaint);
				}
			}
		}
	}

	/**
	 * Unlike draw, there is no null check, so c must be non-null. The ARGB color, including its
	 * alpha, stays in mPaint for later calls.
	 */
	void drawRect(Canvas c, int left, int top, int right, int bottom, int color)
	{
		mDestRect.set(left, top, right, bottom);
		mPaint.setColor(color);
		c.drawRect(mDestRect, mPaint);
	}
}
