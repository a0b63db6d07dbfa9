/*
 * Carries integrators keyed by string, the recommended integrator, metering preview data,
 * duration, timestamp and an access ticket with its signature and signing key id.
 */
package com.adobe.dpspubs.inspire.entitlement;

import java.util.HashMap;
import java.util.Map;

public class ProjectInfoResponse extends EntitlementResponse {

	public Map<String, Integrator> integrators = new HashMap<String, Integrator>();
	public String recommendedIntegrator = null;
	public ArticlePreviewResponse metering = new ArticlePreviewResponse();
	public long duration = 0;
    public long timeStamp = 0;
    public String accessTicket = null;
    public String signature = null;
    public String signingKeyId = null;

}
