/*
 * Shows a dynamic banner card in the browse view as an HTML web view, sized and placed by a
 * distilled card template. setCard records the banner and its collection element, registers this
 * view as a purge blocker for the banner and drops any current web view. On attach to the window
 * the banner is shown at once if it is installed; otherwise a download operation is queued, and
 * its completion retries on the UI thread. addWebView reuses a web view cached in the BrowseView
 * for the card, or creates and caches a new one. Focus changes are forwarded to the web view's
 * lifecycle delegate, and detaching cancels the pending download.
 */
package com.adobe.dpspubs.inspire.browseview.view;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Card;
import com.adobe.dpspubs.inspire.model.DistilledCardTemplate;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationManager;
import com.adobe.dpspubs.inspire.operation.OperationTaskType;
import com.adobe.dpspubs.inspire.operation.download.DynamicBannerDownloadOperationCreator;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.ViewUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.webview.DpsAbstractWebView;

import java.util.List;

import javax.inject.Inject;

public class HtmlCardView extends CardView
		implements HasOnGestureListener
{
   @Inject
   OperationManager _operationManager;
   @Inject
   OperationFactory _operationFactory;
   @Inject
   ArticleViewUtils _articleViewUtils;
   @Inject
   ThreadUtils _threadUtils;
   @Inject
   PurgeManager _purgeManager;
   @Inject
   SharedResourceUtils _sharedResourceUtils;
   @Inject
   NetworkUtils _networkUtils;
   @Inject
   ViewUtils _viewUtils;

	/**
	 * The only child this class adds; it is null until the banner is shown and again after setCard
	 * clears it.
	 */
	private DpsAbstractWebView _webView;
	/**
	 * Kept even while no web view exists, so that addWebView can report the view as in focus right
	 * after attaching one.
	 */
	private boolean _isOnFocus = false;
	private BrowseView _browseView = null;
   private DynamicBanner _dynamicBanner = null;
   private CollectionElement _collectionElement = null;
   private DynamicBannerDownloadOperationCreator _dynamicBannerOperationCreator = null;
   /**
    * Installed shared resources from the banner's manifest, set by showDynamicBannerIfInstalled
    * and unregistered as purge blockers when the card's banner changes.
    */
   private List<SharedResource> _sharedResources = null;

	public HtmlCardView(BrowseView browseView)
	{
		super(browseView.getContext());
		_browseView = browseView;
      // Fills the @Inject fields through HtmlCardView$$InjectAdapter, which has to happen before
      // setCard or onAttachedToWindow use the injected helpers.
      MainApplication.getApplication().getApplicationGraph().inject(this);
		// Starts with RecyclerView params because updateTemplateProperties casts getLayoutParams
		// to that type to set the margins.
		setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_gestureListener = new OnGestureListener.SimpleOnGestureListener();
	}
	
	/**
	 * Subscribed once per measure pass while the template is still distilling; when distillation
	 * completes, a new layout is requested so that onMeasure can use the template's final size.
	 */
	private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void data)
		{
			// Posting defers requestLayout to the view's message queue instead of calling it
			// inside the signal dispatch.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	};
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Only the web view is positioned, at the template's metadataGroup rectangle in this
		// view's coordinates; the bounds passed in are ignored.
		if(_distilledTemplate.initialized && _webView != null)
		{
         _webView.getView().layout(
            _distilledTemplate.metadataGroup.left,
            _distilledTemplate.metadataGroup.top,
            _distilledTemplate.metadataGroup.right,
            _distilledTemplate.metadataGroup.bottom
         );
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if(_distilledTemplate.initialized)
		{
			updateTemplateProperties();
			
         // The template's size overrides the parent's specs, so a 300 by 200 template always
         // measures exactly 300 by 200 pixels, whatever size the RecyclerView offered.
         super.onMeasure(
            MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY)
         );
		}
		else
		{
			// Until distillation finishes, the parent's specs are used unchanged while the
			// refresher handler waits for the completion signal.
			_distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	public void setDistilledTemplate(DistilledCardTemplate template)
	{
		// Templates are compared by reference, so passing the same template again does not reapply
		// its margins and background.
		if(template != _distilledTemplate)
		{
			_distilledTemplate = template;
			updateTemplateProperties();
		}
	}
	
	private void updateTemplateProperties()
	{
		// Does nothing for an uninitialized template; onMeasure calls it again once the template
		// is initialized.
		if(_distilledTemplate.initialized)
		{
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)getLayoutParams();
			
         // Set the margins in the layout for layout purposes ...
         lp.setMargins(
            _distilledTemplate.marginLeft,
            _distilledTemplate.marginTop,
            _distilledTemplate.marginRight,
            _distilledTemplate.marginBottom
         );
			// Reassigning the params is what makes the new margins take effect in the parent's
			// layout.
			setLayoutParams(lp);
			setBackgroundColor(_distilledTemplate.backgroundColor);
		}
	}

   @Override
   public void setCard(Card card)
   {
      // Saved before super.setCard so the old banner can be released after the new one has been
      // registered.
      DynamicBanner previousDynamicBanner = _dynamicBanner;

      super.setCard(card);

      // Update bookkeeping ...
      if (card != null)
      {
         // Assumes every card given to this view holds a DynamicBanner as its content element; any
         // other type throws ClassCastException.
         _dynamicBanner = (DynamicBanner)card.getContentElement();
         _collectionElement = card.getCollectionElement();
         _purgeManager.registerPurgeBlocker(_dynamicBanner, this, false);
      }

      else
      {
         _dynamicBanner = null;
         _collectionElement = null;
      }

      // If we have a webview already, we need to clear it ...
      if (_webView != null)
      {
         // The old web view is only detached here; it can stay in the BrowseView cache and be
         // reused by addWebView for its card.
         removeAllViews();
         _webView = null;
      }

      // Unregister from previous dynamic banner if it is not reused ...
      if ((previousDynamicBanner != null) && (previousDynamicBanner != _dynamicBanner))
      {
         // Runs only when the banner changed; when the same card is bound again with the same
         // banner, the blockers registered earlier are kept.
         _purgeManager.unregisterPurgeBlocker(previousDynamicBanner, this, false, true);

         if (_sharedResources != null)
         {
            for (SharedResource sharedResource : _sharedResources)
            {
               _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
            }
         }
      }
   }

   public void setOnFocus(boolean isOnFocus)
	{
		// Lifecycle callbacks fire only on an actual change of focus and only while a web view
		// exists, so setting the same value twice does nothing.
		if(_isOnFocus != isOnFocus && _webView != null)
		{
			if(isOnFocus)
			{
				_webView.getLifecycleDelegate().onInView();
			}
			else
			{
				_webView.getLifecycleDelegate().onExitInView();
			}
		}
		
		_isOnFocus = isOnFocus;
	}
	
	/**
	 * Needs _card, _dynamicBanner and _browseView to be set; it is reached only from
	 * showDynamicBannerIfInstalled when no web view is attached.
	 */
	private void addWebView()
	{
		// Obtain the uri ...

      Uri uri = _articleViewUtils.getDynamicContentHtmlUri(_dynamicBanner);

      // See if we have a webview in the browseview cache to use first ...

      _webView = _browseView.getCachedWebview(_card);
		
		// On a cache miss, the content context is built from the collection element, the card's
		// content and the shared resources just collected.
		if (_webView == null)
      {
         // Else instantiate a HtmlCardWebView ...

         DynamicContentContext contentContext = new DynamicContentContext(_collectionElement, (DynamicContent)_card.getContentElement(), _sharedResources);

         _webView = new HtmlCardWebView(_collectionContext, contentContext, uri);
         // Cached by card, so a later HtmlCardView bound to the same card can take over this web
         // view instead of loading a new one.
         _browseView.addCachedWebview(_card, (HtmlCardWebView)_webView);
      }

      else
      {
         // Otherwise we got an HtmlCardWebView that we can reuse ...

         // Detach HtmlCardWebView from its previous cardview parent first ...
         final ViewParent parent = _webView.getView().getParent();
         // A view can have only one parent, and Android throws if a view that already has one is
         // added elsewhere, so the cached web view is first removed from the card view still
         // holding it.
         if(parent instanceof HtmlCardView)
         {
            ((HtmlCardView)parent).removeAllViews();
         }
      }

      // In all cases, we need to update its layout params ...

      final View view = _webView.getView();
      // The web view gets MATCH_PARENT params, but its final position still comes from the
      // metadataGroup rectangle in onLayout.
      final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      view.setLayoutParams(layoutParams);

      // Attach and load content ...

      _viewUtils.addView(this, view);
      // Content loads only after the view is attached, and onInView follows only if focus was set
      // beforehand.
      _webView.loadContent();

		if(_isOnFocus)
		{
			_webView.getLifecycleDelegate().onInView();
		}
	}

   @Override
   protected void onAttachedToWindow()
   {
		super.onAttachedToWindow();

      // Returns false when the banner is not installed, not parsed, awaiting a new manifest, or
      // has no installed shared resources list, and any of these queues a download.
      if (!showDynamicBannerIfInstalled())
      {
         // Assumes setCard was called with a non-null card before attach, since _collectionElement
         // is dereferenced here.
         _dynamicBannerOperationCreator = new DynamicBannerDownloadOperationCreator(
            _collectionElement.getCollection(),
            _collectionElement,
            _dynamicBanner,
            new Signal.Handler<Operation>()
            {
               @Override
               public void onDispatch(Operation data)
               {
                  // The retry and onDownloadComplete are sent through runOnUiThread because both
                  // touch views.
                  _threadUtils.runOnUiThread(
                    new Runnable()
                    {
                       @Override
                       public void run()
                       {
                          // Rechecks every condition, including that this view is still attached,
                          // before adding a web view.
                          showDynamicBannerIfInstalled();
                          onDownloadComplete();
                       }
                    }
                  );
               }
            },
            _operationFactory
         );

         _operationManager.requestOperation(
            OperationTaskType.DYNAMIC_BANNER_DOWNLOAD,
            _dynamicBannerOperationCreator,
            _dynamicBannerOperationCreator,
            false
         );
      }

      else
      {
         // onDownloadComplete, inherited from CardView, runs both when the banner is already
         // installed and after a download finishes.
         onDownloadComplete();
      }
   }

   private boolean showDynamicBannerIfInstalled()
   {
      boolean shown = false;

      // A null card means there is nothing to show, so the method returns false.
      if (_card != null)
      {
         DynamicBanner banner =(DynamicBanner)_card.getContentElement();

         // Make sure we are still attached to the window, that the banner
         // is installed and parsed, and it is not waiting for a new version
         // of its manifest json to be redownloaded.

         if (
               _viewUtils.isAttachedToWindow(this) &&
               (banner.isInstalled() && banner.isParsed()) &&
               (!_sharedResourceUtils.shouldUpdateManifestJson(banner))
            )
         {
            ManifestJsonDescriptor manifestJsonDescriptor = banner.getManifestJson();

            // Tag only the installed shared resources...

            _sharedResources = _sharedResourceUtils.getInstalledSharedResources(
               manifestJsonDescriptor,
               this,
               _networkUtils.isOnline(),
               _purgeManager
            );

            // A null list counts as not shown, so the caller falls back to a download.
            if (_sharedResources != null)
            {
               // And its possible for our card to be replaced, and we already
               // have a new webview, so dont replace it here.
               if (_webView == null)
               {
                  DpsLog.d(
                     DpsLogCategory.BROWSE_VIEW,
                     "Showing dynamic banner: %s",
                     _dynamicBanner.getName()
                  );

                  addWebView();
               }

               // True even when an existing web view was kept, so the caller does not start a
               // download.
               shown = true;
            }
         }
      }

      return(shown);
   }

   @Override
   protected void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();

      // Cancel the download so we dont get called back with disposed instances ...

      _operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
      // Cleared so that the next attach builds a new creator, which is the same object later
      // passed to cancelOperation.
      _dynamicBannerOperationCreator = null;
   }

	/**
	 * A SimpleOnGestureListener created in the constructor and returned unchanged by
	 * getOnGestureListener.
	 */
	private OnGestureListener _gestureListener;
	
	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}
}
