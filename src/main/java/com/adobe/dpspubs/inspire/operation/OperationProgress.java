/*
 * Reports an operation's progress as current and maximum counts plus a percentage.
 */
package com.adobe.dpspubs.inspire.operation;

public interface OperationProgress
{
    public long getCurrentProgress();
    public long getMaxProgress();
    public double getProgressPercent();

}
