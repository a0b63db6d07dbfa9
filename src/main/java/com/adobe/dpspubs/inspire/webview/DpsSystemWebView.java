/*
 * Android web view used by the viewer that decides, event by event, whether touches drive the web
 * page, a shared central gesture detector, or both. It receives its services by injection in the
 * constructor. It then needs setContext, and after that initEngine, which builds the client,
 * installs the JavaScript bridge and picks the HTML contract that says whether viewer navigation
 * is on. onTouchEvent gates events on the context, the interaction flag and page load, resets
 * per-gesture state on each down, and routes the rest. The collection view can later take the
 * cached down and up copies through the retrieve methods, and scroll listeners learn the vertical
 * direction when a web view gesture ends.
 */
package com.adobe.dpspubs.inspire.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.VisibilityOverrider;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.web.WebViewUtils;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebView;

/**
 * Cordova's SystemWebView used by the viewer. Cordova instantiates the WebView itself, so Inspire specific objects
 * like DpsWebViewContext can't be passed in on the constructor; they are supplied afterwards via setContext().
 */
public class DpsSystemWebView extends SystemWebView implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider
{
    /**
     * Web view id copied from the context; initViews passes it to the JavaScript bridge.
     */
    private String _id;

    protected DpsSystemWebViewClient _webViewClient = null;
    /**
     * Set only by onPageFinished, and until then onTouchEvent refuses every event; unloadContent
     * does not clear it.
     */
    protected boolean _loadCompleted = false;

    /**
     * Set by cancelCurrentGestureForWebView and cleared on each down; while it is set,
     * onTouchEvent sends events to the central detector instead of the web view.
     */
    protected boolean _webViewNavigationCancelled = false;
    /**
     * Ensures the cached down event is replayed to the central detector only once per gesture
     * after cancellation.
     */
    private boolean _hasSentDownToCentral = false;

    protected boolean _isMigrated;
    protected boolean _scaleContentToFit;
    protected boolean _useTransparentBackground;
    protected boolean _userInteractionEnabled;
    protected IContentLifecycle _lifecycleDelegate;

    protected CollectionContext _collectionContext;
    protected DynamicContentContext _contentContext;
    protected Uri _uri = null;
    private DpsSystemWebViewEngine _engine;
    @Inject protected ThreadUtils _threadUtils;
    @Inject protected NetworkUtils _networkUtils;
    @Inject protected SignalFactory _signalFactory;
    @Inject protected WebViewUtils _webViewUtils;
    @Inject protected BackgroundExecutor _backgroundExecutor;
    @Inject protected DpsGestureDetector _centralGestureDetector;

    /**
     * Chosen in initEngine; isViewerNavigationEnabled reads it, so touch routing needs initEngine
     * to have run.
     */
    private IHtmlContract _contract = null;

    /**
     * Reset to UNKNOWN on every down; setGestureTarget is public, so other code can switch it to
     * CENTRAL or WEBVIEW mid-gesture.
     */
    private GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    /**
     * Private copies obtained from incoming events. This view recycles a held copy when it is
     * replaced, and the retrieve methods hand ownership to the caller by clearing the field.
     */
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;
    /**
     * Raw screen coordinates of the last event that passed the early checks in onTouchEvent.
     */
    private float _latestX;
    private float _latestY;
    private boolean _hasInitializedViews = false;
    protected boolean _hasSentDownToWebView = false;

    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    /**
     * Reused buffer for getLocationOnScreen, so move events don't allocate.
     */
    private final int[] _viewLocation = new int[2];
    private DpsWebViewContext _dpsWebViewContext;

