package com.adobe.dpspubs.inspire.content.overlays;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.adobe.dpspubs.inspire.utils.DeviceUtils;

import javax.inject.Inject;

/**
 * Video controls that also show or hide the system bars when in immersive or multi-window mode.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls {
	/**
	 * The context must be an Activity, because both casts below depend on it.
	 */
	public FullscreenCustomVideoControls(Context context, AttributeSet attr) {
		super(context, attr);

		// Hold on to these flags to determine how to tweak the System UI based on visibility (the visibility of the fullscreen key is one of them).
		_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled((Activity)context);
		// isInMultiWindowMode exists only from API 24.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			_isInMultiWindowMode = ((Activity)context).isInMultiWindowMode();
		} else {
			// If the build version is lower than 24, then multi window mode is not supported by these devices!
			_isInMultiWindowMode = false;
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	public void setVisibility(final int newVisibility) {
		// Invoke the parent implementation.
		super.setVisibility(newVisibility);

		// Both flags are read once, at construction. A later change of mode is not picked up.
		if ((_isInMultiWindowMode || _immersiveModeEnabled) && _videoView != null) {
			// Show the system bars while the controls are visible, hide them otherwise.
			if (newVisibility == View.VISIBLE) {
				// While the controls are visible, the layout stays fullscreen but the system bars
				// are shown.
				_videoView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

			} else {
				// While the controls are hidden, the status and navigation bars are hidden.
				// IMMERSIVE keeps them hidden during touches until the user swipes them back.
				_videoView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_IMMERSIVE
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}
	}

	private final boolean _immersiveModeEnabled;
	private final boolean _isInMultiWindowMode;

	// Injected members
	@Inject DeviceUtils _deviceUtils;
}
