/*
 * Holds the device ticket and associated devices from an entitlement response. The device list
 * starts empty, so parsers can append to it directly.
 */
package com.adobe.dpspubs.inspire.entitlement;

import java.util.ArrayList;
import java.util.List;

public class EntitlementResponse {
    public String deviceTicket;
    public List<AssociatedDevice> associatedDevices;

    public EntitlementResponse() {
        deviceTicket = null;
        associatedDevices = new ArrayList<AssociatedDevice>();
    }

    public static class AssociatedDevice {
        public String id;
        public String authToken;

        public AssociatedDevice() {
            id = null;
            authToken = null;
        }
    }
}