    @SuppressWarnings("deprecation")
    public DpsSystemWebView(Context context) {
        super(context, null); // don't use the attrs constructor
        DpsLog.d(DpsLogCategory.PERFORMANCE, "DpsSystemWebView Init");
        // Injection runs here, so the injected services are usable right after construction, while
        // the context-derived fields stay null until setContext.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Must run before initEngine, which reads the id, the contexts and the migrated flag set here.
     * The flags are copied once, so later changes in the context are not seen.
     */
    void setContext(DpsWebViewContext dpsWebViewContext) {
        _dpsWebViewContext = dpsWebViewContext;
        _collectionContext = dpsWebViewContext.getCollectionContext();
        _contentContext = dpsWebViewContext.getContentContext();
        _id = dpsWebViewContext.getWebViewId();
        _isMigrated = dpsWebViewContext.isMigrated();
        _lifecycleDelegate = dpsWebViewContext.getLifecycleDelegate();
        _scaleContentToFit = dpsWebViewContext.scaleContentToFit();
        _useTransparentBackground = dpsWebViewContext.useTransparentBackground();
        _userInteractionEnabled = dpsWebViewContext.userInteractionEnabled();
    }

    public void initEngine(DpsSystemWebViewEngine engine) {
        _engine = engine;
        // The client is built before initViews because initViews installs _webViewClient as this
        // view's client.
        _webViewClient = new DpsSystemWebViewClient(_engine, _collectionContext, _contentContext, false);
        initViews(_id);
        // The contract answers isViewerNavigationEnabled; migrated content gets one built without
        // the collection context.
        if (_isMigrated) {
            _contract = new MigratedHtmlContract(this);
        } else {
            _contract = new JupiterHtmlContract(this, _collectionContext);
        }
    }

    public DpsWebViewContext getDpsWebViewContext() {
        return _dpsWebViewContext;
    }

    public IDpsWebViewSetting.WebViewType getWebViewType() {
        return (_dpsWebViewContext.getWebViewType());
    }

    // For VisibilityOverrider
    public boolean actingVisible() {
        return (_dpsWebViewContext.actingVisible());
    }

    // For HasOnGestureListener
    public OnGestureListener getOnGestureListener() {
        return (_dpsWebViewContext.getOnGestureListener());
    }

    // For HasOnDoubleTapListener
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return (_dpsWebViewContext.getOnDoubleTapListener());
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // When the keyboard is accepting text for in-view content, toggle the layer type from software back to
        // hardware to force a repaint.
        if (_lifecycleDelegate != null && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isAcceptingText()) {
                DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        return super.onCreateInputConnection(outAttrs);
    }

    /**
     * Blocking scroll when the Central Gesture Detector is scaling helps prevent combinations of
     * panning and zooming.
     */
    @Override
    public void scrollBy(int x, int y) {
        if (!_centralGestureDetector.isScaling()) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Same rule as scrollBy: scrolls requested while the central detector reports scaling are
        // dropped, not deferred.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lets the DpsWebViewContext fully reject motion events for this webview.
        if (_dpsWebViewContext.rejectOnTouchEvent(event)) {
        	return (false);
        }
    	
        // Both the context's interaction flag and a finished page load are required; returning
        // false leaves the event to the parent views.
        if (!_userInteractionEnabled || !_loadCompleted) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
            return false;
        }
        
        final int action = event.getActionMasked();

        // Ignore a new down event while the dps gesture detector is already handling a pointer.
        if (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN) {
            return false;
        }

        // Fetched on every event because the view's screen position can change during a gesture.
        final int[] screenPos = new int[2];
        getLocationOnScreen(screenPos);

        // A second finger going down hands the gesture to the web view only when the view's left
        // edge is at screen x 0.
        if (action == MotionEvent.ACTION_POINTER_DOWN && screenPos[0] == 0) {
            setGestureTarget(GestureTarget.WEBVIEW);

        // Switch to the dps gesture detector and set the starting motion event locations
        } else if (action == MotionEvent.ACTION_DOWN) {
            _centralGestureDetector.setDpsHandlingPointer(true);
            // A down marks the central detector as busy, recycles the old up copy, caches a copy
            // of this down, and clears the target, cancellation and motion state for the new
            // gesture.
            resetGestureState(event, screenPos);
        } else if (action == MotionEvent.ACTION_UP) {
            _centralGestureDetector.setDpsHandlingPointer(false);
            // A copy is kept because Android may reuse the dispatched event; the collection view
            // picks it up via retrieveLatestUpEventForConsumption.
            setLatestUpEvent(MotionEvent.obtain(event));
            // Listeners hear the end only when the web view owned the gesture and a vertical move
            // was seen; yDirection is only updated in routeEvent while the target is not CENTRAL.
            if (_gestureTarget == GestureTarget.WEBVIEW && !(_gestureMotionState.yDirection == DpsAbstractWebView.Direction.NONE)) {
            	for (DpsAbstractWebView.ScrollListener listener : _scrollListeners) {
            		listener.onScrollEnd(_gestureMotionState.yDirection);
            	}
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            _centralGestureDetector.setDpsHandlingPointer(false);
        }
        
        _latestX = event.getRawX();
        _latestY = event.getRawY();
        
        DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(), _gestureTarget);

        // If viewer navigation is enabled, route the event through the gesture target determination
        boolean success = false;
        // There are three routes. With viewer navigation on and no cancellation, routeEvent splits
        // events between the central detector and the web view. With navigation off, the web view
        // gets everything and its own result is returned. After cancellation, everything goes to
        // the central detector and true is returned.
        if (isViewerNavigationEnabled() && !_webViewNavigationCancelled) {
        	DpsLog.d(DpsLogCategory.WEBVIEW, "Found navigation enabled && web view nav has not been relinquished.");
            routeEvent(event);
            success = true;
            
        // Otherwise, if web view nav wasn't cancelled, send to the webview directly.
        } else if (!_webViewNavigationCancelled) {
        	DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav NOT canceled, so sending to web view");
            success = super.onTouchEvent(event);
        
        // Finally, if web view navigation was cancelled, send events to the central gesture detector.
        } else {
        	DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav canceled, so sending to central");
            // The central detector missed the start of this gesture, so the cached down is sent
            // first, and only once, to give it a whole sequence.
            if (!_hasSentDownToCentral) {
                _hasSentDownToCentral = true;
                sendToCentral(_latestDownEvent);
            }
            
            sendToCentral(event);
            success = true;
        }

        return success;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The context is told only after the parent has updated its own scroll state.
        _dpsWebViewContext.onScrollChanged(l, t, oldl, oldt);
    }

