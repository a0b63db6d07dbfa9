/*
 * Downloads a shared resource's manifest.json as a one-file list download and marks its JSON part
 * as downloaded when it succeeds. doWork builds the request headers and delivery URL, then hands
 * control to the parent's doWork. startDownloads reads those two fields to start the single
 * download. The success and failure callbacks record or log the outcome.
 */
package com.adobe.dpspubs.inspire.operation.download;

import android.util.Base64;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.enums.AccessState;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.utils.NameValuePair;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation
{
	@Inject
	EntitlementService _entitlementService;
	
	private final Collection _collection;
	private final DynamicContent _dynamicContent;
	private final SharedResource _sharedResource;
	private final String _sharedResourceId;

	/**
	 * Both stay null until doWork fills them, and startDownloads reads them, so they must be set
	 * before super.doWork() runs.
	 */
	private List<NameValuePair> _headers = null;
	private String _sharedResourceJsonUrl = null;
	
	public SharedResourceJsonDownloadOperation(
		Collection collection,
		DynamicContent dynamicContent,
		SharedResource sharedResource,
		DpsDownloadManager downloadManager,
		ThreadUtils threadUtils, 
		BackgroundExecutor backgroundExecutor, 
		SettingsService settingsService) throws IOException
	{
		super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), null, downloadManager, threadUtils, backgroundExecutor, settingsService);
		// Turned off so this download can be neither canceled nor paused once it is running.
		_isCancelable = false;
		_isPausable = false;
		
		_collection = collection;
		_dynamicContent = dynamicContent;
		_sharedResource = sharedResource;
		// The id is cached once for the log messages below.
		_sharedResourceId = _sharedResource.getId();
	}

	@Override
	protected Purgeable getPurgeable()
	{
		return _sharedResource;
	}
	
	@Override
	public void doWork() throws Throwable
	{
		// Headers start empty on each run, so content that is not protected is fetched with no
		// entitlement headers.
		_headers = new ArrayList<NameValuePair>();				
		if(_dynamicContent.getAccessState() == AccessState.PROTECTED)
		{
			// The lookup uses the collection's product ids followed by the content's, joined into
			// one list; for example, collection ids [p1] and content ids [p2] give [p1, p2].
			Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(Iterables.concat(_collection.getProductIds(), _dynamicContent.getProductIds())));
			// When no entitlement is found, or isEntitlement returns false for it, the request
			// goes out with no entitlement headers at all.
			if(entitlement != null && entitlement.isEntitlement())
			{
				_headers.add(new NameValuePair("x-es-signature", entitlement.getSignature()));
				_headers.add(new NameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
				// The access ticket is encoded as UTF-8 bytes, then as Base64 with NO_WRAP, so the
				// header value holds no line breaks.
				_headers.add(new NameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));				
			}
		}
		
		_sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());
		
		super.doWork();
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		// No progress object is returned, and updateProgress below ignores updates, so this
		// operation reports no progress of its own.
		return null;
	}

	@Override
	protected void updateProgress(OperationProgress progress)
	{				
	}
	
	@Override
	protected boolean shouldDownload(String source)
	{
		// Every source is downloaded, and none is skipped as already present.
		return true;
	}

	@Override
	protected void startDownloads() throws Exception
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);
		
		// Fetches the single file under the name manifest.json, the same name the parse operation
		// opens under the resource root.
		prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), "manifest.json", null, _headers, true);
	}
	
	@Override
	protected void onOperationSuccess()
	{
		_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON);

		try
		{
			_sharedResource.persist();
		}
		catch (SQLException e)
		{
			// The persist failure is only logged, so the operation still ends as a success and the
			// in-memory JSON flag stays set.
			DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist json download flag for shared resource: %s", _sharedResourceId);
		}

		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful json download for shared resource: %s", _sharedResourceId);
	}
	
	@Override
	protected void onOperationFailure()
	{
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed json download for shared resource: %s", _sharedResourceId);
	}
}
