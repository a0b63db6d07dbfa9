/*
 * Hosts the collection view inside a CollectionActivity and bridges fragment lifecycle events to a
 * controller made by the injected factory. On its first onCreateView the fragment picks a LoadAt
 * from its arguments or from the activity intent, builds the controller and caches the
 * controller's view. Later calls reuse that cached view and push the controller's context back to
 * the activity's HUD. A splash view either fades out at once or waits for an outside
 * hideTransitionView call. Each lifecycle callback also fires a matching signal that other code
 * can listen to.
 */
package com.adobe.dpspubs.inspire.collectionview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewController;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewUtils;
import com.adobe.dpspubs.inspire.collectionview.controller.LoadAt;
import com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory;
import com.adobe.dpspubs.inspire.collectionview.view.CollectionView;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import javax.inject.Inject;

public class CollectionFragment extends Fragment {
	/**
	 * This stays null until the first onCreateView, so every lifecycle callback checks it before
	 * use.
	 */
	private CollectionViewController _collectionController = null;
	@Inject
	ViewControllerFactory _controllerFactory;
	@Inject
	AnalyticsTracker _analyticsTracker;
	@Inject
	CollectionViewUtils _collectionViewUtils;
	@Inject
	SignalFactory _signalFactory;

	private CollectionView _contentView = null;
	private View _transitionView = null;
	private String _transitionName = null;

	/**
	 * These are created once in the constructor and exposed only as read-only Signal types. Each
	 * lifecycle override dispatches null on its signal after calling super.
	 */
	private final SignalFactory.SignalImpl<Void> _fragmentStartedSignal;
	private final SignalFactory.SignalImpl<Void> _fragmentResumedSignal;
	private final SignalFactory.SignalImpl<Void> _fragmentPausedSignal;
	private final SignalFactory.SignalImpl<Void> _fragmentStoppedSignal;
	private final SignalFactory.SignalImpl<Void> _fragmentDestroyedSignal;

	public CollectionFragment()
	{
		// Injection must come first: the signals below are built from _signalFactory, which is
		// null until the graph fills it.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// Create signals
		_fragmentStartedSignal = _signalFactory.createSignal();
		_fragmentResumedSignal = _signalFactory.createSignal();
		_fragmentPausedSignal = _signalFactory.createSignal();
		_fragmentStoppedSignal = _signalFactory.createSignal();
		_fragmentDestroyedSignal = _signalFactory.createSignal();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		LoadAt load_at = null;
		boolean hasTransition = true;

		CollectionActivity mainActivity = (CollectionActivity)this.getActivity();

		// If we previously created this view, return the same one
		if (_contentView != null)
		{
			// The cached view may still be attached to the container from an earlier view
			// creation. Android rejects adding a view that already has a parent, so it is detached
			// first.
			if (_contentView.getParent() instanceof ViewGroup)
                ((ViewGroup)_contentView.getParent()).removeView(_contentView);

			view = _contentView;

			// The HUD belongs to the activity and may not hold the current context, so the
			// controller's context and focused element are set on it again.
			CollectionContext context = _collectionController.getCollectionContext();
			if (context != null)
			{
				mainActivity.getHudViewController().setCollectionContext(context);
				CollectionElement focusedElement = context.getCollectionElementInFocus();
				mainActivity.getHudViewController().setFocusContent(focusedElement, focusedElement != null ? focusedElement.getContentElement() : null);
			}
		}
		else // Create a new instance of this view...
		{
			Bundle args = getArguments();
			// If this fragment was created with arguments, use those...
			if (args != null && args.containsKey("load_at"))
			{
				// Arguments take priority over the intent. Only this path keeps hasTransition
				// true, so only fragments given a load_at argument can wait for an incoming
				// transition.
				load_at = (LoadAt)args.getSerializable("load_at");
			}
			else // Inspect the intent and determine how we should close in on the collection...
			{
				Intent intent = this.getActivity().getIntent();
				load_at = _collectionViewUtils.getLoadAtFromIntent(intent);

				hasTransition = false;
			}

			// Create the collection controller via the controller factory
			_collectionController = _controllerFactory.createCollectionViewController(mainActivity, mainActivity.getHudViewController(), this, load_at);
			// Get the collection view and cache it
			_contentView = (CollectionView)_collectionController.getView();

			CollectionElement loadedElement = _collectionController.getCollectionElement();

			// The splash view inside the collection layout serves as the shared-element target and
			// is hidden once any transition has finished.
			_transitionView = _contentView.findViewById(R.id.collectionSplashView);

			// Transition names are only supported on Lollipop and later
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// The name comes from setTransitionName, so that call must happen before the first
				// onCreateView for the name to apply.
				_transitionView.setTransitionName(_transitionName);
			}
			else
			{
				hasTransition = false;
			}

			// This waits for a transition only when all three hold: a loaded element exists, its
			// content is not sideloaded, and hasTransition is still true. For example, a
			// pre-Lollipop device or a launch driven by the intent forces hasTransition to false,
			// so the splash view fades out at once.
			if (loadedElement != null &&
				!loadedElement.getContentElement().isSideloaded() &&
				hasTransition == true)
			{
				// There is a transition from the library view, so we'll wait until it calls hideTransitionView()
			}
			else // No transition, so hide the transition view and mark the activity transition as completed
			{
				// The controller is marked complete here, and hideTransitionView marks it again
				// before the fade starts.
				_collectionController.setActivityTransitionCompleted();
				hideTransitionView();
			}

			view = _contentView;
		}

