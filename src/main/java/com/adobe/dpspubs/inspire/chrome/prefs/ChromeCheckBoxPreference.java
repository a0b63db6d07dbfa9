package com.adobe.dpspubs.inspire.chrome.prefs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeView;
import com.adobe.dpspubs.inspire.utils.FontUtils;

/**
 * A CheckBoxPreference that can receive styles specified in a Chrome
 * Customization descriptor.
 * 
 */
public class ChromeCheckBoxPreference extends CheckBoxPreference implements
		ChromeView {

	/**
	 * Chrome Customization descriptor.
	 */
	private ChromeStyleDescriptor _ccsd;

	/**
	 * Font utilities.
	 */
	private FontUtils _fontUtils;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 * @param attrs
	 *            Attribute set
	 * @param defStyleAttr
	 *            Default style attribute
	 */
	public ChromeCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 * @param attrs
	 *            Attribute set
	 */
	public ChromeCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 */
	public ChromeCheckBoxPreference(Context context) {
		super(context);
	}

	/**
	 * Set custom style.
	 * 
	 * @param ccsd
	 *            Chrome Style descriptor
	 * @param fontUtils
	 *            Font utilities
	 */
	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
		// Only stored here; styling runs in onBindView, so it reaches the rows when they are next
		// bound.
		_ccsd = ccsd;
		_fontUtils = fontUtils;
	}

	/**
	 * Called when the {@link View} for this {@link Preference} is created.
	 * 
	 * @param view
	 *            The {@link View} that shows this {@link Preference}.
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// super.onBindView runs first so these values override the ones the platform applies to
		// title and summary.
		if (_ccsd != null) {
			TextView title = (TextView) view.findViewById(android.R.id.title);
			TextView summary = (TextView) view
					.findViewById(android.R.id.summary);
			if (_ccsd.fontColor != null) {
				title.setTextColor((int) _ccsd.fontColor);
				summary.setTextColor((int) _ccsd.fontColor);
			}

			if (_ccsd.fontFace != null) {
				title.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
				summary.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
			}

			if (_ccsd.fontSize != null) {
				title.setTextSize((int) _ccsd.fontSize);
				summary.setTextSize((int) _ccsd.fontSize);
			}

			// This cast requires the layout to supply an AppCompatCheckBox under
			// android.R.id.checkbox.
			AppCompatCheckBox checkbox = (AppCompatCheckBox) view
					.findViewById(android.R.id.checkbox);
			if (_ccsd.secondaryColor != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Both checked and unchecked states get the same color, so the tint does not
					// change when the box is toggled.
					int states[][] = {
							{ -android.R.attr.state_checked },
							{ android.R.attr.state_checked } };
					int colors[] = { _ccsd.secondaryColor, _ccsd.secondaryColor };
					ColorStateList stateList = new ColorStateList(states,
							colors);
					checkbox.setButtonTintList(stateList);
				} else {
					// Before Lollipop the button drawable is replaced by a flat color block, so
					// the check mark graphic is no longer drawn.
					checkbox.setButtonDrawable(new ColorDrawable(
							_ccsd.secondaryColor));
				}
			}

			if (_ccsd.secondaryOpacity != null) {
				// Opacity is applied to the checkbox alone, not to the title or summary.
				checkbox.setAlpha(_ccsd.secondaryOpacity);
			}
		}
	}
}
