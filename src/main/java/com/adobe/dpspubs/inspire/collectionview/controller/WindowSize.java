package com.adobe.dpspubs.inspire.collectionview.controller;

/**
 * Stores whether individual locations used in a window of content are
 * populated.  A window of content may vary by the size of each item,
 * the direction it extends from the focus item, or the number of
 * elements.
 */
public class WindowSize {
    private final boolean[] _locations;
    /**
     * This is null until it is set, and the consume and unconsume methods depend on it.
     */
    private WindowLocation _centerLocation;

    public WindowSize() {
        // One flag per WindowLocation, indexed by ordinal. Reordering or adding enum constants
        // changes the array layout automatically.
        _locations = new boolean[WindowLocation.values().length];
        setLocationsToDisabled();
    }

    /**
     * Some logic defers to the center location, so we set first of a series.
     * I.e., NEAR_RIGHT if available, otherwise FAR_RIGHT
     */
    public void setCenterLocation(WindowLocation centerLocation) {
        _centerLocation = centerLocation;
    }

    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    public void setLocationsToDisabled() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = false;
        }
    }

    /**
     * This resets every location to its enum default. _centerLocation is left as it is.
     */
    public void setLocationsToInitialValues() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = location.isEnabled();
        }
    }

    /**
     * Determines if any of the window locations is enabled
     * @return false when all locations were not initialized, or consumed.  true otherwise.
     */
    public boolean containsEnabledWindowLocation() {
        // Returns false for a newly constructed instance, because every location starts disabled.
        boolean result = false;
        for (boolean location : _locations) {
            if (location) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean containsEnabledRightSideWindowLocation() {
        return (_locations[WindowLocation.NEAR_RIGHT.ordinal()] || 
                _locations[WindowLocation.FAR_RIGHT.ordinal()]);
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        return (_locations[WindowLocation.NEAR_LEFT.ordinal()] || 
                _locations[WindowLocation.FAR_LEFT.ordinal()]);
    }

    /**
     * Only the flags are copied. _centerLocation is left unchanged.
     */
    public void copyEnabledWindowLocations(WindowSize windowSize) {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = windowSize.get(location);
        }
    }

    public void copyEnabledRightWindowLocations(WindowSize windowSize) {
        // The center is reset first so that it becomes the first enabled right-side location in
        // enum order, or stays null when none is enabled.
        _centerLocation = null;
        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
                final boolean enabled = windowSize.get(location);
                if (enabled && _centerLocation == null) {
                    _centerLocation = location;
                }
                _locations[location.ordinal()] = enabled;
                break;
            default:
                _locations[location.ordinal()] = false;
            }
        }
    }

    public void copyEnabledLeftWindowLocations(WindowSize windowSize) {
        // The same rule as the right-side copy applies: the center becomes the first enabled
        // left-side location in enum order, or stays null.
        _centerLocation = null;
        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
            case NEAR_LEFT:
            case FAR_LEFT:
                final boolean enabled = windowSize.get(location);
                if (enabled && _centerLocation == null) {
                    _centerLocation = location;
                }
                _locations[location.ordinal()] = enabled;
                break;
            default:
                _locations[location.ordinal()] = false;
            }
        }
    }

    /**
     * Mark a vertical slice as consumed.  The center location
     * determines which slice, for example FAR_LEFT=the left slice,
     * IN_VIEW slice =everything, etc.  
     * 
     * @precondition center location is set.
     */
    public void consumeVerticalSlice() {
        // A null _centerLocation throws NullPointerException here, because a switch on a null enum
        // fails before any case is reached. Any other center not listed reaches the
        // IllegalStateException.
        switch (_centerLocation) {
        case NEAR_RIGHT:
        case FAR_RIGHT:
        case NEAR_LEFT:
        case FAR_LEFT:
            // For a side center, only the center location keeps its current value. It is not set
            // to true, so a disabled center stays disabled.
            final int index = _centerLocation.ordinal();
            for (int i = 0; i < _locations.length; ++i) {
                if (i != index) {
                    _locations[i] = false;
                }
            }
            break;

        case IN_VIEW:
            // Everything in the IN_VIEW vertical column is enabled, even locations that were
            // disabled before. Every location outside that column is disabled.
            for (int i = 0; i < _locations.length; ++i) {
                final WindowLocation location = WindowLocation.values()[i];
                switch (location) {
                case IN_VIEW:
                case NEAR_DOWN:
                case NEAR_UP:
                case FAR_DOWN:
                case FAR_UP:
                    _locations[i] = true;
                    break;
                default:
                    _locations[i] = false;
                }
            }
            break;

        default:
            throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Mark all unconsumed window locations except the center as
     * consumed.
     *
     * @precondition center location is set.
     */
    public void consumeCenterLocation() {
        for (int i = 0; i < _locations.length; ++i) {
            // This enables the center location even if it was disabled before. If _centerLocation
            // is null, every location ends up disabled.
            _locations[i] = WindowLocation.values()[i] == _centerLocation;
        }
    }

    /**
     * Unconsumes the window locations of the vertical slice oriented by the center location.
     *
     * @precondition center location is set to a slice type.
     * @param consumedRange result.  range from index of first consumed slot, to the last consumed slot.
     * @param centerIndex the index of the focus position.  orients all positions around this.
     * @param minIndex locations whose index is below this are disabled.
     * @param maxIndex locations whose index is above this are disabled.
     */
    public void unconsumeAroundVerticalSlice(final int consumedRange[], final int centerIndex, final int minIndex, final int maxIndex) {
        switch (_centerLocation) {
        case NEAR_RIGHT:
        case FAR_RIGHT:
        case NEAR_LEFT:
        case FAR_LEFT:
            final int index = _centerLocation.ordinal();
            for (int i = 0; i < _locations.length; ++i) {
                if (i == index) {
                    // A side slice holds only the center location, so the range is either
                    // [centerIndex, centerIndex] or [-1, -1] when the center location is not
                    // enabled. Callers must treat -1 as "nothing consumed".
                    if (_locations[i]) {
                        consumedRange[0] = centerIndex;
                        consumedRange[1] = centerIndex;
                    } else {
                        consumedRange[0] = -1;
                        consumedRange[1] = -1;
                    }
                } else {
                    _locations[i] = false;
                }
            }
            break;

        case IN_VIEW:
            // The range starts at the center even when IN_VIEW itself is disabled, so it always
            // includes centerIndex.
            consumedRange[0] = centerIndex;
            consumedRange[1] = centerIndex;
            // Keep only enabled slice locations whose index lies within [minIndex, maxIndex],
            // widening the consumed range to cover them.
            for (int i = 0; i < _locations.length; ++i) {
                if (_locations[i]) {
                    final WindowLocation location = WindowLocation.values()[i];
                    switch (location) {
                    case IN_VIEW:
                    case NEAR_DOWN:
                    case NEAR_UP:
                    case FAR_DOWN:
                    case FAR_UP:
                        // In the IN_VIEW case the center is IN_VIEW, so a location's distance from
                        // IN_VIEW is already its offset from centerIndex. For example, centerIndex
                        // 5 and distance -2 give absIndex 3.
                        final int absIndex = centerIndex + location.getDistanceFromInView();
                        // An enabled location whose absolute index falls outside [minIndex,
                        // maxIndex] is disabled here, so after the call, _locations holds only
                        // slots that exist.
                        _locations[i] = _locations[i] && absIndex >= minIndex && absIndex <= maxIndex;
                        if (_locations[i]) {
                            if (absIndex < consumedRange[0]) {
                                consumedRange[0] = absIndex;
                            } else if (absIndex > consumedRange[1]) {
                                consumedRange[1] = absIndex;
                            }
                        }
                        break;
                    default:
                        _locations[i] = false;
                    }
                }
            }
            break;

        default:
            throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Mark slots in a horizontal direction as unconsumed.  
     * Uses the center location _centerLocation to determine the position.
     *
     * @precondition center location is set.
     * @param consumedRange result.  range from index of first consumed slot, to the last consumed slot.
     * @param centerIndex the index of the center location's slot.  use this as the index about which other slots are considered
     * @param minIndex locations whose index is below this are disabled.
     * @param maxIndex locations whose index is above this are disabled.
     */
    public void unconsumeAroundHorizontalSlice(final int consumedRange[], final int centerIndex, final int minIndex, final int maxIndex){
        switch (_centerLocation) {
        case NEAR_RIGHT:
        case FAR_RIGHT:
        case NEAR_LEFT:
        case FAR_LEFT:
        case IN_VIEW:
            consumedRange[0] = centerIndex;
            consumedRange[1] = centerIndex;
            // Keep only enabled slice locations whose index lies within [minIndex, maxIndex],
            // widening the consumed range to cover them.
            for (int i = 0; i < _locations.length; ++i) {
                if (_locations[i]) {
                    final WindowLocation location = WindowLocation.values()[i];
                    switch (location) {
                    case NEAR_RIGHT:
                    case FAR_RIGHT:
                    case NEAR_LEFT:
                    case FAR_LEFT:
                    case IN_VIEW:
                        // Positions are relative to the center location, not to IN_VIEW. For
                        // example, with a center distance of 2, a location at distance 1 and
                        // centerIndex 10, absIndex = 10 + 1 - 2 = 9.
                        final int absIndex = centerIndex +
                            location.getDistanceFromInView() - 
                            _centerLocation.getDistanceFromInView();
                        _locations[i] = _locations[i] && absIndex >= minIndex && absIndex <= maxIndex;
                        if (_locations[i]) {
                            if (absIndex < consumedRange[0]) {
                                consumedRange[0] = absIndex;
                            } else if (absIndex > consumedRange[1]) {
                                consumedRange[1] = absIndex;
                            }
                        }
                        break;
                    default:
                        _locations[i] = false;
                    }
                }
            }
            break;

        default:
            throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
        }

    }

    /**
     * Only locations enabled in windowSize are changed, and only to false. Nothing is ever enabled
     * here.
     */
    public void disableFrom(WindowSize windowSize) {
        for (WindowLocation location : WindowLocation.values()) {
            if (windowSize.get(location)) {
                _locations[location.ordinal()] = false;
            }
        }
    }

    public boolean get(WindowLocation location) {
        return _locations[location.ordinal()];
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < _locations.length; ++i) {
            buffer.
                append(WindowLocation.values()[i]).
                append(":").
                append(_locations[i]).
                append(", ");
        }
        buffer.append("center:").
            append(_centerLocation);
        return buffer.toString();
    }

}
