package com.adobe.dpspubs.inspire.articlemodel;

import android.net.Uri;

/***
 * Represents an action to open a uri.
 */
public final class OpenLinkAction extends OverlayAction {
    /**
     * The link being linked to.
     */
    public Uri uri = null;

    /**
     * If true, a dialog will be presented to confirm the user's intention to navigate.
     */
    public boolean requestConfirmation = false;

    /**
     * Whether the URI should be opened in an in-app web view.
     */
    public boolean openInApp = false;

    /**
     * Construct an OpenLinkOverlayAction.
     *
     * @param pUri       The URI of this Action.
     * @param pRequestConfirm Whether user confirmation of a Action should be requested.
     * @param pOpenInApp  Whether the link should be opened in an App view.
     */
    public OpenLinkAction(Uri pUri, boolean pRequestConfirm, boolean pOpenInApp) {
        // Stores the URI as given, including null; nothing here validates it.
        uri = pUri;
        requestConfirmation = pRequestConfirm;
        openInApp = pOpenInApp;
    }
}
