/*
 * Holds the process-wide state that the rest of the viewer reaches through static getters: the
 * application object and context, the Dagger object graph, the current publication reference and
 * activity, and the build flavour. onCreate fills these in order, builds the graph, lets it inject
 * static fields, and then runs the viewer upgrade and reports creation to analytics. Getters
 * called before that return null or throw. getPublication resolves the publication lazily from
 * settings the first time it is asked for outside preflight.
 */
package com.adobe.dpspubs.inspire;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.adobe.dpspubs.inspire.analytics.AnalyticsAppEvents;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.persistence.UpgradeHelper;
import com.adobe.dpspubs.inspire.utils.PerformanceLogger;
import com.adobe.dpspubs.inspire.utils.Version;

import dagger.ObjectGraph;

/**
 * The application: holds the Dagger graph, the application context, the current publication
 * and activity, and the build's flavour. The flavour is the system property "inspire.flavor":
 * "viewer" (the default), "preflight" (the preview app) or "performance" (the viewer with the
 * performance menu).
 */
public class MainApplication extends Application {
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = Version.fromString("1.0.0");

    /**
     * Stays "viewer" until onCreate reads the system property; isPreflight and isPerformance
     * compare against it.
     */
    private static String _flavor = "viewer";

    private static MainApplication _application;
    private static Context _appContext;
    private static Activity _currentActivity;
    private static UnversionedReference<Publication> _publication;
    /**
     * True from process start until a caller sets it; nothing here sets it back.
     */
    private static boolean _isFirstActivityLaunch = true;

    private ObjectGraph _applicationGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else: static initializers read them.
        _application = this;
        _appContext = getApplicationContext();
        _publication = null;
        _currentActivity = null;
        // getProperty returns "viewer" when the property is unset; any value other than
        // "preflight" or "performance" makes both checks false, so the app behaves as the viewer.
        _flavor = System.getProperty("inspire.flavor", "viewer");
        PerformanceLogger.init(_appContext);

        _applicationGraph = ObjectGraph.create(new ApplicationModule(this));
        // Fills the static @Inject fields of the classes the module lists; it must follow create
        // and come before any code that reads those fields.
        _applicationGraph.injectStatics();

        // Runs on the main thread on every launch, before any activity is created.
        _applicationGraph.get(UpgradeHelper.class).upgradeViewer();
        _applicationGraph.get(AnalyticsAppEvents.class).activityCreated(this);
    }

    public ObjectGraph getApplicationGraph() {
        return _applicationGraph;
    }

    public static MainApplication getApplication() {
        return _application;
    }

    public static Context getAppContext() {
        return _appContext;
    }

    /**
     * Before onCreate has run, _appContext is null and this throws NullPointerException.
     */
    public static String getResourceString(int resId) {
        return _appContext.getString(resId);
    }

    /**
     * In the viewer, the first call restores the stored publication, or makes a shell of the
     * configured project for the first sync. In preflight the chosen project sets it.
     */
    public static synchronized UnversionedReference<Publication> getPublication() {
        // Only the non-preflight flavours resolve lazily; in preflight the result stays null until
        // setPublication is called.
        if (_publication == null && !isPreflight()) {
            ObjectGraph graph = _application.getApplicationGraph();
            SettingsService settingsService = graph.get(SettingsService.class);
            EntityFactory entityFactory = graph.get(EntityFactory.class);
            String projectId = settingsService.getProjectId();
            // The entity id is the project id with a "urn:" prefix; for example, project "abc"
            // gives "urn:abc".
            String entityId = "urn:" + projectId;
            _publication = entityFactory.getOrCreateUnversionedReference(entityId, null);
            // With no stored reference, a shell publication is built from the project id and the
            // configured href and wrapped in a reference under the same id.
            if (_publication == null) {
                Publication shell = entityFactory.createPublication(projectId, settingsService.getPublicationHref());
                _publication = entityFactory.getOrCreateUnversionedReference(entityId, shell);
            }
        }
        return _publication;
    }

    public static synchronized void setPublication(UnversionedReference<Publication> publication) {
        _publication = publication;
    }

    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        _currentActivity = activity;
    }

    public static boolean getIsFirstActivityLaunch() {
        return _isFirstActivityLaunch;
    }

    public static void setIsFirstActivityLaunch(boolean isFirstActivityLaunch) {
        _isFirstActivityLaunch = isFirstActivityLaunch;
    }

    public static boolean isTablet() {
        // Masks the size bits of screenLayout: LARGE and XLARGE screens count as tablets, SMALL
        // and NORMAL screens do not.
        return (_appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPreflight() {
        return "preflight".equals(_flavor);
    }

    public static boolean isPerformance() {
        return "performance".equals(_flavor);
    }

    /**
     * The manifest's versionName, "x.y.z".
     */
    public static String getViewerVersion() {
        try {
            return _appContext.getPackageManager().getPackageInfo(_appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app should always find its own package");
            // Fallback version returned when the lookup of the app's own package fails.
            return "0.0.0";
        }
    }

    /**
     * The source revision the app was built from, from the build's resources.
     */
    public static String getGitHash() {
        return getResourceString(R.string.git_hash);
    }
}
