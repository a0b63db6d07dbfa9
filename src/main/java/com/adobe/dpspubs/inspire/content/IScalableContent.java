package com.adobe.dpspubs.inspire.content;

import android.graphics.Rect;

public interface IScalableContent
{
    /**
     * Applies x and y scale factors and the crop rectangle visible after scaling, optionally
     * animated.
     */
    void setScalingFactor(float xScale, float yScale, Rect cropRectAfterScaling, boolean shouldAnimate);

    /**
     * Informs the content of the viewport rectangle it will be viewed through once scaled.
     *
     * @param viewportAfterScaling Rectangle that will be visible after scaling.
     * @param willAnimate Whether the change to scaling and viewport will be animated.
     */
    void setViewportWhenScaled(Rect viewportAfterScaling, boolean willAnimate);
}
