package com.adobe.dpspubs.inspire.articlemodel;

import android.net.Uri;

/**
 * The Android binding for an individual video overlay.
 */
public class VideoOverlay extends Overlay {
    // Playback Properties

    /**
     * The URI for the first asset of this overlay
     */
    public Uri uri;

    /**
     * The source (the content folder name minus the article name) of this overlay.
     */
    public String source;

    /**
     * If true, the video plays within its ContentFrame.
     */
    public boolean playInContext = true;

    /**
     * If true, the video playback controls are shown by default.
     */
    public boolean showControlsByDefault = false;

    /**
     * If set, the overlay will start automatically after the specified delay.
     */
    public boolean autoStart = false;

    /**
     * The delay before starting playback, in milliseconds.
     */
    public int autoStartDelay = 0;

    /**
     * If set, the video overlay will no longer be displayed after playback has completed.
     */
    public boolean hideWhenFinishedPlaying = true;

    /**
     * If false, the playback cannot be paused.
     */
    public boolean allowPause = true;

    /**
     * Constructor for {@link VideoOverlay}
     *
     * @param pId The id of this Overlay.
     */
    public VideoOverlay(String pId) {
        // Plays in context with pausing allowed and hides when finished; the URI and source start
        // null.
        super(pId);
    }
}
