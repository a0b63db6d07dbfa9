package com.adobe.dpspubs.inspire.chrome.prefs;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeView;
import com.adobe.dpspubs.inspire.utils.FontUtils;

/**
 * A PreferenceCategory that can receive styles specified in a Chrome
 * Customization descriptor.
 * 
 */
public class ChromePreferenceCategory extends PreferenceCategory implements
		ChromeView {

	/**
	 * Chrome customization descrptor.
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
	public ChromePreferenceCategory(Context context, AttributeSet attrs,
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
	public ChromePreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 */
	public ChromePreferenceCategory(Context context) {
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
		// Only stored here; the style is applied in onBindView on the next bind.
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
		// super.onBindView runs first so the styling below is not overwritten.
		super.onBindView(view);
		if (_ccsd != null) {
			// Categories style only their title, and use the highlighted color and typeface rather
			// than the regular ones.
			TextView title = (TextView) view.findViewById(android.R.id.title);
			if (_ccsd.fontColorHighlighted != null) {
				title.setTextColor((int) _ccsd.fontColorHighlighted);
			}

			if (_ccsd.fontFaceHighlighted != null) {
				title.setTypeface(_fontUtils
						.getFontFace(_ccsd.fontFaceHighlighted));
			}

			if (_ccsd.fontSize != null) {
				// Size comes from the regular fontSize field, cast to int, since there is no
				// highlighted size.
				title.setTextSize((int) _ccsd.fontSize);
			}
		}
	}
}
