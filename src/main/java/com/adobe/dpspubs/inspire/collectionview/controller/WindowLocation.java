package com.adobe.dpspubs.inspire.collectionview.controller;

import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Represents a location within the view window. Each location carries a lifecycle state, a signed
 * distance from the in-view location and a priority among locations at the same distance.
 */
public enum WindowLocation {
    /* Constructor values are:
     *     1. Initial LifecycleState
     *     2. Signed distance of this location from the in-view location
     *     3. What is the priority of this location within the window compared to other locations
     *        that are at the same distance?
     *     4. Whether this location is initially enabled.
     */
    IN_VIEW  ( LifecycleState.IN_VIEW, 0, 0, true),
    /**
     * Distance sign gives direction: right and down are positive, left and up negative; distance 1
     * is NEAR and 2 is FAR.
     */
    NEAR_RIGHT( LifecycleState.NEAR, 1, 0, true),
    /**
     * Sub-priority breaks ties at equal distance, lower first: right 0, down 1, left 2, up 3. So
     * NEAR_RIGHT ranks before NEAR_DOWN, which ranks before NEAR_LEFT.
     */
    NEAR_DOWN( LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT( LifecycleState.NEAR, -1, 2, true),
    NEAR_UP( LifecycleState.NEAR, -1, 3, true),
    FAR_RIGHT( LifecycleState.FAR, 2, 0, true),
    FAR_DOWN( LifecycleState.FAR, 2, 1, true),
    FAR_LEFT( LifecycleState.FAR, -2, 2, true),
    FAR_UP( LifecycleState.FAR, -2, 3, true);

    private final LifecycleState _initialState;
    /**
     * The current state is mutable and shared, because enum constants are single process-wide
     * instances; reset restores the constructor value.
     */
    private LifecycleState _state;
    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow;
    /**
     * Volatile so a change made on one thread is seen by readers on other threads; the lifecycle
     * state has no such guarantee.
     */
    private volatile boolean _enabled;

    private WindowLocation( LifecycleState state, int distanceFromInView, int subPriorityWithinWindow, boolean enabled ) {
        _initialState = state;
        _state = state;
        _distanceFromCenter = distanceFromInView;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    public LifecycleState getLifecycleState() {
        return _state;
    }

    public void setLifecycleState( LifecycleState state ) {
        _state = state;
    }

    public int getDistanceFromInView() {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow() {
        return _subPriorityWithinWindow;
    }

    /**
     * @return whether or not the location is currently enabled.
     */
    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled( boolean enabled ) {
        _enabled = enabled;
    }

    /**
     * Restores only the lifecycle state; the enabled flag keeps whatever was last set.
     */
    public void reset() {
        _state = _initialState;
    }
}
