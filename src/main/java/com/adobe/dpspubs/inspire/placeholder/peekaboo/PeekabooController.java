/*
 * Lays out up to five child views in one row of equal fifths: far left, near left, the centre
 * view, near right and far right. Measuring gives every child the same exact size, and layout
 * places each child in its fifth with one pixel of space on each side. Null children are skipped
 * in measure and layout, but setMaxSize calls all five.
 */
package com.adobe.dpspubs.inspire.placeholder.peekaboo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;

public class PeekabooController extends ViewGroup
{

	private PeekabooView _inView;
	private PeekabooView _nearLeft;
	private PeekabooView _nearRight;
	private PeekabooView _farLeft;
	private PeekabooView _farRight;

	protected PeekabooController(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);
		
		// divide assuming 2+2+1
		h = h / 5;
		setMeasuredDimension(w, h);
		// Each slot is a fifth of the width less one pixel on each side. For example, w=500 gives
		// 98, matching the centre slot from 201 to 299 in onLayout.
		int sw = View.MeasureSpec.makeMeasureSpec(w/5-2, View.MeasureSpec.EXACTLY);
		int sh = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
		
		if (_inView != null)
			_inView.measure(sw, sh);
		if (_nearLeft != null)
			_nearLeft.measure(sw, sh);
		if (_nearRight != null)
			_nearRight.measure(sw, sh);
		if (_farLeft != null)
			_farLeft.measure(sw, sh);
		if (_farRight != null)
			_farRight.measure(sw, sh);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Positions come from the measured width and height, not from l, t, r and b, so they are
		// relative to this group's own top-left corner.
		if (_inView != null)
			_inView.layout(this.getMeasuredWidth()*2/5+1, 0, this.getMeasuredWidth()*3/5-1, this.getMeasuredHeight());
		if (_nearRight != null)
			_nearRight.layout(this.getMeasuredWidth()*3/5+1, 0, this.getMeasuredWidth()*4/5-1, this.getMeasuredHeight());
		if (_nearLeft != null)
			_nearLeft.layout(this.getMeasuredWidth()*1/5+1, 0, this.getMeasuredWidth()*2/5-1, this.getMeasuredHeight());
		if (_farLeft != null)
			_farLeft.layout(1, 0, this.getMeasuredWidth()*1/5-1, this.getMeasuredHeight());
		if (_farRight != null)
			_farRight.layout(this.getMeasuredWidth()*4/5+1, 0, this.getMeasuredWidth()-1, this.getMeasuredHeight());
	}


	/**
	 * Forwards the same limit to every child, and throws NullPointerException if any of the five
	 * fields is null.
	 */
	public void setMaxSize(Dimension maxDimension)
	{
		_inView.setMaxSize(maxDimension);
		_nearRight.setMaxSize(maxDimension);
		_nearLeft.setMaxSize(maxDimension);
		_farRight.setMaxSize(maxDimension);
		_farLeft.setMaxSize(maxDimension);
	}

	
}
