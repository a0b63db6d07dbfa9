/*
 * Drawer layout that takes only its background color and opacity from the chrome style it is
 * registered with; the other style fields and the FontUtils argument are ignored.
 */
package com.adobe.dpspubs.inspire.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.adobe.dpspubs.inspire.utils.FontUtils;

public class ChromeDrawerContainer extends LinearLayout implements ChromeView {
    public ChromeDrawerContainer(Context context) {
        super(context);
    }

    public ChromeDrawerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if (ccsd != null) {
            if (ccsd.backgroundColor != null) {
                this.setBackgroundColor(ccsd.backgroundColor);
            }

            if (ccsd.backgroundOpacity != null) {
                // Opacity applies to the whole layout, so the drawer's children fade together with
                // its background.
                this.setAlpha(ccsd.backgroundOpacity);
            }
        }
    }
}
