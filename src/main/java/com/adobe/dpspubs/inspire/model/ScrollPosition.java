/*
 * Serializable scroll position; subclasses define equality and interval-index-window comparison.
 */
package com.adobe.dpspubs.inspire.model;

import java.io.Serializable;

abstract public class ScrollPosition implements Serializable {
    abstract public boolean equals(Object in);
    abstract public boolean equalsIntervalIndexWindow(ScrollPosition in);
}
