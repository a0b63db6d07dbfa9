/*
 * Stand-in for the analytics SDK's media settings: what a tracked video is and how its
 * milestones are reported.
 */
package com.adobe.mobile;

public class MediaSettings {
    public String name;
    public double length;
    public String milestones;
    public boolean segmentByMilestones;
    public int completeCloseOffsetThreshold;
}