		return view;
	}

	@SuppressLint("NewApi")
	public void hideTransitionView()
	{
		// The controller is told the transition is done before the 1-second fade begins, not after
		// it ends.
		_collectionController.setActivityTransitionCompleted();

		// Fade out the transition view, then hide it
		Animation fadeOut = new AlphaAnimation(1, 0);
		// This fades from fully opaque to fully transparent over 1000 ms.
		fadeOut.setDuration(1000);

		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {}

			@Override
			public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationEnd(Animation arg0)
			{
				// An AlphaAnimation does not keep its end state by default, so the view is made
				// invisible here to stay hidden once the fade ends.
				_transitionView.setVisibility(View.INVISIBLE);
			}
		});

		_transitionView.startAnimation(fadeOut);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		_fragmentStartedSignal.dispatch(null);
	}

	@Override
	public void onResume()
	{
		super.onResume();

	    // When consent is still needed, the prompt is shown. Otherwise setPrivacyStatus(null) is
	    // called so that the tracker sends its status notification again on every resume.
	    if (_analyticsTracker.isOptInDialogRequired()) {
	    	_analyticsTracker.showEnableUsageTrackerPrompt(this.getActivity());
	    }
	    else {
	    	// Explicitly call the method to fire the notification.
	    	// It's harmless to set the status again.
	    	_analyticsTracker.setPrivacyStatus(null);
	    }

	    // This can be null if the fragment resumes before any view has been created.
	    if (_collectionController != null) {
	    	_collectionController.onResume();
	    }
		_fragmentResumedSignal.dispatch(null);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (_collectionController != null) {
			// Pausing the fragment stops the controller. There is no matching controller call in
			// onStop.
			_collectionController.onStop();
		}
		_fragmentPausedSignal.dispatch(null);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		_fragmentStoppedSignal.dispatch(null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (_collectionController != null) {
			_collectionController.onDestroy();
		}
		_fragmentDestroyedSignal.dispatch(null);
	}

	public CollectionContext getCollectionContext()
	{
		// This goes straight to the controller, so it must only be called after onCreateView has
		// run.
		return _collectionController.getCollectionContext();
	}

	public View getTransitionView() { return _transitionView; }

	public void setTransitionName(String name) { _transitionName = name; }

	public Signal<Void> getStartedSignal() { return _fragmentStartedSignal; }
	public Signal<Void> getResumedSignal() { return _fragmentResumedSignal; }
	public Signal<Void> getPausedSignal() { return _fragmentPausedSignal; }
	public Signal<Void> getStoppedSignal() { return _fragmentStoppedSignal; }
	public Signal<Void> getDestroyedSignal() { return _fragmentDestroyedSignal; }
}
