package com.adobe.dpspubs.inspire.articlemodel;

/**
 * The Android binding of a binding that is triggered when a user-generated event occurs.
 */
public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding {
    /**
     * The types of usages that are available for controller events.
     */
    public enum Type {
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");

        private String _name;

        Type(String pValue) {
            _name = pValue;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Matching ignores case; null or unknown input throws rather than returning null.
         */
        public static Type fromString(String pStr) {
            if (pStr != null) {
                for (Type t : Type.values()) {
                    if (pStr.equalsIgnoreCase(t.toString())) {
                        return t;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown event type value");
        }
    }

    /**
     * The type for this Binding.
     */
    public Type type;

    /**
     * The action to perform.
     */
    public BaseOverlayAction action;

    /**
     * The pathstring used to retrieve the target of this binding.
     */
    public String target;

    /**
     * Creates a {@link OnEventOverlayBinding} object with the specified {@link #type}.
     *
     * @param pType the type.
     */
    public OnEventOverlayBinding(Type pType) {
        // The action and target start null and are set separately by whoever builds the binding.
        type = pType;
    }
}
