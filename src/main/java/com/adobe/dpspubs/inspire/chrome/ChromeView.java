package com.adobe.dpspubs.inspire.chrome;

import com.adobe.dpspubs.inspire.utils.FontUtils;

/**
 * This interface is used to track views that are chrome customized so that we
 * can adjust them dynamically.
 * 
 */
public interface ChromeView {

	/**
	 * Set custom style.
	 * 
	 * @param ccsd
	 *            Chrome Style descriptor
	 * @param fontUtils
	 *            Font utilities
	 */
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils);
}
