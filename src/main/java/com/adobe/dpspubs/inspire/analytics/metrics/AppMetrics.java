/*
 * Gathers app-level analytics under dps.app. in one pass, in the constructor. It records the build
 * kind from configuration, the viewer version, the package name as pubName, the given publication
 * id and the app label as pubTitle. The label lookup through the package manager can throw
 * NameNotFoundException; in that case pubTitle is left out and a debug message is logged. As with
 * every setData call, a null or blank publication id leaves pubId out.
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.ConfigurationUtils;

public class AppMetrics extends AnalyticsMetrics {

    /**
     * Prefix returned by getPrefix, so every key here begins with it.
     */
    public static String APP_PREFIX = "dps.app.";

    public AppMetrics(String publicationId) {
        Context context = MainApplication.getAppContext();
        // Records "Development" or "Distribution" depending on the build configuration.
        String viewerType = ConfigurationUtils.isDevelopmentBuild(context) ? "Development" : "Distribution";
        setData("viewerType", viewerType);
        setData("viewerVer", MainApplication.getViewerVersion());

        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();

        setData("pubName", packageName);
        setData("pubId", publicationId);

        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // String.valueOf turns the CharSequence label into a plain String before it is stored.
            String applicationName = String.valueOf(packageManager.getApplicationLabel(ai));
            setData("pubTitle", applicationName);
        } catch (final PackageManager.NameNotFoundException e) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Could not get the application name, because the package name is invalid.");
        }

    }

    @Override
    public String getPrefix() {
        return APP_PREFIX;
    }

}
