/*
 * Gathers device, app and screen facts for the viewer and applies screen orientation to
 * activities. Names and versions come from Build and PackageManager, memory figures from Runtime
 * and ActivityManager, and sizes from the default display and Android framework dimension
 * resources. Orientation requests go from setOrientation to
 * setOrientationFromPreflightOrientationThenAppSettings to setOrientationFromAppSettings, and all
 * of them end in setRequestedOrientation. The first two pass on to the next step when their source
 * names neither landscape nor portrait, and the last defaults to permitting both. The injected
 * SettingsService and PreferencesService supply the settings, most other lookups go through
 * MainApplication's application context, and the soft navigation bar check is cached in a static
 * field shared by every instance.
 */
package com.adobe.dpspubs.inspire.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.SupportedOrientations;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.enums.Orientation;

import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils
{
    /*
     * When image size optimization is enabled, images are scaled by device density (density dpi):
     *  - up to 280: 100% size
     *  - up to 360: 70% size
     *  - above 360: 50% size
     */
    public static float IMAGE_FULL_SIZE = 1.f;
    public static float IMAGE_70_SIZE = 0.7f;
    public static float IMAGE_50_SIZE = 0.5f;

    /**
     * Memory tiers, each holding an upper bound in megabytes; HIGH uses Integer.MAX_VALUE, so any
     * amount falls under it.
     */
    public enum MemoryProfile
    {
        LOW(180),
        MEDIUM(240),
        HIGH(Integer.MAX_VALUE);

        private final int _maxMemoryMB;

        MemoryProfile(int maxMemoryMB)
        {
            _maxMemoryMB = maxMemoryMB;
        }
    }

    /**
     * Process-wide cache for hasSoftNavigationBar: null until the first call computes it, then
     * reused by every instance.
     */
    private static Boolean _hasSoftNavigationBar = null;

    @Inject
    SettingsService _settingsService;

    @Inject
    PreferencesService _preferencesService;

    private MemoryProfile _memoryProfile = null;
    
    @Inject
    Resources _resources;

    private Dimension _portraitDisplaySpace = null;
    private Dimension _landscapeDisplaySpace = null;

    @Inject
    public DeviceUtils()
    {
        
    }

    /**
     * Lower-cases both values with Locale.US so the result doesn't depend on the device locale,
     * and drops the manufacturer when the model already starts with it: manufacturer "abc" with
     * model "abc x1" gives "abc x1", and with model "x1" gives "abc x1".
     */
    public String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);
        if (model.startsWith(manufacturer))
        {
            return model;
        }
        else
        {
            return manufacturer + " " + model;
        }
    }

    /**
     * Capitalizes before trimming, so a value with a leading space keeps its first letter as it
     * was. The checks run in order: a blank model returns the manufacturer, which may itself be
     * empty; an empty manufacturer, or a model that already begins with it, returns the model
     * alone; otherwise both are joined with a space, so "Abc" and "X1" become "Abc X1".
     */
    public String getDeviceReadableName()
    {
        String trimmedManufacturer = getCapitalizedString(Build.MANUFACTURER).trim();
        String trimmedModel = getCapitalizedString(Build.MODEL).trim();

        //In some cases the model value might be blank, in those cases we use the trimmed manufacturer instead
        if (trimmedModel.isEmpty())
        {
            return trimmedManufacturer;
        }
        //If the manufacturer name is not in the model name then return the model name with the manufacturer first
        else if (trimmedManufacturer.isEmpty() || trimmedModel.startsWith(trimmedManufacturer))
        {
            return trimmedModel;
        }
        else
        {
            return trimmedManufacturer + " " + trimmedModel;
        }
    }

    /**
     * Upper-cases only the first character; null comes back as "" and "" comes back unchanged, so
     * callers can trim without a null check.
     */
    private String getCapitalizedString(String str)
    {
        String ret;
        if (str == null)
        {
            ret = "";
        }
        else if (!str.isEmpty())
        {
            char first = str.charAt(0);
            if (Character.isUpperCase(first))
            {
                ret = str;
            }
            else
            {
                ret = Character.toUpperCase(first) + str.substring(1);
            }
        }
        else
        {
            ret = str;
        }
        return ret;
    }

    public float getDeviceDensity()
    {
        // Reads the application context's display metrics, not the injected Resources; density is
        // a scale factor, such as 2.0 at 320 dpi.
        return MainApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    public float getImageSizePercent()
    {
        float result = IMAGE_FULL_SIZE;
        // Only an explicit true enables scaling; a missing or null setting leaves images at full
        // size.
        Boolean enableImageOptimization = _settingsService.getBoolean("EnableImageSizeOptimization");
        if (Boolean.TRUE.equals(enableImageOptimization))
        {
            float densityDPI = MainApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
            // Example: 320 dpi falls in the second band and gives 0.7, 480 dpi gives 0.5, and
            // exactly 280 still gives full size.
            if (densityDPI <= 280)
                result = IMAGE_FULL_SIZE;
            else if (densityDPI <= 360)
                result = IMAGE_70_SIZE;
            else
                result = IMAGE_50_SIZE;
        }
        return result;
    }

    public Orientation getCurrentOrientation()
    {
        Dimension dimen = getUsableScreenDimensions();
        // Compares the pixel sizes of the default display, so a square screen counts as portrait.
        return (dimen.width > dimen.height) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    public boolean setRequestedOrientation(Activity activity, SupportedOrientations newOrientation)
    {
        int requestedOrientation;
        // Read before the request is posted, so the return value compares against the orientation
        // the screen had when the call was made.
        Orientation currentOrientation = getCurrentOrientation();

        // A null newOrientation throws NullPointerException at the switch; an enum value not
        // listed here throws IllegalArgumentException.
        switch (newOrientation)
        {
            case LANDSCAPE_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to landscape.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                break;
            case PORTRAIT_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to portrait.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                break;
            case BOTH:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Permitting any device orientation.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            default:
                throw new IllegalArgumentException("Unable to set device orientation to " + newOrientation);
        }

        // runOnUiThread runs the request at once when already on the UI thread and posts it
        // otherwise.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        // Copied into a final local so the anonymous Runnable can capture it.
        final int orientation = requestedOrientation;

        // The activity is held weakly, so nothing is applied if it is already gone when the runnable runs
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = activityRef.get();
                if (activity != null)
                {
                    activity.setRequestedOrientation(orientation);
                }
            }
        });

        // && binds tighter than ||, so this is true only when the request restricts the screen to
        // the opposite of the current orientation: LANDSCAPE_ONLY on a portrait screen or
        // PORTRAIT_ONLY on a landscape one. BOTH never asks for recreation.
        boolean shouldRecreate = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE && currentOrientation == Orientation.PORTRAIT
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT && currentOrientation == Orientation.LANDSCAPE;

        DpsLog.d(DpsLogCategory.ACTIVITY, "shouldRecreate:%s, currentOrientation:%s, requestedOrientation:%d", shouldRecreate, currentOrientation, requestedOrientation);

        return shouldRecreate;
    }

    public boolean setOrientationFromAppSettings(Activity activity)
    {
        String appSettingsOrientation;
        // Tablets and phones read separate settings keys.
        if (MainApplication.isTablet())
        {
            appSettingsOrientation = _settingsService.getString("ScreenOrientation/Tablet");
        }
        else
        {
            appSettingsOrientation = _settingsService.getString("ScreenOrientation/Phone");
        }

        // Case-insensitive match against Orientation's string forms; any other value, including
        // null, permits both orientations.
        if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(appSettingsOrientation))
        {
            return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
        }
        else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(appSettingsOrientation))
        {
            return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
        }
        else
        {
            return setRequestedOrientation(activity, SupportedOrientations.BOTH);
        }
    }

    public boolean setOrientationFromPreflightOrientationThenAppSettings(Activity activity)
    {
        // The stored preflight orientation applies only in preflight mode, and only when it names
        // landscape or portrait; otherwise the app settings decide.
        if (MainApplication.isPreflight())
        {
            String preflightOrientation = _preferencesService.getString("PreflightOrientation");
            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(preflightOrientation))
            {
                return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
            }
            else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(preflightOrientation))
            {
                return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
            }
        }

        return setOrientationFromAppSettings(activity);
    }

    public boolean setOrientation(Activity activity)
    {
        Intent intent = activity.getIntent();
        Bundle data = intent.getExtras();
        // An initialOrientation extra on the launching intent takes precedence over preflight and
        // app settings; it must be a String, or the cast throws ClassCastException.
        if (data != null && data.containsKey("initialOrientation"))
        {
            String orientation = (String) data.get("initialOrientation");

            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation))
            {
                return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
            }
            else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientation))
            {
                return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
            }
        }

        return setOrientationFromPreflightOrientationThenAppSettings(activity);
    }

    public String getMarketingVersion()
    {
        String version = "";
        try
        {
            // versionName of this package; the string stays empty if the lookup throws.
            version = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }

        return version;
    }

    public String getApplicationId()
    {
        return MainApplication.getAppContext().getPackageName();
    }

    public String getApplicationLabel()
    {
        String label = "";
        try
        {
            PackageManager packageManager = MainApplication.getAppContext().getPackageManager();
            // The label is converted with String.valueOf and stays empty when the lookup fails.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationId(), PackageManager.GET_META_DATA);
            label =  String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app should always have a name");
        }
        return label;
    }
    
    public String getClientVersion()
    {
        // Formats the result as the viewer version followed by the git hash in parentheses.
        return MainApplication.getViewerVersion() + " (" + MainApplication.getGitHash() + ")";
    }

    public Dimension getUsableScreenDimensions()
    {
        return getUsableScreenDimensions(null);
    }

    /**
     * A null context falls back to the application context's window manager. Display.getMetrics
     * gives the size available to the app, which hasSoftNavigationBar compares with the real size.
     */
    public Dimension getUsableScreenDimensions(Context context)
    {
        WindowManager wm;
        if (context != null)
        {
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        else
        {
            wm = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        }

        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        return new Dimension(width, height);
    }

    public int getMaxMemory()
    {
        final Runtime rt = Runtime.getRuntime();
        // Two integer divisions turn bytes into whole megabytes, dropping any remainder.
        final int maxMemoryMB = (int) (rt.maxMemory() / 1024 / 1024);

        ActivityManager activityManager = (ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        final int largeMemoryClassMB = activityManager.getLargeMemoryClass();
        // Takes the smaller of the runtime limit and the large memory class, floored at 0; a 256
        // MB runtime max with a 512 MB large class gives 256.
        final int availableMemoryMB = Math.max(0, Math.min(largeMemoryClassMB, maxMemoryMB));

        return availableMemoryMB;
    }
    
    public int getCurrentMemoryUsage()
    {
        // Heap bytes in use, allocated minus free, whereas getMaxMemory returns megabytes.
        long allocatedMemory = (Runtime.getRuntime().totalMemory()) - (Runtime.getRuntime().freeMemory());
        return (int)allocatedMemory;
    }

    @TargetApi(17)
    public boolean isPrimaryUser()
    {
        // Platforms before API 17 are treated as the primary user, as is the case where no
        // UserManager is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return true;
        }
        UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        if (userManager == null)
        {
            return true;
        }
        long sn = userManager.getSerialNumberForUser(Process.myUserHandle());
        //User 0 is Primary User, check UserManager for details
        return (sn == 0);
    }
    
    public String getEnv(String name)
    {
        // System.getenv returns null when the variable is not set.
        return System.getenv(name);
    }

    @SuppressLint("NewApi")
    private static boolean hasSoftNavigationBar(Context ctx)
    {
        // Computed once, with the first context passed in, and never refreshed, so later calls
        // ignore their ctx argument.
        if (_hasSoftNavigationBar == null) // calculate the value once
        {
            // since KITKAT (4.4) it's possible to hide the soft bar
            // to be sure that we're in lean back, we have to consider the actual size of the screen and of the content
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                _hasSoftNavigationBar = false;
            }
            else
            {
                // getRealMetrics is only available with API 17 and +
                Display d = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                // getRealMetrics gives the full panel size and getMetrics the part left to the
                // app; a gap on either axis sets the flag, so real 1080x1920 against 1080x1794
                // yields true.
                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                d.getRealMetrics(realDisplayMetrics);

                int realHeight = realDisplayMetrics.heightPixels;
                int realWidth = realDisplayMetrics.widthPixels;

                DisplayMetrics displayMetrics = new DisplayMetrics();
                d.getMetrics(displayMetrics);

                int displayHeight = displayMetrics.heightPixels;
                int displayWidth = displayMetrics.widthPixels;

                // this OS implies having a nav bar and it does not fit into the screen, so it's not in "immersive mode"
                // therefore not on lean back
                _hasSoftNavigationBar = (realWidth > displayWidth) || (realHeight > displayHeight);
            }
        }
        return _hasSoftNavigationBar;
    }

    public boolean isImmersiveModeEnabled(Activity activity)
    {
        boolean returnValue = hasSoftNavigationBar(activity.getApplicationContext());
        // On API 24 and later, multi-window mode overrides a detected bar and yields false;
        // earlier versions return the cached flag as it is.
        if (returnValue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if (!activity.isInMultiWindowMode()) // Consider Split-Screen on Android N in case of immersive mode
            {
                returnValue = true;
            }
            else
            {
                returnValue = false;
            }
        }

        return returnValue;
    }

    /**
     * @param activity the activity calling the method
     * @return true if the activity has a soft navigation bar and Talkback is not enabled.
     */
    public boolean hasSoftNavigationBarInActivity(Activity activity)
    {
        // Option 'isImmersiveModeEnabled(activity)' is used, to be sure that we're in lean back (immersive mode).
        return isImmersiveModeEnabled(activity) && !isTalkbackEnabled();
    }

    /**
     * If soft navigation bar is active, this method returns its height.
     */
    public int getSoftNavigationBarHeightInActivity(Activity activity)
    {
        // Zero when no bar is counted for the activity, or when the framework defines no dimension
        // under that name.
        return !hasSoftNavigationBarInActivity(activity) ? 0 : getResourceDimension("navigation_bar_height"); // in portrait, the NavigationBar is at the bottom (left or right in landscape)
    }

    /**
     * If soft navigation bar is active, this method returns its width.
     */
    public int getSoftNavigationBarWidthInActivity(Activity activity)
    {
        return !hasSoftNavigationBarInActivity(activity) ? 0 : getResourceDimension("navigation_bar_width"); // in portrait, the NavigationBar is at the bottom (left or right in landscape)
    }

    /**
     * Get StatusBar height
     * @return height
     */
    public int getStatusBarHeight()
    {
        return getResourceDimension("status_bar_height");
    }

    /**
     * Looks up a dimension by name in the android package; getIdentifier returns 0 for an unknown
     * name, which leaves the result at 0.
     */
    private int getResourceDimension(String identifier)
    {
        int result = 0;
        Resources resources = MainApplication.getAppContext().getResources();
        int resourceId = resources.getIdentifier(identifier, "dimen", "android");
        if (resourceId > 0)
        {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Get the height of the current ActionBar which depends on API and selected Theme
     */
    public int getActionBarHeight(Activity activity)
    {
        //Get the ActionBar height according to the theme used
        int actionBarHeight = 0;
        // Reads the actionBarSize attribute from the activity's theme, defaulting to 0 when it is
        // unset, and recycles the TypedArray right after reading.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        actionBarHeight = (int) typedArray.getDimension(0, 0);
        typedArray.recycle();

        return actionBarHeight;
    }

    /**
     * Get Accessibility Manager
     * @return AccessibilityManager
     */
    public AccessibilityManager getAccessibilityManager()
    {
        // Fetched from the application, not from an activity, on each call.
        return (AccessibilityManager) MainApplication.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Check if Talkback is enabled
     * @return true if enabled, false otherwise
     */
    public boolean isTalkbackEnabled()
    {
        // TalkBack counts as on only when accessibility is enabled and touch exploration is active
        // as well.
        return getAccessibilityManager().isEnabled() && getAccessibilityManager().isTouchExplorationEnabled();
    }
}
