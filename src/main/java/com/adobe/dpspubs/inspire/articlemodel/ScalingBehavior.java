package com.adobe.dpspubs.inspire.articlemodel;

/**
 * The options available for setting the pan and zoom type when rendering a content asset.
 */
public enum ScalingBehavior {
    ISOMORPHIC("isomorphic"),
    ANISOMORPHIC("anisomorphic"),
    NONE("none");

    private String _name;

    private ScalingBehavior(String pValue){
        _name = pValue;
    }

    public String toString(){
        return _name;
    }

    public static ScalingBehavior fromString(CharSequence pStr){
        if (pStr != null){
            for(ScalingBehavior type : ScalingBehavior.values()){
                // The match is case-sensitive against the lowercase names.
                if (type.toString().contentEquals(pStr)){
                    return type;
                }
            }
        }

        throw new IllegalArgumentException("Unknown scaling behavior");
    }
}