    // always reports no back history
    @Override
    public boolean canGoBack() {
        return (false);
    }

    // Callbacks to consume the motion events if it was sent back to the collection view
    public MotionEvent retrieveLatestDownEventForConsumption() {
        // Returns the cached down and clears the field, so the caller now owns the copy and this
        // view won't recycle it on the next down; a second call returns null until a new down
        // arrives.
        MotionEvent latestDownEvent = getLatestDownEvent();
        setLatestDownEvent(null);
        return latestDownEvent;
    }

    public MotionEvent retrieveLatestUpEventForConsumption() {
        MotionEvent latestUp;

        // Avoid consuming up events while the support action mode is active on pre-Lollipop devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Activity activity = _collectionContext.getActivity();
            if (activity instanceof CollectionActivity && ((CollectionActivity)activity).isSupportActionModeActive()) {
                // The cached up stays in place here and is recycled on the next down.
                return (null);
            }
        }

        latestUp = getLatestUpEvent();
        setLatestUpEvent(null);
        return (latestUp);
    }

    public float getLatestX() { return _latestX; }

    public float getLatestY() { return _latestY; }

    public void consumeTouchEvent(MotionEvent event) {
        if (event != null) {
            // Goes straight to the parent's handler, skipping the gating and routing in this
            // class's onTouchEvent.
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    public boolean isOffsetX() {
        // True only when the view is scrolled past its left edge; zero or negative scroll gives
        // false.
        return getScrollX() > 0;
    }

    public boolean isOffsetY() {
        return getScrollY() > 0;
    }

    public DpsSystemWebViewClient getDpsWebViewClient() {
        return _webViewClient;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget newGestureTarget) {
        // Only a real change is logged and stored; the new target is dereferenced for the log, so
        // it must not be null.
        if (_gestureTarget != newGestureTarget) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "setGestureTarget = %s", newGestureTarget.toString());
            _gestureTarget = newGestureTarget;
        }
    }

    public boolean loadContent(String url) {
        _uri = Uri.parse(url);
        // The layer type is saved so that the software layer used for a transparent background
        // only applies during loadUrl and is put back right after.
        final int priorLayerType = getLayerType();

        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView loadContent: %s", (_contentContext == null ? _uri : DpsLog.getName(_contentContext.getDynamicContent())));

        // Pinch zoom is enabled with the built-in gestures but without on-screen zoom buttons.
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        // Overview mode together with a wide viewport lets the page fit the view's width.
        if (_scaleContentToFit) {
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
        }

        // Set the background color as transparent and also set layer type to 'software'
        if (_useTransparentBackground) {
            setBackgroundColor(Color.TRANSPARENT);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);

        super.loadUrl(url);
        setLayerType(priorLayerType, null);  // restore the layer type from before loading content.
        // Always returns true; the result does not report whether the load succeeded.
        return true;
    }

    public void unloadContent() {
        // Unlike loadContent, this leaves _uri, the settings and _loadCompleted as they were.
        loadUrl("about:blank");
    }

    public void onPageFinished() {
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Load Complete: %s", (_contentContext == null ? _uri : DpsLog.getName(_contentContext.getDynamicContent())));
        // From here on onTouchEvent accepts events; the context is told after the flag is set.
        _loadCompleted = true;
        _dpsWebViewContext.onPageFinished();
    }

    /*
     * Scroll Listeners
     */
    private ArrayList<DpsAbstractWebView.ScrollListener> _scrollListeners = new ArrayList<DpsAbstractWebView.ScrollListener>();
    public void addScrollListener(DpsAbstractWebView.ScrollListener listener) {
    	// Null listeners are ignored, but duplicates are kept, so a listener added twice hears
    	// each scroll end twice.
    	if (listener != null) _scrollListeners.add(listener);
    }
    
    public void removeScrollListener(DpsAbstractWebView.ScrollListener listener) {
    	if (listener != null) _scrollListeners.remove(listener);
    }

    @SuppressLint("SetJavaScriptEnabled")
    void initViews(final String _id) {
        // Settings are applied only on the first call; caching is on when there is no content
        // context or when the content allows it.
        if (!_hasInitializedViews) {
            _hasInitializedViews = true;
            // Setup WebViewSettings
            _webViewUtils.applyViewerConfig(this, _contentContext == null || _contentContext.isWebViewCachingEnabled());
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // Add JavaScript bridge variables
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        // The bridge and both clients are installed on every call, not just the first; the bridge
        // gets this view wrapped for gesture events, plus the web view id.
        addJavascriptInterface(new DpsWebViewJavascriptInterface(_collectionContext, _contentContext, new JavascriptEventToViewerGesture(this), _id),
                "_adobedps_native_overlay");
        setWebViewClient(_webViewClient);
        setWebChromeClient(new DpsSystemWebChromeClient(_engine));
    }

    public boolean isViewerNavigationEnabled() {
        return _contract.isViewerNavigationEnabled();
    }

    /**
     * From now until the next down, onTouchEvent forwards events to the central detector. The web
     * view gets a cancel built from a copy of the cached down so it drops its half-done gesture,
     * which means a down must have been cached.
     */
    public void cancelCurrentGestureForWebView() {
        _webViewNavigationCancelled = true;

        // Cancel the motion event for the webview
        final MotionEvent cancel = MotionEvent.obtain(_latestDownEvent);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
    }

    public MotionEvent getLatestDownEvent() { return _latestDownEvent; }

    public void setLatestDownEvent(MotionEvent event) { _latestDownEvent = event; }

    public MotionEvent getLatestUpEvent() { return _latestUpEvent; }

    public void setLatestUpEvent(MotionEvent latestUpEvent) { _latestUpEvent = latestUpEvent; }

    /**
     * Tracks the current gesture: horizontal values follow the view's own screen x, while vertical
     * values follow the finger's raw y. The offset fields hold the start and the prev fields the
     * last sample.
     */
    private class GestureMotionState {
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public float offsetYPos = 0;
        public float prevYPos = 0;
        public DpsAbstractWebView.Direction xDirection = DpsAbstractWebView.Direction.NONE;
        public DpsAbstractWebView.Direction yDirection = DpsAbstractWebView.Direction.NONE;

        public void reset (MotionEvent event) {
            // Writes through the outer field, which holds the only instance, so this updates the
            // same object.
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            _gestureMotionState.offsetYPos = event.getRawY();
            _gestureMotionState.prevYPos = event.getRawY();
            xDirection = DpsAbstractWebView.Direction.NONE ;
            yDirection = DpsAbstractWebView.Direction.NONE;
        }
    }

    private void routeEvent(final MotionEvent event) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "routeEvent");

        // Handle the gesture targeting here. If the central gesture detector is the target, pass events to it
        if (_gestureTarget == GestureTarget.CENTRAL) {

            // Determine the direction of the move event
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Horizontal direction comes from the view moving on screen, not the finger; an
                // unchanged x keeps the previous direction.
                getLocationOnScreen(_viewLocation);

                // We are travelling to the left
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = DpsAbstractWebView.Direction.LEFT;
                    DpsLog.d(DpsLogCategory.WEBVIEW, "xDirection = LEFT");

                // We are travelling to the right
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = DpsAbstractWebView.Direction.RIGHT;
                    DpsLog.d(DpsLogCategory.WEBVIEW, "xDirection = RIGHT");
                }

                // Once the view has moved back past its starting position and the web view can still scroll
                // in that direction, switch the gesture target to the webview.
                if (_gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos && _viewLocation[0] <= _gestureMotionState.offsetXPos && willWebViewScroll(_gestureMotionState)) {
                    // Example: start x 0, previous x 40, now -5, so the direction is LEFT. Since
                    // 40 > 0 and -5 <= 0, the web view takes over if the page is not already at
                    // its right end.
                    setGestureTarget(GestureTarget.WEBVIEW);
                } else if (_gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos && _viewLocation[0] >= _gestureMotionState.offsetXPos && willWebViewScroll(_gestureMotionState)) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }

                // Set the previous x position of this webview
                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            // Send events to the gesture detector while it is still the target
            if (_gestureTarget == GestureTarget.CENTRAL) {
                // While central owns the gesture, up and cancel also reach the web view so it does
                // not keep a gesture open. By then sendToCentral has rewritten the event's
                // location to screen coordinates.
                sendToCentral(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    super.onTouchEvent(event);
                }
            // Otherwise send events to the webview
            } else {
                super.onTouchEvent(event);
            }

        // Route and dispatch all events to the WebView
        } else {

            // Handle vertical gesture target directions
            if (event.getRawY() < _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = DpsAbstractWebView.Direction.UP;
                DpsLog.d(DpsLogCategory.WEBVIEW, "yDirection = UP");

            } else if (event.getRawY() > _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = DpsAbstractWebView.Direction.DOWN;
                DpsLog.d(DpsLogCategory.WEBVIEW, "yDirection = DOWN");
            }

            // Set the previous y position of this webview
            _gestureMotionState.prevYPos = event.getRawY();

            super.onTouchEvent(event);
        }
    }

    // Sends the event to the central gesture detector in raw screen coordinates
    private void sendToCentral(final MotionEvent event) {
        // setLocation changes the passed event itself, so any later use of this object sees screen
        // coordinates.
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
    }

    private void resetGestureState(MotionEvent event, int[] screenPos)
    {
        // The previous up copy is recycled only if the collection view has not already taken it.
        MotionEvent lastUp = getLatestUpEvent();
        setLatestUpEvent(null);
        if (lastUp != null)
        {
            lastUp.recycle();
        }

        // Keep a copy of the latest down event
        resetDownEvent(event);
        _hasSentDownToWebView = false;
        setGestureTarget(GestureTarget.UNKNOWN);

        // Reset the web view navigation state
        _webViewNavigationCancelled = false;
        _hasSentDownToCentral = false;

        // Reset the gesture motion state
        _gestureMotionState.reset(event);
    }

    private boolean willWebViewScroll(GestureMotionState gestureMotionState) {
        boolean scroll = false;
        // Example: content 2000 px wide, view 800, scrollX 1200. Since 1200 + 800 equals 2000, the
        // page is at its right end and a LEFT move returns false. With scrollX 0, a RIGHT move
        // returns false, and a NONE direction always does.
        final int webContentWidth = this.computeHorizontalScrollRange();
        final int webViewWidth = getWidth();
        final int webViewScrollXPos = getScrollX();

        if (gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT) {
            scroll = (webViewScrollXPos + webViewWidth != webContentWidth);
        } else if (gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT) {
            scroll = (webViewScrollXPos != 0);
        }

        return (scroll);
    }

    private void resetDownEvent(MotionEvent event)
    {
        // Cache this motion event for later consumption
        MotionEvent lastDown = getLatestDownEvent();
        // The new copy is stored before the old one is recycled; if the old copy was handed out by
        // retrieveLatestDownEventForConsumption, the field is null and nothing is recycled.
        setLatestDownEvent(MotionEvent.obtain(event));

        if (lastDown != null)
        {
            lastDown.recycle();
        }
    }

}
