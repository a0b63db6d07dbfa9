/*
 * Maps the delivery service's accessState strings to constants; parse and toString are inverses.
 */
package com.adobe.dpspubs.inspire.model.enums;

/**
 * How an article may be read: free, metered (a limited number of previews), or protected
 * (entitlement required). The string values are those of the delivery service's accessState.
 */
public enum AccessState {
    FREE("free"),
    METERED("metered"),
    PROTECTED("protected");

    private final String _value;

    AccessState(String value) {
        _value = value;
    }

    /**
     * Returns null for a null or unknown value.
     */
    public static AccessState parse(String value) {
        // Comparison ignores case, so "METERED" gives METERED. Callers must handle the null
        // result.
        for (AccessState state : values()) {
            if (state._value.equalsIgnoreCase(value)) {
                return state;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return _value;
    }
}
