package com.adobe.dpspubs.inspire.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Allows viewing video content, provides live scaling, facilitates audio focus abandon/request behaviors.
 *
 */
@SuppressLint("NewApi")
public class CustomVideoView extends ViewGroup implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {

	/**
	 * Order of use: UNPREPARED, then PREPARING, then READY, then PLAYING or PAUSED. isPrepared()
	 * treats every state after PREPARING as prepared.
	 */
	public enum State { UNPREPARED, PREPARING, READY, PAUSED, PLAYING }

	/** Notifies listeners that the {@link MediaPlayer} is ready for playing. */ 
	public interface OnReadyListener { void onReady(); }

	/** Notifies listeners that the {@link MediaPlayer} is finished playing. */ 
	public interface OnFinishedListener { void onFinishedPlaying(); }

	/** Notifies listeners of the {@link MediaPlayer}'s current position offset. */ 
	public interface OnProgressListener { void onProgress(int progress); }

	/** Notifies listeners of any {@link MediaPlayer} error. */ 
	public interface OnErrorListener { void onError(MediaPlayer mediaPlayer, int what, int extra); }

	/** Notifies listeners whenever playing starts/stops. */ 
	public interface OnPlayStateChangeListener {
		 enum Playing { YES, NO }
		 void onPlayStateChange(Playing isPlaying); 
	}

	@SuppressLint("NewApi")
	public CustomVideoView(Context context, AttributeSet attrs){
		super(context, attrs);
		// Injection must run first, because _signalFactory and _mediaUtils are used on the next
		// lines and only injection sets them.
		MainApplication.getApplication().getApplicationGraph().inject(this);

	   _creatingMediaPlayerSignal = _signalFactory.createSignal();

	   _audioManager = _mediaUtils.getAudioManager();

		setState(State.UNPREPARED);
		_dataUri = Uri.parse("");
		_size = Dimension.NULL;
		_readyListeners = new ArrayList<OnReadyListener>();
		_finishedListeners = new ArrayList<OnFinishedListener>();
		_progressListeners = new ArrayList<OnProgressListener>();
		_errorListeners = new ArrayList<OnErrorListener>();
		_playStateChangeListeners= new ArrayList<OnPlayStateChangeListener>();

		setSoundEffectsEnabled(false);
	}

	/** Prepares the underlying MediaPlayer asynchronously. 
	 * @see #play() */
	public void prepare()  {
		// prepare() acts only from UNPREPARED. Calls made while preparing or already prepared do
		// nothing, so a second MediaPlayer is never started this way.
		if(_state == State.UNPREPARED) {
			setState(State.PREPARING);
			// TODO I'm creating the TextureView, which is kind of sketchy.  This means CustomVideoView is NOT a wrapper of MediaPlayer.
			if (_textureView == null) {
				// The TextureView is built on the first prepare only. The MediaPlayer is created
				// later, in onSurfaceTextureAvailable, once the view has a surface.
				ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				_textureView = new TextureView(getContext());
				_textureView.setLayoutParams(params);
				_textureView.setSurfaceTextureListener(this);

				// Setting a scale value slightly different from 1 forces the TextureView to be invalidated,
				// so the video content gets displayed onscreen.
				_textureView.setScaleX(1.00001f);

				addView(_textureView);
			}
			else {
				// Later prepares reuse the existing view's SurfaceTexture. If that is still null,
				// createMediaPlayer does nothing and onSurfaceTextureAvailable creates the player
				// instead.
				createMediaPlayer(_textureView.getSurfaceTexture());
			}
		}
	}

