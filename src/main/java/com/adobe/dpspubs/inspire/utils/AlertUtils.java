/*
 * Supplies dialogs styled like the settings screen, built on whichever activity the application
 * reports as current. createAlertBuilder reads that activity, fetches the SETTINGS style
 * descriptor and the font helper, and wraps them in a ChromeAlertDialog, or logs and returns null
 * when there is no activity.
 */
package com.adobe.dpspubs.inspire.utils;

import android.app.Activity;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.chrome.ChromeAlertDialog;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {

    @Inject
    public AlertUtils() {
    }

    @Inject
    PreferencesService _preferencesService;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    ChromeCustomization _chromeCustomization;

    @Inject
    FontUtils _fontUtils;

    /**
     * Creates a dialog builder on the current activity.
     * @return an alert dialog with the settings style, or null if there is no current activity
     */
    public ChromeAlertDialog createAlertBuilder() {
        ChromeAlertDialog builder = null;

        Activity currentActivity = MainApplication.getCurrentActivity();

        // With no activity there is no window to attach a dialog to, so callers must handle the
        // null result.
        if(currentActivity != null) {
            // The settings style is used for every dialog this method builds, whatever screen is
            // showing.
            ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS); // use the settings style

            builder = new ChromeAlertDialog(MainApplication.getCurrentActivity(), ccsd, _fontUtils);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }

        return builder;
    }

}
