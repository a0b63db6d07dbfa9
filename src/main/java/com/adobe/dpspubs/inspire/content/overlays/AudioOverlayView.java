/*
 * Shows an audio overlay as a view whose picture follows the play state of its AudioPlayable, and
 * toggles playback on a single tap. An anonymous OverlayLifecycleDelegate ties bitmap memory to
 * the window: the play and pause images are decoded on the background executor at NEAR or IN_VIEW
 * and recycled at FAR, OUTSIDE and EXIT_FAR. Decoding results and unloading meet on the UI thread
 * through the _bitmapsRequested flag. Before playing, the sound is registered with the
 * MediaPlaybackManager as background audio or as focus content. Because of that registration,
 * unfocus and exit stop or release only audio that is not the background playable.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.articlemodel.AudioOverlay;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.content.MediaPlaybackManager;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.delegates.IPlayable;
import com.adobe.dpspubs.inspire.image.BitmapFactory;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.MediaUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.List;

/**
 * An audio overlay: a tap plays or pauses its sound, and it shows its play image while playing
 * and its pause image otherwise. Audio marked to continue in the background keeps playing when
 * the article is left, with a notification; other audio stops when the article loses focus.
 */
public class AudioOverlayView extends View implements IOverlayView, HasOnGestureListener, HasOnDoubleTapListener {

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final AudioOverlay _overlay;
    private final BackgroundExecutor _executor;
    private final ThreadUtils _threadUtils;
    private final MediaPlaybackManager _mediaManager;
    private final BitmapFactory _bitmapFactory;
    private final AudioPlayable _playable;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Fixed at construction as two bitmaps of the overlay size, and reported only for IN_VIEW and
     * NEAR, the states in which the bitmaps are loaded.
     */
    private final int _inViewMemoryEstimate;
    private final Rect _drawRect = new Rect();

    private Bitmap _playBitmap = null;
    private Bitmap _pauseBitmap = null;
    /**
     * Set by loadBitmaps and cleared by unloadBitmaps on the UI thread; a finished decode keeps
     * its bitmaps only if the flag is still set when its result arrives.
     */
    private boolean _bitmapsRequested = false;