	/** Releases the underlying MediaPlayer, keeping a screenshot of the current frame. */
	public void unprepare(){
		// The position is saved into _seekProgress before release, so the next prepare seeks back
		// to it.
		updateProgress();
		if(_mediaPlayer != null) {
			// The frame is captured before release so that dispatchDraw can keep showing it while
			// there is no player.
			takeScreenshot();
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		setState(State.UNPREPARED);
	}

	/** Takes an image screenshot of this video.  Creates a bitmap out of it so we can draw this Bitmap onscreen.
	 */
	@SuppressLint("NewApi")
	private void takeScreenshot() {

		// Making a snapshot of a TextureView supported on JB-MR2 and later versions.
		if((Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1) && _textureView.isAvailable())
		{
			try{
				_screenshot= _textureView.getBitmap();
			}catch(Throwable e){
				//catches out of memory error exception
				DpsLog.e(DpsLogCategory.VIDEO, e, "Failed to generate a video snapshot. This may result in a black screen.");
			}
		}
	}

	/** Releases resources held by this {@link CustomVideoView}. */
	public void close() {
		if(_mediaPlayer != null) {
			if(_state != State.UNPREPARED) {
				_mediaPlayer.release();
			}
			_mediaPlayer = null;
		}
		// dispatchDraw checks _screenshot for null, so clearing it here stops it being drawn.
		if(_screenshot != null) {
			_screenshot.recycle();
			_screenshot = null;
		}
		if(_textureView != null) {
			// Keep-screen-on is cleared before the view is removed, so the flag does not outlive
			// playback.
			_textureView.setKeepScreenOn(false);
			removeView(_textureView);
            _textureView = null;
		}
		if( _surface != null){
			_surface.release();
			_surface = null;
		}
		setState(State.UNPREPARED);
	}

	/**
	 * Plays the loaded video. Notifies queued OnPlayStateChangeListeners.
	 * If State is not yet PREPARED, the video will be automatically played when it becomes PREPARED.
	 * @see #addOnReadyListener(CustomVideoView.OnReadyListener)
	 */
	public void play() {
		// When not yet prepared, play() records the request. onPrepared clears the flag and calls
		// play() again. If preparation is already under way, nothing more is needed.
		if(!isPrepared()) {
			_needsPlayOnPrepared.set(true);
			if(_state != State.UNPREPARED) {
				return;
			}
			prepare();
		}
		else if(_state == State.PLAYING) {
			return;
		}
		else {
			// Live frames are about to render, so the snapshot drawn over the video is dropped.
			if(_screenshot != null) {
				_screenshot.recycle();
				_screenshot = null;
			}

			// Only request audio focus for the device audio if we do not already have it
			// Only request device audio focus if we know there is an audio track to play.
			// If there is no audio track we will not request audio focus,
			// because a video without audio should not stop other audio from playing such as in a background process.

			if(!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {
				// _shouldRequestAudioFocus is set only in onPrepared, from the track list. It
				// stays false for videos with no audio track.
				int response = _audioManager.requestAudioFocus(_onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

				if (response == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					_hasDeviceAudioFocus = true;
				}
				else {
					DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s", _dataUri);
				}

				// in case we abandoned audio focus at one point, ensure that we are back to normal volume
				_mediaPlayer.setVolume(1.0f, 1.0f);
			}
			else {
				DpsLog.i(DpsLogCategory.AUDIO, "Audio focus NOT requested. Either we already have audio focus (%s) or the video does not have an audio track (%s). %s", _hasDeviceAudioFocus, _shouldRequestAudioFocus, _dataUri);
			}

			_mediaPlayer.start();
			setState(State.PLAYING);
		}
		// This also runs on the path that only started preparing, so the screen stays on during
		// preparation.
		_textureView.setKeepScreenOn(true);
		// Progress ticks every 300 ms. sendProgressUpdate reposts itself only while PLAYING, so
		// the loop stops on its own after pause or completion.
		postDelayed(_progressUpdate, 300);
	}

	/**
	 * Pauses the loaded video. Notifies queued OnPlayStateChangeListeners.
	 * @see #addOnPlayStateChangeListener(CustomVideoView.OnPlayStateChangeListener)
	 */
	public void pause() {
		// Cancels any auto-play queued by play() or onDetachedFromWindow.
		_needsPlayOnPrepared.set(false);

		if(_state == State.PLAYING && _mediaPlayer != null) {
			_mediaPlayer.pause();
			// The snapshot is taken after pausing, so it holds the frame left on screen.
			takeScreenshot();
			_textureView.setKeepScreenOn(false);
			setState(State.PAUSED);
		}

		// try to give up audio focus
		int response;
		// Focus is abandoned whether or not it was granted. Only the bookkeeping below depends on
		// _hasDeviceAudioFocus.
		if (_shouldRequestAudioFocus) {
			response = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
			if (_hasDeviceAudioFocus) {

				switch (response) {
					case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
						DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s", _dataUri);
						break;
					case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
						DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s", _dataUri);
						_hasDeviceAudioFocus = false;
						break;
					default:
						DpsLog.e(DpsLogCategory.AUDIO, "Unexpected abandonAudioFocus response: %d. %s", response, _dataUri);
				}
			}
		}
	}

	/** Sets the progress of this {@link CustomVideoView}'s {@link MediaPlayer}. */
	public void seekTo(int millis, boolean play) {
		// The position is stored even when unprepared. onPrepared seeks to it, and getProgress
		// returns it until then.
		_seekProgress = millis;

		if(!isPrepared()) {
			// Without play=true, an unprepared view only records the position.
			if(( _state == State.UNPREPARED) && play) {
				prepare(); 
			}
		}
		else {
			_mediaPlayer.seekTo(millis);
			// Posted so that progress listeners hear the new position at once, without waiting for
			// the next 300 ms tick.
			post(_progressUpdate);
		}
	}

	/** Schedules {@link OnReadyListener}s to be notified when the underlying {@link MediaPlayer} is PREPARED. @see {@link OnReadyListener} */
	public void addOnReadyListener(OnReadyListener listener) { _readyListeners.add(listener); }

	/** Schedules {@link OnFinishedListener}s to be notified when the underlying {@link MediaPlayer} completes playing. @see {@link OnFinishedListener} */
	public void addOnFinishedListener(OnFinishedListener listener) { _finishedListeners.add(listener); }

	/** Schedules {@link OnProgressListener}s to be notified when the underlying {@link MediaPlayer}'s playing offset in milliseconds changes. @see {@link OnProgressListener} */
	public void addOnProgressListener(OnProgressListener listener) { _progressListeners.add(listener); }

	/** Schedules {@link OnErrorListener}s to be notified when the underlying {@link MediaPlayer} emits an error. @see {@link OnErrorListener} */
	public void addOnErrorListener(OnErrorListener listener) { _errorListeners.add(listener); }

	/** Schedules {@link OnPlayStateChangeListener}s to be notified when the underlying {@link MediaPlayer} starts playing, stops playing or completes. @see {@link OnPlayStateChangeListener} */
	public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) { _playStateChangeListeners.add(listener); }

	/** Removes {@link OnReadyListener}s from this {@link CustomVideoView}. */
	public void removeOnReadyListener(OnReadyListener listener) { _readyListeners.remove(listener); }

	/** Removes {@link OnProgressListener}s from this {@link CustomVideoView}. */
	public void removeOnProgressListener(OnProgressListener listener) { _progressListeners.remove(listener); }

	/** Removes {@link OnPlayStateChangeListener}s from this {@link CustomVideoView}. */
	public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) { _playStateChangeListeners.remove(listener); }

	/** Gets the playing position of the underlying {@link MediaPlayer}. */
	public int getProgress() { return isPrepared() && _mediaPlayer != null? _mediaPlayer.getCurrentPosition() : _seekProgress; }

	/** Gets the data {@link Uri} of media loaded in this {@link CustomVideoView}'s {@link MediaPlayer}. */
	public Uri getDataUri() { return _dataUri; }

	/**
	 * Gets the displayed video size.
	 * @return The size set through {@link #setSize}, or {@link Dimension#NULL} if none was set.
	 * */
	public Dimension getDisplayedVideoSize() { return _size; }

	/** Gets the playing state of the underlying {@link MediaPlayer}. */
	public State getState() { return _state; }

	/** Gets the duration  of the underlying {@link MediaPlayer} loaded media. */
	public int getDuration() { 
		// The duration is cached so it stays readable after unprepare releases the player. It is 0
		// until the first prepared read.
		if (isPrepared()) {
			_videoDuration = _mediaPlayer.getDuration();	
		}
		
		return _videoDuration; 
	}

	/**
	 * Sets this {@link CustomVideoView}'s {@link MediaPlayer} {@link Uri} data source attribute.
	 * @param uri the {@link Uri} that represents the data source of the video content to be played.
	 * </p>Note: This does NOT load the data into this {@link CustomVideoView}'s {@link MediaPlayer}.
	 * <p>Calling {@link #play} or 		{@link #prepare} will prepare and begin playing the video data set here.
	 * <p>If {@link #play} or {@link #prepare} is never called, this will have no affect on this {@link CustomVideoView}'s {@link MediaPlayer}.
	 * @see {@link #play} and {@link #prepare}
	 */
	public void setDataUri(Uri uri)  { _dataUri = uri; }

	/**
	 * Sets this {@link CustomVideoView}'s displayed video size.
	 * @param size the {@link Dimension} that represents the displayed size of the video.
	 * */
	public void setSize(Dimension size) { _size = size; }

	/** Gets whether the underlying {@link MediaPlayer} is prepared, should be fully loaded and ready. */
	public boolean isPrepared() {
		// PAUSED counts as prepared.
		return _state != State.UNPREPARED && _state != State.PREPARING;
	}

	/** Gets whether the underlying {@link MediaPlayer} is playing, or yet to be playing in the event it is prepared after calling play(). */
	public boolean isPlaying() { return _state == State.PLAYING || _needsPlayOnPrepared.get(); }

	/** Allows listening to when a {@link MediaPlayer} is being created by this Custom Video View.
	 *  This {@link CustomVideoView} instance will be passed as a dispatch parameter. */
	Signal<CustomVideoView> getCreatingMediaPlayerSignal() { return _creatingMediaPlayerSignal; }

	private void sendProgressUpdate() {
		updateProgress();
		if(_state == State.PLAYING) {
			postDelayed(_progressUpdate, 300);
		}
	}

	private void updateProgress() {
		// getProgress reads the live position when prepared. Writing it back keeps _seekProgress
		// current for the next prepare.
		_seekProgress = getProgress();
		for(OnProgressListener listener : _progressListeners) {
			listener.onProgress(_seekProgress);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Ignores a preparation that finishes after unprepare or close reset the state.
		if(_state != State.UNPREPARED) {
			if(_mediaPlayer != mediaPlayer) {
			}
			boolean invalidate = false;
			// A screenshot left over at this point belongs to an earlier session. Once it is
			// dropped, the view needs a redraw.
			if(_screenshot != null) {
				invalidate = true;
				_screenshot.recycle();
				_screenshot = null;
			}

			// Restores the position saved by unprepare or seekTo. It is 0 on the first prepare.
			_mediaPlayer.seekTo(_seekProgress);
			post(_progressUpdate);

			if(invalidate) {
				// Toggling visibility forces the TextureView to redraw now that the screenshot is
				// gone.
				_textureView.setVisibility(View.INVISIBLE);
				_textureView.setVisibility(View.VISIBLE);
			}
			
			// TrackInfo is only available from API > 15; on older versions audio focus is always requested.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				// Determine whether the video has an audio track,
				// so that we don't request audio focus if we don't need to
				MediaPlayer.TrackInfo[] tracks = _mediaPlayer.getTrackInfo();
				// _shouldRequestAudioFocus is only ever set to true, never back to false.
				for(MediaPlayer.TrackInfo track : tracks) {
				    if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
						_shouldRequestAudioFocus = true;
						break;
				    }
				}
			} else {
				_shouldRequestAudioFocus = true; 
			}
			
			
			// READY is set before the listeners and play() run, because play() checks
			// isPrepared().
			setState(State.READY);
			for(OnReadyListener listener : _readyListeners) {
				listener.onReady();
			}
			// getAndSet clears the flag, so the play() below does not queue itself again.
			if(_needsPlayOnPrepared.getAndSet(false)) {
				play();
			}
			// The video size is known now, so layout runs again to fit the TextureView to the
			// video's aspect ratio.
			requestLayout();
		}
	}

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
		for(OnErrorListener listener : _errorListeners) {
			listener.onError(mp, what, extra);
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
		// After completion the player stays prepared. Moving from PLAYING to READY sends
		// Playing.NO to play-state listeners.
		if(isPrepared()) {
			setState(State.READY);
		}
		if(_textureView != null) {
			_textureView.setKeepScreenOn(false);
		}
		// Gives up audio focus now that playback has ended.
		pause();
		for(OnFinishedListener listener : _finishedListeners) {
			listener.onFinishedPlaying();
		}
    }

