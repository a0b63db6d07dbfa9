/*
 * Plays a video overlay full screen, sharing its playback state through a VideoOverlayViewModel
 * taken from MediaPlaybackManager. onCreate builds the view from ViewFactory and wires the
 * CustomVideoView listeners and the control bar. onStart prepares the video. onReady then seeks to
 * the stored position and may start playback. onStop saves the position and play state into the
 * view model and unprepares the video. When the activity is finishing, onDestroy re-dispatches
 * that state to the model's listeners. VideoOverlayTracker analytics calls follow each start,
 * pause, resume and stop, and a finish that arrives while the activity is not resumed waits until
 * onResume.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.VideoOverlayTracker;
import com.adobe.dpspubs.inspire.articlemodel.VideoOverlay;
import com.adobe.dpspubs.inspire.collectionview.model.AbstractContentViewModel;
import com.adobe.dpspubs.inspire.collectionview.model.VideoOverlayViewModel;
import com.adobe.dpspubs.inspire.content.MediaPlaybackManager;
import com.adobe.dpspubs.inspire.content.delegates.IPlayable;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.enums.Orientation;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener,
		CustomVideoView.OnFinishedListener,
		CustomVideoView.OnReadyListener {
	// view and view model
	private VideoOverlayViewModel _videoViewModel;
	private CustomVideoView _videoView = null;
	private FullscreenCustomVideoControls _videoControls = null;

	// the video initialization state machine
	private boolean _isFirstTimeBeingReady = true;
	/**
	 * Set in onStart; cleared either when onReady autoplays or when the first play tap sends the
	 * start events.
	 */
	private boolean _needsAnalyticsStartEvent = false;;
	private VideoOverlayTracker _tracker;

	/**
	 * Set when playback ends while the activity is not resumed; onResume uses compareAndSet to
	 * take it, so the deferred finish runs only once.
	 */
	private final AtomicBoolean _finishOnResume = new AtomicBoolean(false);
	/**
	 * Null until the first isImmersiveModeEnabled call, after which the DeviceUtils answer is
	 * cached.
	 */
	private Boolean _immersiveModeEnabled = null;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	MediaPlaybackManager _mediaManager;

	@Inject
	ViewFactory _viewFactory;

	public FullscreenVideoActivity() {
		// Injects the fields from the application graph at construction, so they are set before
		// onCreate uses them.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager must already hold the overlay's view model when this activity starts;
		// otherwise onCreate throws.
		_videoViewModel = _mediaManager.getFullscreenVideoOverlay();

		if (_videoViewModel == null) {
			throw new IllegalStateException("View model did not contain the video overlay");
		}

		_tracker = (VideoOverlayTracker) _videoViewModel.getTracker();

		// Removed again in onDestroy, so the model holds no handler that points at a destroyed
		// activity.
		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

		final VideoOverlay model = _videoViewModel.model;

		ViewGroup contentView = _viewFactory.createFullscreenVideoView(this);
		setContentView(contentView);

		_videoView = (CustomVideoView) contentView.findViewById(R.id.videoView);
		_videoView.setDataUri(model.uri);
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);
		_videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the model forbids pausing, taps never reveal the controls, which stay
				// invisible as set below.
				if (_videoViewModel.model.allowPause) {
					toggleControlVisibility();
				}
			}
		});

		_videoControls = (FullscreenCustomVideoControls) contentView.findViewById(R.id.videoControls);
		_videoControls.setCustomVideoView(_videoView);
		_videoControls.setVisibility(View.INVISIBLE);
		// In the fullscreen state the control bar's fullscreen button works as an exit, because
		// its handler calls finish.
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);


		// Start over if the stored position is where the video last finished.
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
			_videoViewModel.reset();
		}
	}

	@Override
	public void onReady() {
		adjustVideoControlsPositionInImmersiveMode();

		// The saved position drives both the player seek and the seek bar, so the two start out in
		// step.
		int seekTime = _videoViewModel.getSeekTime();
		_videoView.seekTo(seekTime, true);
		_videoControls.setSeekBarProgress(seekTime);

		// For example, a non-in-context video plays on its first ready, but after a restart it
		// plays again only if the model still says it is playing.
		if (_videoViewModel.isPlaying() ||
				(!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {

			_needsAnalyticsStartEvent = false;

			// Non-in-context videos report a start with duration and position; in-context videos
			// report a resume instead.
			if (!_videoViewModel.model.playInContext) {
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			} else {
				_tracker.trackVideoResume(_videoView.getProgress());
			}

			_videoView.play();
		}

		_isFirstTimeBeingReady = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Margins depend on orientation and the real screen size, so they are recomputed after
		// each configuration change.
		adjustVideoControlsPositionInImmersiveMode();
	}

	@Override
	public void onFinishedPlaying() {
		_tracker.trackVideoStop(_videoView.getProgress());
		_tracker.trackStop();

		// Saves the end position so onCreate can see that the stored position equals it and
		// restart from the beginning.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();

		// Calling finish while not resumed is deferred through _finishOnResume instead.
		if (isActivityResumed()) {
			finish();
		} else {
			_finishOnResume.set(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		_needsAnalyticsStartEvent = true;
		// Prepares the player on each start; onReady follows once it is ready, and onStop
		// unprepares it.
		_videoView.prepare();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (_finishOnResume.compareAndSet(true, false)) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (isFinishing()) {
			// onStop stored these values with DispatchChange.NO; when the activity is finishing,
			// they are set again with YES so the model's listeners get the final play state and
			// position.
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, AbstractContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, AbstractContentViewModel.DispatchChange.YES);

			// In-context videos skip these stop events.
			if (!_videoViewModel.model.playInContext) {
				_tracker.trackVideoStop(_videoView.getProgress());
				_tracker.trackStop();
			}
		}

		_videoView.close();
		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
	}

	@Override
	public void finish() {
		super.finish();
		// Passing zero for both animations removes the exit transition.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent rebuilds the activity, so onCreate runs again and re-reads the manager's
		// current view model.
		recreate();
	}

	@Override
	public void onError(MediaPlayer mp, int what, int extra) {
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).",
				what, extra);

		// Errors take the completion path: they send stop events, reset the position and leave.
		onFinishedPlaying();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event reaches the views first; while the controls show, a touch-down pauses their
		// auto-hide timer and the touch-up restarts it.
		boolean result = super.dispatchTouchEvent(ev);

		if (_videoControls.getVisibility() == View.VISIBLE) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				_videoControls.setHideTimerEnabled(false);
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				_videoControls.setHideTimerEnabled(true);
			}
		}

		return result;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// State is saved only when the player is prepared. A configuration change or finish keeps
		// the real play state, while a plain stop records paused.
		if (_videoView.isPrepared()) {
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);

			if (isChangingConfigurations() || isFinishing()) {
				_videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, AbstractContentViewModel.DispatchChange.NO);
			} else {
				_videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.NO);
			}
		}

		if (_videoView.getState() == CustomVideoView.State.PLAYING) {
			_tracker.trackVideoPause(_videoView.getProgress());
			_videoView.pause();
		}

		// Always unprepares here; onStart prepares again on return.
		_videoView.unprepare();

		// Only a plain stop, such as going to the background, ends the tracking session here;
		// finishing is handled in onDestroy.
		if (!isChangingConfigurations() && !isFinishing()) {
			_tracker.trackVideoStop(_videoView.getProgress());
			_tracker.trackStop();
		}
	}

	private void toggleControlVisibility() {
		// Every tap that toggles the controls also calls trackStart(false).
		_tracker.trackStart(false);

		if (_videoControls.getVisibility() == View.VISIBLE) {
			// The hide timer is stopped before hiding and started after showing, so it runs only
			// while the controls are visible.
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		} else {
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}

	@SuppressLint("NewApi")
	private void adjustVideoControlsPositionInImmersiveMode() {
		if (isImmersiveModeEnabled()) {

			Point deviceScreenSize = new Point();
			// getRealSize includes the system bars, which is why the margins below subtract the
			// navigation bar.
			getWindowManager().getDefaultDisplay().getRealSize(deviceScreenSize);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					_videoControls.getHeight());

			// Portrait or tablet keeps the bar at the bottom: for example, height 1920 minus
			// controls 150 minus bar 144 gives top margin 1626. In phone landscape, the right
			// margin is the bar width instead.
			if (Orientation.PORTRAIT == _deviceUtils.getCurrentOrientation() || MainApplication.isTablet()) {
				params.topMargin = deviceScreenSize.y - _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeightInActivity(this);
			} else {
				params.topMargin = deviceScreenSize.y - _videoControls.getHeight();
				params.rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
			}
			_videoControls.setLayoutParams(params);
		}
	}

	private boolean isImmersiveModeEnabled() {
		if (_immersiveModeEnabled == null) {
			_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled(this);
		}

		return _immersiveModeEnabled.booleanValue();
	}

	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			// Because the controls are in the fullscreen state, their fullscreen button only
			// exits.
			finish();
		};
	};

	@SuppressWarnings("rawtypes")
	private final Signal.Handler _isPlayingChangedHandler = new Signal.Handler() {
		@Override
		public void onDispatch(Object sender) {
			// Closes the video and leaves once the model reports it is not playing, unless the
			// dispatch came from this handler itself.
			if (sender != this && !_videoViewModel.isPlaying()) {
				_videoView.close();
				finish();
			}
		}
	};

	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState data) {
			if (data == IPlayable.PlayState.PLAYING) {

				// If onReady did not autoplay, the first play tap after onStart sends the session
				// and video start events once.
				if (_needsAnalyticsStartEvent) {
					_needsAnalyticsStartEvent = false;
					_tracker.trackStart(false);
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}
				
				_tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();

			} else if (data == IPlayable.PlayState.PAUSED) {
				_tracker.trackVideoPause(_videoView.getProgress());
				_videoView.pause();
			} else {
				// Only PLAYING and PAUSED are accepted; any other state throws.
				throw new IllegalArgumentException("Unexpected play state: " + data);
			}
		};
	};
}
