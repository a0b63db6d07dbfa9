/*
 * Overlay analytics under dps.rich., built either from an overlay or as an engagement marker. Two
 * shared instances hold only the engagement value autoPlay or userInitiated. setMetrics clears the
 * store, records the overlay id and sets the type from the overlay's runtime class. A video
 * overlay also records its source URL, a button maps to hyperlink and a webview to webview, while
 * any other class logs a warning and gets no type. getPageName returns the overlay id rather than
 * a name.
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

import com.adobe.dpspubs.inspire.articlemodel.ButtonOverlay;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.VideoOverlay;
import com.adobe.dpspubs.inspire.articlemodel.WebviewOverlay;
import com.adobe.dpspubs.inspire.articlemodel.parser.OverlayType;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

public class OverlayMetrics extends AnalyticsMetrics {

    public enum EngagementType {
        USER_INITIATED("userInitiated"), AUTO_PLAY("autoPlay");

        private final String _value;

        EngagementType(String value) {
            _value = value;
        }

        @Override
        public String toString() {
            return _value;
        }
    }

    /**
     * A single instance shared by every user, and getMapForObject returns its live map, so any
     * write to it is seen everywhere.
     */
    public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);

    public static final OverlayMetrics ENGAGEMENT_USER_INITIATED =
            new OverlayMetrics(EngagementType.USER_INITIATED);

    @Override
    public String getPrefix() {
        return "dps.rich.";
    }

    /**
     * @param engagementType the engagement type to record
     */
    public OverlayMetrics(EngagementType engagementType) {
        // The enum itself is stored; its toString yields "autoPlay" or "userInitiated".
        setData("engagement", engagementType);
    }

    public OverlayMetrics(Overlay overlay) {
        setMetrics(overlay);
    }

    public void setMetrics(Overlay overlay) {
        clearMetrics();
        if(overlay != null) {
            setData("id", overlay.id);
            
            if (overlay instanceof VideoOverlay) {
                VideoOverlay videoOverlay = (VideoOverlay) overlay;
                setData("type", OverlayType.VIDEO);
                setData("url", videoOverlay.source);
            } else if (overlay instanceof ButtonOverlay) {
                setData("type", OverlayType.HYPERLINK);
            } else if (overlay instanceof WebviewOverlay) {
                setData("type", OverlayType.WEBVIEW);
            } else {
                DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
            }
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
        }
    }
    
    @Override
    public String getPageName() {
        Object id = getData("id");
        String idString = null;
        // Returns the id only when it is a String; otherwise the result is null.
        if(id instanceof String) {
            idString = (String) id;
        }
        return idString;
    }
}
