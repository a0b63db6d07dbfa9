/*
 * Shows the acknowledgement text from a raw HTML resource in a scrolling text view, on a settings
 * screen styled through chrome customization. The constructor pulls DeviceUtils,
 * ChromeCustomization and FontUtils from the application graph so that onCreate can use them.
 * onCreate styles the action bar, status bar and window background from the navigation bar, status
 * bar and settings style descriptors. When no navigation bar style exists, it falls back to a
 * plain title. The HTML is then read, converted to a Spanned and set on the text view, and any
 * failure there is only logged.
 */
package com.adobe.dpspubs.inspire.library.settings;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeTextView;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.FontUtils;

import java.io.InputStream;

import javax.inject.Inject;

/**
 * Activity to display acknowledgement saved as HTML file. The HTML file resides in res/raw
 * part of Android resources and is shown as formatted text (bolding, italics,
 * underlines etc) in a text view.
 */
public class AcknowledgementActivity extends DpsActivity {

    /* Device utils */
    @Inject DeviceUtils _deviceUtils;

    /* Chrome customization object that keeps ready reference to all chrome areas */
    @Inject ChromeCustomization _chromeCustomization;

    /* Font utils for styling */
    @Inject FontUtils _fontUtils;

    /**
     * Injection happens in the constructor, so the fields are already set before any lifecycle
     * callback such as onCreate runs.
     */
    public AcknowledgementActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acknowledgement);

        ActionBar actionBar = getSupportActionBar();
        // Requires the theme to supply a support action bar, because the result is used without a
        // null check.
        actionBar.setDisplayHomeAsUpEnabled(true);

        ChromeStyleDescriptor csd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        if (csd != null) {
            // With a navigation bar style present, the built-in title is hidden and replaced by a
            // ChromeTextView styled from the same descriptor.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            if (csd.backgroundColor != null) {
                // backgroundColor is a reference value that may be null, which is why it is
                // checked before being unboxed into the ColorDrawable.
                Drawable originalDrawable = new ColorDrawable(csd.backgroundColor);
                actionBar.setBackgroundDrawable(originalDrawable);
            }

            ChromeTextView titleView = new ChromeTextView(getBaseContext());
            titleView.setText(R.string.acknowledgements);
            titleView.setCustomStyle(csd, _fontUtils);

            actionBar.setCustomView(titleView);

            // Derives the back arrow from the white default drawable for the navigation bar style.
            // When null comes back, the default up indicator stays.
            Drawable backArrow = _chromeCustomization.getCustomDrawable(ChromeViewType.NAVIGATION_BAR_STYLE,
                    R.drawable.ic_action_back_white, false);
            if (backArrow != null) {
                actionBar.setHomeAsUpIndicator(backArrow);
            }

            // Set status bar color from the status bar style if available
            ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
            if (statusBarStyleDescriptor != null && statusBarStyleDescriptor.backgroundColor != null) {
                final Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // setStatusBarColor exists only from API 21, so older devices get just the window
                // flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
                }
            }

        }
        else {
            // if chrome customization is not available
            actionBar.setTitle(R.string.acknowledgements);
        }

        // Set device orientation
        _deviceUtils.setOrientation(this);

        // Apply the settings background color to the window.
        ChromeStyleDescriptor app_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
        // Runs whether or not a navigation bar style exists, so the settings background applies in
        // both branches.
        if (app_ccsd != null && app_ccsd.backgroundColor != null) {
            Drawable originalDrawable = new ColorDrawable(app_ccsd.backgroundColor);
            Window window = getWindow();
            window.setBackgroundDrawable(originalDrawable);
        }

        try {
            ChromeTextView textView = (ChromeTextView) this.findViewById(R.id.text_view);
            // Makes the text view itself scroll through long acknowledgement content.
            textView.setMovementMethod(new ScrollingMovementMethod());

            // register with chrome customization
            _chromeCustomization.registerViews(ChromeViewType.SETTINGS, textView);

            // read the raw resource before rendering
            Resources res = getResources();
            InputStream is = res.openRawResource(R.raw.acknowledgement);
            // Sizes the buffer from available() and reads once, taking that as the whole file. The
            // bytes are then decoded with the platform default charset.
            byte[] data = new byte[is.available()];
            is.read(data);
            String text = new String(data);
            Spanned result;
            // From API 24 the flags overload is used, where 0 is the legacy mode. Older versions
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(text, 0);
            } else {
                result = Html.fromHtml(text);
            }

            textView.setText(result);

        }
        catch (Exception ex) {
            // Any failure, such as a missing or differently typed view or an unreadable resource,
            // leaves the text unset and only logs a message, without the exception.
            DpsLog.e(DpsLogCategory.ACTIVITY, "Failed to display acknowledgement.");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home-as-up behaves like back, but the super call still runs and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
