package com.adobe.creativesdk.foundation.internal.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

public class CreativeSDKButton extends Button {

    /**
     * This field is never read; the font cache lives in AdobeCSDKTypeFace.
     */
    private static Typeface _csdkadobeCleanFont = null;
	/**
	 * Instantiates a new Creative SDK Button using typeface
	 *
	 * @param context the context
	 */
	public CreativeSDKButton(Context context) {
        super(context);
    }

	/**
	 * Instantiates a new Creative SDK Button using typeface
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public CreativeSDKButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * Instantiates a new Creative SDK Button using typeface
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public CreativeSDKButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	/**
	 * Sets the ellipsize.
	 *
	 * @param where the new ellipsize
	 */
	public void setEllipsize(TextUtils.TruncateAt where) {
		super.setEllipsize(where);
	}

	/**
	 * The argument is ignored; the shared Adobe font always replaces any requested typeface,
	 * including ones set from XML or styles.
	 */
	public void setTypeface(Typeface tf){
        Typeface _adobefont = AdobeCSDKTypeFace.getTypeface(this.getContext());
        super.setTypeface(_adobefont);
    }
}
