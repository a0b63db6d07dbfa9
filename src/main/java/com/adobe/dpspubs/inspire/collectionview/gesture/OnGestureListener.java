/*
 * Defines the callbacks of the app's own gesture dispatch, two small value types used in its
 * scroll negotiation, and a base implementation that does nothing. A scroll step goes to
 * canScroll, then to allowScroll on the other views, then to doScroll with the narrowed delta. The
 * ScrollDescriptor returned by canScroll is passed back into doScroll.
 */
package com.adobe.dpspubs.inspire.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture callbacks dispatched by {@link DpsGestureListener} along the chain from the target view up to the root.
 * Scrolls are negotiated: {@link #canScroll} offers a scroll, {@link #allowScroll} lets the views nearer the target
 * limit it, and {@link #doScroll} applies it and returns the amount scrolled.
 */
public interface OnGestureListener {

	public boolean onDown(MotionEvent e);

	/**
	 * Not part of Android's GestureDetector listener; it is called when the finger lifts.
	 */
	public boolean onUp(MotionEvent e);

	public boolean onSingleTapUp(MotionEvent e);

	public void onShowPress(MotionEvent e);

	public void onLongPress(MotionEvent e);

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

	/**
	 * @return the scroll this view offers for the delta, or null when it cannot scroll.
	 */
	public ScrollDescriptor canScroll(Vector2D scrollDelta);

	/**
	 * @return the part of a scroll performed by another view that this view allows.
	 */
	public Vector2D allowScroll(Vector2D scrollDelta);

	/**
	 * @param delta the delta to apply, after {@link #allowScroll} of the other views
	 * @param scroll the delta the scroll gesture asked for
	 * @return the amount scrolled
	 */
	public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor);

	/**
	 * The gesture sequence was cancelled.
	 */
	public void onCancel();

	/**
	 * An integer (pixel) vector.
	 */
	public static class Vector2D {
		public int x;
		public int y;

		public Vector2D() {
		}

		public Vector2D(int x, int y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Copies the components, so later set calls on either vector leave the other unchanged.
		 */
		public Vector2D(Vector2D other) {
			this(other.x, other.y);
		}

		public void set(int x, int y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Compares the components without allocating a vector.
		 */
		public boolean equals(int x, int y) {
			return this.x == x && this.y == y;
		}

		@Override
		public boolean equals(Object obj) {
			// An instance of any Vector2D subclass with equal components counts as equal.
			return obj instanceof Vector2D && equals(((Vector2D) obj).x, ((Vector2D) obj).y);
		}

		@Override
		public int hashCode() {
			// For example, (1, 2) hashes to 33, as does (0, 33); equal vectors always hash alike.
			return 31 * x + y;
		}

		@Override
		public String toString() {
			return "[" + x + ", " + y + "]";
		}
	}

	/**
	 * The scroll a view offers: the delta it would scroll by, and the part of the gesture it consumes.
	 */
	public static class ScrollDescriptor {
		/**
		 * Both start at (0, 0) and are filled with set by the view that offers the scroll.
		 */
		public Vector2D delta = new Vector2D();
		public Vector2D consumed = new Vector2D();
	}

	/**
	 * Does nothing: no gesture is consumed, no scroll is offered and other views' scrolls are allowed whole.
	 * Also a {@link GestureDetector.OnDoubleTapListener} for the views that handle taps.
	 */
	public static class SimpleOnGestureListener implements OnGestureListener, GestureDetector.OnDoubleTapListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public ScrollDescriptor canScroll(Vector2D scrollDelta) {
			return null;
		}

		@Override
		public Vector2D allowScroll(Vector2D scrollDelta) {
			// Returns the caller's own vector, not a copy, so nothing is narrowed.
			return scrollDelta;
		}

		@Override
		public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
			// A new zero vector on each call, meaning nothing was scrolled.
			return new Vector2D(0, 0);
		}

		@Override
		public void onCancel() {
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	}
}
