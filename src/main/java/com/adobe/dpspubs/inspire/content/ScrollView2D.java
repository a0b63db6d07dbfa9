/*
 * Scrolls and zooms a single inner ContentView, which is measured at the scaled content size and
 * moved by this view's scroll position. Pixel scroll positions are converted to and from unscaled
 * units with getEffectiveScale. Drags arrive as canScroll and doScroll, while flings and animated
 * scrolls run on an OverScroller stepped once per frame. Every motion ends in endMotion, which
 * gives children their viewport at rest and tells listeners the directions moved. At the default
 * zoom with snapping on, a motion ends by animating onto a chunk boundary. Zoom changes keep a
 * focus point still, then pass the new scale and viewport to every IScalableContent child.
 */
package com.adobe.dpspubs.inspire.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A view that scrolls and zooms its content in two dimensions. The content is a grid of equal
 * chunks (pages of an article, elements of a collection, cells of a frame) given in unscaled
 * units; the children of the content view are placed with margin layout params in the same
 * unscaled units and laid out at the current scale. The scale is the anchor scale handed in by
 * the parent times the user's zoom.
 * <p/>
 * Positions passed to and reported by this view (scrollToScaledPosition, ScrollListener) are
 * unscaled content coordinates. Gestures arrive through the app's gesture dispatch
 * ({@link OnGestureListener}), not through touch events.
 */
public class ScrollView2D extends ViewGroup implements OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener, IScalableContent {

    /**
     * Filled by the graph injection in the constructor, which must run before the constructor uses
     * _scrollerFactory.
     */
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DpsGestureDetector _gestureDetector;

    @Inject
    ScrollerFactory _scrollerFactory;

    /**
     * Direction in which the content scrolled: RIGHT and DOWN when the scroll position grew.
     */
    public enum Direction {
        NONE,
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    /**
     * What happens when a fling reaches an edge of the content: NONE stops there, BOUNCE runs past
     * the edge and springs back.
     */
    public enum OverscrollType {
        NONE,
        BOUNCE
    }

    /**
     * The axis along which a scroll at the default zoom comes to rest on a chunk boundary.
     */
    public enum SnappingType {
        NONE,
        HORIZONTAL_ONLY,
        VERTICAL_ONLY
    }

    /**
     * A place in the viewport, for {@link #getChunkIndex}: its edges, or its middle along one axis.
     */
    public enum ViewportRegion {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        INNER_HORIZONTAL,
        INNER_VERTICAL
    }

    public interface ScrollListener {
        /**
         * Positions are unscaled content coordinates.
         */
        void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt);

        /**
         * A drag, fling or animated scroll has come to rest.
         */
        void onScrollEnd(Direction horizontalDirection, Direction verticalDirection);
    }

    /**
     * Taps on the scroll view go to this listener first.
     */
    public static class ScrollView2DGestureListener implements GestureDetector.OnDoubleTapListener {
        /**
         * Returning false leaves the tap to the scroll view; a listener returning true from
         * onDoubleTap stops the zoom toggle.
         */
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

    /**
     * Duration of animated scrolls and snaps.
     */
    private static final int ANIMATION_DURATION_MS = 300;
    private static final float DEFAULT_MAX_ZOOM = 4f;
    /**
     * A double tap zooms to twice the default zoom.
     */
    private static final float DOUBLE_TAP_ZOOM = 2f;
    /**
     * Tolerance for chunk boundaries, so a position a rounding error short of a boundary still
     * counts as being on it.
     */
    private static final float CHUNK_EPSILON = 0.001f;

    /**
     * The only direct child; all other children live inside it.
     */
    private final ContentView _contentView;
    private final OverScroller _scroller;
    /**
     * Iterated through a copy, so a listener may add listeners while it is being called.
     */
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    /**
     * Reused rectangle, overwritten by updateViewport before each hand-off to the children.
     */
    private final Rect _viewport = new Rect();
    /**
     * While null, single taps are not consumed and double taps go straight to the zoom toggle.
     */
    private ScrollView2DGestureListener _gestureListener = null;

