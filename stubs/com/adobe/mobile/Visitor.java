/*
 * Stand-in for the analytics SDK's visitor service: no marketing cloud is configured, so there is
 * no marketing cloud ID.
 */
package com.adobe.mobile;

public class Visitor {
    public static String getMarketingCloudId() {
        return null;
    }
}
