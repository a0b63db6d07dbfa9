package com.adobe.dpspubs.inspire.articlemodel;

import android.net.Uri;

/**
 * A simple Overlay that can be used to open a URI.  This is the Android binding
 * of a {@link #uri} specifying the content which will be loaded and whether it should be loaded in the same app or not.
 */
public class HyperlinkOverlay extends Overlay {
    /**
     * The uri location of the content to display
     */
    public Uri uri;

    /**
     * The Description of the URI
     */
    public String uriDescription;

    /**
     * The asset used when not engaged by a gesture
     */
    public String upStateAssetSource;

    /**
     * The uri location of the asset used when not engaged
     */
    public Uri upStateAssetUri;

    /**
     * The asset used when engaged by a gesture
     */
    public String downStateAssetSource;

    /**
     * The uri location of the asset used when engaged by a gesture
     */
    public Uri downStateAssetUri;

    /**
     * If set, it requests that the user confirms the navigation.
     */
    public boolean requestNavigationConfirmation = false;

    /**
     * If true, will open the URI in the app; if false, will launch as an external browser link.
     */
    public boolean openInApplication = false;

    /**
     * Constructor for {@link HyperlinkOverlay}.
     *
     * @param pId The id of this Overlay.
     */
    public HyperlinkOverlay(String pId) {
        // The state asset sources and URIs start null. By default the link opens outside the app
        // and asks for no confirmation.
        super(pId);
    }
}
