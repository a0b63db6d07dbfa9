/*
 * Shows one video overlay in an article, either playing inline in a CustomVideoView with
 * CustomVideoControls or handing playback to FullscreenVideoActivity. Lifecycle events, overlay
 * actions, the controls, taps and player callbacks all call the ContentPlayDelegate, whose
 * overrides post the matching private play, pause, release or reset to the UI thread. The
 * VideoOverlayViewModel is the state shared with the fullscreen side: playing and seek time pass
 * through its signals, and the handlers skip changes whose source is this view's own
 * CustomVideoView. A start overlay action stays pending until the video finishes, errors, is reset
 * or is replaced by a newer play.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.OverlayTracker;
import com.adobe.dpspubs.inspire.analytics.VideoOverlayTracker;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.OverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.PauseOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.StartOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.StopOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.VideoOverlay;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.model.AbstractContentViewModel;
import com.adobe.dpspubs.inspire.collectionview.model.VideoOverlayViewModel;
import com.adobe.dpspubs.inspire.content.IPlayableContent;
import com.adobe.dpspubs.inspire.content.MediaPlaybackManager;
import com.adobe.dpspubs.inspire.content.delegates.ContentPlayDelegate;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.delegates.IPlayable;
import com.adobe.dpspubs.inspire.content.overlays.binding.IOverlayActionTarget;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * A view representing a video overlay
 *
 */
