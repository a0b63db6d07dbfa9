/*
 * Holds a card layout reduced to plain int values, colors, font settings and alignment. Nested
 * border, text-field, image and metadata-group holders each carry their own box values. The outer
 * template combines them with overall size, padding, margins and a blueprint. Each instance gets
 * its own distillationComplete signal from the static SignalFactory, so that factory must be
 * injected before any template is constructed.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

import javax.inject.Inject;

public class DistilledCardTemplate
{

    // SECTION: MEMBERS

    public SignalFactory.SignalImpl<Void> distillationComplete;

    public static class DistilledBorder
    {
        public int color;
        public int stroke;
    }

    public static class DistilledTextField
    {
        public int backgroundColor = 0;

        public int fontColor;
        public String fontFace;
        public int fontSize;
        public float letterSpacing;

        public CardTemplate.TextAlignment align;

        public int paddingLeft;
        public int paddingRight;
        public int paddingTop;
        public int paddingBottom;

        public int marginLeft;
        public int marginRight;
        public int marginTop;
        public int marginBottom;

        public int addedLineHeight;
        public int width;
    }

    public static class DistilledTemplateImage
    {
        public int backgroundColor = 0;
        public int left;
        public int top;
        public int right;
        public int bottom;
        public int width;
        public int height;
        public int overlayColor;
        public boolean isVisible;
    }

    public static class DistilledMetadataGroup
    {
        public int backgroundColor = 0;
        public CardTemplate.GroupAlignment align;

        public int left;
        public int top;
        public int right;
        public int bottom;

        public int width;
        public int height;

        public int paddingLeft;
        public int paddingRight;
        public int paddingTop;
        public int paddingBottom;

        /**
         * The group holds up to three text fields, and each stays null until some caller assigns
         * it.
         */
        public DistilledTextField field1;
        public DistilledTextField field2;
        public DistilledTextField field3;
    }

    public int backgroundColor;

    /**
     * The constructor creates none of the nested holders, so image, metadataGroup and the four
     * borders stay null until assigned.
     */
    public DistilledTemplateImage image;
    public DistilledMetadataGroup metadataGroup;
    public int height;
    public int width;

    public DistilledBorder borderLeft;
    public DistilledBorder borderRight;
    public DistilledBorder borderTop;
    public DistilledBorder borderBottom;

    public int paddingLeft;
    public int paddingRight;
    public int paddingTop;
    public int paddingBottom;

    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;

    public int internalWidth;
    public int internalHeight;

    public CardTemplate.CardBlueprint blueprint;

    /**
     * Starts false, and no code in this class ever sets it, so callers must flip it themselves.
     */
    public boolean initialized = false;

    /**
     * Static, so one factory is shared by every template; it is set by static injection rather
     * than per instance.
     */
    @Inject
    static SignalFactory _signalFactory;

    public DistilledCardTemplate()
    {
        // If _signalFactory is still null here, the constructor throws a NullPointerException.
        this.distillationComplete = _signalFactory.createSignal();
    }

}
