package com.adobe.dpspubs.inspire.articlemodel;

import android.net.Uri;

/**
 * The Android binding for individual web overlay. The uri is loaded up in a web view when the
 * overlay's display is activated.
 */
public class WebviewOverlay extends Overlay {
    /**
     * The web URL to be loaded by this overlay.
     */
    public Uri uri;

    /**
     * Whether the overlay has a soft bottom.
     */
    public boolean hasSoftBottom = false;

    /**
     * If set, the overlay will start automatically after the specified delay.
     */
    public boolean autoStart = false;

    /**
     * The length of the delay if using auto start.
     */
    public int autoStartDelay = 0;

    /**
     * If true, the webview background is transparent.
     */
    public boolean useTransparentBackground = false;

    /**
     * If false, the user will be not be able to interact with the web content.
     */
    public boolean userInteractionEnabled = true;

    /**
     * If true, then the embedded webpage will be scaled to fit in the available
     * space of the webview.
     */
    public boolean scaleContentToFit = false;

    /**
     * Determines if the content is from a trusted source.
     */
    public boolean isTrustedContent = false;

    /**
     * Constructor for {@link WebviewOverlay}.
     *
     * @param pId The id of this Overlay.
     */
    public WebviewOverlay(String pId) {
        // By default the content is untrusted, interactive and unscaled, with autostart off.
        super(pId);
    }
}
