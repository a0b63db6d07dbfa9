/*
 * Wraps a web view that loads a dynamic banner's HTML inside an HtmlCardView. The constructor
 * rejects a null uri, sets display flags, builds a lifecycle delegate and adds a private
 * visibility blocker. onPageFinished fades the view in and removes that blocker, so the blocker
 * stays in place until the page has finished loading.
 */
package com.adobe.dpspubs.inspire.browseview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.content.LoadPriority;
import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dpspubs.inspire.webview.DpsAbstractWebView;
import com.adobe.dpspubs.inspire.webview.IDpsWebViewSetting;

import javax.inject.Inject;

public class HtmlCardWebView extends DpsAbstractWebView
{
   /**
    * Used in the constructor right after super returns, so it must already be injected by then or
    * the factory call fails.
    */
   @Inject
   ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

	/**
	 * A private identity token: only this class holds it, so only onPageFinished here can remove
	 * the blocker added with it.
	 */
	private final Object HTMLCARD_VISIBILITY_BLOCKER = new Object();

	public HtmlCardWebView(CollectionContext collectionContext, DynamicContentContext contentContext, Uri uri)
	{
		super(IDpsWebViewSetting.WebViewType.CARD, collectionContext, contentContext, "HTMLCard", false);

      if (uri != null)
      {
         _uri = uri;

         _scaleContentToFit = true;                      // Yes, scale;
         _useTransparentBackground = false;              // No, transparent;
         _userInteractionEnabled = true;                 // Yes, interaction;

         _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(
            this,
            LoadPriority.ContentType.TILE_FOREGROUND,
            _signalFactory,
            _threadUtils
         );

         postConstructInitialize();

         _lifecycleDelegate.addVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);

         View webView = _dpsCordovaWebView.getView();

         webView.setContentDescription(contentContext.getDynamicContent().getTitle());
         // A 0,0 pivot makes any scale or rotation applied to the view start from its top-left
         // corner.
         webView.setPivotX(0f);
         webView.setPivotY(0f);
         webView.setBackgroundColor(Color.TRANSPARENT);
      }

      else
      {
         // Thrown after the parent constructor has already run; HtmlCardView passes the uri from
         // ArticleViewUtils, so a null uri from there surfaces here.
         throw new IllegalArgumentException("Uri is null");
      }
	}

	@Override
	public void onPageFinished()
	{
		super.onPageFinished();
		// fade in the webview when the page is fully loaded.
		final View webView = _dpsCordovaWebView.getView();
		// Starting at 0 makes the view fully transparent as the animation begins, then fades it to
		// opaque over 300 ms.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(webView, View.ALPHA, 0f, 1f);
		objectAnimator.setDuration(300);
		objectAnimator.addListener(new AnimatorListenerAdapter()
		{
			// The blocker is lifted as soon as the fade begins rather than when it ends.
			@Override
			public void onAnimationStart(final Animator animator)
			{
				// only after the page is fully loaded will we allow the blocker to be removed
				getLifecycleDelegate().removeVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);
			}
		});

		objectAnimator.start();
	}
}
