/*
 * Shows a splash screen while an operation runs: a centered progress wheel, a circular cover image
 * and a retry button, with text views stacked above and below them. setOperation attaches
 * listeners to the operation and to its child items. Those callbacks move onto the UI thread and
 * update the progress text, the retry button and accessibility announcements. Styling and child
 * lookup happen once, in postConstruct, which setOperation, onMeasure and onLayout all trigger.
 * Each layout pass places children by hand and then starts a one-time background fetch of the
 * cover image, which Glide loads.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeTextView;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.DynamicSizedImageHref;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationBucket;
import com.adobe.dpspubs.inspire.operation.OperationChildItemListener;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.operation.exceptions.ModelObjectException;
import com.adobe.dpspubs.inspire.operation.refresh.SearchRefreshOperation;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Empty view UI for splash screen in collectionview
 */
public class SplashScreenView extends ViewGroup implements
        HasOnDoubleTapListener,
        HasOnGestureListener {
    /**
     * Supplies the LOADING_STYLE descriptor, the custom retry drawable and the view registration
     * used by postConstruct.
     */
    @SuppressWarnings("unused")
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Runs the cover image URL computation in loadImage off the UI thread.
     */
    @SuppressWarnings("unused")
    @Inject
    BackgroundExecutor _backgroundExecutor;

    /**
     * Checks the calling thread in setOperation and posts listener callbacks and image loading
     * back to the UI thread.
     */
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Provides preview mode, the publication href and delivery URL building, used by the preview
     * hint check and by loadImage.
     */
    @Inject
    SettingsService _settingsService;

    /**
     * Kept from the constructor; showPreviewHintDialog and loadImage cast it to Activity, so this
     * view must be inflated with an Activity context.
     */
    private Context _context;

    private ChromeTextView _operationProgressView = null;
    private ChromeTextView _titleView = null;
    private OperationProgressWheel _progressWheel = null;
    private CircularImageView _imageView = null;
    private TextView _downloadThrowableView = null;
    private InvalidateLifecycleButton _retryButton = null;
    private AlertDialog _previewHintDialog = null;
    /**
     * Set together with _parentPath by setImageViewUrl; loadImage does nothing until both are
     * non-null.
     */
    private DynamicSizedImageHref _dynamicImageUrl = null;
    private String _parentPath = null;
    /**
     * Lets loadImage start the cover fetch at most once, even though onLayout calls it on every
     * pass; nothing resets it.
     */
    private AtomicBoolean _isImageLoaded = new AtomicBoolean(false);

    /**
     * Makes postConstruct do its styling and child lookup only once.
     */
    private boolean _hasPostConstructed = false;

    /**
     * The operation currently being reported; setOperation detaches its listeners before replacing
     * it.
     */
    private Operation _operation = null;
    /**
     * Caller-supplied text for each operation state; may be null, and a state missing from the map
     * yields null, which clears the progress text.
     */
    private Map<OperationState, String> _operationStateTextMap = null;
    /**
     * Last message read out to accessibility services, so the same failure text is not announced
     * twice in a row.
     */
    private String _previousAccessibilityMessage = null;
    /**
     * Set on failure so that child pause and resume updates cannot overwrite the error text; only
     * setOperation clears it.
     */
    private boolean _hasOperationFailed = false;

    /**
     * Child operations that are currently paused; changed only on the UI thread by the child
     * listener and cleared by setOperation.
     */
    private final Set<Operation> _pausedOperations = new HashSet<>();

    /**
     * One instance serves as both the gesture listener and the double-tap listener, and it
     * overrides only onDown.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Reports every down event as handled.
            return true;
        }
    };

    /**
     * Receives state changes of the child items of an OperationList or OperationBucket; only
     * PAUSED and ACTIVE are acted on, and other states are ignored.
     */
    private final OperationChildItemListener _operationChildItemStateListener = new OperationChildItemListener() {
        @Override
        public void onOperationChildItemStateChange(final Operation<OperationProgress> operation, final OperationState state) {
            switch (state) {
                case PAUSED:
                case ACTIVE:
                    // The work is posted to the UI thread so that the paused set and the text view
                    // are never touched from the operation's thread.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (state == OperationState.PAUSED) {
                                _pausedOperations.add(operation);
                            } else {
                                // Resuming one child while another is still paused keeps the
                                // paused text. Example: with A and B paused, A going ACTIVE
                                // returns here, and only B going ACTIVE shows the active text.
                                _pausedOperations.remove(operation);
                                if (!_pausedOperations.isEmpty()) {
                                    return;
                                }
                            }
                            if (_operationStateTextMap != null && !_hasOperationFailed) {
                                setProgressMessage(_operationStateTextMap.get(state), false);
                            }
                        }
                    });
                break;
            }
        }
    };

    /**
     * Callbacks from the progress wheel; the progress values themselves are ignored.
     */
    private final ProgressWheel.ProgressCallback _progressCallback = new ProgressWheel.ProgressCallback() {
        @Override
        public void onProgressUpdate(final float progress) {
        }

        @Override
        public void onStartedDrawingDeterminateProgress() {
            // The progress text becomes visible only when the wheel starts drawing determinate
            // progress, or when the operation fails.
            _operationProgressView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reacts to an operation that has finished. For a state other than those in the switch, it
     * changes nothing.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            // NOTE: So that we always operate on the UI thread
            _threadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    OperationState state = operation.getState();
                    switch (state) {
                        case FAILED:
                            _hasOperationFailed = true;
                            _operationProgressView.setVisibility(View.VISIBLE);
                            // On failure an indeterminate wheel is hidden, while a determinate one
                            // stays visible showing its last progress.
                            if (!_progressWheel.isDeterminate()) {
                                _progressWheel.setVisibility(INVISIBLE);
                            }
                            _retryButton.setVisibility(View.VISIBLE);
                            _imageView.setHightlightEnabled(true);
                            Throwable throwable = operation.getThrowable();
                            // UnknownHostException and NETWORK_UNAVAILABLE both show the
                            // no-internet text, other distribution errors show their own
                            // user-facing text, and any other failure falls to the generic
                            // download-failed text.
                            if (throwable instanceof UnknownHostException) {
                                setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                            } else if (throwable instanceof DistributionException) {
                                DistributionException de = (DistributionException)throwable;
                                // A 404 for a shell publication in preview mode also opens the
                                // hint dialog, in addition to the message set below.
                                if (isErrorFromNonExistingPreviewPublication(de)) {
                                    showPreviewHintDialog();
                                }
                                if (de.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                                    setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                                } else {
                                    setProgressMessage(de.getUserFacingErrorMessage(), true);
                                }
                            } else if (throwable instanceof ModelObjectException && operation instanceof SearchRefreshOperation) {
                                // A failed search refresh with a model error shows its message but
                                // offers no retry: the button is hidden and the highlight turned
                                // off again.
                                setProgressMessage(((ModelObjectException)throwable).getUserFacingErrorMessage(), true);
                                _retryButton.setVisibility(INVISIBLE);
                                _imageView.setHightlightEnabled(false);
                            } else {
                                setProgressMessage(MainApplication.getResourceString(R.string.download_failed), true);
                            }
                            break;
                        case COMPLETED:
                        case CANCELLED:
                            // Completed and cancelled states show their mapped text without
                            // announcing it.
                            if (null != _operationStateTextMap) {
                                setProgressMessage(_operationStateTextMap.get(state), false);
                            }
                            break;
                    }
                }
            });
        }
    };

    public SplashScreenView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Injection fills the @Inject fields first; children are not inflated yet, so their lookup
        // waits for postConstruct.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = context;
    }

    /**
     * Post construction method called when style, etc has been updated.
     */
    public void postConstruct() {
        // Repeat calls return at once, so callers may invoke this freely before touching the child
        // views.
        if (_hasPostConstructed) {
            return;
        }

        // The loading style may be missing, and within it the background color and the opacity are
        // each optional.
        ChromeStyleDescriptor descriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
        if (null != descriptor) {
            if (null != descriptor.backgroundColor) {
                setBackgroundColor(descriptor.backgroundColor.intValue());
            }

            if (null != descriptor.backgroundOpacity) {
                setAlpha(descriptor.backgroundOpacity);
            }
        }

        // Find the views
        _titleView = (ChromeTextView)dpsFindViewById(R.id.splash_screen_title);
        _progressWheel = (OperationProgressWheel)dpsFindViewById(R.id.splash_screen_progress_wheel);
        _imageView = (CircularImageView)dpsFindViewById(R.id.splash_screen_circular_image_view);

        _operationProgressView = (ChromeTextView)dpsFindViewById(R.id.splash_screen_operation_progress);
        // Gives the progress text the highlight text type, separate from the title.
        _operationProgressView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);

        // Registration lets the chrome customization style the title, the wheel and the progress
        // text.
        _chromeCustomization.registerViews(ChromeViewType.LOADING_STYLE,
                _titleView,
                _progressWheel,
                _operationProgressView);

        _retryButton = (InvalidateLifecycleButton)dpsFindViewById(R.id.splash_screen_retry_button);
        // The custom retry drawable is optional; when there is none, the button keeps the image it
        // already has.
        Drawable localDrawable = _chromeCustomization.getCustomDrawable(ChromeViewType.LOADING_STYLE, R.drawable.loading_retry, false);
        if (null != localDrawable) {
            _retryButton.setImageDrawable(localDrawable);
        }

        // This listener only clears the last announced message, so that if the retry fails the
        // same failure text is read out again.
        _retryButton.addOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                _previousAccessibilityMessage = null;
            }
        });

        // Set only after every lookup has succeeded, so if a lookup or cast throws, the next call
        // runs the setup again.
        _hasPostConstructed = true;
    }

    /**
     * Every child lookup in postConstruct goes through this package-level method.
     */
    View dpsFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Set publication title on splash screen
     * @param title
     */
    public void setTitle(final String title) {
        // Depends on postConstruct having run; before that the title view is null.
        _titleView.setText(title);
    }

    /**
     * Set publication parent path on splash screen
     * @param parentPath
     * @param dynamicUrl
     */
    public void setImageViewUrl(final String parentPath, final DynamicSizedImageHref dynamicUrl) {
        // Only stores the values; the next layout pass fetches the image through loadImage.
        _parentPath = parentPath;
        _dynamicImageUrl = dynamicUrl;
    }

    /**
     * Set throwable--if any-- from OperationBucket from downloading publication
     * @param throwable
     */
    public void setThrowable(final Throwable throwable) {
        // Do nothing for now
    }

    /**
     * Set the operation to report progress for.  Also set the message map to
     * override the default messages for operation state.
     * @param operation
     * @param stateTextMap
     */
    public void setOperation(final Operation operation, final Map<OperationState, String> stateTextMap) {
        // Listener registration and view changes must happen on the main thread; a call from any
        // other thread throws.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must set Operation from main thread.");
        }

        // Makes sure the child views exist even when this runs before the first measure pass.
        postConstruct();

        _operationStateTextMap = stateTextMap;
        // The failure flag and the paused set describe the previous operation, so they are reset
        // before any callback for the new one can arrive.
        _hasOperationFailed = false;
        _pausedOperations.clear();
        // The old operation's child listener, keyed by this view, and its removal handler are
        // removed so that its callbacks no longer reach this view.
        if (null != _operation) {
            if (_operation instanceof OperationList) {
                OperationList operationList = (OperationList)_operation;
                operationList.removeOperationChildItemListener(this);
            } else if (_operation instanceof OperationBucket) {
                OperationBucket operationBucket = (OperationBucket)_operation;
                operationBucket.removeOperationChildItemListener(this);
            }

            _operation.getRemovedSignal().remove(_operationRemovedHandler);
        }

        _operation = operation;

        if (null != _operation) {
            // Resets the view to a running look: text cleared, wheel shown, retry button hidden,
            // highlight off.
            setProgressMessage(null, false);
            _progressWheel.setVisibility(VISIBLE);
            _retryButton.setVisibility(INVISIBLE);
            _imageView.setHightlightEnabled(false);

            if (_operation instanceof OperationList) {
                OperationList operationList = (OperationList)_operation;
                operationList.addOperationChildItemListener(this, _operationChildItemStateListener);
            } else if (_operation instanceof OperationBucket) {
                OperationBucket operationBucket = (OperationBucket)_operation;
                operationBucket.addOperationChildItemListener(this, _operationChildItemStateListener);
            }

            _operation.getRemovedSignal().add(_operationRemovedHandler);
            // NOTE: Handle case when setting an operation to one that is already finished
            _operationRemovedHandler.onDispatch(_operation);
        }

        // Runs even for a null operation, so the wheel is always handed the same operation this
        // view reports.
        _progressWheel.setCallback(_progressCallback);
        _progressWheel.setOperation(_operation);
    }

    /**
     * Update progress message with passed in message
     * @param message to display
     * @param announceForAccessibility
     */
    private void setProgressMessage(final String message, final boolean announceForAccessibility) {
        // Text changes only when the message differs from what is already shown, while null always
        // clears it. Example: setting the download-failed text twice updates the view once.
        if (message == null || !message.equals(_operationProgressView.getText())) {
            _operationProgressView.setText(message);

            // Only messages flagged for announcement, such as the failure texts, are read out.
            if (message != null && announceForAccessibility) {
                // Don't announce if it hasn't changed
                if (!message.equals(_previousAccessibilityMessage)) {
                    // Example: a failure, then a retry click, then the same failure again. The
                    // click cleared this field, so the text is announced again; without the click
                    // it stays silent.
                    _previousAccessibilityMessage = message;
                    _operationProgressView.announceForAccessibility(message);
                }
            }
        }
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        // Returns the same object as getOnGestureListener, so both kinds of callback reach one
        // listener.
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Perform fade and hide animation
     */
    @SuppressLint("NewApi")
    public void animate(final AnimationType type) {
        // Overloads View.animate(); every animation type ends with the view set to GONE.
        switch (type) {
            case FADE_AND_HIDE: {
                // Fades the whole view, background included, over 150 ms and then sets it to GONE.
                ObjectAnimator fadeOutObjectAnimator = ObjectAnimator.ofFloat(this, ALPHA, 1.0f, 0.0f);
                fadeOutObjectAnimator.setDuration(150);
                fadeOutObjectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(View.GONE);
                    }
                });
                fadeOutObjectAnimator.start();
            }
            break;
            case REVEAL_AND_HIDE: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The circle starts at half the larger side and shrinks to zero around the
                    // center. Example: for 1080x1920 it starts at radius 960 around (540, 960).
                    final int radius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;
                    Animator animator =
                            ViewAnimationUtils.createCircularReveal(this, getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, 0);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            super.onAnimationEnd(animation);
                            setVisibility(View.GONE);
                        }
                    });
                    animator.start();
                } else {
                    // Circular reveal needs Lollipop, so older devices use the two-stage fade
                    // instead.
                    animate(AnimationType.TWO_STAGE_FADE_AND_HIDE);
                }
            }
            break;
            case TWO_STAGE_FADE_AND_HIDE: {
                // Stage one fades only the children over 150 ms while the background stays opaque;
                // when it ends, FADE_AND_HIDE fades the whole view, for about 300 ms in total.
                ValueAnimator animationFadeOut = ValueAnimator.ofFloat(1, 0);
                animationFadeOut.setDuration(150);
                animationFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final float alphaValue = (float)animation.getAnimatedValue();
                        for (int i = 0; i < getChildCount(); ++i) {
                            final View child = getChildAt(i);
                            child.setAlpha(alphaValue);
                        }
                    }
                });
                animationFadeOut.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animate(AnimationType.FADE_AND_HIDE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                animationFadeOut.start();
            }

            break;
        }
    }

    /**
     * @see android.view.ViewGroup#generateLayoutParams(android.util.AttributeSet)
     */
    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attrs) {
        // Inflated children get MarginLayoutParams, which onLayout relies on when it casts and
        // reads margins.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // postConstruct styles the text views, which asks for them to be measured again; run from
        // onLayout, that request was lost and the message kept a width of 0, so it runs here first.
        if (!_hasPostConstructed) {
            postConstruct();
        }
        // Don't exceed the view's max width and height
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Takes exactly the offered size whatever the spec mode, so an unspecified spec of size 0
        // gives a 0x0 view.
        setMeasuredDimension(measuredWidth, measuredHeight);

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View child = getChildAt(i);

            // Skip views marked gone
            if (child.getVisibility() == GONE) {
                continue;
            }

            final LayoutParams layoutParams = child.getLayoutParams();

            // Each child's spec is derived from its layout params. Example: MATCH_PARENT in a 1080
            // wide parent becomes AT_MOST 1080, a fixed 200 becomes EXACTLY 200, and WRAP_CONTENT
            // is passed as UNSPECIFIED. Margins are not subtracted.
            int width = (layoutParams.width == LayoutParams.MATCH_PARENT ? measuredWidth : layoutParams.width);
            int height = (layoutParams.height == LayoutParams.MATCH_PARENT ? measuredHeight : layoutParams.height);

            int widthMeasureSpecMode =
                    (layoutParams.width == LayoutParams.MATCH_PARENT
                            ? MeasureSpec.AT_MOST
                            : (layoutParams.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY));
            int heightMeasureSpecMode =
                    (layoutParams.height == LayoutParams.MATCH_PARENT
                            ? MeasureSpec.AT_MOST
                            : (layoutParams.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY));

            child.measure(MeasureSpec.makeMeasureSpec(width, widthMeasureSpecMode), MeasureSpec.makeMeasureSpec(height,
                    heightMeasureSpecMode));
        }
    }

    @Override
    protected void onLayout(final boolean isChanged, final int l, final int t, final int r, final int b) {
        // The child fields used below are null until postConstruct has run.
        if (!_hasPostConstructed) {
            postConstruct();
        }

        // Determine position of operation progress
        int parentWidth = getMeasuredWidth();
        int parentHeight = getMeasuredHeight();

        int progressWidth = _progressWheel.getMeasuredWidth();
        int progressHeight = _progressWheel.getMeasuredHeight();
        // Centers the wheel using integer division, which already drops half pixels before
        // Math.round. Example: 1080x1920 parent with a 200x200 wheel gives (440, 860), and a 1081
        // wide parent also gives 440.
        int progressX = Math.round((parentWidth - progressWidth) / 2);
        int progressY = Math.round((parentHeight - progressHeight) / 2);
        _progressWheel.layout(progressX, progressY, progressX + progressWidth, progressY + progressHeight);

        int circleWidth = _imageView.getMeasuredWidth();
        int circleHeight = _imageView.getMeasuredHeight();
        // The image shares the wheel's center point.
        int circleX = Math.round((parentWidth - circleWidth) / 2);
        int circleY = Math.round((parentHeight - circleHeight) / 2);
        _imageView.layout(circleX, circleY, circleX + circleWidth, circleY + circleHeight);

        // Padding is added on top of the measured size: a button measured at 96 with 12 padding on
        // each side is laid out 120 wide, centered on the same point.
        int buttonWidth = _retryButton.getMeasuredWidth() + _retryButton.getPaddingLeft() + _retryButton.getPaddingRight();
        int buttonHeight = _retryButton.getMeasuredHeight() + _retryButton.getPaddingTop() + _retryButton.getPaddingBottom();
        int buttonX = Math.round((parentWidth - buttonWidth) / 2);
        int buttonY = Math.round((parentHeight - buttonHeight) / 2);
        _retryButton.layout(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight);

        // We could use a layout mechanism here, but for simplicity we are
        // keeping this somewhat efficient and making assumptions about our
        // period and text placement.

        // Go backwards through the views from progress starting at progress
        int currentPos = indexOfChild(_progressWheel) - 1;
        // Views above the progress wheel are stacked upwards from its top
        int childY = progressY;
        // Children before the wheel in child order are stacked upward from its top, and each
        // bottom margin is counted inside the child's own bounds. Example: wheel top 860 and a
        // title 60 tall with a margin of 20 gives bounds 780 to 860, and the next view up ends at
        // 780.
        for (int i = currentPos; i >= 0; --i) {
            final View child = getChildAt(i);

            // Skip views marked gone
            if (child.getVisibility() == GONE) {
                continue;
            }

            final MarginLayoutParams layoutParams = (MarginLayoutParams)child.getLayoutParams();

            // Determine the view's position relative to the progress view
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childX = Math.round((parentWidth - childWidth) / 2);
            childHeight += layoutParams.bottomMargin;
            childY -= childHeight;
            child.layout(childX, childY, childX + childWidth, childY + childHeight);
        }

        // Start after the retry button
        currentPos = indexOfChild(_retryButton) + 1;
        // Layout views from progress through the bottom of the view
        for (int i = currentPos; i < getChildCount(); ++i) {
            // Children between the wheel and the retry button are placed only by the centering
            // above and by neither loop.
            final View child = getChildAt(i);

            // Skip views marked gone
            if (child.getVisibility() == GONE) {
                continue;
            }

            final MarginLayoutParams layoutParams = (MarginLayoutParams)child.getLayoutParams();

            // Determine the view's position relative to the progress view
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Each child after the retry button sits below the previous one. Example: wheel from
            // 860 to 1060 and a text 40 tall with a top margin of 16 gives bounds 1076 to 1116;
            // progressY then becomes 916, so the next child starts at 1116 plus its own margin.
            int childX = Math.round((parentWidth - childWidth) / 2);
            child.layout(childX, progressY + progressHeight + layoutParams.topMargin, childX + childWidth, progressY
                    + progressHeight
                    + childHeight
                    + layoutParams.topMargin);

            progressY += (layoutParams.topMargin + childHeight);
        }

        // By layout time the image view has bounds, which the URL size choice needs; only the
        // first call that has both the URL and the parent path starts a fetch.
        loadImage();
    }

    private boolean isErrorFromNonExistingPreviewPublication(DistributionException de) {
        // Returns true only when all four hold: preview mode, a 404 response, a URL ending with
        // the publication href, and a current publication that is a shell.
        if (_settingsService.isPreview()) {
            if (de.getResponseCode() == 404) {
                if (de.getUrl().toString().endsWith(_settingsService.getPublicationHref())) {
                    Publication pub = MainApplication.getPublication().getCurrent();
                    return pub.isShell();
                }
            }
        }

        return false;
    }

    private void showPreviewHintDialog() {
        // Skipped when the activity is already destroyed, since a dialog needs a live window.
        Activity activity = (Activity)_context;
        if (!activity.isDestroyed()) {
            // Built once and reused, and not shown again while visible, so repeated failures give
            // a single dialog.
            if (_previewHintDialog == null) {
                _previewHintDialog =
                        new AlertDialog.Builder(_context).setTitle(R.string.alert_no_preview_content_found_title)
                                .setMessage(R.string.alert_no_preview_content_found).setPositiveButton(android.R.string.yes, null).create();
            }
            if (!_previewHintDialog.isShowing()) {
                _previewHintDialog.show();
            }
        }
    }

    private void loadImage() {
        if (_dynamicImageUrl != null) {
            // Returns before setting the flag, so a later layout can still start the fetch once
            // setImageViewUrl supplies the parent path.
            if (null == _parentPath) {
                return;
            }

            if (_isImageLoaded.compareAndSet(false, true)) {
                // Load async and on UI thread to prevent blocking
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reads the image view's laid-out size off the UI thread and scales
                            // the chosen image size by the device's image size percent.
                            final String hrefForSize = _dynamicImageUrl.getHrefForSize(_imageView.getWidth(), _imageView.getHeight(), _deviceUtils.getImageSizePercent());
                            final String url = _settingsService.createDeliveryUrl(_parentPath, hrefForSize);

                            DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "splashscreen size %s x %s url: %s",_imageView.getWidth(), _imageView.getHeight(), url);

                            // Glide is started back on the UI thread, and only if the activity has
                            // not been destroyed in the meantime.
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching splash screen icon %s", url);

                                    if (url != null) {
                                        Activity activity = (Activity)_context;
                                        if (!activity.isDestroyed()) {
                                            Glide.with(activity)
                                                    .load(url)
                                                    .centerCrop()
                                                    .crossFade()
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                    .into(_imageView);
                                        }
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // A failure is only logged; the flag stays set, so later layouts do
                            // not retry.
                            DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get splashscreen thumbnail url");
                        }
                    }
                });
            }
        }
    }

    /**
     * Choices for animation
     */
    public static enum AnimationType {
        /**
         * Shrinks a circle toward the center on Lollipop and later, otherwise behaves like
         * TWO_STAGE_FADE_AND_HIDE.
         */
        REVEAL_AND_HIDE,
        /**
         * Fades everything at once.
         */
        FADE_AND_HIDE,
        /**
         * Fades the children first, then the whole view.
         */
        TWO_STAGE_FADE_AND_HIDE;
    }
}
