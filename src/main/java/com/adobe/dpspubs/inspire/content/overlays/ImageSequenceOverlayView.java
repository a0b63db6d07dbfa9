/*
 * Plays an overlay's image sequence as a flipbook and lets the user scrub or fling through its
 * frames. The constructor turns the overlay's assets into file paths and works out a sample size
 * and a memory estimate; the lifecycle delegate callbacks and taps then start and stop three
 * worker threads. A prerendering thread decodes frames ahead into a small ring of
 * BitmapFactory.Options, and a drawing thread paces them at framesPerSecond, swaps each one into
 * _currBitmap and posts an invalidate so onDraw paints it. A scrolling thread decodes the frames
 * chosen by swipes and flings into its own bitmap and swaps it in the same way. The threads
 * coordinate through _drawLock, _setImageBitmapLock, _sleepLock, the monitor of _currBitmap and a
 * synchronized count of decoded frames that are waiting to be shown.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.ImageSequenceOverlay;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.content.MemoryManager;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * View that owns one image-sequence overlay and acts both as its lifecycle target and as its
 * gesture target; all decoding happens off the UI thread, and the UI thread only paints
 * _currBitmap.
 */
public class ImageSequenceOverlayView extends View implements HasOnDoubleTapListener, HasOnGestureListener, IOverlayView {
    @Inject
    MemoryManager _memoryManager;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    ThreadUtils _threadUtils;

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    private final ImageSequenceOverlay _overlay;
    /**
     * Frame file paths in playback order, reversed when reverseImageOrder is set; the index into
     * this array is the frame number used by every thread and gesture handler.
     */
    String[] _sequencePaths;

    /**
     * Ring of decoded frames, filled by the prerendering thread at _availableBufferIndex and read
     * by the drawing thread at _currentBufferIndex; slots are swapped with _currBitmap, so Bitmap
     * objects move between the ring and the screen instead of being reallocated.
     */
    private BitmapFactory.Options[] _bitmapBuffer;
    /**
     * Clamped to the asset count in the constructor, so a one-frame sequence uses a single slot.
     */
    private int _bufferSize = 2;
    private int _availableBufferIndex;
    /**
     * Frame that onDraw paints; its inBitmap holds the pixels. The drawing and scrolling threads
     * replace it by swapping while holding its monitor, and onDraw and resetToInitialState take
     * the same monitor before reading or recycling it.
     */
    BitmapFactory.Options _currBitmap = null;

    private final Object _drawLock = new Object(); // synchronize on _drawLock when accessing controller variables
    private final Object _sleepLock = new Object();
    private final Object _setImageBitmapLock = new Object();
    /**
     * The drawing thread clears this after handing over a new frame and waits up to three seconds
     * for onDraw to set it again, so decoding never runs far ahead of the screen.
     */
    private final AtomicBoolean _hasUIDrawBitmap = new AtomicBoolean(true); // true when onDraw consumes a bitmap

    /**
     * Decremented by the drawing thread each time it shows the frame at _loopEndIndex; the drawing
     * thread exits when it reaches zero.
     */
    private int _remainingLoopCount;
    private int _loopEndIndex;

    /**
     * Same value for every frame, taken from the first asset's size in getMinimumInSampleSize.
     */
    private int _inSampleSize; // 1 - no downsampling
    private int _maxBitmapSize;
    /**
     * Reported by getMemoryEstimate only while the overlay is in view.
     */
    private final int _inViewMemoryEstimate;

    /**
     * Starts at -1 so the drawing thread's pre-increment reads slot 0 first.
     */
    private int _currentBufferIndex = -1;
    private int _numberOfAliveBitmaps = 0;
    /**
     * Last frame the prerendering thread decoded; each new prerendering thread starts it at the
     * drawn frame, so decoding resumes with the frame after the one on screen.
     */
    int _currentRenderIndex = -1;
    private long _previousDrawTimeStamp = 0;
    private long _timeDiffFromLastFrame = 0;
    /**
     * Milliseconds between frames, 1000 divided by framesPerSecond; 24 fps gives 41 after the int
     * cast.
     */
    private int _timeBetweenEachDraw = 0;
    private Rect _viewRect = new Rect(0, 0, 0, 0);
    /**
     * Frame currently on screen; -1 means nothing has been shown since the last reset.
     */
    private int _currentDrawIndex = -1;

    /**
     * Set by onAutoStart when the view has no handler yet; onAttachedToWindow consumes it to start
     * drawing.
     */
    final AtomicBoolean _drawOnAttach = new AtomicBoolean(false);

    ImageSequencePrerenderingThread _prerenderingThread;
    ImageSequenceDrawingThread _drawingThread;
    ImageSequenceScrollingThread _scrollingThread;

    /**
     * Created only when swipeEnabled; the gesture code uses it only behind swipeEnabled checks,
     * and the scrolling thread polls it during a fling.
     */
    OverScroller _scroller;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    /**
     * Caps the horizontal fling velocity passed to the scroller, in either direction.
     */
    private final float MAX_FLING_PIXEL_VELOCITY = 2500;
    private final float FLING_FRICTION = 0.01f;
    /**
     * Recomputed on every touch-down so that a swipe across the full view width moves through 1.25
     * times the sequence; 40 frames on an 800 px view give 0.0625 frames per pixel, or one frame
     * per 16 px.
     */
    float _framePerPixel = 0;
    /**
     * Lets the touch that stops a running fling be ignored as a tap and as playback start/stop.
     */
    private boolean _wasFlingingWhenTapHappened = false;

