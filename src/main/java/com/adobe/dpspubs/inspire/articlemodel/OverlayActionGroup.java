package com.adobe.dpspubs.inspire.articlemodel;

import java.util.List;

/***
 * A container for OverlayActions which can be executed in sequence or parallel.
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer  {
    /// The type of grouping that the actions have.
    public enum Type {
        SEQUENCE("sequence"),
        PARALLEL("parallel");

        private String _name;

        Type(String pValue) {
            _name = pValue;
        }

        @Override
        public String toString() {
            return _name;
        }

        public static Type fromString(String pStr) {
            if (pStr != null) {
                for (Type t : values()) {
                    // Matching is case-sensitive, so "Sequence" throws.
                    if (pStr.equals(t.toString())) {
                        return t;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown group type");
        }
    }

    /// The type of action group.  This controls how the actions within a group are executed,
    /// either sequentially or in parallel.
    public Type type;

    /// The actions which belong to this group.
    public List<BaseOverlayAction> actions;

    /**
     * The actions list starts null, not empty; the builder must assign it.
     */
    public OverlayActionGroup(Type pType){
        type = pType;
    }
}
