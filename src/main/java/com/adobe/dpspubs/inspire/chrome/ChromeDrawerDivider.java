/*
 * Divider line in the drawer that a chrome style either hides or colors with its secondary color
 * and opacity.
 */
package com.adobe.dpspubs.inspire.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.adobe.dpspubs.inspire.utils.FontUtils;

public class ChromeDrawerDivider extends View implements ChromeView {
    public ChromeDrawerDivider(Context context) {
        super(context);
    }

    public ChromeDrawerDivider(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if (ccsd != null) {
            // A bar style of 0 hides the divider but keeps its space in the layout, and the
            // secondary color is then not used.
            if (ccsd.barStyle != null && ccsd.barStyle == 0) {
                this.setVisibility(View.INVISIBLE);
            }
            else if (ccsd.secondaryColor != null) {
                this.setBackgroundColor(ccsd.secondaryColor);
                if (ccsd.secondaryOpacity != null){
                    // The secondary opacity is applied only when a secondary color is also set.
                    this.setAlpha(ccsd.secondaryOpacity);
                }
            }
        }
    }
}
