/*
 * Debug helper that reaches the JaCoCo agent through reflection and writes its execution data to a
 * file. Any failure is logged, never thrown.
 */
package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the code coverage data of an instrumented build ("Write Code Coverage Data" of the performance menu) to
 * coverage.ec in the app's external files directory. The data comes from the JaCoCo runtime agent, looked up by name
 * so that a build without coverage instrumentation only logs that there is nothing to write.
 */
public class GenerateCoverageReport {

    private static final String AGENT_CLASS = "org.jacoco.agent.rt.RT";
    private static final String FILE_NAME = "coverage.ec";

    /**
     * No instances; only the static write is used.
     */
    private GenerateCoverageReport() {}

    public static void write() {
        try {
            // getAgent is static, so it is invoked with a null receiver.
            Object agent = Class.forName(AGENT_CLASS).getMethod("getAgent").invoke(null);
            // false leaves the agent's data in place, so a later call writes everything collected
            // since start again.
            byte[] data = (byte[]) agent.getClass().getMethod("getExecutionData", boolean.class).invoke(agent, false);

            File file = new File(MainApplication.getAppContext().getExternalFilesDir(null), FILE_NAME);
            // Creates the file, or overwrites one from an earlier call.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            DpsLog.i(DpsLogCategory.ACTIVITY, "Code coverage data written to %s", file.getAbsolutePath());
        } catch (ClassNotFoundException e) {
            DpsLog.w(DpsLogCategory.ACTIVITY, "No code coverage data: the build is not instrumented");
        } catch (Exception e) {
            // Reflection, I/O and other errors are only logged and never reach the menu caller.
            DpsLog.e(DpsLogCategory.ACTIVITY, e, "Writing code coverage data failed");
        }
    }
}
