/*
 * Opens SettingsActivity in Robolectric and checks by visible text which rows its list shows. It
 * then taps rows through performItemClick and checks the stored preferences, the analytics privacy
 * status, the push opt-in and the activity started for acknowledgements. The helpers find a row
 * only among the list's child views, so the list is first laid out tall enough to hold every row.
 */
package com.adobe.dpspubs.inspire.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.push.PushService;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings: the rows of SettingsActivity, the usage-tracking and push switches, and the acknowledgements screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsShowTheRowsAndAcknowledgementsOpenTheirScreen() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Laying the list out 2000 pixels tall gives every row a child view. A row with no view
        // could not be found by row().
        list.layout(0, 0, 320, 2000);
        List<String> rows = texts(list);
        for (int title : new int[] {R.string.pref_track_usage, R.string.pref_push_notification, R.string.pref_privacy_policy,
                R.string.pref_acknowledgement, R.string.pref_version}) {
            assertTrue(rows.toString(), rows.contains(activity.getString(title)));
        }
        // The version row shows the package's versionName, and storage location is not one of the
        // rows.
        assertTrue(rows.contains(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName));
        assertFalse(rows.contains(activity.getString(R.string.pref_storage_location)));

        // usage tracking and push: each tap on a row switches it, keeps the choice and tells the analytics library or the push service
        PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
        PushService push = MainApplication.getApplication().getApplicationGraph().get(PushService.class);
        // Two rounds of taps. Usage tracking starts off, so it goes on then off; push starts on,
        // so it goes off then on. Each round's checks depend on the state left by the previous
        // round.
        for (boolean on : new boolean[] {true, false}) {
            tap(list, activity.getString(R.string.pref_track_usage));
            assertEquals(on, preferences.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS));
            assertEquals(on ? MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT,
                    Config.getPrivacyStatus());
            // push is opted in by default, so its first tap opts out
            tap(list, activity.getString(R.string.pref_push_notification));
            assertEquals(!on, preferences.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
            assertEquals(!on, push.isUserOptedIn());
        }

        // acknowledgements
        View acknowledgement = row(list, activity.getString(R.string.pref_acknowledgement));
        // The position passed is the child index plus the first visible position, which gives the
        // adapter position.
        list.performItemClick(acknowledgement, list.indexOfChild(acknowledgement) + list.getFirstVisiblePosition(), 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AcknowledgementActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into a new AcknowledgementActivity. It must show text
        // starting with Acknowledgements that names OkHttp, start nothing further and have a
        // support action bar.
        AcknowledgementActivity acknowledgements = Robolectric.buildActivity(AcknowledgementActivity.class, started).setup().get();
        String text = ((TextView) acknowledgements.findViewById(R.id.text_view)).getText().toString();
        assertTrue(text, text.startsWith("Acknowledgements"));
        assertTrue(text.contains("OkHttp"));
        assertNull(shadowOf(acknowledgements).getNextStartedActivity());
        assertNotNull(acknowledgements.getSupportActionBar());
    }

    private static void tap(ListView list, String title) throws InterruptedException {
        View row = row(list, title);
        list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
        // Idles the main looper, sleeps so work on other threads can finish, then idles again for
        // whatever that work posted back.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first child with a visible text exactly equal to the title wins; List.contains
            // compares whole strings, not substrings.
            if (texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only a TextView's own visibility is checked, so the children of a hidden ViewGroup are
        // still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