public class VideoOverlayView extends FrameLayout
		implements
			HasOnDoubleTapListener,
			HasOnGestureListener,
			IPlayableContent,
			CustomVideoView.OnErrorListener,
			CustomVideoView.OnFinishedListener,
			CustomVideoView.OnPlayStateChangeListener,
			CustomVideoView.OnReadyListener,
			IOverlayView,
			IOverlayActionTarget
{
	/**
	 * Filled by the injection call in the constructor and passed on only to the lifecycle
	 * delegate.
	 */
	@Inject
	BackgroundExecutor _executor;
	@Inject
	MediaPlaybackManager _mediaManager;
	/**
	 * Needed by initView, so injection must happen before initView runs.
	 */
	@Inject
	ViewFactory _viewFactory;
	@Inject
	ThreadUtils _threadUtils;

	/**
	 * Set only in initView when bounds exist and playInContext is true, and null otherwise; the
	 * player callbacks and signal handlers that use it are registered only in that case.
	 */
	private CustomVideoView _videoView = null;
	private CustomVideoControls _videoControls = null;
	private View _videoContainer = null;
	/**
	 * Guards prepare, which runs on every onNear and onInView, so the view model handlers are
	 * added once and removed once by unload.
	 */
	private boolean _listeningToViewModel = false;
	/**
	 * Start action waiting for playback to end; onFinishedPlaying completes it, while reset,
	 * onError, a newer start action or an unrelated play cancel it.
	 */
	private ExecutionDelegate _currentExecutionDelegate = null;
	/**
	 * Start action whose own posted play has not run yet, so the private play can tell that play
	 * apart from a superseding one.
	 */
	private ExecutionDelegate _startingExecutionDelegate = null;
	/**
	 * Set by play and cleared by reset; it decides whether onReady seeks to the shared seek time
	 * and whether a tap toggles instead of starting.
	 */
	private boolean _hasPlayedSinceLastReset = false;

	private final CollectionContext _collectionContext;
	private final DynamicContentContext _contentContext;
	private final VideoOverlayViewModel _videoViewModel;
	private final VideoOverlayTracker _tracker;
	private final ContentPlayDelegate _playDelegate;
	/**
	 * True only inside launchFullScreenActivity, so a release reached during the handoff does not
	 * track a stop.
	 */
	private boolean _launchingFullScreen = false;
	private final OverlayLifecycleDelegate _lifecycleDelegate;

	public VideoOverlayView(CollectionContext collectionContext,
							DynamicContentContext contentContext,
							VideoOverlayViewModel videoViewModel,
							SignalFactory signalFactory)
	{
		super(collectionContext.getActivity());

		_collectionContext = collectionContext;
		_contentContext = contentContext;
		_videoViewModel = videoViewModel;

		// Must come before initView, which inflates through _viewFactory.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// The cast throws ClassCastException if the view model's tracker is not a
		// VideoOverlayTracker.
		_tracker = (VideoOverlayTracker)_videoViewModel.getTracker();

		initView();

		// Sets the content description only when the model supplies one, leaving the view's
		// default otherwise.
		if (_videoViewModel.model.contentDescriptionForAutomation != null)
			setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);

		_playDelegate = new ContentPlayDelegate(this)
		{
			@Override
			public boolean play()
			{
				// Returns false only if the base delegate refuses and the video is inline; an
				// overlay that plays only fullscreen still posts the private play even when the
				// base refuses, so each tap can relaunch the fullscreen activity.
				if (!super.play() && _videoViewModel.model.playInContext)
					return false;

				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						VideoOverlayView.this.play();
					}
				});
				return true;
			}

			@Override
			public boolean pause()
			{
				if (super.pause())
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoOverlayView.this.pause();
						}
					});
					return true;
				}

				return false;
			}

			@Override
			public void release()
			{
				// Unlike the other overrides this always posts, since the base release returns no
				// result to check.
				super.release();

				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						VideoOverlayView.this.release();
					}
				});
			}

			@Override
			public boolean reset()
			{
				if (super.reset())
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoOverlayView.this.reset();
						}
					});
					return true;
				}

				return false;
			}

			@Override
			public boolean changeVolume(float volume)
			{
				// Only the base delegate handles volume; nothing here touches the video view.
				return super.changeVolume(volume);
			}
		};

		// Receives the model's autoStart and autoStartDelay, so auto-start timing belongs to the
		// lifecycle delegate, which calls onAutoStart.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _collectionContext.getOverlayBindingActionService(), _videoViewModel.model.autoStart, _videoViewModel.model.autoStartDelay, _collectionContext,  _executor, signalFactory)
		{
			@Override
			public void onNear(int subPriority, WindowLocation cwpLocation)
			{
				super.onNear(subPriority, cwpLocation);

				// Begins listening to shared view model changes while still near, before the
				// overlay comes into view.
				VideoOverlayView.this.prepare();
			}

			@Override
			public void onInView()
			{
				super.onInView();

				// Tracks a view only when the lifecycle state actually changed, so repeated
				// onInView calls in one state are counted once.
				if(_prevState != _state)
				{
					_tracker.trackView();
				}

				VideoOverlayView.this.prepare();
			}

			@Override
			public void onAutoStart()
			{
				// Tracked as an automatic start; the posted private play later also records its
				// own start.
				_tracker.trackStart(true);
				VideoOverlayView.this.getPlayDelegate().play();
			}

			@Override
			public void onExitFar()
			{
				super.onExitFar();
				VideoOverlayView.this.unload();
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();

				// The reset is only posted to the UI thread, while unload closes the video view
				// and drops the view model handlers at once.
				_playDelegate.reset();
				VideoOverlayView.this.unload();
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState()
			{
				// Reports FULL whatever the loading state of the video.
				return IContentLifecycle.ReadyState.FULL;
			}

			@Override
			public boolean addVisibilityBlocker(Object blocker)
			{
				// While playing, a visibility blocker is refused and false is returned, so a
				// running video is never hidden by one.
				return _playDelegate.getPlayState() == IPlayable.PlayState.PLAYING ? false : super.addVisibilityBlocker(blocker);
			}
		};

		// start video from view model state
		if (_videoViewModel.isPlaying())
			_playDelegate.play();
	}

	private void initView()
	{
		// Without bounds for the current orientation nothing is inflated and _videoView,
		// _videoControls and _videoContainer stay null.
		if (_videoViewModel.model.bounds == null)
		{
			DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
		}
		else
		{

			// Sizes this frame to the model bounds; the same width and height are given to the
			// video view below.
			LayoutParams params = new LayoutParams(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height());
			setLayoutParams(params);

			_viewFactory.inflateVideoOverlayView(getContext(), this);

			_videoControls = (CustomVideoControls)dpsFindViewById(R.id.videoControls);

			if (_videoViewModel.model.playInContext)
			{
				_videoView = (CustomVideoView)dpsFindViewById(R.id.videoView);
				_videoView.setDataUri(_videoViewModel.model.uri);

				//Listen for events specific to this view
				_videoView.addOnFinishedListener(this);
				_videoView.addOnReadyListener(this);
				_videoView.addOnErrorListener(this);
				_videoView.addOnPlayStateChangeListener(this);
				_videoView.setSize(new Dimension(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height()));

				_videoControls.setCustomVideoView(_videoView);

				// These handler fields are declared further down, but Java runs field initializers
				// before the constructor body, so they are already set here.
				_videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
				_videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
				_videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
			}

			_videoContainer = dpsFindViewById(R.id.videoContainer);

			// Both start hidden: playVideo shows the container, and a tap or the hide timer
			// controls the buttons.
			_videoContainer.setVisibility(View.INVISIBLE);
			_videoControls.setVisibility(View.INVISIBLE);
		}
	}

	public View dpsFindViewById(int id)
	{
		return findViewById(id);
	}

	private void prepare() { // start listening to the view model only once
		// Only inline videos listen; a fullscreen-only overlay never receives seek or playing
		// changes here.
		if (_videoViewModel.model.playInContext && !_listeningToViewModel)
		{
			_videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
			_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
			_listeningToViewModel = true;
		}
	}

	/**
	 * Closes the player and stops listening, so shared changes do not reach a closed view; a later
	 * prepare adds the handlers again.
	 */
	public void unload() {
		if (_videoViewModel.model.playInContext) {
			_videoView.close();

			if (_listeningToViewModel) {
				_videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
				_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
				_listeningToViewModel = false;
			}
		}
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// Reports false and leaves the layer type unchanged.
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
		// Counts this overlay as using no memory in any lifecycle state.
		return 0;
	}

	private void play()
	{
		// Requests arriving while the overlay is not IN_VIEW are dropped without any effect or
		// tracking.
		if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
		{
			//Track play/resume
			_tracker.trackStart(false);

			// A pending start action is cancelled when a fresh play supersedes it, except for the
			// play that action requested itself, and a stale delegate would otherwise be completed
			// later by onFinishedPlaying.
			if (_currentExecutionDelegate != null && _currentExecutionDelegate != _startingExecutionDelegate)
			{
				_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = null;
			}
			// Cleared in every case, so only the first play after a start action can keep that
			// action pending.
			_startingExecutionDelegate = null;

			_hasPlayedSinceLastReset = true;

			_lifecycleDelegate.manuallyStart();

			if (_videoViewModel.model.playInContext)
				playVideo();
			else
				launchFullScreenActivity();
		}
	}

	private void launchFullScreenActivity()
	{
		// Autoplay choice: inline and prepared follows the player state (PLAYING gives true);
		// inline but unprepared keeps the view model's playing flag; an overlay that plays only
		// fullscreen always autoplays.
		boolean autoplayFullscreenVideo = _videoViewModel.isPlaying();

		if (_videoViewModel.model.playInContext)
		{
			// pause video if it is playing
			if (_videoView.isPrepared())
			{
				autoplayFullscreenVideo = (_videoView.getState() == CustomVideoView.State.PLAYING);
			}

			_videoView.pause();
		}
		else
		{
			autoplayFullscreenVideo = true;
		}

		_launchingFullScreen = true;
		// Gives up media focus before the fullscreen activity takes over the video.
		_mediaManager.setFocusContent(null, null);

		// share current state with fullscreen
		_videoViewModel.setPlaying(autoplayFullscreenVideo, _videoView, AbstractContentViewModel.DispatchChange.NO);

		// The resume position comes from the controls' seek bar, not from the player.
		_videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);
		_mediaManager.setFullscreenVideoOverlay(_videoViewModel);

		Activity activity = MainApplication.getCurrentActivity();
		Intent intent = new Intent(activity, FullscreenVideoActivity.class);
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing FullscreenVideoActivity forward
		// instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
		// startActivity returns before the activity starts, so the flag covers only work done
		// synchronously inside this method.
		_launchingFullScreen = false;
	}

	private void playVideo()
	{
		_videoContainer.setVisibility(View.VISIBLE);

		// An unprepared player tracks nothing here; onReady tracks the start once it is ready and
		// playing. A paused player tracks a resume, any other prepared state a start with duration
		// and progress.
		if (_videoView.getState() != CustomVideoView.State.UNPREPARED)
		{
			if (_videoView.getState() == CustomVideoView.State.PAUSED)
				_tracker.trackVideoResume(_videoView.getProgress());
			else
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		}

		_videoView.play();
	}

	private void pause()
	{
		if (_videoViewModel.model.playInContext)
		{
			_videoView.pause();
		}

		// Dispatched with this view's player as source, so the fullscreen side hears the pause
		// while this view's own playing handler ignores it.
		_videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.YES);
	}

	private void release()
	{
		if (_videoViewModel.model.playInContext)
		{
			// Stop tracking needs a prepared player and no fullscreen handoff in progress; the
			// player is unprepared either way.
			if (_videoView.getState() != CustomVideoView.State.UNPREPARED &&
					!_launchingFullScreen)
			{
				_tracker.trackVideoStop(_videoView.getProgress());
				_tracker.trackStop();
			}

			_videoView.unprepare();
		}
	}

	/**
	 * Cancels the pending start action and clears the played flag, then for inline videos tracks a
	 * stop only if playing, rewinds to 0 without playing and hides both player and controls before
	 * resetting the view model.
	 */
	private void reset()
	{
		if (_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

		_hasPlayedSinceLastReset = false;

		if (_videoViewModel.model.playInContext)
		{
			if (_videoView.getState() == CustomVideoView.State.PLAYING)
			{
				_tracker.trackVideoStop(_videoView.getProgress());
				_tracker.trackStop();
			}

			_videoView.pause();
			_videoView.seekTo(0, false);
			_videoControls.setVisibility(INVISIBLE);
			_videoContainer.setVisibility(INVISIBLE);
		}

		_videoViewModel.reset();
	}

	@Override
	public void onFinishedPlaying()
	{
		if (_videoViewModel.model.playInContext)
		{
			_tracker.trackVideoStop(_videoView.getProgress());
			_tracker.trackStop();
		}

		// remember that we are at the end of the video
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());

		// Completes the pending start action only now, so an action sequence waits for the video
		// to finish. This comes before the reset below, which would cancel it instead.
		if (_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.done();
			_currentExecutionDelegate = null;
		}

		// hideWhenFinishedPlaying resets, which rewinds and hides the player; otherwise the player
		// is paused on its last frame.
		if (_videoViewModel.model.hideWhenFinishedPlaying)
		{
			_playDelegate.reset();
		}
		else
		{
			_playDelegate.pause();
		}
	}

	/*
	 * Called by Video Controls when the user toggles play / pause
	 */
	private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>()
	{
		@Override
		public void onDispatch(IPlayable.PlayState newState)
		{
			if (newState == IPlayable.PlayState.PLAYING)
			{
				//reset the video if the user clicks play at the end
				if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime())
				{
					_videoView.seekTo(0, true);
				}

				_playDelegate.play();
			}
			else if (newState == IPlayable.PlayState.PAUSED)
			{
				_playDelegate.pause();
			}
			else
			{
				throw new IllegalArgumentException("Unexpected play state: " + newState);
			}
		}
	};

	/*
	 * Called by Video Controls when the user touches full screen
	 */
	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void data)
		{
			launchFullScreenActivity();
		}
	};

	/*
	 * This view will have MediaPlayer control when the MediaPlayer is created
	 */
	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>()
	{
		@Override
		public void onDispatch(CustomVideoView customVideoView)
		{
			_mediaManager.setFocusContent(VideoOverlayView.this, _collectionContext.getFragment());
		}
	};

	@Override
	public VideoOverlay getData()
	{
		return _videoViewModel.model;
	}

	@Override
	public DynamicContentContext getContentContext()
	{
		return _contentContext;
	}

	@SuppressWarnings("MagicNumber")
	@Override
	public void onReady()
	{
		// Covers the start that playVideo skipped while the player was unprepared: a player that
		// is READY and already playing tracks its start here.
		if ((_videoViewModel.model.playInContext) &&
				(_videoView.getState() == CustomVideoView.State.READY) &&
				(_videoView.isPlaying()))
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());

		// seek to shared on-screen video state
		if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress())
		{
			_videoView.seekTo(_videoViewModel.getSeekTime(), true);
		}
	}

	@Override
	public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent)
	{
		// Start is ignored while an inline video is already playing, and that action's delegate is
		// neither completed nor cancelled; otherwise it replaces any pending start, which is
		// cancelled.
		if (action instanceof StartOverlayAction)
		{
			// ignore start while the inline video is already playing
			if (!_videoViewModel.model.playInContext || !_videoView.isPlaying())
			{
				if (_currentExecutionDelegate != null)
				{
					_currentExecutionDelegate.cancel();
				}

				_currentExecutionDelegate = delegate;
				_startingExecutionDelegate = delegate;
				// Both fields hold the new delegate before the posted play runs, so the private
				// play keeps it pending.
				post(new Runnable()
				{
					@Override
					public void run()
					{
						_playDelegate.play();
					}
				});
			}
		}
		else if (action instanceof PauseOverlayAction)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					_playDelegate.pause();
				}
			});
			// Pause and stop complete their delegate at once, before the posted work runs; other
			// action types are ignored and their delegate is left untouched.
			delegate.done();
		}
		else if (action instanceof StopOverlayAction)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					_playDelegate.reset();
				}
			});
			delegate.done();
		}
	}

	/*
	* Called when another (eg. full screen activity) has changed state
	*/
	private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>()
	{
		@Override
		public void onDispatch(CustomVideoView customVideoView)
		{
			if (customVideoView != _videoView)
			{
				// if already played to the end, and hideWhenFinishedPlaying, then call reset
				if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime() &&
						_videoViewModel.model.hideWhenFinishedPlaying)
				{
					_playDelegate.reset();
				}
				else
				{
					int seekTime = _videoViewModel.getSeekTime();
					_videoView.seekTo(seekTime, true);
					_videoControls.setSeekBarProgress(seekTime);
				}
			}
		}
	};

	/*
	* Called when another (eg. full screen activity) has changed state
	*/
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
	{
		@Override
		public void onDispatch(Object source)
		{
			if (source != _videoView)
			{
				if (_videoViewModel.isPlaying() &&
						_videoViewModel.model.playInContext)
				{
					_playDelegate.play();
				}
				else
				{
					_playDelegate.pause();
				}
			}
		}
	};

	/*
	 * Handles touches and taps on the video and its controls
	 */
	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
	{
		/*
		 * The user touched the video. Keep visible controls from hiding while touching.
		 */
		@Override
		public boolean onDown(MotionEvent e)
		{
			// While a finger is down, visible controls stop their hide countdown; onUp restarts
			// it.
			if (_videoControls.getVisibility() == VISIBLE)
			{
				_videoControls.setHideTimerEnabled(false);
			}

			return true;
		}

		/*
		 * Check if done with controls. If so, start delay timer so they hide themselves later.
		 */
		@Override
		public boolean onUp(MotionEvent e)
		{
			if (_videoControls.getVisibility() == VISIBLE)
			{
				_videoControls.setHideTimerEnabled(true);
			}
			return false;
		}

		/*
		 * Handle user tapping on the video.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// Returns false, leaving the tap unhandled, when pausing is disallowed on an
			// auto-starting inline video; in every other case the tap is handled.
			boolean handled = false;

			// Pausing can only be disallowed on inline auto-start videos; with any other setup a
			// warning is logged and the tap goes on as usual.
			if (!_videoViewModel.model.allowPause)
			{
				if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)
				{
					return false;
				}
				else
				{
					DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
				}
			}

			// Before the first play since reset, or on an overlay that plays only fullscreen, a
			// tap starts playback; afterwards an inline tap either toggles the controls or toggles
			// play and pause.
			if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset)
			{
				if (!_videoViewModel.model.allowPause)
				{
					if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)
					{
						return false;
					}
					else
					{
						DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
					}
				}

				// In inline mode, if controls are active, tapping toggles their visibility.
				if (_videoViewModel.model.showControlsByDefault)
				{
					//Track taps on inline entry if video has controls.
					_tracker.trackStart(false);

					if (_videoControls.getVisibility() == VISIBLE)
					{
						_videoControls.setVisibility(INVISIBLE);
					}
					else
					{
						_videoControls.setVisibility(VISIBLE);
						_videoControls.setHideTimerEnabled(true);
					}
					handled = true;
				}
				else
				{
					// toggle play/pause
					if (_videoView.getState() == CustomVideoView.State.PLAYING)
					{
						_playDelegate.pause();
					}
					else
					{
						_playDelegate.play();
					}

					handled = true;
				}
			}
			else // Otherwise, a single tap starts playing.
			{
				_playDelegate.play();
				handled = true;
			}

			return handled;
		}
	};

	@Override
	public OnGestureListener getOnGestureListener()
	{
		// The same listener object answers both the gesture and the double-tap interfaces.
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}

	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	@Override
	public void onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);

		// A failing player cannot finish, so a pending start action is cancelled instead of
		// completed.
		if (_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

		// Only when the delegate accepts the pause is the video unloaded and rewound to 0; the
		// pause itself runs later on the UI thread.
		if (_playDelegate.pause())
		{
			unload();
			_videoView.seekTo(0, false);
		}
	}

	@Override
	public OverlayLifecycleDelegate getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public IPlayable getPlayDelegate()
	{
		return _playDelegate;
	}

	@Override
	public void onPlayStateChange(Playing playing)
	{
		if (_videoViewModel.model.playInContext)
		{
			// Player reports carry the change into the delegate: NO pauses, tracking a pause only
			// while the player state is still PLAYING, and any other value plays and tracks a
			// resume.
			if (playing == Playing.NO)
			{
				_playDelegate.pause();

				if (_videoView.getState() == CustomVideoView.State.PLAYING)
				{
					_tracker.trackVideoPause(_videoView.getProgress());
				}
			}
			else
			{
				_playDelegate.play();
				_tracker.trackVideoResume(_videoView.getProgress());
			}
		}
	}

	// On API 16, a playing video is invalidated shortly after the system chrome goes fullscreen,
	// so that it does not stay frozen.

	//Gets called whenever window system ui visibility, i.e. the visibility of the system chrome, changes.
	@Override
	public void onWindowSystemUiVisibilityChanged(int visibility)
	{
		// The workaround applies only to API 16. The invalidate is delayed until the system chrome
		// change has finished.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
		{
			if ((_videoView != null) && (_videoView.isPlaying()))
			{
				final int SYSTEM_UI_CYCLE_TIME_MS = 400;

				// Only a change that sets SYSTEM_UI_FLAG_FULLSCREEN schedules the invalidate, 400
				// ms later; showing the system chrome again does nothing.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
				{
					postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
							_videoView.invalidate();
						}
					}, SYSTEM_UI_CYCLE_TIME_MS);
				}
			}
		}
	}
}
