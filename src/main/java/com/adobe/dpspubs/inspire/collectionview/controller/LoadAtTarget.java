/*
 * Pairs a LoadAt load type with a Target in one immutable holder.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

public class LoadAtTarget
{

    public LoadAtTarget(LoadAt.Type type, LoadAt.Target target)
    {
        this.type = type;
        this.target = target;
    }

    public final LoadAt.Type type;
    public final LoadAt.Target target;

}
