package com.adobe.dpspubs.inspire.chrome.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeView;
import com.adobe.dpspubs.inspire.utils.FontUtils;

/**
 * A ListPreference that can receive styles specified in a Chrome Customization
 * descriptor.
 * 
 */
public class ChromeListPreference extends ListPreference implements ChromeView {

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
	 */
	public ChromeListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 */
	public ChromeListPreference(Context context) {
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
		// Only stored here; the style is applied in onBindView, so it takes effect on the next
		// bind.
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
		// super.onBindView runs first so these settings are not overwritten by the default
		// binding.
		super.onBindView(view);
		if (mCcsd != null) {
			// Both the title and the summary take the same color, typeface and size; the two are
			// not styled separately.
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
				// The size is cast to int, so 15.5 becomes 15.
				summary.setTextSize((int) mCcsd.fontSize);
			}
		}
	}
}
