/*
 * Refreshes the entitlement status of a content element's product ids and skips the call when the
 * element already has an entitlement. Timing markers under the PERFORMANCE category go before and
 * after the work. The EntitlementService and LoggingService fields are filled by injection, so the
 * operation must be injected before doWork runs.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.ContentElement;

import javax.inject.Inject;

/**
 * The Class RefreshEntitlementsOperation gets the entitlement status of
 * product ids associated with an entity so that clients can tell if content
 * is purchased or not.
 */
public class RefreshEntitlementsOperation extends Operation<OperationProgress> {
	public RefreshEntitlementsOperation(ContentElement<?> element) {
		super(true);
		this._element = element;
	}

	@Inject EntitlementService _entitlementService;
	@Inject LoggingService _loggingService;
	private final ContentElement<?> _element;

	@Override
	protected void doWork() throws Throwable {
		DpsLog.i(DpsLogCategory.PERFORMANCE,
				"Refresh Entitlements: %s",
				DpsLog.getName(this._element));
		try {
			// An element that already has an entitlement needs no refresh; otherwise all of its
			// product ids go to the service in one call.
			if (!_element.hasEntitlement()) {
				_entitlementService.refreshEntitlements(_element.getProductIds());
			}
		}
		catch (Exception e) {
			_loggingService.createLogBuilder()
					.setEntityId(_element.getId())
					.setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError)
					.setMessage("Error updating entitlements");
			// The original exception is rethrown, so the failure reaches the caller and the Done
			// marker below is skipped.
			throw e;
		}
		DpsLog.i(DpsLogCategory.PERFORMANCE,
				"Refresh Entitlements Done: %s",
				DpsLog.getName(this._element));
	}
}
