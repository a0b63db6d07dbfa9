package com.adobe.dpspubs.inspire.articlemodel;

/**
 * Base class for DPS OverlayAction types.
 */
public abstract class OverlayAction extends BaseOverlayAction {
    /**
     * Defines which overlay the action applies to.
     */
    public String target;
}
