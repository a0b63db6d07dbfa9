/*
 * Contract for displayable content: its view, lifecycle delegate, layer type and a memory estimate
 * for each lifecycle state.
 */
package com.adobe.dpspubs.inspire.content;

import android.view.View;

import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;

public interface IContent
{
    View getView();
    IContentLifecycle getLifecycleDelegate();
    boolean setLayerType(int layerType);
    int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);
}
