/*
 * Launches a fresh app on the sample content and expects the usage-tracking alert to show its
 * title and message. It answers "do not allow" and checks that the answer is stored in
 * PreferencesService as FALSE and passed to the analytics library's Config as opt-out. It then
 * stops and restarts the activity and expects no new alert, with the opt-out still in place.
 */
package com.adobe.dpspubs.inspire.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The usage-tracking prompt at the first launch (the shipped settings ask for it); the answer is kept and not asked again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsOptInTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void theFirstLaunchAsksAndKeepsTheAnswer() throws Exception {
        Screen.freshProcess();
        AppRun.startServer();
        ActivityController<CollectionActivity> controller = AppRun.launch();
        CollectionActivity activity = controller.get();
        // The prompt is shown during launch, so the latest dialog Robolectric recorded should be
        // it.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        String shown = AppRun.visibleText(prompt.getWindow().getDecorView());
        assertTrue(shown, shown.contains(activity.getString(R.string.alert_enable_tracking_title)));
        assertTrue(shown, shown.contains(activity.getString(R.string.alert_enable_tracking)));

        // "do not allow" is kept and tells the analytics library
        AppRun.answerOptIn(false);
        PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
        // The stored answer is Boolean.FALSE, not null, so it counts as answered.
        assertEquals(Boolean.FALSE, preferences.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS));
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());

        // coming back to the app does not ask again
        ShadowAlertDialog.reset();
        controller.pause().stop();
        controller.restart().start().resume();
        // Leaves 500 ms for a prompt to appear if the resume were to show one.
        AppRun.runFor(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
    }
}
