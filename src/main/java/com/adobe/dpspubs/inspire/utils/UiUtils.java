package com.adobe.dpspubs.inspire.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.adobe.dpspubs.inspire.collectionview.gesture.VisibilityOverrider;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class for UI-related functions.
 */
public final class UiUtils
{
	// constants
	public static final Pattern DIMENSION_UNIT_PATTERN = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)?)\\s*([a-zA-Z%]+)\\s*$");

	/**
	 * Defines the set of possible dimension units used in our parsing mechanism.
	 * 
	 */
	public enum DimensionUnit {
		PX, DIP, DP, SP, PT, IN, MM, PERC;
		
		@SuppressLint("DefaultLocale")
		public static DimensionUnit parse(String unit) 
		{
			// toLowerCase uses the default locale. An unknown unit returns null rather than
			// throwing.
			String unitLower = unit.toLowerCase();
			return unitLower.equals("px")   ? PX   : 
				   unitLower.equals("dip")  ? DIP  : 
				   unitLower.equals("dp")   ? DP   : 
				   unitLower.equals("sp")   ? SP   : 
				   unitLower.equals("pt")   ? PT   : 
				   unitLower.equals("in")   ? IN   : 
				   unitLower.equals("mm")   ? MM   : 
				   unitLower.equals("%")    ? PERC : 
				   null;
		}
	}

	/**
	 * Converts an absolute dimensional string to pixels; relative (%) values are rejected.
	 */
	public static int dimensionalStringToPx(String dimensionString, int defaultValue, DisplayMetrics displayMetrics) 
	{
		int ret = defaultValue;
		
		if (dimensionString != null) 
		{
			Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimensionString);
			if (matcher.matches()) 
			{
				// Negative values are clamped to 0. For example, "-5dp" gives 0.
				float intermediateValue = Math.max(0, Float.valueOf(matcher.group(1))); // "1", "10", "100", etc.
				String unitString = matcher.group(3); // "px", "pt", "dip", etc.
				DimensionUnit unit = DimensionUnit.parse(unitString.toLowerCase());
				if (unit != null) 
				{
					// A percentage has no base in this overload, so defaultValue is returned after
					// logging.
					if (unit.equals(DimensionUnit.PERC))
					{
						DpsLog.e(DpsLogCategory.PARSING, "Wrong parsing method used for relative (%) dimensional string");
					}
					else
					{
						ret = dimensionToPixels(displayMetrics, intermediateValue, unit, 0);
					}
				} 
				else 
				{
					DpsLog.w(DpsLogCategory.PARSING, "Unrecognized dimensional unit: " + dimensionString);
				}
			} 
			else 
			{
				DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimensional value: " + dimensionString);
			}
		}
		
		return ret;
	}
	
	public static int dimensionalStringToPx(String dimensionString, int defaultValue, int relativeValue, DisplayMetrics displayMetrics) 
	{
		int ret = defaultValue;
		
		if (dimensionString != null) 
		{
			Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimensionString);
			if (matcher.matches()) 
			{
				float intermediateValue = Math.max(0, Float.valueOf(matcher.group(1))); // "1", "10", "100", etc.
				String unitString = matcher.group(3); // "px", "pt", "dip", etc.
				DimensionUnit unit = DimensionUnit.parse(unitString.toLowerCase());
				if (unit != null) 
				{
					// PERC is resolved here against relativeValue. For example, "50%" with 200
					// gives 100.
					ret = dimensionToPixels(displayMetrics, intermediateValue, unit, relativeValue);
				} 
				else 
				{
					DpsLog.w(DpsLogCategory.PARSING, "Unrecognized diemnsional unit: " + dimensionString);
				}
			} 
			else 
			{
				DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimesnional value: " + dimensionString);
			}
		}
		
		return ret;
	}

	public static int dimensionToPixels(DisplayMetrics displayMetrics, float dimension, UiUtils.DimensionUnit unit, int relativePixels) 
	{
		int pixels;
		
		switch (unit) 
		{
			case PX:
				pixels = Math.round(dimension);
				break;
			case DIP:
			case DP:
			// PT is scaled the same way as DP, so "10pt" equals "10dp". It is not 1/72 inch.
			case PT: // PT is converted using DIP as a basis
				pixels = dpToPx(displayMetrics, dimension);
				break;
			case IN:
				pixels = inToPx(displayMetrics, dimension);
				break;
			case SP:
				pixels = spToPx(displayMetrics, dimension);
				break;
			case MM:
				pixels = mmToPx(displayMetrics, dimension);
				break;
			case PERC:
				// The result is truncated, not rounded. For example, 33% of 10 gives 3.
				pixels = (int) (dimension / 100.0 * relativePixels);
				break;
			default:
				pixels = 0;
				break;
		}
		
		return pixels;
	}

	public static int dpToPx(DisplayMetrics displayMetrics, float dpValue) 
	{
		// Scaling uses the physical xdpi, not density. At xdpi 320, 10dp gives round(320/160*10) =
		// 20.
		return Math.round((displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT) * dpValue);
	}

	public static int inToPx(DisplayMetrics displayMetrics, float in) 
	{
		return Math.round(displayMetrics.xdpi * in);
	}

	public static int mmToPx(DisplayMetrics displayMetrics, float mm) 
	{
		// There are 25.4 mm per inch. At xdpi 254, 1mm gives 10px.
		return Math.round((float) (displayMetrics.xdpi / 25.4) * mm);
	}

	public static int spToPx(DisplayMetrics displayMetrics, float spValue) 
	{
		return Math.round(spValue * displayMetrics.scaledDensity);
	}
       
	/**
	 * Forces a redraw of the provided view.
	 * 
	 */
	@SuppressLint("NewApi")
	public static void postInvalidateWithCompatibility(View view)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// postInvalidateOnAnimation is API 16 and later. Older versions fall back to
			// postInvalidate.
			view.postInvalidateOnAnimation();
		}
		else
		{
			view.postInvalidate();
		}
	}

	public static boolean childViewHitTest(View childView, float x, float y)
	{
		Rect viewRect = new Rect();
		int[] pos=new int[2];
		childView.getLocationOnScreen(pos);
		// The rect is in screen coordinates, so x and y must be raw screen coordinates, not
		// view-local ones.
		viewRect.set(pos[0], pos[1], pos[0] + childView.getWidth(), pos[1] + childView.getHeight());
		return viewRect.contains((int)x, (int)y);
	}

	/**
	 * Indicates whether a childView is actively visible. Actively visible is
	 * defined as: 1) The child View implements VisibilityOverrider and the
	 * actingVisible() method returns true, or 2) The child View simply has its
	 * visibility property set to View.VISIBLE.
	 */
	public static boolean childViewVisibilityTest(View childView)
	{
		// An overrider can count as visible even when its visibility is not VISIBLE.
		return childView.getVisibility() == View.VISIBLE
					|| (childView instanceof VisibilityOverrider && ((VisibilityOverrider)childView).actingVisible());
	}

	public static void setChildViewportRectRelativeToParentViewportRect(Rect childRect, Rect parentViewportRect,
			Rect childViewportRect)
	{
		// The rect is filled in place, so it must be non-null. The other rects may be null, though
		// a null childRect would throw in setIntersect.
		if (childViewportRect == null)
			throw new java.lang.IllegalArgumentException("Child Viewport should not be null");

		if (parentViewportRect == null)
			childViewportRect.set(0, 0, 0, 0);
		else
			// fill in the child viewport rect with the intersection -- the
			// copied portion of the child, within our visible bounds (if the
			// intersection is empty, we bail)
			if (childViewportRect.setIntersect(parentViewportRect, childRect))
				// offset the result so it's relative to the top-left of the
				// child
				childViewportRect.offset(-childRect.left, -childRect.top);
			else
				// an empty rect indicates that the child is not at all visible
				// within the current viewport
				childViewportRect.set(0, 0, 0, 0);
	}

}