    public ImageSequenceOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext,
            ImageSequenceOverlay overlay, BitmapUtils bitmapUtils) {
        super(collectionContext.getActivity());

        // Injection must run before the delegate below is built, because the delegate constructor
        // receives _executor and _signalFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (overlay == null) {
            throw new IllegalArgumentException("Overlay is null");
        }

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = overlay;
        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // The delegate maps visibility changes onto the worker threads: in view with autoStart
        // begins decoding, moving near only stops the threads and keeps the last frame, and the
        // far, outside, exit-far and unfocus states also recycle the shown frame through
        // resetToInitialState.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _overlay.autoStart, _overlay.autoStartDelay, _collectionContext, _executor,
                _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                DpsLog.d(DpsLogCategory.OVERLAYS,
                        "[%s] ImageSequence InView Current:[%s/%s], reverseImageOrder[%s], framePerSecond [%s], autoPlayStopAtLast [%s], loopCount [%s]",
                        _overlay.id, _currentDrawIndex, _sequencePaths.length, _overlay.reverseImageOrder, _overlay.framesPerSecond,
                        _overlay.autoPlayStopAtLast, _overlay.loopCount);
                // Only autoStart overlays decode ahead on entering view; drawing itself begins in
                // onAutoStart or on a tap.
                if (_overlay.autoStart) {
                    startPrerenderingThread();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation windowLocation) {
                super.onNear(subPriority, windowLocation);
                // Stopping the prerendering thread frees the buffered frames as it exits, while
                // _currBitmap stays so the last frame remains visible.
                unloadBitmapBuffers();
                stopScrollingThread();
            }

            @Override
            public void onFar(int subPriority, WindowLocation windowLocation) {
                super.onFar(subPriority, windowLocation);
                resetToInitialState();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                resetToInitialState();
                stopScrollingThread();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                resetToInitialState();
                stopScrollingThread();
            }

            @Override
            public void onAutoStart() {
                // initLoop runs first so the drawing thread sees the loop count and end frame when
                // it starts.
                initLoop();
                startPrerenderingThread();

                // Ensure the view is attached before starting to draw
                if (ImageSequenceOverlayView.this.getHandler() != null) {
                    startDrawingThread();
                } else {
                    _drawOnAttach.set(true); // @see onAttachedToWindow
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                resetToInitialState();
                stopScrollingThread();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Always FULL, whatever has been decoded.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        _maxBitmapSize = getMaxBitmapSize();

        setPadding(0, 0, 0, 0);

        if (_overlay.assets != null) {
            _sequencePaths = new String[_overlay.assets.size()];

            // Assets A, B, C are stored as C, B, A, so every later index walk simply goes forward.
            if (_overlay.reverseImageOrder) {
                for (int i = 0; i < _sequencePaths.length; i++) {
                    _sequencePaths[i] = _overlay.assets.get(_sequencePaths.length - 1 - i).uri.getPath();
                }
            } else {
                for (int i = 0; i < _sequencePaths.length; i++) {
                    _sequencePaths[i] = _overlay.assets.get(i).uri.getPath();
                }
            }

            // A buffer larger than the sequence would only hold duplicate frames; with one asset
            // the ring has one slot.
            if (_bufferSize > _overlay.assets.size()) {
                _bufferSize = _overlay.assets.size();
            }
            _availableBufferIndex = 0;
            _timeBetweenEachDraw = (int) (1000 / _overlay.framesPerSecond);

            // The first asset's size stands for every frame when choosing the sample size and the
            // memory estimate.
            Dimension assetDimension = _overlay.assets.get(0).size;

            _inSampleSize = getMinimumInSampleSize(assetDimension, _maxBitmapSize);

            // estimate for up to three decoded frames
            _inViewMemoryEstimate = Math.min(_sequencePaths.length, 3) * bitmapUtils.getEstimatedBitmapSizeInBytes(assetDimension.width, assetDimension.height)
                    / _inSampleSize * _inSampleSize;
        } else {
            _inViewMemoryEstimate = 0;
        }

        // The scroller exists only for swipeable overlays; flings feed it and the scrolling thread
        // reads it.
        if (_overlay.swipeEnabled) {
            _scroller = new OverScroller(collectionContext.getActivity());
        } else {
            _scroller = null;
        }

        _gestureListener = initializeGestureDetector();
        // Stops playback when the hosting fragment stops, through _fragmentPausedHandler.
        _collectionContext.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Returns false so callers do not switch this view to another layer type.
        return false; // don't change the layer type on this view
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        int memoryEstimate;
        // Only the IN_VIEW state claims memory; every other state reports zero, matching the
        // lifecycle callbacks that stop decoding outside the view.
        switch (lifecycleState) {
        case IN_VIEW:
            memoryEstimate = _inViewMemoryEstimate;
            break;

        default:
            memoryEstimate = 0;
            break;
        }
        return memoryEstimate;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (_currBitmap != null) {
            synchronized (_setImageBitmapLock) {
                synchronized (_currBitmap) {
                    if (isUsableBitmap(_currBitmap)) {
                        int width = getWidth();
                        int height = getHeight();

                        _viewRect.set(0, 0, width, height);
                        canvas.drawBitmap(_currBitmap.inBitmap, null, _viewRect, null);
                    }
                }
                _hasUIDrawBitmap.set(true);
                _setImageBitmapLock.notify();
            }
        }
    }

    /**
     * Chooses where a loop ends. With autoPlayStopAtLast and 10 frames the end is frame 9. From a
     * reset state (-1) the end is frame 0 and the count gets one extra step: loopCount 2 becomes
     * 3, so frame 0 (3→2), 1–9, 0 (→1), 1–9, 0 (→0) plays two full passes and stops on frame 0.
     * When paused mid-sequence at frame k, playback stops on reaching k again. A negative
     * loopCount never reaches zero by decrementing, so playback does not stop on its own.
     */
    private void initLoop() {
        _remainingLoopCount = _overlay.loopCount;

        if (_overlay.autoPlayStopAtLast) {
            _loopEndIndex = _sequencePaths.length - 1; // stop at last frame
        } else if (_currentDrawIndex < 0) {
            _loopEndIndex = 0;
            if (_remainingLoopCount > 0) {
                ++_remainingLoopCount; // to compensate when the loop ends the next frame is drawn
            }
        } else {
            _loopEndIndex = _currentDrawIndex; // stop at current frame
        }
    }

    /**
     * The alive-bitmap counter is shared by the prerendering and drawing threads, so every access
     * goes through these methods synchronized on the view.
     */
    private synchronized int getNumberOfAliveBitmaps() {
        return _numberOfAliveBitmaps;
    }

    private synchronized void incrementAliveBitmaps() {
        ++_numberOfAliveBitmaps;
    }

    private synchronized void decrementAliveBitmaps() {
        --_numberOfAliveBitmaps;
    }

    private synchronized void resetNumberOfAliveBitmaps() {
        _numberOfAliveBitmaps = 0;
    }

    // Use SimpleOnGestureListener so we don't have to implement every callback stub.
    private OnGestureListener.SimpleOnGestureListener initializeGestureDetector() {
        // The fields below keep their values between gestures; onDown resets the swipe state at
        // the start of each touch.
        return new OnGestureListener.SimpleOnGestureListener() {
            private int frameToDraw = 0;
            private int totalPixelsScrolled = 0;
            private int frameIndexWhenSwipeStarted = -1;

            @Override
            public boolean onDown(MotionEvent e) {
                boolean consumedEvent = false;

                // Touches are consumed only while the overlay is in view, so taps and swipes
                // elsewhere reach other handlers.
                if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    if (_overlay.swipeEnabled) {
                        _framePerPixel = (_sequencePaths.length * 1.25f) / getWidth();
                        totalPixelsScrolled = 0;
                        frameIndexWhenSwipeStarted = _currentDrawIndex;

                        // manuallyStart is followed by starting the scrolling thread, which is
                        // needed before doScroll or onFling post requests to it.
                        _lifecycleDelegate.manuallyStart();
                        startScrollingThread();

                        // Remember whether a fling was running when the user touched the screen, so that the touch
                        // that stops the fling is not also handled as a tap.
                        // computeScrollOffset() returns false when a fling is finished.
                        _wasFlingingWhenTapHappened = _scroller.computeScrollOffset();
                        // Stops any running fling so the touch halts the frames where they are.
                        _scroller.forceFinished(true);
                    }
                    consumedEvent = true;
                }

                // returning true means the event was consumed by me and shouldn't be passed on to other event handlers.
                return consumedEvent;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Toggles playback but returns false so the tap still reaches the next listener.
                handleTap();
                return false;// tell the next listener that we haven't handled this.
            }

            @Override
            public boolean onUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Claims the confirmed tap when taps are enabled, and also when the touch stopped
                // a fling.
                return _overlay.tapEnabled || _wasFlingingWhenTapHappened;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap rewinds to the empty initial state when taps are enabled.
                if (_overlay.tapEnabled) {
                    resetToInitialState();
                }
                return _overlay.tapEnabled;
            }

            // ---------------------------------------
            // OnGestureListener for scroll events
            // ---------------------------------------

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scroll) {
                // A null descriptor means this view does not scroll; otherwise the whole scroll is
                // claimed with zero movement, because swiping changes frames rather than moving
                // the view.
                OnGestureListener.ScrollDescriptor descriptor;

                if (!_overlay.swipeEnabled) {
                    descriptor = null;
                } else {
                    descriptor = new OnGestureListener.ScrollDescriptor();
                    descriptor.delta.x = 0;
                    descriptor.delta.y = 0;

                    // say the whole scroll is consumed to prevent parent windows from scrolling
                    descriptor.consumed.x = scroll.x;
                    descriptor.consumed.y = scroll.y;
                }

                return descriptor;
            }

            @Override
            public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D scroll,
                    OnGestureListener.ScrollDescriptor descriptor) {
                // Swiping stops the playback and maps the total horizontal distance scrolled since the touch
                // to a frame, which the scrolling thread decodes and draws.

                if ((_drawingThread != null) && (_drawingThread.isAlive())) {
                    stopDrawingThread();
                    stopPrerenderingThread();
                    frameIndexWhenSwipeStarted = _currentDrawIndex;
                }

                // Accumulates the negated horizontal scroll since touch-down, so the frame depends
                // on total distance rather than on each small step.
                totalPixelsScrolled -= scroll.x;
                // Starting at frame 5 with 0.0625 frames per pixel and 48 px scrolled gives 5 + 3
                // = frame 8.
                frameToDraw = frameIndexWhenSwipeStarted + (int) (_framePerPixel * totalPixelsScrolled);

                // Wrap around frameToDraw between the available frames.
                if (_overlay.circularViewEnabled) {
                    // With 10 frames a result of -3 becomes 7, so a circular sequence wraps around
                    // instead of stopping at an end.
                    frameToDraw = (frameToDraw + _sequencePaths.length) % _sequencePaths.length;
                } else if (frameToDraw < 0) {
                    frameToDraw = 0;
                } else if (frameToDraw > _sequencePaths.length - 1) {
                    frameToDraw = _sequencePaths.length - 1;
                }

                // Only the latest frame matters; requestFrame replaces any frame that has not yet
                // been decoded.
                _scrollingThread.requestFrame(frameToDraw);

                return scroll;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is clamped to ±2500, so 4000 becomes 2500 and -3000 becomes -2500,
                // which keeps a hard fling from racing through the sequence.
                boolean consumedEvent = false;

                if (_overlay.swipeEnabled) {
                    int pixel_velocityX;

                    if (velocityX > 0) {
                        pixel_velocityX = (int) Math.min(MAX_FLING_PIXEL_VELOCITY, velocityX);
                    } else {
                        pixel_velocityX = (int) Math.max(-MAX_FLING_PIXEL_VELOCITY, velocityX);
                    }

                    _scroller.setFriction(FLING_FRICTION);

                    DpsLog.i(DpsLogCategory.OVERLAYS,
                            "[M][%s] ImageSequence onFling velocityX[%s], velocityY[%s], MAX_PIXEL_VELOCITY[%s] fling(%s) _framePerPixel[%s]", _overlay.id,
                            velocityX, velocityY, MAX_FLING_PIXEL_VELOCITY, pixel_velocityX, _framePerPixel);

                    _scroller.forceFinished(true);
                    // The fling starts at 0 with no bounds, so getCurrX is the distance travelled,
                    // and the scrolling thread adds it to the frame on screen when the fling
                    // began.
                    _scroller.fling(0, 0, pixel_velocityX, (int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, 1);

                    // signal that a fling() should be running
                    _scrollingThread.requestFling();

                    consumedEvent = true;
                }

                return consumedEvent;
            }
        };
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    /**
     * Stops both playback threads, recycles the shown frame and sets the draw index to -1, so
     * onDraw paints nothing and the next start begins with frame 0 using the reset case of
     * initLoop.
     */
    public void resetToInitialState() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "[M][%s] ImageSequence resetToInitialState [%s]", _overlay.id, _currentDrawIndex);

        unloadBitmapBuffers();

        if (_currBitmap != null) {
            synchronized (_currBitmap) {
                if (isUsableBitmap(_currBitmap)) {

                    _currBitmap.inBitmap.recycle();
                    _currBitmap.inBitmap = null;
                }
            }
        }

        _currentDrawIndex = -1;
        invalidate();
    }

    private BitmapFactory.Options decodeFile(BitmapFactory.Options bmpOptions, String filepath) {
        // With null options, builds new mutable options at the view's sample size. With existing
        // options whose sample size is not 1, the old bitmap is recycled first; at sample size 1
        // it stays in inBitmap, which BitmapFactory may reuse for the new decode. Returns null on
        // any failure, including an OutOfMemoryError that is caught and reported, so callers must
        // treat null as "no frame".
        if (bmpOptions == null) {
            bmpOptions = new BitmapFactory.Options();
            bmpOptions.inSampleSize = _inSampleSize;
            bmpOptions.inMutable = true;
        } else if ((bmpOptions.inBitmap != null) && (bmpOptions.inSampleSize != 1)) {
            bmpOptions.inBitmap.recycle();
            bmpOptions.inBitmap = null;
        }

        Bitmap bmp = null;

        try {
            // Instrumented wrapper around BitmapFactory.decodeFile with the same path and options.
            bmp = BitmapFactoryInstrumentation.decodeFile(filepath, bmpOptions);
        } catch (OutOfMemoryError e) {
            DpsLog.d(DpsLogCategory.MEMORY, "[P][%s] ImageSequence decodeFile(%s) Out of memory encountered, reporting to memory manager", _overlay.id, filepath);
            _memoryManager.onOutOfMemory(_overlay, _lifecycleDelegate.getLifecycleState());
        }

        if (bmp == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence decodeFile(%s) BitmapFactory.decodeFile returned null", _overlay.id, filepath);
            bmpOptions = null;
        } else {
            // The decoded bitmap is kept in inBitmap, so one Options object carries both the
            // decode settings and its result for the next call.
            bmpOptions.inBitmap = bmp;
        }

        return bmpOptions;
    }

    /**
     * Toggles playback: a tap during playback stops drawing and prerendering, otherwise the loop
     * is set up again and both threads are started. A touch that stopped a fling, or any tap on an
     * overlay with taps disabled, is ignored.
     */
    private boolean handleTap() {
        boolean handledTap = false;

        // A touch that stopped a running fling is not handled as a tap.
        if ((!_wasFlingingWhenTapHappened) && (_overlay.tapEnabled)) {
            if ((_drawingThread != null) && (_drawingThread.isAlive())) {
                stopDrawingThread();
                stopPrerenderingThread();
            } else {
                initLoop();
                // Sets the pacing base to now so the first new frame waits about one frame
                // interval.
                _previousDrawTimeStamp = new Date().getTime();

                _lifecycleDelegate.manuallyStart();
                startPrerenderingThread();
                startDrawingThread();
            }

            handledTap = true;
        } else {
            handledTap = false;
        }

        return handledTap;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    // -----------------------------------
    // -- ImageSequence buffer methods --
    // -----------------------------------

    private void unloadBitmapBuffers() {
        stopDrawingThread();
        stopPrerenderingThread();
    }

    // -------------------------------
    // -- ImageSequence thread start/stop methods --
    // -------------------------------

    @Override
    protected void onAttachedToWindow() {
        // onAutoStart defers drawing when the view has no handler yet, because the invalidate
        // posted by the drawing thread needs a UI thread; the compare-and-set makes sure one
        // deferred start runs at most once.
        super.onAttachedToWindow();

        // onAutoStart defers drawing when the view is not yet attached;
        // start it now, only if _drawOnAttach == true
        if (_drawOnAttach.compareAndSet(true, false)) {
            startDrawingThread();
        }
    }

    /**
     * A running thread that has not been asked to exit is left alone. One that is exiting is
     * waited for on its own monitor, which run() notifies at its end, before a fresh thread takes
     * the field; a Java thread cannot be restarted, so a new object is always created.
     */
    void startPrerenderingThread() {
        if (_prerenderingThread == null) {
            _prerenderingThread = new ImageSequencePrerenderingThread();
            _prerenderingThread.start();
        } else {
            synchronized (_prerenderingThread) {
                if (_prerenderingThread.isAlive()) {
                    if (!_prerenderingThread.isDone.get()) {
                        return; // do nothing
                    }
                    // if dying, wait for old thread
                    try {
                        _prerenderingThread.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // create new thread if done with requestExit()
            _prerenderingThread = new ImageSequencePrerenderingThread();
            _prerenderingThread.start();
        }
    }

    void stopPrerenderingThread() {
        // Holding _drawLock keeps this check from racing with the exiting thread, which clears
        // _prerenderingThread under the same lock.
        synchronized (_drawLock) {
            if (_prerenderingThread != null) {
                if (_prerenderingThread.isAlive()) {
                    _prerenderingThread.requestExit();
                }
            }
        }
    }

    void startDrawingThread() {
        // Follows the same rules as startPrerenderingThread: keep a live thread, wait for an
        // exiting one, otherwise create and start a new one.
        if (_drawingThread == null) {
            _drawingThread = new ImageSequenceDrawingThread();
            _drawingThread.start();
        } else {
            synchronized (_drawingThread) {
                if (_drawingThread.isAlive()) {
                    if (!_drawingThread.isDone.get()) {
                        return; // do nothing
                    }
                    // if dying, wait for old thread
                    try {
                        _drawingThread.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // create new thread if done with requestExit()
            _drawingThread = new ImageSequenceDrawingThread();
            _drawingThread.start();
        }
    }

    void stopDrawingThread() {
        // After the exit request, waking the waits on _setImageBitmapLock and _sleepLock lets the
        // thread notice isDone at once instead of at the end of a frame delay or the three-second
        // throttle.
        synchronized (_drawLock) {
            if (_drawingThread != null) {
                if (_drawingThread.isAlive()) {
                    _drawingThread.requestExit();
                }
            }
        }

        // wake up waiting threads so they exit sooner
        synchronized (_setImageBitmapLock) {
            _setImageBitmapLock.notifyAll();
        }

        synchronized (_sleepLock) {
            _sleepLock.notifyAll();
        }

        // Cleared throttle state so a new drawing thread is not held back waiting for an onDraw
        // that belongs to the old one.
        _hasUIDrawBitmap.set(true);
    }

    void startScrollingThread() {
        // At most one scrolling thread; it stays alive across gestures until stopScrollingThread.
        if (_scrollingThread == null) {
            _scrollingThread = new ImageSequenceScrollingThread();
            _scrollingThread.start();
        }
    }

    void stopScrollingThread() {
        // Clearing the reference means the next touch-down creates a new thread, since the stopped
        // one cannot be restarted.
        if (_scrollingThread != null) {
            if (_scrollingThread.isAlive()) {
                _scrollingThread.requestExit();
                _scrollingThread = null;
            }
        }
    }

    // -------------------
    // -- Helper Methods
    // -------------------

    private static int getMaxBitmapSize() {
        // Picks a decode limit from the longer side of the display: up to 1024 px gives 1024, up
        // to 2048 px gives 2048, and anything longer gives 4096. A 1920 px screen gets 2048;
        // screens over 4096 px are logged as an error and still get 4096.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int screenPixels = Math.max(dm.widthPixels, dm.heightPixels);
        int maxBitmapSize = screenPixels > 1024 ? (screenPixels > 2048 ? (screenPixels > 4096 ? 4096 : 4096) : 2048) : 1024;

        if (screenPixels > maxBitmapSize) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize NOT SUPPORTED(%d)", screenPixels);
            maxBitmapSize = 4096;
        }
        DpsLog.v(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize = %d", maxBitmapSize);

        return maxBitmapSize;
    }

    private int getMinimumInSampleSize(Dimension assetDimension, int maxBitmapSize) {
        // Returns the smallest power of two that brings the longer asset side within the limit. A
        // 5000×3000 asset with a 2048 limit gives ceil(5000/2048) = 3, log2(3) ≈ 1.58 rounded up
        // to 2, so a sample size of 4; assets within the limit use 1.
        int inSampleSize = 1; // power of 2 (1, 2, 4, 8, etc)

        if ((assetDimension.width > maxBitmapSize) || (assetDimension.height > maxBitmapSize)) {

            double sideMax = assetDimension.width > assetDimension.height ? assetDimension.width : assetDimension.height;
            double screenPixelMax = maxBitmapSize;

            int ceilingSampleSize = (int) Math.ceil(sideMax / screenPixelMax);
            int powerOfTwo = (int) Math.ceil(Math.log(ceilingSampleSize) / Math.log(2)); // logb(x) = log(x)/log(b)
            inSampleSize = (int) Math.pow(2, powerOfTwo);
        }

        return inSampleSize;
    }

    private boolean isUsableBitmap(BitmapFactory.Options bmpOptions) {
        // A frame is drawable only when the options, their bitmap and its pixels all still exist.
        return ((bmpOptions != null) && (bmpOptions.inBitmap != null) && (!bmpOptions.inBitmap.isRecycled()));
    }

    public int getCurrentDrawnFrame() {
        return _currentDrawIndex;
    }

    public int getNumberOfFrames() {
        return _sequencePaths.length;
    }

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        // Stops only the drawing thread; the prerendering thread exits once the drawing thread
        // finishes. A stop caused by a configuration change is ignored so playback carries on.
        @Override
        @SuppressWarnings("synthetic-access")
        public void onDispatch(Void signalData) {
            // keep drawing across configuration changes, stop otherwise
            if (!_collectionContext.getActivity().isChangingConfigurations()) {
                stopDrawingThread();
            }
        }
    };

    // ------------------------------------------------------------------------------------
    // -- ImageSequence Scrolling thread with control to end cleanly and recycle memory
    // ------------------------------------------------------------------------------------

    class ImageSequenceScrollingThread extends Thread {
        private final AtomicBoolean _isDone = new AtomicBoolean(false);
        private final AtomicBoolean _isPendingDecode = new AtomicBoolean(false);
        private final AtomicBoolean _isFling = new AtomicBoolean(false);
        /**
         * Written by the UI thread in requestFrame and read by this thread when it wakes.
         */
        private int _newFrameRequested = -1;

        /**
         * This thread's private decode target; after each swap it holds the previously shown
         * frame, so its pixels are reused for the next decode.
         */
        private BitmapFactory.Options _decodingBitmap = new BitmapFactory.Options();

        ImageSequenceScrollingThread() {
            // NOTE: prefer power-of-2 sample sizes. Sample size of 2 is a perfect 1:2 pixel scale image. Sample size of 1 is a perfect 1:1 pixel
            // scale image.
            _decodingBitmap.inSampleSize = _inSampleSize;
            _decodingBitmap.inMutable = true;
        }

        @Override
        public void run() {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[S][%s] ImageSequence scrollingThread started", _overlay.id);

            // The inner loop waits until a request is pending, and compareAndSet clears the flag
            // while reading it, or until exit is requested; the outer loop then handles that
            // request.
            while (!_isDone.get()) {
                while (true) {
                    if (_isPendingDecode.compareAndSet(true, false)) {
                        break;
                    }

                    // it is best to put wait calls in a loop
                    synchronized (_isPendingDecode) {
                        try {
                            _isPendingDecode.wait();
                        } catch (InterruptedException e) {
                        }
                    }

                    if (_isDone.get()) {
                        break;
                    }
                }

                // InterruptedException here comes from decodeAndDraw when exit is requested
                // mid-frame, and ends the loop.
                try {
                    if (_isFling.get()) {
                        fling();
                    } else {
                        decodeAndDraw(_newFrameRequested);
                    }
                } catch (InterruptedException e) {
                    break;
                }

            } // end while

            // Done with ImageSequence, make sure we don't reuse it
            if ((_decodingBitmap != null) && (isUsableBitmap(_decodingBitmap))) {
                _decodingBitmap.inBitmap.recycle();
                _decodingBitmap.inBitmap = null;
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "[S][%s] ImageSequence scrollingThread ended", _overlay.id);
        }

        public void requestExit() {
            _isDone.set(true);
            // Wakes the pending-decode wait so the thread sees _isDone without needing another
            // request.
            synchronized (_isPendingDecode) {
                _isPendingDecode.notifyAll();
            }
        }

        /**
         * Quickly handles the newly requested frame and discards the other requested frames.
         * 
         * @param frame
         */
        public void requestFrame(int frame) {
            // Repeated scroll events that map to the same frame do not wake the thread again.
            if (frame != _newFrameRequested) {
                _newFrameRequested = frame; // handle the "latest" frame, by replacing over the previous frame.
                synchronized (_isPendingDecode) {
                    _isPendingDecode.set(true);
                    _isPendingDecode.notifyAll();
                }
            }
        }

        public void requestFling() {
            // Both flags are set under the same monitor, so the woken thread sees the fling
            // request together with the pending flag.
            synchronized (_isPendingDecode) {
                _isFling.set(true);
                _isPendingDecode.set(true);
                _isPendingDecode.notifyAll();
            }
        }

        /**
         * Polls the scroller until the fling ends, mapping its distance to frames from the frame
         * on screen at the start; each changed frame is decoded and swapped in, so the animation
         * runs as fast as decoding allows.
         */
        private void fling() throws InterruptedException {
            int frameToDraw = 0;
            int frameIndexWhenFlingStarted = _currentDrawIndex;

            while (_scroller.computeScrollOffset()) {
                frameToDraw = frameIndexWhenFlingStarted + (int) (_framePerPixel * _scroller.getCurrX());

                // Wrap around frameToDraw between the available frames.
                if (_overlay.circularViewEnabled) {
                    // With 10 frames, -13 gives -3 from %, which the correction turns into 7.
                    frameToDraw = frameToDraw % _sequencePaths.length;
                    if (frameToDraw < 0) {
                        frameToDraw += _sequencePaths.length;
                    }
                } else if (frameToDraw < 0) {
                    frameToDraw = 0;
                } else if (frameToDraw > _sequencePaths.length - 1) {
                    frameToDraw = _sequencePaths.length - 1;
                }

                decodeAndDraw(frameToDraw);
            }

            // Cleared so the next wake-up decodes a single requested frame instead of re-entering
            // fling mode.
            _isFling.set(false);
        }

        private void decodeAndDraw(int frameToDraw) throws InterruptedException {
            // Skips the frame already on screen and any negative index.
            if ((frameToDraw != _currentDrawIndex) && (frameToDraw >= 0)) {
                _decodingBitmap = decodeFile(_decodingBitmap, _sequencePaths[frameToDraw]);

                if (isUsableBitmap(_decodingBitmap)) {
                    // On the first frame there is nothing to swap with, so the pixels are copied
                    // into new options and _decodingBitmap keeps its own bitmap.
                    if (_currBitmap == null) {
                        _currBitmap = new BitmapFactory.Options(); // to prevent onDraw from being called with a null value...
                        synchronized (_currBitmap) {
                            if (_isDone.get()) {
                                // Exiting under the _currBitmap monitor stops a swap from
                                // happening after stopScrollingThread.
                                throw new InterruptedException();
                            }
                            _currBitmap.inSampleSize = _inSampleSize;
                            _currBitmap.inMutable = true;
                            _currBitmap.inBitmap = _decodingBitmap.inBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                    } else {
                        synchronized (_currBitmap) {
                            if (_isDone.get()) {
                                throw new InterruptedException();
                            }

                            // The shown frame becomes this thread's next decode target.
                            BitmapFactory.Options swapTemp = _currBitmap;
                            _currBitmap = _decodingBitmap;
                            _decodingBitmap = swapTemp; // ping pong back and forth
                        }
                    }

                    // Posts the invalidate to the UI thread, then records the frame so later
                    // requests for it are skipped.
                    _threadUtils.runOnUiThread(invalidateViewRunnable);
                    _currentDrawIndex = frameToDraw;
                }
            }
        } // end decodeAndDraw
    }

    // --------------------------------------------------------------------
    // -- ImageSequence Prerendering thread with control to end cleanly and recycle memory
    // --------------------------------------------------------------------

    class ImageSequencePrerenderingThread extends Thread {
        private final AtomicBoolean isDone = new AtomicBoolean(false);

        ImageSequencePrerenderingThread() {
            // The buffer array is created once and reused by later prerendering threads.
            if (_bitmapBuffer == null) {
                _bitmapBuffer = new BitmapFactory.Options[_bufferSize];
            }

            _currentRenderIndex = _currentDrawIndex;
        }

        @Override
        public void run() {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence _prerenderingThread started", _overlay.id);

            while (!isDone.get()) {
                // Keeps at most _bufferSize - 1 decoded frames waiting, and at least one. With the
                // default buffer of 2, only one frame is decoded ahead, and the other slot is free
                // for the swap done by the drawing thread.
                if (getNumberOfAliveBitmaps() < Math.max(_bufferSize - 1, 1)) {
                    synchronized (_bitmapBuffer) {
                        if (isDone.get()) {
                            break;
                        }

                        // Moves to the next frame and wraps; with 10 frames, frame 9 is followed
                        // by frame 0.
                        _currentRenderIndex = ++_currentRenderIndex % _sequencePaths.length;

                        // reuse the _bitmapBuffer
                        _bitmapBuffer[_availableBufferIndex] = decodeFile(_bitmapBuffer[_availableBufferIndex], _sequencePaths[_currentRenderIndex]);

                        if (isDone.get()) {
                            break;
                        }

                        if (_bitmapBuffer[_availableBufferIndex] == null) {
                            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence decodeFile(%s) failed", _overlay.id, _sequencePaths[_currentRenderIndex]);
                            // A failed decode steps the index back so the same frame is tried
                            // again on the next pass; a failure on frame 4 sets the index to 3,
                            // and the next pass returns to 4.
                            _currentRenderIndex = (_currentRenderIndex - 1 + _sequencePaths.length) % _sequencePaths.length;
                        } else {
                            // Counts the frame as waiting and advances the fill slot around the
                            // ring.
                            incrementAliveBitmaps();
                            _availableBufferIndex = ++_availableBufferIndex % _bufferSize;
                        }
                    }

                    synchronized (_drawLock) {
                        // Wakes a drawing thread waiting for its first buffered frame.
                        _drawLock.notifyAll();
                    }
                } else {
                    try {
                        synchronized (_drawLock) {
                            if (!isDone.get()) {
                                // Checked again under the lock so a frame consumed between the
                                // first check and here is not missed; notifying before waiting
                                // makes sure the drawing thread is not asleep at the same time.
                                if (getNumberOfAliveBitmaps() >= Math.max(_bufferSize - 1, 1)) {
                                    _drawLock.notifyAll();
                                    _drawLock.wait();
                                }
                            } else {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

            // Frees every buffered bitmap and resets the counter and indices, so the next
            // prerendering thread starts with an empty ring and fills from slot 0.
            if (_bitmapBuffer != null) {
                synchronized (_bitmapBuffer) {
                    // Release the buffered bitmaps
                    for (int i = 0; i < _bufferSize; ++i) {
                        if (_bitmapBuffer[i] != null) {
                            if (isUsableBitmap(_bitmapBuffer[i])) {
                                _bitmapBuffer[i].inBitmap.recycle();
                            }
                            _bitmapBuffer[i] = null;
                        }
                    }

                    resetNumberOfAliveBitmaps();

                    // Done with prerendering thread, make sure we don't reuse it
                    _currentBufferIndex = -1;
                    _availableBufferIndex = 0;
                }
            }

            // Wakes a caller blocked in startPrerenderingThread on this thread's monitor, before
            // the field is cleared under _drawLock.
            synchronized (_prerenderingThread) {
                _prerenderingThread.notifyAll();
            }

            synchronized (_drawLock) {
                _prerenderingThread = null;
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence prerendering thread ending. [A:%s] [C:%s]", _overlay.id, _availableBufferIndex,
                    _currentBufferIndex);
        }

        public void requestExit() {
            isDone.set(true);
            _drawLock.notifyAll();
        }
    }

    // ----------------------------------------------------------------------
    // -- ImageSequence Drawing thread with control to end cleanly and recycle memory
    // ----------------------------------------------------------------------

    class ImageSequenceDrawingThread extends Thread {
        private final AtomicBoolean isDone = new AtomicBoolean(false);
        private final long firstLoopTimeStamp = new Date().getTime();

        ImageSequenceDrawingThread() {
            // The pacing base starts now, so the first frame waits about one full interval.
            _previousDrawTimeStamp = firstLoopTimeStamp;
            // Nothing is pending for onDraw yet, so the first frame is not held by the throttle.
            _hasUIDrawBitmap.set(true);
        }

        @Override
        public void run() {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[D][%s] ImageSequence drawingThread started", _overlay.id);
            long delayTime = 0;

            while (!isDone.get()) {
                // Ends once the loop count set by initLoop runs out; a loopCount of 0 exits before
                // showing anything.
                if (_remainingLoopCount == 0) {
                    isDone.set(true);
                    break;
                }

                // Wait for PrerenderThread to put at least one bitmap on the _bitmapBuffer
                while (!isDone.get()) {
                    if (getNumberOfAliveBitmaps() != 0) {
                        break;
                    }

                    try {
                        synchronized (_drawLock) {
                            if (!isDone.get() && getNumberOfAliveBitmaps() == 0) {
                                _drawLock.notifyAll();
                                _drawLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                if (isDone.get()) {
                    break;
                }

                // The pacing base is updated on the UI thread when the invalidate runs; with a
                // base of 1000 ms, a 41 ms interval and now at 1020 ms, the thread waits 21 ms,
                // and a negative delay means no wait.
                delayTime = (_previousDrawTimeStamp + _timeBetweenEachDraw) - new Date().getTime();
                if (delayTime > 0) {
                    synchronized (_sleepLock) {
                        try {
                            // Waiting on _sleepLock instead of sleeping lets stopDrawingThread cut
                            // the delay short.
                            _sleepLock.wait(delayTime);
                        } catch (InterruptedException ignored) {
                            break;
                        }
                    }
                }

                if (isDone.get()) {
                    break;
                }

                // Frame rate throttle if running faster than onDraw consumes the bitmaps
                synchronized (_setImageBitmapLock) {
                    // Waits up to three seconds for onDraw to paint the previous frame, so frames
                    // are not swapped faster than they reach the screen.
                    if (!_hasUIDrawBitmap.get())
                        try {
                            _setImageBitmapLock.wait(3000);
                        } catch (InterruptedException ignored) {
                            break;
                        }
                }

                if (isDone.get()) {
                    break;
                }

                // Holding _bitmapBuffer keeps the prerendering thread from decoding into a slot
                // while it is being swapped.
                synchronized (_bitmapBuffer) {
                    if (isDone.get()) {
                        break;
                    }

                    // Copy the refreshed bitmap into a buffer used by onDraw
                    _currentBufferIndex = ++_currentBufferIndex % _bufferSize;
                    // The first frame is copied so the buffer slot keeps its own bitmap for the
                    // next decode.
                    if (_currBitmap == null) {
                        _currBitmap = new BitmapFactory.Options(); // to prevent onDraw from being called with a null value...
                        synchronized (_currBitmap) {
                            _currBitmap.inSampleSize = _inSampleSize;
                            _currBitmap.inMutable = true;
                            _currBitmap.inBitmap = _bitmapBuffer[_currentBufferIndex].inBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                    } else {
                        synchronized (_currBitmap) {
                            if (isDone.get()) {
                                break;
                            }

                            // After the swap, the prerendering thread decodes the next frame into
                            // the bitmap that was just on screen.
                            BitmapFactory.Options swapTemp = _currBitmap;
                            _currBitmap = _bitmapBuffer[_currentBufferIndex];
                            _bitmapBuffer[_currentBufferIndex] = swapTemp; // ping pong back and forth
                        }
                    }

                    // Calculate the next set of indexes
                    updateIndicesAndLoopCount();

                    // Cleared so the next frame waits until onDraw has painted this one.
                    _hasUIDrawBitmap.set(false);
                }

                synchronized (_drawLock) {
                    // Wakes the prerendering thread, which now has a free slot to fill.
                    _drawLock.notifyAll();
                }

                // After calculating the next set of indexes and loop count.
                _threadUtils.runOnUiThread(invalidateViewRunnable);
            } // end while

            DpsLog.d(DpsLogCategory.OVERLAYS, "[D][%s] ImageSequence drawingThread thread ending.", _overlay.id);

            // Wakes a caller blocked in startDrawingThread and clears the field, then stops
            // prerendering, since nothing consumes frames any more.
            synchronized (_drawingThread) {
                _drawingThread.notifyAll();
                _drawingThread = null;
            }

            stopPrerenderingThread();
        }

        private void updateIndicesAndLoopCount() {
            // NOTE: _bitmapBuffer[_currentBufferIndex] can be recycled only after it has been copied for the onDraw thread
            _currentDrawIndex = ++_currentDrawIndex % _sequencePaths.length;

            if (_currentDrawIndex == _loopEndIndex) {
                _remainingLoopCount--;
            }

            decrementAliveBitmaps();
        }

        public void requestExit() {
            isDone.set(true);
            _drawLock.notifyAll(); // break out of the loop in case the thread is in a wait state
        }
    }

    /**
     * Runs on the UI thread: it marks the view dirty only when there is a drawable frame, and then
     * moves the pacing base to now, which the drawing thread uses to time the next frame.
     */
    private Runnable invalidateViewRunnable = new Runnable() {
        @Override
        public void run() {
            // Draw into the view
            if (_currBitmap != null) {
                synchronized (_currBitmap) {
                    if (isUsableBitmap(_currBitmap)) {
                        invalidate(); // mark the view as dirty, will execute onDraw

                        // calc the time between actual draws
                        _timeDiffFromLastFrame = _previousDrawTimeStamp;
                        _previousDrawTimeStamp = new Date().getTime();
                        _timeDiffFromLastFrame = _previousDrawTimeStamp - _timeDiffFromLastFrame;
                    }
                } // end synch
            }
        }
    };

}