	@SuppressLint("NewApi")
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
		createMediaPlayer(surfaceTexture);
	}

	private void createMediaPlayer(SurfaceTexture surface)
	{
		try {
			// TextureView may never become "available" because it is no longer on screen.  So we need to check whether there is any reason to move forward.
			if ((_state != State.UNPREPARED) && (surface != null)) {
				// Listeners are told before the new player is assigned.
				_creatingMediaPlayerSignal.dispatch(this);

				_mediaPlayer = new MediaPlayer();
				_mediaPlayer.setOnCompletionListener(this);
				_mediaPlayer.setOnErrorListener(this);
				_mediaPlayer.setOnPreparedListener(this);
				_mediaPlayer.setDataSource(getContext(), _dataUri);

				// A Surface left from an earlier prepare is released before the texture is wrapped
				// again.
				if (_surface != null){
					_surface.release();
				}
				_surface = new Surface(surface);

				_mediaPlayer.setSurface(_surface);
				_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Returns at once. onPrepared or onError follows.
				_mediaPlayer.prepareAsync();
			}
		}
		catch (Exception e) {
			// Failures are logged and the partly built player is released. Error listeners are told
			// afterwards, as for MediaPlayer errors, since they may close this view while play() or
			// prepare() is still running.
			DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
			final MediaPlayer failedPlayer = _mediaPlayer;
			_mediaPlayer = null;
			setState(State.UNPREPARED);
			if (failedPlayer != null) {
				failedPlayer.release();
			}
			post(new Runnable() {
				@Override
				public void run() {
					onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}
			});
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
		if(_textureView != null) {
			// Below API 17, a size change is followed by the same visibility toggle used in
			// onPrepared, to force a redraw.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (_textureView.getVisibility() == View.VISIBLE) {
					_textureView.setVisibility(View.INVISIBLE);
					_textureView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Returning false means the TextureView does not release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The state is captured before unprepare resets it to UNPREPARED.
		State oldState = _state;
		unprepare();
		if(oldState == State.PLAYING) {
			// A video that was playing when detached resumes after reattach: onAttachedToWindow
			// prepares, then onPrepared plays.
			_needsPlayOnPrepared.set(true);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(_needsPlayOnPrepared.get()) {
			prepare();
		}
	}

	/** Sets the {@link State} of the {@link CustomVideoView}. */
	private void setState(State state) {
		// Listeners hear only about moves into or out of PLAYING. They are notified before _state
		// changes, so getState() still returns the old state inside the callback.
		if(_state != state) {
			if(state == State.PLAYING) { notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES); }
			else if(_state == State.PLAYING) { notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO); }
			_state = state;
		}
	}

	private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing isPlaying) {
		for(OnPlayStateChangeListener listener : _playStateChangeListeners) {
			listener.onPlayStateChange(isPlaying);
		}
	}

	/**
	 * Fits the video inside the measured area, keeping its aspect ratio. Example: a 1280x720 video
	 * in an 800x800 view gives ratios 0.625 and 1.11. The smaller one wins, so the result is
	 * 800x450. Returns null until both the view size and the video size are known.
	 */
	private Dimension getScaledVideoDimensions() {
		// The video size is read once, on the first prepared call, and cached.
		if (_videoDimensions== null && isPrepared()) {
			_videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
		}

		if (_videoDimensions != null) {
			float widthValue = getMeasuredWidth();
			float heightValue = getMeasuredHeight();

			if (widthValue > 0 && heightValue > 0) {
				float stretchToViewRatioWidth = widthValue / _videoDimensions.width;
				float stretchToViewRatioHeight = heightValue / _videoDimensions.height;
				float bestRatio = Math.min(stretchToViewRatioWidth, stretchToViewRatioHeight);
				int scaledWidth = Math.round(_videoDimensions.width * bestRatio);
				int scaledHeight = Math.round(_videoDimensions.height * bestRatio);

				return new Dimension(scaledWidth, scaledHeight);
			}
		}

		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int providedWidth = MeasureSpec.getSize(widthMeasureSpec);
		int providedHeight = MeasureSpec.getSize(heightMeasureSpec);

		// This view always takes the full size offered. Only the TextureView is shrunk to the
		// video's aspect ratio.
		setMeasuredDimension(providedWidth, providedHeight);

		if(_textureView != null) {
			Dimension scaledVideoDimensions = getScaledVideoDimensions();
			if (scaledVideoDimensions == null) {
				_textureView.measure(providedWidth, providedHeight);
			}
			else {
				_textureView.measure(scaledVideoDimensions.width, scaledVideoDimensions.height);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(_textureView != null) {
			Dimension scaledVideoDimensions = getScaledVideoDimensions();

			if (scaledVideoDimensions == null) {
				_textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
			}
			else {
				// Centers the video. For an 800x450 video in 800x800, the margins are 0 and 175.
				// The integer division runs before Math.round, so an odd leftover pixel is
				// dropped.
				int horizontalMargin = Math.round((getMeasuredWidth() - scaledVideoDimensions.width) / 2);
				int verticalMargin = Math.round((getMeasuredHeight() - scaledVideoDimensions.height) / 2);
				_textureView.layout(horizontalMargin, verticalMargin, scaledVideoDimensions.width + horizontalMargin, scaledVideoDimensions.height + verticalMargin);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Dangerous to recycle a bitmap when we are using it as a drawable.
		// Could appear anything onscreen depending on state of memory and whatever else.
		if(_screenshot != null) {
			// The snapshot is drawn over the children, in the same rectangle as the TextureView,
			// so it covers the video exactly.
			int providedWidth = getMeasuredWidth();
			int providedHeight = getMeasuredHeight();
			Dimension scaledVideoDimensions = getScaledVideoDimensions();

			if (scaledVideoDimensions == null) {
				_screenshotCanvasRect.set(0, 0, providedWidth, providedHeight);
			}
			else {
				int horizontalMargin = Math.round((providedWidth - scaledVideoDimensions.width) / 2);
				int verticalMargin = Math.round((providedHeight - scaledVideoDimensions.height) / 2);

				_screenshotCanvasRect.set(horizontalMargin, verticalMargin, scaledVideoDimensions.width + horizontalMargin, scaledVideoDimensions.height + verticalMargin);
			}

			canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
		}
	}

	private MediaPlayer _mediaPlayer = null;
	private Surface _surface = null;
	private TextureView _textureView = null;
	private Uri _dataUri = null;
	private Dimension _size = null;
	private State _state = null;
	private int _seekProgress = 0;
	private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
	private Dimension _videoDimensions = null; // Dimensions of the video being played.
	private int _videoDuration = 0;

	/**
	 * While this is non-null, it is drawn over the video. It is cleared when playback resumes,
	 * when a later prepare completes, or on close.
	 */
	private Bitmap _screenshot = null;
	private final Rect _screenshotCanvasRect = new Rect(0,0,0,0);  // rect representing the canvas we will draw the screenshot Bitmap in
	private Runnable _progressUpdate = new Runnable() { @Override public void run() { sendProgressUpdate(); } };
	private boolean _hasDeviceAudioFocus = false;
	private boolean _shouldRequestAudioFocus;
	private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
	private final AudioManager _audioManager;

	// Change listeners
	private final List<OnReadyListener> _readyListeners;
	private final List<OnFinishedListener> _finishedListeners;
	private final List<OnProgressListener> _progressListeners;
	private final List<OnErrorListener> _errorListeners;
	private final List<OnPlayStateChangeListener> _playStateChangeListeners;

	// Injected members
	@Inject MediaUtils _mediaUtils;
	@Inject SignalFactory _signalFactory;

	private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener =
			new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					switch (focusChange) {
						case AudioManager.AUDIOFOCUS_LOSS:
							DpsLog.d(DpsLogCategory.AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
							pause();
							break;
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
							pause();
							break;
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _dataUri);
							if (_mediaPlayer != null) {
								// Ducks to 20% volume. play() sets the volume back to full when it
								// requests focus again.
								_mediaPlayer.setVolume(0.2f, 0.2f);
							}
							break;
						case AudioManager.AUDIOFOCUS_GAIN:
							DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
							if (_mediaPlayer != null) {
								_mediaPlayer.setVolume(1.0f, 1.0f);
							}
							break;
						default:
							DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _dataUri);
							break;
					}
				}
			};
}