    // Content, in unscaled units
    private SnappingType _snappingType = SnappingType.NONE;
    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    /**
     * May be fractional; for example, 2.5 makes the content two and a half chunks wide.
     */
    private float _horizontalChunkCount = 0f;
    private float _verticalChunkCount = 0f;
    private boolean _directionLocked = false;

    // Scale: _baseScale * _zoom
    private float _anchorScale = 1f;
    /**
     * Set by the parent through setScalingFactor.
     */
    private float _baseScale = 1f;
    /**
     * setZoom always keeps this within [_minZoom, _maxZoom].
     */
    private float _zoom = 1f;
    private float _minZoom = 1f;
    private float _maxZoom = DEFAULT_MAX_ZOOM;
    private float _defaultZoom = 1f;

    // Behaviour switches
    private boolean _scrollingEnabled = true;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    private boolean _horizontalNavigationEnabled = true;
    private OverscrollType _horizontalOverscrollType = OverscrollType.BOUNCE;
    private OverscrollType _verticalOverscrollType = OverscrollType.BOUNCE;

    // Gesture and animation state
    private boolean _scrolledThisGesture = false;
    /**
     * The axis a direction-locked drag chose on its first non-zero delta; both flags are cleared
     * on each touch down.
     */
    private boolean _lockedHorizontal = false;
    private boolean _lockedVertical = false;
    private boolean _isAnimating = false;
    /**
     * While true, scroll changes do not reach the listeners; it is reset after a direct scroll or
     * at the end of an animation.
     */
    private boolean _suppressNotifications = false;
    /**
     * Scroll position, in pixels, where the current motion began. endMotion uses it for the
     * reported directions, and a snapping fling uses it for the chunk it moves from.
     */
    private int _motionStartX = 0;
    private int _motionStartY = 0;

    private final Runnable _animationStep = new Runnable() {
        @Override
        public void run() {
            // Applies the scroller's position before the finish check, so the last frame lands on
            // the end position.
            if (_scroller.computeScrollOffset()) {
                scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            }
            if (_scroller.isFinished()) {
                // Also ends the motion and reports onScrollEnd.
                endAnimation();
            } else {
                postOnAnimation(this);
            }
        }
    };

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection comes first because the next line uses an injected factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _scroller = _scrollerFactory.createOverScroller(context);
        _contentView = new ContentView(context);
        // super.addView skips the override below, which routes children into the content view.
        super.addView(_contentView, -1, generateDefaultLayoutParams());
        // Drawing is needed for the scroll bars.
        setWillNotDraw(false);
    }

    //region - Content

    /**
     * The view holding the scrolled content.
     */
    public ViewGroup getContentView() {
        return _contentView;
    }

    /**
     * Children go into the content view, placed by their margin layout params in unscaled units.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // ViewGroup's other addView overloads end up here, so every child goes into the content
        // view, which turns its layout params into margin params.
        if (child == _contentView) {
            super.addView(child, index, params);
        } else {
            _contentView.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        _contentView.removeView(view);
    }

    /**
     * Sets the grid of chunks making up the content, in unscaled units.
     *
     * @param snappingType          the axis on which scrolling comes to rest on chunk boundaries
     * @param chunkWidth            width of one chunk
     * @param horizontalChunkCount  number of chunks across; a fraction makes the last one partial
     * @param chunkHeight           height of one chunk
     * @param verticalChunkCount    number of chunks down
     * @param directionLocked       whether a drag follows only the axis it started along, so the
     *                              other axis is left to no one
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunkCount,
                                                 int chunkHeight, float verticalChunkCount, boolean directionLocked) {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _horizontalChunkCount = horizontalChunkCount;
        _chunkHeight = chunkHeight;
        _verticalChunkCount = verticalChunkCount;
        _directionLocked = directionLocked;

        _contentView.requestLayout();
        // Moves the current position into the new content range; getMaxScrollX and getMaxScrollY
        // read the fields just set, so this works before the new layout has run.
        scrollToClamped(getScrollX(), getScrollY());
    }

    /**
     * Index of the chunk at a region of the viewport, clamped to the chunks that exist.
     */
    public int getChunkIndex(ViewportRegion region) {
        // Scroll positions are pixels; dividing by the scale makes them comparable with the
        // unscaled chunk size.
        final float scale = getEffectiveScale();
        final int index;
        switch (region) {
            case LEFT:
            case RIGHT:
            case INNER_HORIZONTAL:
                // For example, with chunk width 1024, scale 0.5, scrollX 512 and width 512,
                // position and viewport are both 1024 units, so LEFT, RIGHT and INNER_HORIZONTAL
                // all give 1.
                index = chunkIndex(region, getScrollX() / scale, viewportSize(getWidth(), _chunkWidth), _chunkWidth);
                return clampChunkIndex(index, _horizontalChunkCount);
            case TOP:
            case BOTTOM:
            case INNER_VERTICAL:
                index = chunkIndex(region, getScrollY() / scale, viewportSize(getHeight(), _chunkHeight), _chunkHeight);
                return clampChunkIndex(index, _verticalChunkCount);
            default:
                throw new IllegalArgumentException("Unhandled region " + region);
        }
    }

