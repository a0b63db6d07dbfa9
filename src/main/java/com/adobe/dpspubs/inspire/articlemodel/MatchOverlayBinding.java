package com.adobe.dpspubs.inspire.articlemodel;

/**
 * Set one overlay's attribute according to another overlay's attribute situation.
 */
public class MatchOverlayBinding implements IOverlayBinding {
    /// The overlay whose attribute needs check.
    public String target;

    /// The key of the attribute to check.
    public String attributeToMatch;

    /// The value of the attribute to match.
    public String valueToMatch;

    /// The key of the attribute to be set.
    public String attributeToSet;

    /// The value to set if @c attributeToMatch matches @c valueToMatch.
    public String valueToSetIfMatch;

    /// The value to set if @c attributeToMatch doesn't match @c valueToMatch.
    public String valueToSetIfNoMatch;
}
