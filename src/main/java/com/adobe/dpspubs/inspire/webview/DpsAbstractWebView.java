/*
 * Wraps a Cordova web view behind the app's content, gesture and setting interfaces. The
 * constructor injects dependencies and stores identity, and postConstructInitialize then gets a
 * DpsCordovaWebView from the factory, builds the gesture listener, ties fragment destruction to
 * releaseWebView and hides the content behind a visibility blocker. loadContent builds the URL
 * from _uri and any pending anchor, requests the load once, subscribes to fragment start and stop
 * to resume and pause the view, and lifts the blocker. onPageFinished marks the ready state FULL,
 * while unloadContent and forceNextReload reset the flags so that the next loadContent loads
 * again.
 */
package com.adobe.dpspubs.inspire.webview;

import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.VisibilityOverrider;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.delegates.IHtmlLifecycle;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.UriUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * A webview class, similar to a UIWebView on iOS
 */
abstract public class DpsAbstractWebView
    implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider, IContent,
               IDpsWebViewCallback, IDpsWebViewSetting
{
  /**
   * Created in postConstructInitialize, so both gesture getters return null before that call.
   */
  protected DpsWebViewGestureListener _localGestureListener = null;

  /**
   * Never assigned in this class, yet it is dereferenced by postConstructInitialize, loadContent,
   * forceNextReload, unloadContent, onPageFinished and makeVisible, so it must be set before any
   * of them run.
   */
  protected IContentLifecycle _lifecycleDelegate = null;
  protected boolean _scaleContentToFit = true;
  protected boolean _useTransparentBackground = false;
  protected boolean _userInteractionEnabled = true;
  protected Uri _uri = null;
  /**
   * The anchor to use as the URL fragment on the next load. loadContent takes and clears it with
   * getAndSet(null), so it applies to one load only.
   */
  protected AtomicReference< String > _namedAnchor = new AtomicReference<String>(null);
  /**
   * True once the Cordova view has accepted a load. It guards loadContent against repeating both
   * the load and the signal subscription.
   */
  protected boolean _hasLoadRequested = false;
  /**
   * Volatile so that callers on other threads see the value written by onPageFinished.
   */
  protected volatile boolean _hasLoadCompleted = false;

  /**
   * True means the next dispatchOnAppear may fire. Each dispatch flips it, so appear and disappear
   * alternate and repeats are dropped.
   */
  protected AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

  protected final WebViewType _webViewType;
  protected final CollectionContext _collectionContext;
  protected final DynamicContentContext _contentContext;
  protected final String _id;
  protected final boolean _isMigrated;
  /**
   * Null before postConstructInitialize and after releaseWebView.
   */
  protected DpsCordovaWebView _dpsCordovaWebView = null;

  @Inject
  protected SignalFactory _signalFactory;
  @Inject
  protected BackgroundExecutor _backgroundExecutor;
  @Inject
  protected NetworkUtils _networkUtils;
  @Inject
  protected ThreadUtils _threadUtils;
  @Inject
  protected DpsCordovaWebViewFactory _dpsCordovaWebViewFactory;

  /**
   * Resumes the view when the fragment starts, except during a configuration change such as a
   * rotation.
   */
  private final Signal.Handler< Void > _fragmentStartedHandler = new Signal.Handler< Void >()
  {
    @Override
    public void onDispatch(Void data)
    {
      if (!_collectionContext.getActivity().isChangingConfigurations() && (_dpsCordovaWebView != null))
      {
        _dpsCordovaWebView.onResume();
      }
    }
  };

  /**
   * Pauses the view when the fragment stops, again skipping configuration changes, so a rotation
   * does not pause the page.
   */
  private final Signal.Handler< Void > _fragmentStoppedHandler = new Signal.Handler< Void >()
  {
    @Override
    public void onDispatch(Void data)
    {
      if (!_collectionContext.getActivity().isChangingConfigurations() && (_dpsCordovaWebView != null))
      {
        _dpsCordovaWebView.onPause();
      }
    }
  };

  /**
   * Registered in postConstructInitialize, so the view is destroyed and handed back to the factory
   * when the fragment is destroyed.
   */
  private final Signal.Handler< Void > _fragmentDestroyedHandler = new Signal.Handler< Void >()
  {
    @Override
    public void onDispatch(Void data)
    {
      releaseWebView();
    }
  };

  public DpsAbstractWebView(final WebViewType type, final CollectionContext collectionContext,
                            final DynamicContentContext contentContext, final String id, final boolean isMigrated)
  {
    // Injection runs first so the factory and utilities exist before anything else in the object
    // uses them.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    // Logs the content name, or null when there is no content context.
    DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Initialized: %s", (contentContext != null) ? DpsLog.getName(contentContext.getDynamicContent()) : null);
    _webViewType = type;
    _collectionContext = collectionContext;
    _contentContext = contentContext;
    _id = id;
    _isMigrated = isMigrated;
  }

  /**
   * ReleaseWebView will destroy the DpsCordovaWebView and release it to the factory
   */
  public void releaseWebView()
  {
    // The null check turns a second release into a no-op, for example the destroyed signal
    // arriving after a manual release.
    if (_dpsCordovaWebView != null)
    {
      _dpsCordovaWebView.handleDestroy();
      _dpsCordovaWebViewFactory.releaseWebView(_dpsCordovaWebView);
      // Cleared after the handback so that later calls on this object find no view.
      _dpsCordovaWebView = null;
    }
  }

  /**
   * Load our resource, initialize other state that should not be in our constructor
   */
  protected void postConstructInitialize()
  {
    // Set up our context for cordova.
    DpsWebViewContext dpsWebViewContext = new DpsWebViewContext(_collectionContext.getActivity(), this);
    // This object fills all five configuration roles itself.
    dpsWebViewContext.config(this, this, this, this, this);

    _dpsCordovaWebView = _dpsCordovaWebViewFactory.createDpsCordovaWebView(dpsWebViewContext);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
    // Fills the parent RelativeLayout in both directions.
    _dpsCordovaWebView.setLayoutParams(params);

    _localGestureListener = new DpsWebViewGestureListener(this);

    // Release the webview when the fragment is destroyed.
    _collectionContext.getFragment().getDestroyedSignal().add(_fragmentDestroyedHandler);

    // We need to hide our content until we have finished loading it.
    _lifecycleDelegate.addVisibilityBlocker(this);
  }

  // Start: HasOnGestureListener Implementation
  @Override
  public OnGestureListener getOnGestureListener()
  {
    return _localGestureListener;
  }
  // End: HasOnGestureListener Implementation

  // Start: HasOnDoubleTapListener Implementation
  @Override
  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
  {
    return _localGestureListener;
  }

  // End: HasOnDoubleTapListener Implementation

  // Start: HasRawEvents
  @Override
  public boolean rejectOnTouchEvent(MotionEvent ev)
  {
    return false;
  }

  // End: HasRawEvents

  // Start: IContent Implementation.

  @Override
  public View getView()
  {
    return (_dpsCordovaWebView != null) ? _dpsCordovaWebView.getView() : null;
  }

  @Override
  public IContentLifecycle getLifecycleDelegate()
  {
    return _lifecycleDelegate;
  }

  @Override
  public boolean setLayerType(int layerType)
  {
    boolean result = true;

    // Only software and hardware layer types are forwarded. Any other value, such as
    // LAYER_TYPE_NONE, returns false without changing the view.
    switch (layerType)
    {
      case View.LAYER_TYPE_SOFTWARE:
      case View.LAYER_TYPE_HARDWARE:
      {
        if (_dpsCordovaWebView != null)
        {
          _dpsCordovaWebView.getView().setLayerType(layerType, null);
        }
        else
        {
          // With no view yet, the request cannot be applied and false is reported.
          result = false;
        }
      }
      break;
      default:
        result = false;
        break;
    }

    return result;
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
  {
    // Reports zero memory cost in every lifecycle state.
    return 0;
  }

  @Override
  public boolean actingVisible()
  {
    return true;
  }

  public int getVisibility()
  {
    // Without a view it reports INVISIBLE.
    return (_dpsCordovaWebView != null) ? _dpsCordovaWebView.getView().getVisibility() : View.INVISIBLE;
  }

  // End: IContent

  public boolean isUserInteractionEnabled()
  {
    return _userInteractionEnabled;
  }

  public DpsSystemWebViewClient getWebViewClient()
  {
    return (_dpsCordovaWebView != null) ? _dpsCordovaWebView.getWebViewClient() : null;
  }

  public void dispatchOnAppear()
  {
    // compareAndSet lets only the first of repeated appear calls through. For example, appear,
    // appear, disappear dispatches one appear and then one disappear.
    if (_canDispatchOnAppear.compareAndSet(true, false))
    {
      this.getWebViewClient().dispatchOnAppear((DpsSystemWebView)_dpsCordovaWebView.getView());
    }
  }

  public void dispatchOnDisappear()
  {
    // Fires only after an appear has been dispatched, and re-arms the next appear.
    if (_canDispatchOnAppear.compareAndSet(false, true))
    {
      this.getWebViewClient().dispatchOnDisappear((DpsSystemWebView)_dpsCordovaWebView.getView());
    }
  }

// **** IDpsWebView Implementation ****

  public void loadUrl(String url)
  {
    if (_dpsCordovaWebView != null)
    {
      _dpsCordovaWebView.loadUrl(url);
    }
  }

  public boolean loadContent()
  {
    DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);

    if (_dpsCordovaWebView != null)
    {
      if (!_hasLoadRequested)
      {
        // Only load when the uri can be resolved.
        if (UriUtils.isResolvableUri(_uri, _networkUtils))
        {
          Uri.Builder builder = _uri.buildUpon();
          String anchor = _namedAnchor.getAndSet(null);
          builder.encodedFragment(anchor);

          String url = builder.build().toString();
          DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);

          // Stores whether the view accepted the load. If it is false, the next loadContent tries
          // again.
          _hasLoadRequested = _dpsCordovaWebView.loadContent(url);
        }

        // This is done even if we won't load content.
        _collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
        // These signals are added even when the uri cannot be resolved. unloadContent removes them
        // again.
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
      }
      // makeVisible is called here as well in case we've already loaded this content.
      makeVisible();
      // True also when the load was requested by an earlier call.
      return _hasLoadRequested;
    }
    // With no view, nothing is loaded and the visibility blocker stays in place.
    return false;
  }

  public void reloadContent()
  {
    DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);

    // Clearing the flags first is what makes loadContent reload rather than only calling
    // makeVisible.
    forceNextReload();
    loadContent();
  }

  public void forceNextReload()
  {
    DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);

    // Resets state without touching the view or its visibility, so the current page stays shown
    // until the next load.
    _hasLoadRequested = false;
    _hasLoadCompleted = false;
    _canDispatchOnAppear.set(true);
    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
  }

  public void unloadContent()
  {
    DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);

    if (_dpsCordovaWebView != null)
    {
      // The blocker is re-added so the emptied view stays hidden until loadContent calls
      // makeVisible.
      _lifecycleDelegate.addVisibilityBlocker(this); // Prevent display of the view.
      _dpsCordovaWebView.unloadContent();
    }
    _hasLoadRequested = false;
    _hasLoadCompleted = false;
    _canDispatchOnAppear.set(true);
    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    // Removes the handlers that loadContent added, so a later loadContent can add them again.
    _collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
    _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
  }

  /**
   * Scroll-end callback that add/removeScrollListener pass through to the Cordova view.
   */
  public interface ScrollListener
  {
    void onScrollEnd(Direction direction);
  }

  public enum Direction
  {
    NONE, LEFT, RIGHT, UP, DOWN;
  }

  /**
   * Scroll changes are ignored here.
   */
  @Override
  public void onScrollChanged(int l, int t, int oldl, int oldt)
  {

  }

  public void addScrollListener(ScrollListener scrollListener)
  {
    if (_dpsCordovaWebView != null)
    {
      _dpsCordovaWebView.addScrollListener(scrollListener);
    }
  }

  public void removeScrollListener(ScrollListener scrollListener)
  {
    if (_dpsCordovaWebView != null)
    {
      _dpsCordovaWebView.removeScrollListener(scrollListener);
    }
  }

