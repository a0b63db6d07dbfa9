/*
 * Holds the app's parsed chrome theme and applies its styles to views. initStyles reads the
 * bundled appTheme-manifest.json asset through the injected ChromeParser and stores the result.
 * getStyleDescriptorFor maps a view type to a named style and fills missing fields from related
 * styles and from the APP_STYLE style. The register and drawable methods then apply that style's
 * colors and opacities. HUD visibility is read from the theme per device class and cached until a
 * new theme is set; until a theme is loaded, style lookups return null and the visibility checks
 * return their defaults.
 */
package com.adobe.dpspubs.inspire.chrome;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChromeCustomization {

    /**
     * Set by member injection after the constructor runs, so it is not available inside the
     * constructor; initStyles relies on it being filled.
     */
    @Inject
    ChromeParser _chromeParser;

    @Inject
    FontUtils _fontUtils;

    /**
     * The theme in use; while it is null, every style lookup returns null and every visibility
     * check returns its default.
     */
    private ChromeThemeDescriptor _currentThemeDescriptor = null;

    /**
     * Cached phone result of getHudVisibility; initWithTheme clears it so that it is read again
     * from the new theme.
     */
    private HudVisibility _currentPhoneHudVisibility = null;

    private HudVisibility _currentTabletHudVisibility = null;

    @Inject
    public ChromeCustomization() {

    }

    /**
     * If the asset cannot be opened or its JSON cannot be read, the stack trace is printed and
     * whatever theme was set before stays in place.
     */
    public void initStyles() {
        try {
            initWithTheme(_chromeParser.parseThemeFile(MainApplication.getApplication().getAppContext().getAssets().open("appTheme-manifest.json")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private so a theme can be set directly. Clearing both cached HUD values makes
     * getHudVisibility compute them again from this theme instead of returning values from the old
     * one.
     */
    void initWithTheme(ChromeThemeDescriptor theme) {
        _currentThemeDescriptor = theme;
        _currentPhoneHudVisibility = null;
        _currentTabletHudVisibility = null;
    }

    //This function handles styles in the following way:
    //  - First it grabs the style defined for that specific view or uses the style defined by the global "APP_STYLE" setting
    //  - Next it resolves that style to fill in any missing properties with values in the "APP_STYLE" (global) style
    public ChromeStyleDescriptor getStyleDescriptorFor(ChromeViewType view) {

        ChromeStyleDescriptor returnedStyle = null;

        // A theme without a styles map or a views map yields no style at all, not the APP_STYLE
        // fallback.
        if (_currentThemeDescriptor == null || _currentThemeDescriptor.styles == null || _currentThemeDescriptor.views == null) {
            return returnedStyle;
        }

        Map<String, ChromeStyleDescriptor> styles = _currentThemeDescriptor.styles;
        // Only the "defaultStyles" group maps view types to style names; any other groups under
        // views are not read here.
        Map<String, String> views = _currentThemeDescriptor.views.get("defaultStyles");

        // The lookup key is the view type's toString value, so it has to match the "view" names
        // written in the theme file.
        String styleName = views.get(view.toString());

        // APP_STYLE itself, or a view type with no mapped name, goes to the else branch and
        // receives the global style as stored.
        if (!Strings.isNullOrEmpty(styleName) && view != ChromeViewType.APP_STYLE) {
            returnedStyle = styles.get(styleName);

            //If there is no style defined for a view, use the global app style
            if (returnedStyle == null) {
                // A name that is mapped but has no entry in styles also falls back to the
                // APP_STYLE style, which is returned without any merging.
                styleName = views.get(ChromeViewType.APP_STYLE.toString());
                returnedStyle = styles.get(styleName);
            }
            else if (!returnedStyle.isResolved) {
                //Add in any special case overlay styling here
                if (view == ChromeViewType.SEARCH) {

                    // Example: a SEARCH style that sets only background-color first takes its
                    // primary color and font values from the navigation bar style, then anything
                    // still unset from APP_STYLE, because resolveStyle only fills null fields.
                    String navBarStyleName = views.get(ChromeViewType.NAVIGATION_BAR_STYLE.toString());
                    ChromeStyleDescriptor navBarStyleDescriptor = styles.get(navBarStyleName);

                    //Any variables not defined in search should be inherited from NavBar.
                    resolveStyle(navBarStyleDescriptor, returnedStyle);
                } else if (view == ChromeViewType.SIGN_IN) {
                    String settingsStyleName = views.get(ChromeViewType.SETTINGS.toString());
                    ChromeStyleDescriptor settingsStyleDescriptor = styles.get(settingsStyleName);

                    //Any variables not defined in sign-in should be inherited from the settings style.
                    resolveStyle(settingsStyleDescriptor, returnedStyle);
                }

                //Finally, reapply the base style to ensure anything not caught as a special case is also included in the styling. Note: this only fills in empty values
                String appStyleName = views.get(ChromeViewType.APP_STYLE.toString());
                // The APP_STYLE pass runs last, so the special-case parent wins over it wherever
                // both define a field.
                ChromeStyleDescriptor appDescriptor = styles.get(appStyleName);

                resolveStyle(appDescriptor, returnedStyle);

                // The descriptor is the same object that is held in the styles map, so this flag
                // makes later lookups of this style skip merging. A style shared by several view
                // types is merged only once, using the parents of whichever view asked first.
                returnedStyle.isResolved = true;
            }
        }
        else {
            //If there is no style defined for a view, use the global app style
            String appStyleName = views.get(ChromeViewType.APP_STYLE.toString());
            returnedStyle = styles.get(appStyleName);
        }

        return returnedStyle;
    }

    public void registerViews(ChromeViewType viewType, ChromeView... views) {
        // Nothing is applied when no style is found; otherwise each ChromeView decides which style
        // fields it uses.
        ChromeStyleDescriptor _style = getStyleDescriptorFor(viewType);

        if (_style != null) {
            for (int i = 0; i < views.length; i++) {
                ChromeView view = views[i];
                view.setCustomStyle(_style, _fontUtils);
            }
        }
    }

    //This will register a non-chrome view with a particular style
    public void registerGenericView(ChromeViewType viewType, View... views) {
        ChromeStyleDescriptor _style = getStyleDescriptorFor(viewType);

        if (_style != null) {
            for (int i = 0; i < views.length; i++) {
                View view = views[i];

                //Sets the background color of the view
                if (_style.backgroundColor != null) {
                    view.setBackgroundColor(_style.backgroundColor);
                }

                //Sets the background opacity of the view
                if (_style.backgroundOpacity != null) {
                    // setAlpha fades the whole view, including its children, not just the
                    // background.
                    view.setAlpha(_style.backgroundOpacity);
                }
            }
        }
    }

    public Drawable getCustomDrawable(ChromeViewType viewType, int resId, boolean onBackground) {
        Drawable returnedDrawable = null;
        ChromeStyleDescriptor _style = getStyleDescriptorFor(viewType);
        if (_style != null) {
            // The drawable is loaded only when a style exists; otherwise null is returned,
            // whatever resId is.
            returnedDrawable = ContextCompat.getDrawable(MainApplication.getAppContext(), resId);

            // onBackground chooses the background color and opacity for the tint; otherwise the
            // primary color and opacity are used.
            if (onBackground) {
                if (_style.backgroundColor != null) {
                    // mutate keeps the tint from reaching other drawables that share this
                    // resource's state, and SRC_IN keeps the drawable's shape while replacing its
                    // color.
                    returnedDrawable.mutate().setColorFilter(_style.backgroundColor, PorterDuff.Mode.SRC_IN);
                }

                if (_style.backgroundOpacity != null) {
                    // Opacity is a 0 to 1 fraction scaled to the 0 to 255 alpha range; for example
                    // 0.5 gives 127.5, which truncates to 127.
                    int alpha = (int) ((_style.backgroundOpacity) * 255);
                    returnedDrawable.setAlpha(alpha);
                }
            }
            else {
                if (_style.primaryColor != null) {
                    returnedDrawable.mutate().setColorFilter(_style.primaryColor, PorterDuff.Mode.SRC_IN);
                }

                if (_style.primaryOpacity != null) {
                    int alpha = (int) ((_style.primaryOpacity) * 255);
                    returnedDrawable.setAlpha(alpha);
                }
            }

        }
        return returnedDrawable;
    }

    public FontUtils getFontUtils() {
        return _fontUtils;
    }

    public HudVisibility getHudVisibility() {
        // DEFAULT is returned when no theme is loaded or when the theme has no HUD visibility map.
        HudVisibility hudVis = HudVisibility.DEFAULT;
        if (_currentThemeDescriptor != null && _currentThemeDescriptor.hudVisiblity != null) {

            //Handle retrieving the tablet value.
            if (MainApplication.isTablet()) {
                if (_currentTabletHudVisibility == null) {
                    // The device-specific key is tried first, and an empty or missing value falls
                    // back to "base". HudVisibility.parse turns a null or unknown string into
                    // DEFAULT, so the cache always ends up holding a value.
                    String hudVisString = _currentThemeDescriptor.hudVisiblity.get("tablet");

                    if (Strings.isNullOrEmpty(hudVisString)) {
                        hudVisString = _currentThemeDescriptor.hudVisiblity.get("base");
                    }

                    _currentTabletHudVisibility = HudVisibility.parse(hudVisString);

                }

                hudVis = _currentTabletHudVisibility;
            } else {
                //Handle retrieving the phone value.
                if (_currentTabletHudVisibility == null) {
                    // The phone value falls back to "base" in the same way as the tablet value.
                    String hudVisString = _currentThemeDescriptor.hudVisiblity.get("phone");

                    if (Strings.isNullOrEmpty(hudVisString)) {
                        hudVisString = _currentThemeDescriptor.hudVisiblity.get("base");
                    }

                    _currentPhoneHudVisibility = HudVisibility.parse(hudVisString);
                }

                hudVis = _currentPhoneHudVisibility;
            }
        }

        return hudVis;
    }

    //Helper function used by App Styles to ensure views that don't specify values for each field still get the specified app-level styling for that field
    static void resolveStyle(ChromeStyleDescriptor baseStyle, ChromeStyleDescriptor styleToResolve) {
        // Copies a field from baseStyle only where styleToResolve still has null, so values that
        // the view's own style set are kept; a null baseStyle changes nothing. fontOpacity,
        // selectionOpacity and barStyle are not copied.
        if (baseStyle != null) {
            if (styleToResolve.backgroundColor == null) {
                styleToResolve.backgroundColor = baseStyle.backgroundColor;
            }

            if (styleToResolve.primaryColor == null) {
                styleToResolve.primaryColor = baseStyle.primaryColor;
            }

            if (styleToResolve.secondaryColor == null) {
                styleToResolve.secondaryColor = baseStyle.secondaryColor;
            }

            if (styleToResolve.fontColor == null) {
                styleToResolve.fontColor = baseStyle.fontColor;
            }

            if (styleToResolve.fontColorHighlighted == null) {
                styleToResolve.fontColorHighlighted = baseStyle.fontColorHighlighted;
            }

            if (styleToResolve.hyperlinkFontColor == null) {
                styleToResolve.hyperlinkFontColor = baseStyle.hyperlinkFontColor;
            }

            if (styleToResolve.fontFace == null) {
                styleToResolve.fontFace = baseStyle.fontFace;
            }

            if (styleToResolve.fontFaceHighlighted == null) {
                styleToResolve.fontFaceHighlighted = baseStyle.fontFaceHighlighted;
            }

            if (styleToResolve.hyperlinkFontFace == null) {
                styleToResolve.hyperlinkFontFace = baseStyle.hyperlinkFontFace;
            }

            if (styleToResolve.selectionColor == null) {
                styleToResolve.selectionColor = baseStyle.selectionColor;
            }

            if (styleToResolve.backgroundOpacity == null) {
                styleToResolve.backgroundOpacity = baseStyle.backgroundOpacity;
            }

            if (styleToResolve.fontOpacityHighlighted == null) {
                styleToResolve.fontOpacityHighlighted = baseStyle.fontOpacityHighlighted;
            }

            if (styleToResolve.hyperlinkFontOpacity == null) {
                styleToResolve.hyperlinkFontOpacity = baseStyle.hyperlinkFontOpacity;
            }

            if (styleToResolve.primaryOpacity == null) {
                styleToResolve.primaryOpacity = baseStyle.primaryOpacity;
            }

            if (styleToResolve.secondaryOpacity == null) {
                styleToResolve.secondaryOpacity = baseStyle.secondaryOpacity;
            }

            if (styleToResolve.fontSize == null) {
                styleToResolve.fontSize = baseStyle.fontSize;
            }
        }
    }

    public boolean shouldHideAuthenticationFromDrawer() {
        // Only the exact string "hidden" returns true; any other value, or a missing key, returns
        // false.
        return _currentThemeDescriptor != null && _currentThemeDescriptor.signInVisibility != null && _currentThemeDescriptor.signInVisibility.equals("hidden");
    }

    public boolean shouldHideDrawer() {
        // Uses the same exact "hidden" match as the sign-in check, applied to the theme's menu
        // visibility value.
        return _currentThemeDescriptor != null && _currentThemeDescriptor.menuVisibility != null && _currentThemeDescriptor.menuVisibility.equals("hidden");
    }

    /**
     * HUD visibility modes, each matched against the exact string that appears in the theme file.
     */
    public enum HudVisibility {
        ALWAYS_ON("always-on"),
        ALWAYS_OFF("always-off"),
        STATUS_BAR_ONLY("status-bar-only"),
        DEFAULT("default");

        public static HudVisibility parse(String value) {
            for(HudVisibility visibility : HudVisibility.values()) {
                // Matching is exact and case-sensitive, so "Always-On" would be logged as invalid
                // and become DEFAULT.
                if(visibility.parseValue.equals(value)) {
                    return visibility;
                }
            }
            DpsLog.d(DpsLogCategory.PARSING, "Found invalid HudVisibility value: %s", value);
            return HudVisibility.DEFAULT;
        }


        public final String parseValue;

        @Override
        public String toString(){
            // Returns the theme-file string, so parse(x.toString()) gives back x for every
            // constant.
            return parseValue;
        }

        HudVisibility(String parseValue) {
            this.parseValue = parseValue;
        }
    }
}
