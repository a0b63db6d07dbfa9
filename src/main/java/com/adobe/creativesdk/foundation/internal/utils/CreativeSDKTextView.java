package com.adobe.creativesdk.foundation.internal.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The Class CreativeSDKTextView.
 */
public class CreativeSDKTextView extends TextView {
    /**
     * Instantiates a new Adobe CreativeSDK  text view.
     *
     * @param context the context
     */
    public CreativeSDKTextView(Context context) {
        super(context);
    }

    /**
     * Instantiates a new Adobe CreativeSDK  text view.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public CreativeSDKTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new Adobe CreativeSDK  text view.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public CreativeSDKTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CreativeSDKTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /** The  font. */
    private static Typeface _csdkadobeCleanFont = null;


    /**
     * Sets the ellipsize.
     *
     * @param where the new ellipsize
     */
    public void setEllipsize(TextUtils.TruncateAt where) {
        super.setEllipsize(where);
    }

    /**
     * Sets the typeface.
     *
     * @param tf the tf
     * @param style the style
     */
    public void setTypeface(Typeface tf, int style) {
        // The two-argument form keeps the given typeface, so style-based calls bypass the Adobe
        // font override below.
        super.setTypeface(tf, style);
    }

    /**
     * Sets the type face.
     */
    public void setTypeface(Typeface tf) {
        // The requested typeface is discarded in favour of the shared Adobe font, which also
        // applies to the bold subclass.
        Typeface font = AdobeCSDKTypeFace.getTypeface(this.getContext());
        super.setTypeface(font);
    }
}
