/*
 * Shows a toast styled by the customization's toast descriptor, or the platform's plain toast when
 * none exists. Each style field is applied only when present, so unset fields keep the text view's
 * defaults.
 */
package com.adobe.dpspubs.inspire.chrome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.dpspubs.inspire.R;

/**
 * Toast that supports Chrome Customization.
 * 
 */
public class ChromeToast {

	/**
	 * Default constructor.
	 */
	private ChromeToast() {
	}

	/**
	 * Like the Android Toast.makeText but also uses chrome style info.
	 * 
	 * @param context
	 *            Context
	 * @param text
	 *            Text to display
	 * @param duration
	 *            Display duration
	 * @param cc
	 *            Chrome customizations
	 */
	public static void show(Context context, String text, int duration,
			ChromeCustomization cc) {
		// A null customization or a missing toast descriptor falls through to the plain toast.
		if (cc != null) {
			ChromeStyleDescriptor ccsd = cc
					.getStyleDescriptorFor(ChromeViewType.TOAST_STYLE);
			if (ccsd != null) {
				LinearLayout layout = new LinearLayout(context);
				TextView toastView = new TextView(context);
				toastView.setText(text);
				toastView.setGravity(Gravity.CENTER_VERTICAL);
				if (ccsd.fontColor != null) {
					toastView.setTextColor((int) ccsd.fontColor);
				}
				if (ccsd.fontSize != null) {
					toastView.setTextSize((int) ccsd.fontSize);
				}
				if (ccsd.backgroundColor != null) {
					// The pill drawable is fetched only when a background color is set; a null
					// result keeps the default background.
					Drawable pillShape = cc.getCustomDrawable(
							ChromeViewType.TOAST_STYLE, R.drawable.pill, true);
					if (pillShape != null) {
						toastView.setBackground(pillShape);
					}
				}
				if (ccsd.backgroundOpacity != null) {
					// Alpha applies to the whole text view, fading the text along with its
					// background.
					toastView.setAlpha(ccsd.backgroundOpacity);
				}
				if (ccsd.fontFace != null) {
					toastView.setTypeface(cc.getFontUtils().getFontFace(
							ccsd.fontFace));
				}
				if (ccsd.fontSize != null) {
					toastView.setTextSize((int) ccsd.fontSize);
				}
				// These are raw pixels, not scaled for screen density.
				toastView.setPadding(20, 20, 20, 20);
				layout.addView(toastView);
				Toast customToast = new Toast(context);
				customToast.setView(layout);
				customToast.setDuration(duration);
				customToast.show();
				// Returning here keeps the plain toast below from also showing.
				return;
			}
		}

		Toast.makeText(context, text, duration).show();
	}
}
