/*
 * Starts the preview app's launcher activity, then follows each activity it asks to start by
 * building that activity from the recorded intent. launch must come first. launchAndSignIn chains
 * launch with three calls to next, and each of those drains the intents started since the previous
 * call and keeps only the last. Every screen it opens runs through AppRun.settle, within a time
 * limit, before it is returned.
 */
package com.adobe.dpspubs.inspire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.adobe.dpspubs.inspire.preflightview.PreflightDrawerActivity;
import com.adobe.dpspubs.inspire.preflightview.PreflightLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the preview app (under PreviewAppRunner) as a launcher tap does, and follows the screens it
 * opens: shared by the preview start (PreviewStart) and the preview app's tests.
 */
public final class PreviewRun {

    private PreviewRun() {
    }

    /** The preview app's launcher intent: MAIN / LAUNCHER to its project list. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(MainApplication.getAppContext(), PreflightDrawerActivity.class.getName());
    }

    /**
     * Starts the preview app from its launcher. The device gets the Android ID every device has
     * (Robolectric leaves it unset), which the preview app gives as its device id.
     */
    public static ActivityController<PreflightDrawerActivity> launch() {
        // Written before buildActivity, so the ID is already in place when setup runs the
        // activity's create, start and resume.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11");
        ActivityController<PreflightDrawerActivity> controller = Robolectric.buildActivity(PreflightDrawerActivity.class, launcherIntent()).setup();
        AppRun.settle(controller.get(), 5000);
        return controller;
    }

    /**
     * Starts the preview app and signs in through its login screen, with the account named to the
     * sign-in stand-in; returns the project list the app then shows.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<PreflightDrawerActivity> launchAndSignIn() throws ClassNotFoundException {
        launch();
        // next returns null if the project list asked for no screen, and login.get() then throws.
        ActivityController<Activity> login = next(5000);
        ((PreflightLoginActivity) login.get()).findViewById(R.id.button_sign_in).performClick();
        next(2000);
        // The cast goes through a wildcard because ActivityController<Activity> cannot be cast
        // straight to ActivityController<PreflightDrawerActivity>.
        return (ActivityController<PreflightDrawerActivity>) (ActivityController<?>) next(15000);
    }

    /**
     * Opens the screen the app asked for last (startActivity), as the system would, and runs it
     * until it settles; null when the app asked for none since the last call.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> next(long maxMillis) throws ClassNotFoundException {
        Intent intent = null;
        // getNextStartedActivity removes each intent as it returns it, so the loop empties the
        // queue and keeps only the newest request; older ones are discarded.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = started;
        }
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(activityClass, intent).setup();
        AppRun.settle(controller.get(), maxMillis);
        return controller;
    }
}
