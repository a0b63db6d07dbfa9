/*
 * Inflates a horizontal row of video controls and ties it to one CustomVideoView, which is set
 * after construction. The video drives the row: progress moves the seek bar, play state changes
 * swap the toggle icon, and readiness sets the seek bar maximum to the duration. The user changes
 * the video directly only through the seek bar; the toggle and full screen buttons just dispatch
 * signals for other code to act on. A posted runnable hides the row three seconds after the hide
 * timer is enabled, and dragging the seek bar holds the timer off.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.content.delegates.IPlayable;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * The controls of a video: a play/pause button, a seek bar and a full screen button. The buttons
 * report through signals; the seek bar follows the video and seeks it. The controls can hide
 * themselves a few seconds after the last touch.
 */
public class CustomVideoControls extends LinearLayout implements CustomVideoView.OnProgressListener,
        CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Whether the video plays full screen, which the full screen button then leaves.
     */
    public enum FullscreenState {
        YES,
        NO
    }

    /**
     * Delay in milliseconds before _hideRunnable makes the row invisible.
     */
    private static final int HIDE_DELAY_MS = 3000;

    protected CustomVideoView _videoView = null;

    private final ImageButton _togglePlayButton;
    private final SeekBar _seekBar;
    private final ImageButton _fullscreenButton;
    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

    private final Runnable _hideRunnable = new Runnable() {
        @Override
        public void run() {
            // INVISIBLE keeps the row's space in the layout, unlike GONE.
            setVisibility(View.INVISIBLE);
        }
    };

    // Injected members
    @Inject SignalFactory _signalFactory;
    @Inject ViewFactory _viewFactory;

    public CustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection must come before the signals are created, since _signalFactory is null until
        // then.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        setOrientation(HORIZONTAL);
        // The layout must be inflated into this view before findViewById can find the three
        // children below.
        _viewFactory.inflateVideoControls(context, this);

        _togglePlayButton = (ImageButton) findViewById(R.id.videoTogglePlayButton);
        _seekBar = (SeekBar) findViewById(R.id.videoSeekBar);
        _fullscreenButton = (ImageButton) findViewById(R.id.videoFullscreenButton);

        _togglePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the opposite of the current state; with no video set yet it always asks
                // for PLAYING.
                final boolean playing = _videoView != null && _videoView.isPlaying();
                _togglePlayClickedSignal.dispatch(playing ? IPlayable.PlayState.PAUSED : IPlayable.PlayState.PLAYING);
            }
        });
        _fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fullscreenClickedSignal.dispatch(null);
            }
        });
        _seekBar.setOnSeekBarChangeListener(this);
        // The row starts with the enter full screen icon.
        setFullscreenState(FullscreenState.NO);
    }

    /**
     * The video these controls follow and seek.
     */
    public void setCustomVideoView(CustomVideoView videoView) {
        // Until this is called, seek bar drags do nothing and the toggle always requests PLAYING.
        // The maximum read here is read again in onReady.
        _videoView = videoView;
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);
        _videoView.addOnReadyListener(this);
        _seekBar.setMax(_videoView.getDuration());
        showPlaying(_videoView.isPlaying());
    }

    /**
     * Dispatched with the state the user asked for: PLAYING or PAUSED.
     */
    public Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    public Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    public void setFullscreenState(FullscreenState state) {
        _fullscreenButton.setImageResource(state == FullscreenState.YES
                ? R.drawable.video_exit_fullscreen : R.drawable.video_enter_fullscreen);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    public void setSeekBarProgress(int progress) {
        _seekBar.setProgress(progress);
    }

    /**
     * While enabled, the controls hide after a few seconds; enabling again restarts the delay.
     */
    public void setHideTimerEnabled(boolean enabled) {
        // A pending hide is always cancelled first, so enabling twice gives a single hide, three
        // seconds after the last call.
        removeCallbacks(_hideRunnable);
        if (enabled) {
            postDelayed(_hideRunnable, HIDE_DELAY_MS);
        }
    }

    private void showPlaying(boolean playing) {
        _togglePlayButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    @Override
    public void onProgress(int progress) {
        _seekBar.setProgress(progress);
    }

    @Override
    public void onPlayStateChange(Playing isPlaying) {
        showPlaying(isPlaying == Playing.YES);
    }

    @Override
    public void onReady() {
        _seekBar.setMax(_videoView.getDuration());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the video. Progress set by onProgress or setSeekBarProgress arrives
        // with fromUser false and does not seek again. The current playing flag is passed along
        // with the position.
        if (fromUser && _videoView != null) {
            _videoView.seekTo(progress, _videoView.isPlaying());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Keeps the row visible for the whole drag; onStopTrackingTouch restarts the delay from
        // the moment of release.
        setHideTimerEnabled(false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        setHideTimerEnabled(true);
    }
}
