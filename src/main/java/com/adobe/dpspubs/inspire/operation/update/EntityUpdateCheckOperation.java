package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.model.enums.EntityType;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.google.common.base.Strings;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Checks the delivery service for a newer version of the referenced entity and, when one is found,
 * persists it and makes it the reference's latest.
 */
public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress>
{
	@Inject HttpUtils _httpUtils;
	@Inject SettingsService _settingsService;
	@Inject EntityFactory _entityFactory;
	@Inject VersionedEntityMimeTypes _versionedMimeTypes;
	
	private UnversionedReference<T> _reference;
	
	public EntityUpdateCheckOperation(UnversionedReference<T> entity)
	{
		super(true);
		_reference = entity;
		
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Initialized: %s", DpsLog.getName(_reference.getCurrent()));
	}
	
	@Override
	protected void doWork() throws Throwable
	{
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_reference.getCurrent()));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(_reference.getCurrent()));
		EntityDescriptor desc = getLatestVersion();
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_reference.getCurrent()));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(_reference.getCurrent()));
		
		// A new version is adopted when the descriptor is not the current one and not similar to
		// it; its dependencies are fetched only when the factory does not already know it.
		// Otherwise only the completion flag is updated.
		if (desc != null
				&& !_reference.getCurrent().isSame(desc)
				&& !_reference.getCurrent().isSimilar(desc))
		{
			//If there is a new version, see if we need to get any dependencies before continuing
			if (!_entityFactory.hasEntity(desc))
				processDependencies(desc);
			
			//create or get the new version (could already have it if it's part of a publication)
			T entity = (T) _entityFactory.getOrCreateEntity(desc);
			
			// The new entity is persisted before it becomes the reference's latest, so the saved
			// reference never points at an unsaved entity.
			entity.persist();
			
			//set the new version
			_reference.setLatest(entity);
		}
		
		// Runs whether or not a newer version was found, so a check that finds nothing still
		// counts as completed.
		_reference.setUpdateCompleted();
		_reference.persist();
		
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_reference.getCurrent()));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(_reference.getCurrent()));
	}
	
	/**
	 * Fetches the newest descriptor for the current entity; throws a DistributionException on a
	 * non-success status or a content type that does not match the versioned mime type.
	 */
	protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException
	{
		final String mimeType = _versionedMimeTypes.getMimeType(_reference.getCurrent());
		
		String latestVersionHref = _reference.getCurrent().getLatestVersionHref();
		
		// A null or empty latest link falls back to an href built from the entity type, name and
		// configured segment.
		if (Strings.isNullOrEmpty(latestVersionHref))
		{
			//no latest link, so build the entity href ourselves
			latestVersionHref = _httpUtils.createGetEntityHref(
					EntityType.parse(_reference.getCurrent()),
					_reference.getCurrent().getName(),
					_settingsService.getSegmentName());
		}
		
		Request request = OkHttp2Instrumentation.build(_httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(latestVersionHref)));
		// The mime type is sent with the request and checked again on the response, so a reply of
		// another type is rejected.
		request = _httpUtils.addMimeType(request, mimeType);

		final OkHttpClient httpClient = _httpUtils.getHttpClient();
		final Response response = OkHttp2Instrumentation.newCall(httpClient, request).execute();
		
		final ResponseBody body = response.body();
		
		try
		{
			if (response.isSuccessful() && _httpUtils.isContentTypeValid(response, mimeType))
			{
				//parse out the actual one from the response
				return _reference.getCurrent().jsonToDescriptor(body.byteStream());
			}
			else
			{
				throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, request.url(), response.code());
			}
		}
		finally
		{
			// The body is closed on every path, including the throw, and a failure while closing
			// is ignored so it cannot hide the real result or error.
			if (body != null){ try { body.close(); } catch (IOException e) {}}
		}
	}

	/**
	 * Hook for subclasses to fetch what a new version needs before it is created; runs only when a
	 * newer version will be adopted.
	 */
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		// no-op
	}
	
	
	@Override
	public String getThreadDescription()
	{
		return _reference.toString();
	}

}
