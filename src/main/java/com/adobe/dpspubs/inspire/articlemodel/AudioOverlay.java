package com.adobe.dpspubs.inspire.articlemodel;

import android.net.Uri;

import java.util.List;

/**
 * The Android binding for an individual audio overlay.
 */
public class AudioOverlay extends Overlay {
    /**
     * The source (the content folder name minus the article name) of this overlay.
     */
    public String source;

    /**
     * The URI of the content for this overlay.
     */
    public Uri uri;

    /**
     * Overlay assets used during the playing of an audio
     */
    public List<Asset> playAssets;

    /**
     * Overlay assets used during the pausing of an audio
     */
    public List<Asset> pauseAssets;

    /**
     * If true, immediately start playing when appearing.
     */
    public boolean autoStart = false;

    /**
     * A delay (in ms) prior to starting to play.
     */
    public int autoStartDelay = 0;

    /**
     * Can be used to continue to play audio as the user navigates around the article.
     */
    public boolean continuePlayingInBackground = false;

    /**
     * Constructor for {@link AudioOverlay}.
     *
     * @param pId The id of this Overlay.
     */
    public AudioOverlay(String pId) {
        // The source, URI and asset lists all start null until a parser fills them. Autostart is
        // off with no delay, and playback stops when the user leaves.
        super(pId);
    }
}
