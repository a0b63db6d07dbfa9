/*
 * Launches the viewer app under Robolectric from a plain main method, optionally starts the local
 * content server first, then shows the settled launch screen as text and a PNG and stops the
 * server. JUnit drives the test method, and main only forwards the class to AppRun.runStart.
 */
package com.adobe.dpspubs.inspire;

import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: MainApplication, then CollectionActivity from the launcher intent, against
 * the content server stand-in (unless -Dstart.server=false), run until the screen settles; it
 * prints the visible text and writes target/start.png, the first launch's analytics opt-in prompt
 * included. Robolectric only runs under a JUnit runner, so main hands this class to JUnit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        AppRun.runStart(AppStart.class);
    }

    @Test
    public void start() throws Exception {
        // Any value other than the exact string false starts the server, an unset property
        // included.
        if (!"false".equals(System.getProperty("start.server"))) {
            AppRun.startServer();
        }
        ActivityController<CollectionActivity> controller = AppRun.launch();
        AppRun.show(controller.get(), new File("target/start.png"));
        AppRun.stopServer();
    }
}