    /**
     * The viewport size in unscaled units; before the view is laid out, a chunk fills it.
     */
    private float viewportSize(int viewSize, int chunkSize) {
        return viewSize > 0 ? viewSize / getEffectiveScale() : chunkSize;
    }

    static int chunkIndex(ViewportRegion region, float position, float viewportSize, int chunkSize) {
        // A zero chunk size would mean dividing by zero, so every region then gives chunk 0.
        if (chunkSize <= 0) {
            return 0;
        }
        switch (region) {
            case LEFT:
            case TOP:
                // For example, position 1023.5 with chunk size 1024 gives 0.9995 + 0.001, which
                // floors to 1: a position this close to a boundary counts as past it.
                return (int) Math.floor(position / chunkSize + CHUNK_EPSILON);
            case RIGHT:
            case BOTTOM:
                // The chunk holding the last visible unit; never before the first visible chunk.
                return Math.max((int) Math.ceil((position + viewportSize) / chunkSize - CHUNK_EPSILON) - 1,
                        (int) Math.floor(position / chunkSize + CHUNK_EPSILON));
            default:
                // INNER_HORIZONTAL and INNER_VERTICAL take the chunk under the viewport's centre,
                // with no tolerance.
                return (int) Math.floor((position + viewportSize / 2f) / chunkSize);
        }
    }

    private static int clampChunkIndex(int index, float chunkCount) {
        // A fractional count rounds up, so a partial last chunk is a valid index: 2.5 chunks allow
        // indices 0 to 2, and a count of 0 still allows index 0.
        final int last = Math.max(0, (int) Math.ceil(chunkCount) - 1);
        return Math.max(0, Math.min(index, last));
    }

    //endregion

    //region - Settings

