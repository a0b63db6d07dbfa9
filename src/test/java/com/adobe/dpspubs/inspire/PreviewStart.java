/*
 * Starts the preview-flavour app, signs in and captures its project list. main records the account
 * in a system property before handing the class to JUnit, because the test runs in its own
 * Robolectric sandbox and can reach main's argument only through that JVM-wide property. The test
 * names that account to the auth manager before launching, so the sign-in tap signs in as it.
 */
package com.adobe.dpspubs.inspire;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.dpspubs.inspire.preflightview.PreflightDrawerActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The preview app's start: MainApplication in the preview flavour, its launcher (the project
 * list, PreflightDrawerActivity), which sends a signed-out user to the login screen; there it
 * taps "Sign in", and the sign-in stand-in signs in the account that main's argument names
 * (default: reviewer@example.com). Against the content server stand-in (unless
 * -Dstart.server=false) it runs until the project list settles, prints the visible text and writes
 * target/preview-start.png.
 */
@RunWith(PreviewAppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewStart {

    public static void main(String[] args) {
        // With no argument the default matches the test's own fallback, so running the test
        // directly or through main gives the same account.
        System.setProperty("preview.account", args.length > 0 ? args[0] : "reviewer" + "@example.com");
        AppRun.runStart(PreviewStart.class);
    }

    @Test
    public void start() throws Exception {
        if (!"false".equals(System.getProperty("start.server"))) {
            AppRun.startServer();
        }
        AdobeAuthManager.sharedAuthManager().nameAccount(System.getProperty("preview.account", "reviewer" + "@example.com"));
        ActivityController<PreflightDrawerActivity> projects = PreviewRun.launchAndSignIn();
        AppRun.show(projects.get(), new File("target/preview-start.png"));
        AppRun.stopServer();
    }
}