// **** IDpsWebViewCallback Implementation ****

  @Override
  public void onPageFinished()
  {
    // We must set the readystate back to full when onPageFinished is called.
    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

    // HTML-specific lifecycle delegates also receive the page-finished notice.
    if (_lifecycleDelegate instanceof IHtmlLifecycle)
    {
      ((IHtmlLifecycle)_lifecycleDelegate).onPageFinished();
    }

    // Set last, so hasLoadCompleted turns true only after the delegate has been updated.
    _hasLoadCompleted = true;
  }

  public boolean hasLoadCompleted()
  {
    return _hasLoadCompleted;
  }

  public void scrollTo(int x, int y)
  {
    if (_dpsCordovaWebView != null)
    {
      _dpsCordovaWebView.getView().scrollTo(x, y);
    }
  }

// **** IDpsWebViewSetting Implementation ****

  @Override
  public CollectionContext getCollectionContext()
  {
    return _collectionContext;
  }

  @Override
  public DynamicContentContext getContentContext()
  {
    return _contentContext;
  }

  @Override
  public ContentElement getContentElement()
  {
    // Returns null when no content context was given to the constructor.
    return (_contentContext == null) ? null : _contentContext.getDynamicContent();
  }

  @Override
  public String getWebViewId()
  {
    return _id;
  }

  @Override
  public WebViewType getWebViewType()
  {
    return _webViewType;
  }

  @Override
  public boolean isMigrated()
  {
    return _isMigrated;
  }

  @Override
  public boolean scaleContentToFit()
  {
    return _scaleContentToFit;
  }

  @Override
  public boolean useTransparentBackground()
  {
    return _useTransparentBackground;
  }

  @Override
  public boolean userInteractionEnabled()
  {
    return _userInteractionEnabled;
  }

// **** PRIVATE/PROTECTED Implementation ****

  /**
   * Make ourselves visible by removing our visibility blocker.
   */
  void makeVisible()
  {
      // Undoes the addVisibilityBlocker calls in postConstructInitialize and unloadContent.
      _lifecycleDelegate.removeVisibilityBlocker(this);
  }
}
