package com.adobe.dpspubs.inspire.chrome.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeView;
import com.adobe.dpspubs.inspire.utils.FontUtils;

/**
 * A Preference that can receive styles specified in a Chrome Customization
 * descriptor.
 * 
 */
public class ChromePreference extends Preference implements ChromeView {

	/**
	 * Chrome customization descrptor.
	 */
	private ChromeStyleDescriptor mCcsd;

	/**
	 * Font Utilities
	 */
	private FontUtils mFontUtils;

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
	public ChromePreference(Context context, AttributeSet attrs, int defStyleAttr) {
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
	public ChromePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 */
	public ChromePreference(Context context) {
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
		// Only stored here; the style is applied in onBindView when the row is next bound.
		mCcsd = ccsd;
		mFontUtils = fontUtils;
	}

	/**
	 * Called when the {@link View} for this {@link Preference} is created.
	 * 
	 * @param view
	 *            The {@link View} that shows this {@link Preference}.
	 */
	@Override
	protected void onBindView(View view) {
		// super.onBindView must run first; otherwise the platform binding could reset the text
		// styling set below.
		super.onBindView(view);
		if (mCcsd != null) {
			// Title and summary receive the same font settings.
			TextView title = (TextView) view.findViewById(android.R.id.title);
			TextView summary = (TextView) view
					.findViewById(android.R.id.summary);
			if (mCcsd.fontColor != null) {
				title.setTextColor((int) mCcsd.fontColor);
				summary.setTextColor((int) mCcsd.fontColor);
			}
			if (mCcsd.fontFace != null) {
				title.setTypeface(mFontUtils.getFontFace(mCcsd.fontFace));
				summary.setTypeface(mFontUtils.getFontFace(mCcsd.fontFace));
			}
			if (mCcsd.fontSize != null) {
				title.setTextSize((int) mCcsd.fontSize);
				// A fractional size is cast to int before it is applied, so 12.9 becomes 12.
				summary.setTextSize((int) mCcsd.fontSize);
			}
		}
	}
}
