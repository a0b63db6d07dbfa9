package com.adobe.dpspubs.inspire.content;

import android.graphics.Rect;

public interface IScalableContent
{
    /**
     * Applies the anchor scaling factor and the current scaling factor, with the viewport the
     * content is seen through (may be null) and whether the scaling has completed.
     */
    void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean isScalingComplete);

    /**
     * Informs the content of the viewport rectangle it will be viewed through once scaled.
     *
     * @param viewportAfterScaling Rectangle that will be visible after scaling.
     * @param willAnimate Whether the change to scaling and viewport will be animated.
     */
    void setViewportWhenScaled(Rect viewportAfterScaling, boolean willAnimate);
}
