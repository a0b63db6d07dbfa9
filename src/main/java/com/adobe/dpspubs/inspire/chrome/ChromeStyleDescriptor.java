package com.adobe.dpspubs.inspire.chrome;

/**
 * Parsed style values; every field may be null, meaning the style does not set it and it can be
 * filled from a base style.
 */
public class ChromeStyleDescriptor {

    /**
     * Colors are ARGB ints from Color.parseColor; opacities are floats and are used as 0 to 1
     * alpha values.
     */
    public Integer backgroundColor;

    public Float backgroundOpacity;

    public Integer primaryColor;

    public Float primaryOpacity;

    public Integer secondaryColor;

    public Float secondaryOpacity;

    public Integer fontColor;

    public String fontFace;

    public Float fontOpacity;

    public Integer fontSize;

    public Integer fontColorHighlighted;

    public String fontFaceHighlighted;

    public Float fontOpacityHighlighted;

    public Integer selectionColor;

    public Float selectionOpacity;

    /**
     * When set to 0, ChromeDrawerDivider hides itself.
     */
    public Integer barStyle;

    public Integer hyperlinkFontColor;

    public String hyperlinkFontFace;

    public Float hyperlinkFontOpacity;

    //This value should only be modified by the ChromeCustomization object and not by a parser. It is used to prevent styles from being "resolved" multiple times
    public boolean isResolved = false;

}
