/*
 * Asks the EntitlementService to refresh the offers of one content element, with start and done
 * markers logged under the PERFORMANCE category. Unlike the entitlement refresh, it passes the
 * whole element rather than its product ids. Any exception from the service propagates uncaught,
 * so the done marker is logged only on success.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.ContentElement;

import javax.inject.Inject;

/**
 * Refresh the offers of a content element through the entitlement service.
 */
public class RefreshOffersOperation extends Operation<OperationProgress> {
	public RefreshOffersOperation(ContentElement<?> element) {
		super(false);
		this._element = element;
	}

	@Inject EntitlementService _entitlementService;
	private final ContentElement<?> _element;

	@Override
	protected void doWork() throws Throwable {
		DpsLog.i(DpsLogCategory.PERFORMANCE,
				"Refresh Offers: %s",
				DpsLog.getName(this._element));
		_entitlementService.refreshOffers(_element);
		DpsLog.i(DpsLogCategory.PERFORMANCE,
				"Refresh Offers Done: %s",
				DpsLog.getName(this._element));
	}
}
