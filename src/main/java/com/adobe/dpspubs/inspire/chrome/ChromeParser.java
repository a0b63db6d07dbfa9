/*
 * Turns the theme JSON into a ChromeThemeDescriptor. parseThemeFile reads the whole tree once and
 * then fills in the name, the styles map built by parseChromeStyleDescriptor, the view-to-style
 * maps from parseViewStyleArray, the menu and sign-in visibility strings, and the HUD visibility
 * map. Missing or wrongly typed values become null instead of errors, so later code treats them as
 * unset and can inherit them. Malformed JSON surfaces as an IOException from readTree.
 */
package com.adobe.dpspubs.inspire.chrome;

import android.graphics.Color;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChromeParser {

    /**
     * Created once in the constructor and reused for every theme file that is parsed.
     */
    private ObjectMapper _objectMapper;

    /**
     * Accepts only # followed by exactly 6 or 3 hex digits; 8-digit forms with alpha and color
     * names do not match and become null.
     */
    private static final Pattern _colorPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

    @Inject
    public ChromeParser() {
        _objectMapper = new ObjectMapper();
    }

    //Returns a Theme descriptor for a parsed Json file (stored as an InputStream)
    public ChromeThemeDescriptor parseThemeFile(InputStream json) throws IOException {
        ChromeThemeDescriptor chromeDescriptor = new ChromeThemeDescriptor();
        JsonNode chromeNode = _objectMapper.readTree(json);

        //"name"
        String name = chromeNode.path("name").textValue();
        chromeDescriptor.name = name;

        //"styles"
        JsonNode stylesNode = chromeNode.path("styles");
        // Without a styles object the map stays null, and ChromeCustomization then returns no
        // style for any view.
        if (stylesNode != null && !(stylesNode instanceof MissingNode)) {
            chromeDescriptor.styles = new HashMap<>();

            //We are iterating over all the keys, which are the names of the styles
            Iterator<Map.Entry<String, JsonNode>> styleKeys = stylesNode.fields();
            while (styleKeys.hasNext()) {
                Map.Entry<String, JsonNode> key = styleKeys.next();

                ChromeStyleDescriptor styleDescriptor = parseChromeStyleDescriptor(key.getValue());
                if (styleDescriptor != null) {
                    chromeDescriptor.styles.put(key.getKey(), styleDescriptor);
                }
            }
        }

        //"views"
        JsonNode viewsNode = chromeNode.path("views");
        if (viewsNode != null && !(viewsNode instanceof MissingNode)) {
            // Each key under views, such as "defaultStyles", gets its own map from view name to
            // style name.
            chromeDescriptor.views = new HashMap<>();

            //We are iterating over all the keys, which are the names of the style types ("defaultStyles")
            Iterator<Map.Entry<String, JsonNode>> viewKeys = viewsNode.fields();
            while (viewKeys.hasNext()) {
                Map.Entry<String, JsonNode> key = viewKeys.next();

                // A value that is not an array still stores an empty map, so lookups in it find
                // nothing.
                Map<String, String> viewMap = parseViewStyleArray(key.getValue());
                chromeDescriptor.views.put(key.getKey(), viewMap);
            }
        }

        //"menuVisibility"
        String menuVisibility = chromeNode.path("menuVisibility").textValue();
        chromeDescriptor.menuVisibility = menuVisibility;

        //"signInVisibility"
        String signInVisibility = chromeNode.path("signInVisibility").textValue();
        chromeDescriptor.signInVisibility = signInVisibility;

        //"hudVisibility"
        chromeDescriptor.hudVisiblity = parseHudVisibility(chromeNode.path("hudVisibility"));


        return chromeDescriptor;
    }

    //Returns a chrome style descriptor for a single specific style, given the corresponding JsonNode
    private ChromeStyleDescriptor parseChromeStyleDescriptor(JsonNode node) {
        // Each field is read on its own: a key that is absent or has the wrong type leaves only
        // that field null, which ChromeCustomization.resolveStyle can fill later.
        ChromeStyleDescriptor descriptor = new ChromeStyleDescriptor();

        descriptor.backgroundColor = parseColor(node.path("background-color"));
        // Any JSON number is accepted as an opacity, so both 1 and 0.75 are read.
        descriptor.backgroundOpacity = parseFloat(node.path("background-opacity"));
        descriptor.primaryColor = parseColor(node.path("primary-color"));
        descriptor.primaryOpacity = parseFloat(node.path("primary-opacity"));
        descriptor.secondaryColor = parseColor(node.path("secondary-color"));
        descriptor.secondaryOpacity = parseFloat(node.path("secondary-opacity"));
        descriptor.fontFace = node.path("font-face").textValue();
        descriptor.fontColor = parseColor(node.path("font-color"));
        descriptor.fontOpacity = parseFloat(node.path("font-opacity"));
        // Font size must be a JSON integer; values such as 14.0 or "14" give null.
        descriptor.fontSize = parseInt(node.path("font-size"));
        descriptor.fontColorHighlighted = parseColor(node.path("font-color-highlighted"));
        descriptor.fontFaceHighlighted = node.path("font-face-highlighted").textValue();
        descriptor.fontOpacityHighlighted = parseFloat(node.path("font-opacity-highlighted"));
        descriptor.selectionColor = parseColor(node.path("selection-color"));
        descriptor.selectionOpacity = parseFloat(node.path("selection-opacity"));
        descriptor.barStyle = parseInt(node.path("bar-style"));
        descriptor.hyperlinkFontColor = parseColor(node.path("hyperlink-font-color"));
        descriptor.hyperlinkFontFace = node.path("hyperlink-font-face").textValue();
        descriptor.hyperlinkFontOpacity = parseFloat(node.path("hyperlink-font-opacity"));

        return descriptor;
    }

    private Map<String, String> parseViewStyleArray(JsonNode node) {
        HashMap<String, String> viewStyleMap = new HashMap<>();

        // Each element needs both a text "view" and a text "style"; elements missing either are
        // skipped, and a later element with the same view name replaces an earlier one.
        if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                JsonNode view = node.get(i);

                String viewName = view.path("view").textValue();
                String styleName = view.path("style").textValue();

                if (viewName != null && styleName != null) {
                    viewStyleMap.put(viewName, styleName);
                }
            }
        }

        return viewStyleMap;
    }

    private Map<String, String> parseHudVisibility(JsonNode node){
        if(node != null){
            Map<String, String> hudVisibilityMap = new HashMap<>();

            Iterator<Map.Entry<String,JsonNode>> fields = node.fields();
            while(fields.hasNext()){
                Map.Entry<String, JsonNode> entry = fields.next();
                // Only text values are kept; numbers, booleans and empty strings are logged and
                // dropped.
                String visibility = entry.getValue().textValue();

                if(!Strings.isNullOrEmpty(visibility)){
                    hudVisibilityMap.put(entry.getKey(), visibility);
                } else {
                    DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid hud visibility value.");
                }
            }

            // An empty map becomes null, so ChromeCustomization's null check returns DEFAULT
            // without looking up any key.
            if(hudVisibilityMap.isEmpty()){
                return null;
            }

            return hudVisibilityMap;
        }

        return null;
    }

    private Integer parseColor(JsonNode node) {
        String str = node.textValue();

        // A missing, non-text or malformed color yields null instead of an error.
        if (str == null || !_colorPattern.matcher(str).matches()) {
            return null;
        } else {
            // The short "#RGB" form is widened to "#RRGGBB" before Color.parseColor reads it.
            if (str.length() == 4) {
                // For example, "#1a3" becomes "#11aa33".
                str = "#" + str.charAt(1) + str.charAt(1) + str.charAt(2) + str.charAt(2)
                        + str.charAt(3) + str.charAt(3);
            }
            // Color.parseColor gives a packed ARGB int with full alpha for six digits, so
            // "#11aa33" becomes 0xFF11AA33.
            return Color.parseColor(str);
        }
    }

    private Float parseFloat(JsonNode node) {
        if (node == null || !node.isNumber()) {
            return null;
        } else {
            return node.floatValue();
        }
    }

    private Integer parseInt(JsonNode node) {
        // Only numbers stored as int pass this check; a value beyond int range is read as a long
        // or big-integer node and gives null.
        if (node == null || !node.isInt()) {
            return null;
        } else {
            return node.intValue();
        }
    }
}
