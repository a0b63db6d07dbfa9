package com.adobe.dpspubs.inspire;

import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: MainApplication, then CollectionActivity from the launcher intent, against
 * the content server stand-in (unless -Dstart.server=false), run until the screen settles; it
 * prints the visible text and writes target/start.png. Robolectric only runs under a JUnit
 * runner, so main hands this class to JUnit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppStart.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon main thread running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        if (!"false".equals(System.getProperty("start.server"))) {
            AppRun.startServer();
        }
        ActivityController<CollectionActivity> controller = AppRun.launch();
        System.out.println("== visible text");
        System.out.print(AppRun.visibleText(controller.get().getWindow().getDecorView()));
        File png = new File("target/start.png");
        AppRun.screenshot(controller.get(), png);
        System.out.println("== screen: " + png.getPath());
        AppRun.stopServer();
    }
}
