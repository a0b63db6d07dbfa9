/*
 * Wraps RobolectricTestRunner so a test class runs with inspire.flavor set to preflight, in a
 * sandbox apart from other tests. buildGlobalConfig changes the configuration that picks the
 * sandbox, and run sets the property around the whole class's execution and restores the earlier
 * value afterwards.
 */
package com.adobe.dpspubs.inspire;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs a test class as the preview app: with the system property inspire.flavor=preflight, which
 * MainApplication reads once, when its class is loaded. So that this class is loaded afresh, the
 * tests run in a Robolectric sandbox (class loader) of their own, apart from the viewer's tests.
 */
public class PreviewAppRunner extends RobolectricTestRunner {

    public PreviewAppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Config buildGlobalConfig() {
        // A sandbox is shared by the tests of one configuration; an instrumented package of its
        // own (it holds no classes) gives the preview app's tests theirs.
        return new Config.Builder(super.buildGlobalConfig()).setInstrumentedPackages("com.adobe.dpspubs.inspire.previewapp").build();
    }

    @Override
    public void run(RunNotifier notifier) {
        String flavor = System.getProperty("inspire.flavor");
        // Set before super.run, because the sandbox loads MainApplication afresh during the run
        // and it reads the property then.
        System.setProperty("inspire.flavor", "preflight");
        try {
            super.run(notifier);
        } finally {
            // A property that was unset before is cleared, because System.setProperty rejects a
            // null value.
            if (flavor == null) {
                System.clearProperty("inspire.flavor");
            } else {
                System.setProperty("inspire.flavor", flavor);
            }
        }
    }
}
