package com.adobe.dpspubs.inspire.articlemodel;

/**
 * PanoramaOverlay enables content creators to include a display of a 360 degree field of view.
 * <p/>
 * The upLimit, downLimit, leftLimit and rightLimit allow for the control of the maximum angular offset.
 * The rotX and rotY set the rotation of the scene. The initialFieldOfView sets the initial angular
 * range seen (in horizontal degrees).
 * <p/>
 * The panorama is rendered from six assets.
 */
public class PanoramaOverlay extends Overlay {
    /**
     * The limits are angular offsets and default to 0. The field of view is in degrees, starting
     * at 55 within the range 0 to 100.
     */
    public float upLimit = 0.0F;
    public float downLimit = 0.0F;
    public float leftLimit = 0.0F;
    public float rightLimit = 0.0F;
    public float rotX = 0.0F;
    public float rotY = 0.0F;
    public float initialFieldOfView = 55.0F;
    public float minFieldOfView = 0.0F;
    public float maxFieldOfView = 100.0F;
    public boolean useRectilinearFieldOfView = false;

    public Asset[] assets;

    /**
     * Constructor for the Panorama Overlay
     * @param pId the id of this Overlay.
     */
    public PanoramaOverlay(String pId){
        super(pId);
        // There is one slot for each of the six assets; each slot starts null until it is filled.
        assets = new Asset[6];
    }
}
