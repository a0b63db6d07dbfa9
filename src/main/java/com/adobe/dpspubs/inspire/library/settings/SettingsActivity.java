/*
 * Builds the settings screen in onCreate. It shows an up button and a title, and tints the action
 * bar and window backgrounds when the chrome customization gives a color. It also applies the
 * device orientation setting and adds the preferences fragment on first creation only.
 */
package com.adobe.dpspubs.inspire.library.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.DpsActivity;

import javax.inject.Inject;

/**
 * The settings screen: hosts the {@link SettingsFragment} (R.xml.preferences) under an action bar whose up button
 * returns to the previous screen.
 */
public class SettingsActivity extends DpsActivity {

    @Inject DeviceUtils _deviceUtils;
    @Inject ChromeCustomization _chromeCustomization;

    public SettingsActivity() {
        // Injected in the constructor so both fields are set before onCreate uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // The action bar is null when the theme provides none. Then the up button, title and bar
        // color are all skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_settings);

            ChromeStyleDescriptor csd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
            // A missing descriptor or color keeps the theme's default background.
            if (csd != null && csd.backgroundColor != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(csd.backgroundColor));
            }
        }

        _deviceUtils.setOrientation(this);

        ChromeStyleDescriptor settingsCsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
        if (settingsCsd != null && settingsCsd.backgroundColor != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(settingsCsd.backgroundColor));
        }

        // The fragment is restored with the activity's state after a configuration change.
        if (savedInstanceState == null) {
            // Placed directly into the window's content view, so no layout file is needed.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like back, so it returns to whichever screen opened settings.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
