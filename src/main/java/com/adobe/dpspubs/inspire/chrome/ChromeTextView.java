package com.adobe.dpspubs.inspire.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.utils.FontUtils;

/**
 * A TextView that can receive styles specified in a Chrome Customization
 * descriptor.
 * 
 */
public class ChromeTextView extends TextView implements ChromeView {

	/**
	 * Identifier for a regular text (default types)
	 */
	public static int TYPE_REGULAR = 1;

	/**
	 * Identifier for highlighted text
	 */
	public static int TYPE_HIGHLIGHT = 2;

	/**
	 * Identifier for hyperlink text
	 */
	public static int TYPE_HYPERLINK = 3;

	/**
	 * Current text type, regular by default
	 */
	private int _textType = TYPE_REGULAR;

	/**
	 * Constructor(Context)
	 * 
	 * @param context
	 *            Application context
	 */
	public ChromeTextView(Context context) {
		super(context);
	}

	/**
	 * Constructor(Context, AttributeSet)
	 * 
	 * @param context
	 *            Application context
	 * @param attrs
	 *            Attribute set
	 */
	public ChromeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor(Context, AttributeSet, int)
	 * 
	 * @param context
	 *            Application context
	 * @param attrs
	 *            Attribute set
	 * @param defStyle
	 *            Default style
	 */
	public ChromeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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
		// A null descriptor leaves every current color, typeface and size untouched; each field is
		// applied only when present.
		if (ccsd != null) {
			// The branch depends on the text type at call time, so setTextType must be called
			// before this method for the change to take effect.
			if (_textType == TYPE_HIGHLIGHT) {
				if (ccsd.fontColorHighlighted != null) {
					setTextColor((int) ccsd.fontColorHighlighted);
				}
				if (ccsd.fontFaceHighlighted != null) {
					setTypeface(fontUtils.getFontFace(ccsd.fontFaceHighlighted));
				}
			} else if (_textType == TYPE_HYPERLINK) {
				if (ccsd.hyperlinkFontColor != null) {
					setTextColor((int) ccsd.hyperlinkFontColor);
				}
				if (ccsd.hyperlinkFontFace != null) {
					setTypeface(fontUtils.getFontFace(ccsd.hyperlinkFontFace));
				}
			} else {
				if (ccsd.fontColor != null) {
					setTextColor((int) ccsd.fontColor);
				}
				if (ccsd.fontFace != null) {
					setTypeface(fontUtils.getFontFace(ccsd.fontFace));
				}
			}
			// Size applies to every text type, unlike color and typeface, which each type takes
			// from its own fields.
			if (ccsd.fontSize != null) {
				// The size is cast to int, so a fractional value such as 14.5 is applied as 14 in
				// the default unit.
				setTextSize((int) ccsd.fontSize);
			}
		}
	}

	/**
	 * Set the text type.
	 * 
	 * @param textType
	 *            Text type
	 */
	public void setTextType(int textType) {
		// Changing the type does not restyle the view; setCustomStyle has to be called again.
		_textType = textType;
	}
}
