package com.adobe.dpspubs.inspire.articlemodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An Android Overlay that has ad content.
 */
public class AdOverlay extends Overlay {
    /**
     * The name of the advertising provider.
     */
    public String provider = "";

    /**
     * The name of the ad slot.
     */
    public String slotName = "";

    /**
     * A set of keywords passed to the ad provider to enable targeting of a particular ad.
     */
    public Set<String> keywords = new LinkedHashSet<String>();

    /**
     * A set of "blocking" keywords passed to the ad provider to enable targeting of a particular ad.
     */
    public Set<String> blockingKeywords = new LinkedHashSet<String>();

    /**
     * A collection of arbitrary key/value pairs passed to the ad provider to enable targeting of a ad.
     */
    public Map<String, String> keyValues = new LinkedHashMap<String, String>();

    /**
     * Constructor for {@link AdOverlay}.
     *
     * @param pId The id of this {@link AdOverlay}
     */
    public AdOverlay(String pId) {
        // The provider and slot name start empty rather than null, and the keyword sets and
        // key/value map start empty, so callers can add to them without null checks.
        super(pId);
    }
}
