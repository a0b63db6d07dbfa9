package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Asks the server, with If-Modified-Since, whether a shared resource changed and records the
 * answer in the reference's auto-update flag.
 */
public class SharedResourceUpdateCheckOperation extends Operation
{
	// inject
	@Inject HttpUtils _httpUtils;
	@Inject SettingsService _settingsService;
	@Inject VersionedEntityMimeTypes _versionedMimeTypes;
	
	private final UnversionedReference<SharedResource> _reference;
	
	public SharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> reference)
	{
		super(true);
		
		_reference = reference;
	}

	@Override
	public void doWork() throws IOException, DistributionException, SQLException
	{
		// Does nothing when the reference is already marked for auto-update, so no request is
		// made.
		if (!_reference.shouldTryAutoUpdate())
		{
			final SharedResource latest = _reference.getLatest();
			final String lastModified = latest.getLastModified();
			if (lastModified == null)
			{
				// Without a last modified date we can't ask whether it changed.
				// Mark these so that we always try to auto-update them.
				DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is missing a last modified date. Needs update. %s", _reference.getEntityId());
				// Without a date, an If-Modified-Since request cannot be built, so the resource is
				// marked for update without asking.
				_reference.setTryAutoUpdate(true);
				_reference.persist();
			}
			else
			{
				final String mimeType = _versionedMimeTypes.getMimeType(latest);
				
				final String latestVersionHref = latest.getLatestVersionHref();
				if (latestVersionHref == null)
				{
					// Legacy shared resources may have no latest version href.
					// Ignore these since we can't update them anyway.
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is a legacy type that is missing a latest link. No update necessary. %s", _reference.getEntityId());
				}
				else
				{
					// We'll try to refresh the old version if the most recent one has been modified
					Request request = OkHttp2Instrumentation.build(_httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(latestVersionHref)));
					request = _httpUtils.addMimeType(request,  mimeType);
					// The stored last-modified date makes the server answer 304 when unchanged and
					// 200 when newer.
					request = _httpUtils.addIfModifiedSince(request, lastModified);

					final OkHttpClient httpClient = _httpUtils.getHttpClient();
					final Response response = OkHttp2Instrumentation.newCall(httpClient, request).execute();
					
					final ResponseBody body = response.body();
					
					try
					{
						// Only 200 and 304 are expected; any other code throws before the flag is
						// saved.
						final int responseCode = response.code();
						if (responseCode == 200)
						{
							// Use the old version's modified date in the log since we already know about that one, not the most recent modified date
							DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Old version's modified date is %s. Update is available for %s", lastModified, latest.getSelfHref());
							_reference.setTryAutoUpdate(true);
						}
						else if (responseCode == 304)
						{
							// We already have the latest version of this shared resource
							// Use the old version's modified date in the log since we already know about that one, not the most recent modified date
							DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Most recent version's modified date is %s. Update is not available for %s", lastModified, latest.getSelfHref());
							_reference.setTryAutoUpdate(false);
						}
						else
						{
							// Any other response is an error
							throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, request.url(), responseCode);
						}
						
						// Save the new information
						_reference.persist();
					}
					finally
					{
						// The body is closed on every path, and a failure while closing is
						// ignored.
						if (body != null) { try { body.close(); } catch (IOException e) {}}
					}
				}
			}
		}
	}
}
