package com.adobe.dpspubs.inspire.chrome;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.utils.FontUtils;

/**
 * Custom view for items that occur in the drawer list.
 * 
 */
public class DrawerMenuItemView extends TextView implements ChromeView {

	/**
	 * Chrome customization descriptor.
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
	 *            Application Context
	 */
	public DrawerMenuItemView(Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application Context
	 * @param attrs
	 *            Attribute set
	 */
	public DrawerMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application Context
	 * @param attrs
	 *            Attribute set
	 * @param defStyle
	 *            Default style
	 */
	public DrawerMenuItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Initialize
	 * 
	 * @param context
	 *            Application context
	 * @param attrs
	 *            Set of attributes
	 */
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs,
					R.styleable.DrawerMenuItemView);
			// The typed array is recycled at once, so no attribute from it is read.
			array.recycle();
		}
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
		// The descriptor is stored even when null, so the select and deselect methods fall back to
		// the default color.
		_ccsd = ccsd;
		_fontUtils = fontUtils;
		if (ccsd != null) {
			if (ccsd.fontColor != null) {
				setTextColor((int) ccsd.fontColor);
			}
			if (ccsd.fontFace != null) {
				setTypeface(_fontUtils.getFontFace(ccsd.fontFace));
			}
			if (ccsd.backgroundOpacity != null) {
				// Alpha here affects the whole item, text and background together.
				setAlpha(ccsd.backgroundOpacity);
			}
			if (_ccsd.fontSize != null) {
				setTextSize((int) _ccsd.fontSize);
			}
		}
	}

	/**
	 * Set selected state for drawer item.
	 * 
	 * @param defaultColor Default color
	 */
	public void setSelectedWithDefault(int defaultColor) {
		// The selected state takes its background from primaryColor; the deselected state takes it
		// from backgroundColor.
		if (_ccsd != null) {
			if (_ccsd.primaryColor != null) {
				setBackgroundColor(_ccsd.primaryColor);
			} else {
				setBackgroundColor(defaultColor);
			}

			if (_ccsd.fontColorHighlighted != null) {
				setTextColor((int) _ccsd.fontColorHighlighted);
			}

			if (_ccsd.fontOpacityHighlighted != null) {
				// The highlighted opacity replaces the item alpha, and setDeselectedWithDefault
				// sets it back only when backgroundOpacity is present.
				setAlpha(_ccsd.fontOpacityHighlighted);
			}

			if (_ccsd.fontFaceHighlighted != null) {
				setTypeface(_fontUtils.getFontFace(_ccsd.fontFaceHighlighted));
			}
		} else {
			// Without a descriptor only the background changes, and text color and typeface stay
			// as they are.
			setBackgroundColor(defaultColor);
		}
	}

	/**
	 * Set deselected state for drawer item.
	 * 
	 * @param defaultColor Default color
	 */
	public void setDeselectedWithDefault(int defaultColor) {
		if (_ccsd != null) {
			if (_ccsd.backgroundColor != null) {
				setBackgroundColor(_ccsd.backgroundColor);
			} else {
				setBackgroundColor(defaultColor);
			}

			if (_ccsd.fontColor != null) {
				setTextColor((int) _ccsd.fontColor);
			}

			if (_ccsd.backgroundOpacity != null) {
				setAlpha(_ccsd.backgroundOpacity);
			}

			if (_ccsd.fontFace != null) {
				setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
			}
		} else {
			setBackgroundColor(defaultColor);
		}
	}
}