    public AudioOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext,
                            AudioOverlay overlay, BackgroundExecutor executor, ThreadUtils threadUtils,
                            MediaUtils mediaUtils, MediaPlaybackManager mediaManager, BitmapFactory bitmapFactory,
                            BitmapUtils bitmapUtils, SignalFactory signalFactory) {
        super(collectionContext.getActivity());
        // The bounds are required because they set both the decode size and the memory estimate.
        if (overlay == null || overlay.bounds == null) {
            throw new IllegalArgumentException("Overlay and its bounds must not be null");
        }

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = overlay;
        _executor = executor;
        _threadUtils = threadUtils;
        _mediaManager = mediaManager;
        _bitmapFactory = bitmapFactory;

        final ContentElement<?> article = contentContext.getDynamicContent();
        // Falls back to the department when there is no author; if both are null, the subtext is
        // null.
        final String subtext = article.getAuthor() != null ? article.getAuthor() : article.getDepartment();
        // This view is passed as the state view, so every play state change redraws it with the
        // matching image.
        _playable = new AudioPlayable(overlay, article.getTitle(), subtext, mediaUtils, this);

        // The play and pause images are decoded at the overlay size.
        _inViewMemoryEstimate = 2 * bitmapUtils.getEstimatedBitmapSizeInBytes(overlay.bounds.width(),
                overlay.bounds.height());

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // The anonymous delegate closes over this view's fields. It loads bitmaps at IN_VIEW and
        // NEAR, and drops them at FAR, OUTSIDE and EXIT_FAR.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _collectionContext.getOverlayBindingActionService(),
                _overlay.autoStart, _overlay.autoStartDelay, _collectionContext, _executor, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                // A NEAR followed by IN_VIEW decodes only once, because loadBitmaps returns early
                // while a request is standing.
                loadBitmaps();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                loadBitmaps();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                unloadBitmaps();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                unloadBitmaps();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unloadBitmaps();
                // Background audio goes on without its view.
                if (_mediaManager.getBackgroundAudioPlayable() != _playable) {
                    // release pauses and frees the MediaPlayer, keeping its position; the
                    // background playable is left running after the view goes.
                    _playable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                // Auto start is posted to the UI thread, where play reaches the media manager and
                // this delegate.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        play();
                    }
                });
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // The article left the screen: audio that does not play in the background stops.
                if (_mediaManager.getBackgroundAudioPlayable() != _playable) {
                    // reset stops playback and rewinds to the start, so the next tap plays from
                    // the beginning.
                    _playable.getPlayDelegate().reset();
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Always FULL, so the tile is never held back while the images decode.
                return IContentLifecycle.ReadyState.FULL;
            }
        };
    }

    public AudioPlayable getPlayable() {
        return _playable;
    }

    /**
     * Plays the sound, first making it the media manager's background audio or focus content.
     */
    private void play() {
        // Background audio is registered so that onUnfocus and onExitFar can recognise it and keep
        // it playing; other audio becomes the focus content of this fragment.
        if (_overlay.continuePlayingInBackground) {
            _mediaManager.setBackgroundAudioPlayable(_playable);
        } else {
            _mediaManager.setFocusContent(_playable, _collectionContext.getFragment());
        }
        _lifecycleDelegate.manuallyStart();
        // From PAUSED this resumes where the sound stopped; from STOPPED it starts at the
        // beginning.
        _playable.getPlayDelegate().play();
    }

    private void togglePlay() {
        // Example: while PLAYING, a tap pauses; while PAUSED or STOPPED, a tap goes through play,
        // which registers with the media manager again.
        if (_playable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING) {
            _playable.getPlayDelegate().pause();
        } else {
            play();
        }
    }

    private void loadBitmaps() {
        if (_bitmapsRequested) {
            return;
        }
        // The flag is set before scheduling, so a second call made while decoding is running
        // returns at once.
        _bitmapsRequested = true;
        // The size is read before the work is scheduled and is captured by the background
        // runnable.
        final int width = _overlay.bounds.width();
        final int height = _overlay.bounds.height();
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Both images are decoded off the UI thread; a missing asset gives null, and
                // onDraw then draws nothing for that state.
                final Bitmap play = decodeFirst(_overlay.playAssets, width, height);
                final Bitmap pause = decodeFirst(_overlay.pauseAssets, width, height);
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been unloaded while decoding.
                        if (_bitmapsRequested) {
                            _playBitmap = play;
                            _pauseBitmap = pause;
                            invalidate();
                        } else {
                            // An unload ran while decoding, so the new bitmaps are recycled
                            // instead of kept.
                            recycle(play);
                            recycle(pause);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decodeFirst(List<Asset> assets, int width, int height) {
        // Only the first asset of each list is used; returns null when the list is null or empty,
        // or the first asset has no uri.
        if (assets == null || assets.isEmpty() || assets.get(0).uri == null) {
            return null;
        }
        // The file is decoded at the overlay size, and this view recycles the result itself in
        // recycle.
        return _bitmapFactory.decodeFileWithoutBitmapPool(new File(assets.get(0).uri.getPath()), width, height);
    }

    private void unloadBitmaps() {
        // Posted to the UI thread, so it is ordered with a pending decode result; clearing the
        // flag makes that result recycle its bitmaps.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _bitmapsRequested = false;
                recycle(_playBitmap);
                recycle(_pauseBitmap);
                _playBitmap = null;
                _pauseBitmap = null;
                invalidate();
            }
        });
    }

    private static void recycle(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // PLAYING shows the play image; PAUSED and STOPPED both show the pause image.
        final Bitmap bitmap = _playable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING
                ? _playBitmap : _pauseBitmap;
        // A bitmap that was already recycled is skipped, so drawing it is never attempted.
        if (bitmap != null && !bitmap.isRecycled()) {
            // The image is scaled to fill the whole view, whatever size it was decoded at.
            _drawRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, null, _drawRect, null);
        }
    }

    /**
     * The same object serves as both the gesture listener and the double-tap listener.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down makes this view the target of the tap.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            togglePlay();
            return true;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public AudioOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Example: IN_VIEW or NEAR reports two overlay-sized bitmaps; FAR, OUTSIDE and EXIT_FAR
        // report 0, because the bitmaps are recycled in those states.
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _inViewMemoryEstimate;
            default:
                return 0;
        }
    }
}
