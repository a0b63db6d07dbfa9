package com.adobe.creativesdk.foundation.internal.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Creative SDK text view that renders its text in bold.
 */
public class CreativeSDKBoldTextView extends CreativeSDKTextView {
    /**
     * Instantiates a new Adobe CreativeSDK  text view.
     *
     * @param context the context
     */
    public CreativeSDKBoldTextView(Context context) {
        super(context);
    }

    /**
     * Instantiates a new Adobe CreativeSDK  text view.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public CreativeSDKBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new Adobe CreativeSDK  text view.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public CreativeSDKBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CreativeSDKBoldTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Sets the text.
     *
     * @param text the text
     * @param type the type
     */
    public void setText(CharSequence text, TextView.BufferType type) {
        // Every set text, including plain strings, is wrapped in a span so the whole text renders
        // bold regardless of typeface.
        SpannableString s = new SpannableString(text == null ? "" : text);
        StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        // Inclusive at both ends so text later inserted at either boundary also picks up the bold
        // style.
        s.setSpan(styleSpan, 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Passing a spannable means getText returns a spanned copy rather than the original
        // string.
        super.setText(s, type);
    }
}
