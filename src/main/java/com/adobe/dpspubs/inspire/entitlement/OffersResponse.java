/*
 * Carries a list of offers, empty rather than null by default.
 */
package com.adobe.dpspubs.inspire.entitlement;

import java.util.ArrayList;
import java.util.List;

public class OffersResponse extends EntitlementResponse {

	public List<Offer> offers = new ArrayList<Offer>();

}
