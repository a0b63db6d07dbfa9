package com.adobe.dpspubs.inspire.articlemodel;

/**
 * Interface representing the binding between two objects.
 */
public interface IOverlayBinding {

}
