/*
 * Drives one HTML article page inside a collection view. The container view exists from
 * construction, but the web content is created only when setContentLifecycle moves to a state
 * other than EXIT_FAR, and it is released again on EXIT_FAR or unloadController. Three handlers
 * subscribe to the fragment's started signal, the collection element's changed signal and the
 * article's named-anchor signal. They are removed on unload and added again when the content is
 * recreated. Reaching focus distance zero tracks analytics, leaving it persists the element, and
 * vertical scroll endings in the web view are reported as scroll events.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.content.ContentFactory;
import com.adobe.dpspubs.inspire.content.HtmlAssetView;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.ChangeSignalMessage;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.webview.DpsAbstractWebView;
import com.adobe.dpspubs.inspire.webview.DpsSystemWebView;

import java.util.List;

import javax.inject.Inject;

public class HtmlArticleContentViewController  extends AbstractArticleContentViewController implements DpsAbstractWebView.ScrollListener
{    
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    ContentFactory _contentFactory;
    /**
     * Distance in positions from the focused article; 0 means this article has focus, and every
     * focus check in the class compares against 0.
     */
    protected int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private final Uri _webViewUri;
    private final HtmlAssetViewContainer _webViewContainer;
    /**
     * Null until setContentLifecycle creates it and null again after unload, so handlers that may
     * fire in between check it before use.
     */
    private HtmlAssetView _webView = null;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    
    public HtmlArticleContentViewController(CollectionContext collectionContext,
                               DynamicContentContext contentContext,
                               int distanceFromFocusArticle,
                               SignalFactory signalFactory,
                               CollectionEvents collectionEvents,
                               ArticleEvents articleEvents)
    {
        super(collectionContext, signalFactory);
        // Injection must run before anything else, because _articleViewUtils is null until then
        // and the URI below depends on it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _contentContext = contentContext;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        
        _webViewUri = _articleViewUtils.getDynamicContentHtmlUri(_contentContext.getDynamicContent());
        _webViewContainer = new HtmlAssetViewContainer(collectionContext.getActivity());
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        
        // When the fragment starts while this article has focus, the article counts as opened
        // again and is tracked.
        _fragmentStartedHandler = new Signal.Handler<Void>()
        {
            @Override
            public void onDispatch(Void data)
            {
                if (_distanceFromFocusArticle == 0)
                    onFocus();
            }
        };
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
        _contentContext.getDynamicContent().getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
        
        // An article that is created already in focus is tracked here, because
        // setDistanceFromFocusArticle calls onFocus only when the distance changes to zero.
        if (_distanceFromFocusArticle == 0)
            onFocus();
    }
    
    private final DynamicContentContext _contentContext;
    private final Signal.Handler<Void> _fragmentStartedHandler;
    /**
     * True from unloadController until the next content creation, telling setContentLifecycle to
     * subscribe the three handlers again so they are never added twice.
     */
    private boolean _handlersRemoved = false;
    
    @Override
    public void setImmediateVisibility(boolean visibleToUser)
    {
    }

    @Override
    public View getView()
    {
        return _webViewContainer;
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex)
    {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);
        // Jupiter HTML articles fill their parent; other articles keep their own aspect ratio,
        // scaled to fit inside maxDimensions.
        if (_articleViewUtils.isJupiterHtmlArticle(_contentContext.getDynamicContent()))
        {
        	// Set an exact match size instead
        	_webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        else
        {
        	if (maxDimensions != null)
        	{
        		// The cast assumes the dynamic content is an Article with its own dimensions.
        		Dimension articleDimensions = ((Article) _contentContext.getDynamicContent()).getDimensions();
        		float widthScale = (float)maxDimensions.width / (float)articleDimensions.width;
        		float heightScale = (float)maxDimensions.height / (float)articleDimensions.height;
        		// Fit-inside scale: with a maximum of 1024x768 and an article of 2048x1024,
        		// widthScale is 0.5 and heightScale 0.75, so the scale of 0.5 gives 1024x512.
        		float scale = Math.min(widthScale, heightScale);
        		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)((float)articleDimensions.width * scale), (int)((float)articleDimensions.height * scale));
        		_webViewContainer.setLayoutParams(params);
        	}
        }
    }

    @Override
    public void unloadController()
    {
        // Element state is persisted whether or not a web view currently exists.
        _contentContext.getCollectionElement().backgroundPersist();
        if (_webView != null)
        {
            // Listening stops and onExitFar is signalled before the web view is released; the
            // container is emptied last so no released view stays attached.
            _webView.removeScrollListener(this);
            _webView.getLifecycleDelegate().onExitFar();
            _webView.releaseWebView();
            _webView = null;
            _webViewContainer.removeAllViews();
        }
        // After this, signals no longer reach the controller; setContentLifecycle adds the
        // handlers again if content is needed later.
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _contentContext.getDynamicContent().getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
        _handlersRemoved = true;
    }

    @Override
    public void setDistanceFromFocusArticle(int distance, boolean visibleToUser)
    {
        // Leaving focus (0 to nonzero) persists state, while arriving at focus (nonzero to 0)
        // tracks analytics; a repeated 0 does neither, so an open is not counted twice.
        if (_distanceFromFocusArticle == 0 && distance != 0)
        {
            _contentContext.getCollectionElement().backgroundPersist();
        }
        else if (_distanceFromFocusArticle != distance && distance == 0)
        {
            onFocus();
        }
        _distanceFromFocusArticle = distance;
        _visibleToUser = visibleToUser;
    }
    
    @Override
	public void setFragmentAdded(boolean isFragmentAdded)
	{
        // The page gets a disappear notification only when the fragment goes from added to removed
        // while the page is visible and fully loaded; the base class records the new flag
        // afterwards.
        if (_isFragmentAdded && !isFragmentAdded && _visibleToUser && _webView != null && _webView.hasLoadCompleted())
        {
        	_webView.dispatchOnDisappear();
        }
        
		super.setFragmentAdded(isFragmentAdded);
	}

	private void onFocus()
    {
        // If this isn't the single view, track article opens
        CollectionElement parentCE = _collectionContext.getCollectionElement();
        // With no parent element the collection open event is skipped, but the article view is
        // still tracked.
        if (parentCE != null)
            _collectionEvents.trackOpen(parentCE, _collectionContext);
        _articleEvents.trackView(_contentContext.getCollectionElement());
    }
    
    @Override
    public void onLifecycleUpdateStarting()
    {
        // Not necessary to do anything here
    }
    
    @Override
    public boolean addMemoryEstimate(WindowLocation location)
    {
        // Overlay memory is not counted, so just return true
        return true;
    }

    @Override
    public void updateWindowSize(WindowSize maxSize)
    {
        // Whatever the distance or state, this controller consumes only the center location of the
        // window size.
        maxSize.consumeCenterLocation();
    }

    @Override
    public void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state)
    {
        // EXIT_FAR tears everything down; every other state first makes sure the web view exists
        // and then forwards the state.
        if (state == IContentLifecycle.LifecycleState.EXIT_FAR)
        {
            unloadController();
        }
        else
        {
            if (_webView == null)
            {
                if (_handlersRemoved)
                {
                    _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
                    _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
                    _contentContext.getDynamicContent().getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
                    _handlersRemoved = false;
                }
                // The content is built from the URI fixed in the constructor; the cast assumes the
                // dynamic content is an Article.
                _webView = _contentFactory.getContentForHtmlUri(_collectionContext, _contentContext, _webViewUri,
                    ((Article)_contentContext.getDynamicContent()).isMigrated());
                if (!_contentContext.isWebViewCachingEnabled())
                {
                	// With caching disabled, the cache is cleared each time the content is
                	// created; the cast assumes getView returns a DpsSystemWebView.
                	DpsSystemWebView systemWebView = (DpsSystemWebView) _webView.getView();
                	if (systemWebView != null)
                	{
                		systemWebView.clearCache(true);
                	}
                }
                _webView.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                _webView.addScrollListener(this);
                _webViewContainer.addView(_webView.getView());
                // The ready handler is registered and also called once directly, since the content
                // may already be fully ready, and then no later dispatch would arrive.
                _webView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
                _readyHandler.onDispatch(_webView);
            }
            
            // NEAR and FAR pass 0 along with the window location; any state not listed throws, so
            // a new lifecycle state needs a case here.
            switch (state)
            {
                case IN_VIEW:
                    _webView.getLifecycleDelegate().onInView();
                    break;
                    
                case NEAR:
                    _webView.getLifecycleDelegate().onNear(0, location);
                    break;
                    
                case FAR:
                    _webView.getLifecycleDelegate().onFar(0, location);
                    break;
                    
                case OUTSIDE:
                    _webView.getLifecycleDelegate().onOutside();
                    break;
                    
                default:
                    throw new IllegalStateException("Unhandled lifecycle state: " + state);
            }
        }
    }
    
    @Override
    public void setContentScaleToDefault()
    {
    }
    
    private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler =
        new Signal.Handler<ChangeSignalMessage<String>>()
        {
            @Override
            public void onDispatch(ChangeSignalMessage<String> message)
            {
                // Pull the desired anchor from the article
                Object obj = message.getSender();
                // Anchor changes sent by anything other than an Article, or arriving while no web
                // view exists, are ignored.
                if (obj instanceof Article && _webView != null)
                {
                    Article article = (Article) obj;
                    String namedAnchor = article.getAndResetNamedAnchor();
                    _webView.navToNamedAnchor(namedAnchor);
                }
            }
        };
    
    private final Signal.Handler<IContent> _readyHandler =
        new Signal.Handler<IContent>()
        {
            @Override
            public void onDispatch(IContent data)
            {
                // Only the FULL ready state marks the controller ready and restores the saved
                // scroll position; other states wait for a later dispatch.
                if (data.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL)
                {
                    setReadyToDisplay(true);
                    _webView.scrollToLastSavedPosition();
                }
            }
        };
    
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler =
    	new Signal.Handler<List<PropertyChange<CollectionElement>>>()
    	{
			@Override
			public void onDispatch(List<PropertyChange<CollectionElement>> changes)
			{
				for (PropertyChange<CollectionElement> change : changes)
				{
			        // Only scrollPosition changes are handled, and the cast assumes their origin
			        // is a ScrollDescriptor.
			        if ("scrollPosition".equals(change.getPropertyName()))
			        {
			        	NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
			        	// A change whose caller is this web view is skipped, so the view does not
			        	// scroll again in response to its own scrolling.
			        	if (desc.caller != _webView && _webView != null)
			        		_webView.scrollToLastSavedPosition();
			        }
				}
			}
    	};

	@Override
	public void onScrollEnd(DpsAbstractWebView.Direction yDirection)
	{
		// Only vertical scroll endings are tracked; any other direction is ignored.
		if ((yDirection == DpsAbstractWebView.Direction.DOWN) || (yDirection == DpsAbstractWebView.Direction.UP))
			_articleEvents.trackScroll(_contentContext.getCollectionElement());
	}

    /**
     * Takes the full size its parent offers and stretches each visible child over that whole area.
     */
    private static class HtmlAssetViewContainer extends ViewGroup
    {

		public HtmlAssetViewContainer(Activity activity)
		{
        	super(activity);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
			for (int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				// Children are measured with AT_MOST, yet onLayout still places each one at the
				// full container size.
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int width = getWidth();
			int height = getHeight();
			for (int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				// GONE children get no layout; all others cover the container from the top-left
				// corner.
				if (child.getVisibility() != GONE)
				{
					child.layout(0, 0, width, height);
				}
			}
		}
    	
    }
}
