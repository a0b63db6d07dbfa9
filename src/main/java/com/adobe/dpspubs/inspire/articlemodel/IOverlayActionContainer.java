package com.adobe.dpspubs.inspire.articlemodel;

/**
 * Interface that represents a container for overlay actions, such as an {@link OverlayActionGroup}
 * and {@link OnEventOverlayBinding}
 */
public interface IOverlayActionContainer {
}
