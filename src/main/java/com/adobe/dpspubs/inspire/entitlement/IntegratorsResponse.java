/*
 * Holds a parsed entitlement reply: a map of integrators keyed by string, each with an id and its
 * service-auth, account-creation and password-reset URLs, plus the key of the recommended
 * integrator.
 */
package com.adobe.dpspubs.inspire.entitlement;

import java.util.HashMap;
import java.util.Map;

public class IntegratorsResponse extends EntitlementResponse
{
	public static class Integrator {
		public String				id = null;
        public String 				serviceAuthUrl = null;
        public String 				bundleId = null;
		public String				createAccountUrl = null;
		public String				forgotPasswordUrl = null;
	}

	public Map<String, Integrator>	integrators = new HashMap<String, Integrator>();
	public String					recommendedIntegrator = null;
}