    public void addScrollListener(ScrollListener listener) {
        // A listener added twice is notified once.
        if (!_scrollListeners.contains(listener)) {
            _scrollListeners.add(listener);
        }
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    /**
     * While disabled, horizontal drags and flings are left to the views around this one, unless
     * the content is zoomed in.
     */
    public void setHorizontalNavigationEnabled(boolean enabled) {
        _horizontalNavigationEnabled = enabled;
    }

    public void setHorizontalOverscrollType(OverscrollType type) {
        _horizontalOverscrollType = type;
    }

    public void setVerticalOverscrollType(OverscrollType type) {
        _verticalOverscrollType = type;
    }

    /**
     * Sets the range of the user's zoom, relative to the anchor scale.
     *
     * @param applyDefault whether to go to the default zoom now
     */
    public void setScalingLimits(float minZoom, float maxZoom, float defaultZoom, boolean applyDefault) {
        _minZoom = minZoom;
        _maxZoom = maxZoom;
        _defaultZoom = defaultZoom;
        if (applyDefault) {
            setZoom(defaultZoom, 0, 0, true);
        }
    }

    /**
     * Returns to the default zoom, keeping the top left of the viewport on the same content.
     */
    public void setScaleToDefault() {
        setZoom(_defaultZoom, 0, 0, true);
    }

    //endregion

    //region - Scrolling

    /**
     * Scrolls to a position in unscaled content coordinates.
     *
     * @param notifyListeners whether the scroll listeners hear of the change
     */
    public void scrollToScaledPosition(final int x, final int y, final boolean animate, final boolean notifyListeners) {
        // Calls from other threads are reposted to the UI thread with the same arguments and
        // return at once.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scrollToScaledPosition(x, y, animate, notifyListeners);
                }
            });
            return;
        }
        final float scale = getEffectiveScale();
        // For example, x = 1000 at scale 0.5 targets pixel 500, limited to the scrollable range.
        final int targetX = clamp(Math.round(x * scale), 0, getMaxScrollX());
        final int targetY = clamp(Math.round(y * scale), 0, getMaxScrollY());

        // A running animation is ended first so that its next frame cannot overwrite the new
        // position.
        finishAnimation();
        // For an animated scroll the flag stays set until endAnimation clears it, which covers
        // every frame.
        _suppressNotifications = !notifyListeners;
        if (animate) {
            animateTo(targetX, targetY);
        } else {
            final boolean moved = targetX != getScrollX() || targetY != getScrollY();
            // View.scrollTo calls onScrollChanged synchronously when the position changes, which
            // is why the flag is cleared only after this call.
            scrollTo(targetX, targetY);
            _suppressNotifications = false;
            // Listeners asked to hear of the position hear of it even when the view was there.
            if (!moved && notifyListeners) {
                notifyScrollChanged(targetX, targetY, targetX, targetY);
            }
        }
    }

    /**
     * Ends any running fling or scroll animation at its final position.
     */
    public void finishAnimation() {
        if (_isAnimating) {
            // Aborting stops the scroller where it is; the scrollTo that follows jumps to the
            // target it was heading for.
            _scroller.abortAnimation();
            scrollTo(_scroller.getFinalX(), _scroller.getFinalY());
            endAnimation();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        awakenScrollBars();
        // Children are told about every scroll step as in motion; endMotion later gives them the
        // viewport at rest.
        updateChildViewports(true);

        if (!_suppressNotifications) {
            notifyScrollChanged(l, t, oldl, oldt);
        }
    }

    private void notifyScrollChanged(int l, int t, int oldl, int oldt) {
        final float scale = getEffectiveScale();
        // Listeners get unscaled units; for example, pixel 500 at scale 0.5 is reported as 1000.
        final int x = Math.round(l / scale);
        final int y = Math.round(t / scale);
        final int oldX = Math.round(oldl / scale);
        final int oldY = Math.round(oldt / scale);
        for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
            listener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    private void animateTo(int x, int y) {
        startMotion();
        // A target equal to the current position still runs a zero-length animation, which ends
        // with onScrollEnd.
        _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), ANIMATION_DURATION_MS);
        startAnimation();
    }

    private void startAnimation() {
        _isAnimating = true;
        // Registers the view with the gesture detector as moving until endAnimation removes it.
        _gestureDetector.addViewInMotion(this);
        // Removing any pending step first keeps only one frame chain running, even when an
        // animation was already going.
        removeCallbacks(_animationStep);
        postOnAnimation(_animationStep);
    }

    private void endAnimation() {
        _isAnimating = false;
        removeCallbacks(_animationStep);
        _gestureDetector.removeViewInMotion(this);
        // Clears the flag however an animation ends: finished, aborted, or a snap or fling run to
        // its end.
        _suppressNotifications = false;
        endMotion();
    }

    private void startMotion() {
        _motionStartX = getScrollX();
        _motionStartY = getScrollY();
    }

    /**
     * Tells the children and listeners the content is at rest.
     */
    private void endMotion() {
        updateChildViewports(false);
        // For example, a motion from scrollX 100 to 600 reports RIGHT; an unchanged position
        // reports NONE.
        final Direction horizontal = getScrollX() > _motionStartX ? Direction.RIGHT
                : getScrollX() < _motionStartX ? Direction.LEFT : Direction.NONE;
        final Direction vertical = getScrollY() > _motionStartY ? Direction.DOWN
                : getScrollY() < _motionStartY ? Direction.UP : Direction.NONE;
        // The next motion is measured from here.
        _motionStartX = getScrollX();
        _motionStartY = getScrollY();
        for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
            listener.onScrollEnd(horizontal, vertical);
        }
    }

    private void scrollToClamped(int x, int y) {
        scrollTo(clamp(x, 0, getMaxScrollX()), clamp(y, 0, getMaxScrollY()));
    }

    private int getContentWidth() {
        // For example, chunk width 1024 with 2.5 chunks at scale 0.5 gives 1280 pixels.
        return Math.round(_chunkWidth * _horizontalChunkCount * getEffectiveScale());
    }

    private int getContentHeight() {
        return Math.round(_chunkHeight * _verticalChunkCount * getEffectiveScale());
    }

    private int getMaxScrollX() {
        // Content narrower than the view gives 0, so it cannot scroll; 1280 pixels of content in a
        // view 512 wide gives 768.
        return Math.max(0, getContentWidth() - getWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, getContentHeight() - getHeight());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    //endregion

    //region - Snapping

    private boolean isAtDefaultZoom() {
        // Float zooms are compared with the same tolerance used for chunk boundaries.
        return Math.abs(_zoom - _defaultZoom) < CHUNK_EPSILON;
    }

    private boolean isSnapping() {
        // Snapping applies only at the default zoom; zoomed content rests wherever it stops.
        return _snappingType != SnappingType.NONE && isAtDefaultZoom();
    }

    /**
     * Comes to rest: on the nearest chunk boundary when snapping, otherwise where it is.
     */
    private void settle() {
        // Exactly one onScrollEnd follows: directly from endMotion when already in place,
        // otherwise from endAnimation once the snap animation ends.
        if (isSnapping()) {
            final int target = nearestChunkPosition(_snappingType == SnappingType.HORIZONTAL_ONLY);
            if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
                snapTo(target, getScrollY());
            } else {
                snapTo(getScrollX(), target);
            }
        } else {
            endMotion();
        }
    }

    private void snapTo(int x, int y) {
        x = clamp(x, 0, getMaxScrollX());
        y = clamp(y, 0, getMaxScrollY());
        // Already on the target, so the motion ends without an animation.
        if (x == getScrollX() && y == getScrollY()) {
            endMotion();
        } else {
            _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), ANIMATION_DURATION_MS);
            startAnimation();
        }
    }

    /**
     * The scroll position, in pixels, of the chunk boundary nearest to the current position.
     */
    private int nearestChunkPosition(boolean horizontal) {
        final float chunkSize = (horizontal ? _chunkWidth : _chunkHeight) * getEffectiveScale();
        if (chunkSize <= 0) {
            return 0;
        }
        final int position = horizontal ? getScrollX() : getScrollY();
        // For example, with 512 px chunks, scrollX 700 (1.37 chunks) snaps to 512 and scrollX 800
        // (1.56 chunks) snaps to 1024.
        return Math.round(Math.round(position / chunkSize) * chunkSize);
    }

    /**
     * The scroll position, in pixels, of the chunk next to the one the motion started on, in the
     * direction of the velocity (a positive velocity moves the content back).
     */
    private int nextChunkPosition(boolean horizontal, float velocity) {
        final float chunkSize = (horizontal ? _chunkWidth : _chunkHeight) * getEffectiveScale();
        if (chunkSize <= 0) {
            return 0;
        }
        // Counts from the chunk nearest the motion start, so a fling moves at most one chunk. For
        // example, a start at 512 px with 512 px chunks is chunk 1, and velocity -2000 targets
        // chunk 2 at 1024 px. snapTo clamps the target later.
        final int start = Math.round((horizontal ? _motionStartX : _motionStartY) / chunkSize);
        final int chunk = velocity < 0 ? start + 1 : velocity > 0 ? start - 1 : start;
        return Math.round(chunk * chunkSize);
    }

    //endregion

    //region - Scaling

    public float getEffectiveScale() {
        return _baseScale * _zoom;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport,
                                 boolean isScalingComplete) {
        // A zero or negative scale is ignored, because the conversions divide by it.
        if (currentScalingFactor <= 0) {
            return;
        }
        final float oldScale = getEffectiveScale();
        _anchorScale = anchorScalingFactor;
        _baseScale = currentScalingFactor;
        // A focus of (0, 0) keeps the content at the viewport's top left in place.
        applyScale(oldScale, 0, 0, isScalingComplete);
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean viewInMotion) {
        // Hands children this view's own viewport, together with the caller's motion flag.
        updateChildViewports(viewInMotion);
    }

    /**
     * Zooms keeping the content under the focus point (in view pixels) in place.
     */
    private void setZoom(float zoom, float focusX, float focusY, boolean complete) {
        final float oldScale = getEffectiveScale();
        // For example, with limits 1 to 4, a zoom of 5 becomes 4.
        _zoom = Math.max(_minZoom, Math.min(zoom, _maxZoom));
        applyScale(oldScale, focusX, focusY, complete);
    }

    private void applyScale(float oldScale, float focusX, float focusY, boolean complete) {
        final float newScale = getEffectiveScale();
        // This is the content position under the focus at the old scale. For example, scrollX 100
        // with focus 200 at old scale 1 gives 300, and at new scale 2 the scroll becomes 300 * 2 -
        // 200 = 400.
        final float contentX = (getScrollX() + focusX) / oldScale;
        final float contentY = (getScrollY() + focusY) / oldScale;

        // requestLayout resizes the content on the next layout pass; the clamp below already uses
        // the new scale.
        _contentView.requestLayout();
        scrollToClamped(Math.round(contentX * newScale - focusX), Math.round(contentY * newScale - focusY));
        // After the scroll, so the children get the viewport at the new scale.
        dispatchScale(complete);
        awakenScrollBars();
    }

    private void dispatchScale(boolean complete) {
        // The viewport is refreshed once, so every child gets the rectangle as it stands after the
        // scroll.
        updateViewport();
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            scaleChild(_contentView.getChildAt(i), complete);
        }
    }

    private void scaleChild(View child, boolean complete) {
        if (child instanceof IScalableContent) {
            // At the default zoom a child sees its anchor scale, so it renders the whole content
            // rather than the viewport.
            ((IScalableContent) child).setScalingFactor(_anchorScale * _defaultZoom, getEffectiveScale(), _viewport,
                    complete);
        }
    }

    private void updateChildViewports(boolean inMotion) {
        updateViewport();
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            final View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(_viewport, inMotion);
            }
        }
    }

    /**
     * The visible part of the content, in content view pixels.
     */
    private void updateViewport() {
        _viewport.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Refusing the gesture here keeps pinches from zooming.
        if (!_scalingEnabled) {
            return false;
        }
        finishAnimation();
        // The pinch counts as a motion, and the settle in onScaleEnd reports its end.
        startMotion();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        final int[] location = new int[2];
        getLocationInWindow(location);
        // The focus minus the view's position in the window gives view pixels; complete stays
        // false during the pinch.
        setZoom(_zoom * detector.getScaleFactor(), detector.getFocusX() - location[0],
                detector.getFocusY() - location[1], false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Applies the current zoom again with complete set, so children get a final scale, then
        // snaps if the pinch ended at the default zoom.
        setZoom(_zoom, 0, 0, true);
        settle();
    }

    //endregion

    //region - Gestures

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch stops the content; the gesture then brings it to rest again.
        _scrolledThisGesture = _isAnimating;
        // Stops the scroller where it is, without jumping to its end and without calling
        // endMotion, so no onScrollEnd is sent and the motion start stays where the interrupted
        // motion began.
        if (_isAnimating) {
            _scroller.forceFinished(true);
            _isAnimating = false;
            removeCallbacks(_animationStep);
            _gestureDetector.removeViewInMotion(this);
            _suppressNotifications = false;
        } else {
            // A new motion starts at the current position.
            startMotion();
        }
        _lockedHorizontal = false;
        _lockedVertical = false;
        return true;
    }

    @Override
    public boolean onUp(MotionEvent e) {
        // When a fling from this gesture is animating, its end reports through endAnimation
        // instead; clearing the flag first keeps a second onUp from settling again.
        if (_scrolledThisGesture && !_isAnimating) {
            _scrolledThisGesture = false;
            settle();
        }
        return false;
    }

    @Override
    public void onCancel() {
        // onUp does not read its event, so passing null is fine.
        onUp(null);
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D scrollDelta) {
        if (!_scrollingEnabled) {
            return null;
        }
        // Horizontal movement is dropped while horizontal navigation is off and the zoom is at or
        // below the default.
        int dx = isHorizontalScrollAllowed() ? scrollDelta.x : 0;
        int dy = scrollDelta.y;

        if (_directionLocked && !_lockedHorizontal && !_lockedVertical) {
            if (scrollDelta.x == 0 && scrollDelta.y == 0) {
                return null;
            }
            // For example, a first delta of (10, -3) locks the drag horizontal, and a tie also
            // goes horizontal.
            _lockedHorizontal = Math.abs(scrollDelta.x) >= Math.abs(scrollDelta.y);
            _lockedVertical = !_lockedHorizontal;
        }
        if (_lockedHorizontal) {
            dy = 0;
        } else if (_lockedVertical) {
            dx = 0;
        }

        // The part that can actually be scrolled; for example, at scrollX 0 a delta of -20 gives
        // 0.
        final int possibleX = clamp(getScrollX() + dx, 0, getMaxScrollX()) - getScrollX();
        final int possibleY = clamp(getScrollY() + dy, 0, getMaxScrollY()) - getScrollY();
        if (possibleX == 0 && possibleY == 0) {
            // With nothing to scroll, null lets another view in the chain take the delta.
            return null;
        }

        final ScrollDescriptor descriptor = new ScrollDescriptor();
        descriptor.delta.set(possibleX, possibleY);
        // Along a locked drag the other axis is consumed too, so no other view scrolls it.
        descriptor.consumed.set(_lockedVertical ? scrollDelta.x : possibleX, _lockedHorizontal ? scrollDelta.y : possibleY);
        return descriptor;
    }

    @Override
    public Vector2D allowScroll(Vector2D scrollDelta) {
        // This view never limits other views' scrolls.
        return scrollDelta;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
        // Marks the gesture, so onUp settles it and onFling may fling.
        _scrolledThisGesture = true;
        scrollToClamped(getScrollX() + delta.x, getScrollY() + delta.y);
        // The whole consumed amount is reported even if a view limited the delta, so the dispatch
        // always moves on.
        return descriptor.consumed;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only the view that scrolled in this gesture flings; a fling ending a pinch is ignored.
        if (!_scrolledThisGesture || !_scrollingEnabled || _gestureDetector.isScaling()) {
            return false;
        }
        // A zeroed axis neither flings nor picks the next chunk.
        if (!isHorizontalScrollAllowed() || _lockedVertical) {
            velocityX = 0;
        }
        if (_lockedHorizontal) {
            velocityY = 0;
        }
        // Cleared so that onUp does not settle on top of the fling.
        _scrolledThisGesture = false;

        if (isSnapping()) {
            if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
                snapTo(nextChunkPosition(true, velocityX), getScrollY());
            } else {
                snapTo(getScrollX(), nextChunkPosition(false, velocityY));
            }
        } else {
            // Bouncing allows an overshoot of an eighth of the view; for example, 100 px for a
            // view 800 px wide.
            final int overX = _horizontalOverscrollType == OverscrollType.BOUNCE ? getWidth() / 8 : 0;
            final int overY = _verticalOverscrollType == OverscrollType.BOUNCE ? getHeight() / 8 : 0;
            // Velocities are negated because a finger moving right moves the scroll position left.
            _scroller.fling(getScrollX(), getScrollY(), Math.round(-velocityX), Math.round(-velocityY),
                    0, getMaxScrollX(), 0, getMaxScrollY(), overX, overY);
            startAnimation();
        }
        return true;
    }

    private boolean isHorizontalScrollAllowed() {
        // Horizontal scrolling is always possible once the zoom is past the default.
        return _horizontalNavigationEnabled || _zoom > _defaultZoom;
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
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Only the listener handles single taps; without one the tap is not consumed.
        return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
    }

    /**
     * Toggles between the default zoom and a closer one around the tapped point.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The listener can take a double tap and leave the zoom unchanged.
        if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
            return true;
        }
        if (!_doubletapEnabled || !_scalingEnabled) {
            return false;
        }
        finishAnimation();
        startMotion();
        if (isAtDefaultZoom()) {
            final int[] location = new int[2];
            getLocationOnScreen(location);
            // Raw screen coordinates minus the view's screen position give the focus in view
            // pixels. The zoom is applied at once, so the motion ends right away.
            setZoom(_defaultZoom * DOUBLE_TAP_ZOOM, e.getRawX() - location[0], e.getRawY() - location[1], true);
            endMotion();
        } else {
            // Returns to the default zoom with the top left kept in place, then snaps onto a
            // chunk.
            setZoom(_defaultZoom, 0, 0, true);
            settle();
        }
        DpsLog.v(DpsLogCategory.SCROLL_VIEW, "ScrollView2D double tap, zoom %f", _zoom);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return _gestureListener != null && _gestureListener.onDoubleTapEvent(e);
    }

    //endregion

    //region - Layout

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Plain ViewGroup.LayoutParams, as the inherited LayoutParams name refers to them.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        // The content view is measured exactly at the scaled content size, whatever this view's
        // own size is.
        _contentView.measure(MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Always laid out at (0, 0); scrolling shifts the drawing, not the layout.
        _contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // While animating, the scroller sets the position on its next frame, so no clamp is
        // applied here.
        if (!_isAnimating) {
            scrollToClamped(getScrollX(), getScrollY());
        }
        updateChildViewports(false);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // At least the view's size, so content smaller than the view gives a thumb that fills the
        // track.
        return Math.max(getContentWidth(), getWidth());
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(getContentHeight(), getHeight());
    }

    /**
     * Lays its children out at their unscaled margin layout params times the current scale.
     */
    private class ContentView extends ViewGroup {

        ContentView(Context context) {
            super(context);
        }

        @Override
        public void onViewAdded(View child) {
            super.onViewAdded(child);
            // A child added later starts at the current scale.
            updateViewport();
            scaleChild(child, true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final float scale = getEffectiveScale();
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                final ViewGroup.LayoutParams params = child.getLayoutParams();
                // Each child is measured from its own params at the current scale.
                child.measure(childSpec(params.width, width, scale), childSpec(params.height, height, scale));
            }
            setMeasuredDimension(width, height);
        }

        private int childSpec(int size, int parentSize, float scale) {
            if (size == LayoutParams.MATCH_PARENT) {
                // MATCH_PARENT fills the whole content size, not just the viewport.
                return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
            } else if (size == LayoutParams.WRAP_CONTENT) {
                return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.AT_MOST);
            }
            // Fixed sizes are unscaled; for example, 1024 at scale 0.5 gives exactly 512.
            return MeasureSpec.makeMeasureSpec(Math.round(size * scale), MeasureSpec.EXACTLY);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final float scale = getEffectiveScale();
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    // GONE children are not laid out and keep their last bounds.
                    continue;
                }
                final ViewGroup.LayoutParams params = child.getLayoutParams();
                int left = 0;
                int top = 0;
                // Params without margins place the child at the top left.
                if (params instanceof MarginLayoutParams) {
                    left = ((MarginLayoutParams) params).leftMargin;
                    top = ((MarginLayoutParams) params).topMargin;
                }
                // Edges are rounded from the scaled positions, so neighbouring children stay flush.
                final int childLeft = Math.round(left * scale);
                final int childTop = Math.round(top * scale);
                // For example, at scale 1.5 a child at left 0 with width 333 ends at round(499.5)
                // = 500, and its neighbour at left 333 starts at round(499.5) = 500. MATCH_PARENT
                // and WRAP_CONTENT sizes use the measured size instead.
                final int childRight = params.width >= 0 ? Math.round((left + params.width) * scale)
                        : childLeft + child.getMeasuredWidth();
                final int childBottom = params.height >= 0 ? Math.round((top + params.height) * scale)
                        : childTop + child.getMeasuredHeight();
                child.layout(childLeft, childTop, childRight, childBottom);
            }
        }

        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
            // Any other params are converted by generateLayoutParams when the child is added.
            return params instanceof MarginLayoutParams;
        }

        @Override
        protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
            // Copies the margins when they are present; plain params get zero margins.
            return params instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) params)
                    : new MarginLayoutParams(params);
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            // A child added without params fills the whole content.
            return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    //endregion
}
