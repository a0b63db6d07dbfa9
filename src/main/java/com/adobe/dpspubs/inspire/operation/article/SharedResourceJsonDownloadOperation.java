/*
 * Downloads a shared resource's manifest.json into its root folder, adding entitlement headers
 * when the article is protected. doWork builds the headers and the delivery URL, then passes
 * control to the FileListDownloadOperation base, and startDownloads issues the single download
 * using those two fields. On success the JSON part is flagged as downloaded and persisted;
 * SharedResourceDownloadOperationList checks that flag before running this step again. The
 * operation reports no progress and can be neither cancelled nor paused.
 */
package com.adobe.dpspubs.inspire.operation.article;

import android.util.Base64;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.enums.AccessState;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation
{
	@Inject
	EntitlementService _entitlementService;
	
	private List<NameValuePair> _headers = null;
	private String _sharedResourceJsonUrl = null;
	
	private final Collection _collection;
	private final Article _article;
	private final SharedResource _sharedResource;
	private final String _sharedResourceId;
	
	public SharedResourceJsonDownloadOperation(Collection collection, Article article, SharedResource sharedResource,
	        DpsDownloadManager dpsDownloadManager, ThreadUtils threadUtils,
			BackgroundExecutor backgroundExecutor, SettingsService settingsService) throws IOException
	{
		// Temp root and root are the shared resource's own folders; the same pair is passed again
		// when the download starts.
		super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), null, dpsDownloadManager, threadUtils,
				backgroundExecutor, settingsService);
		
		_isCancelable = false;
		_isPausable = false;
		
		_collection = collection;
		_article = article;
		_sharedResource = sharedResource;
		_sharedResourceId = sharedResource.getId();
	}

	@Override
	protected Purgeable getPurgeable()
	{
	    return _sharedResource;
	}
	
    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
    {
        return null;
    }
    
    @Override
    protected void updateProgress(OperationProgress operationProgress)
    {
        // Do nothing
    }
	
	@Override
	public void doWork() throws Throwable
	{
		// A new list is made on every run, so a retried run does not keep headers from an earlier
		// one. An unprotected article, or one with no usable entitlement, sends an empty list.
		_headers = new ArrayList<NameValuePair>();
		if (_article.getAccessState() == AccessState.PROTECTED)
		{
			// The lookup uses the collection's product ids followed by the article's, joined into
			// one list; for example, ids [c1] and [a1, a2] give [c1, a1, a2].
			Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(Iterables.concat(_collection.getProductIds(), _article.getProductIds())));
			if (entitlement != null && entitlement.isEntitlement())
			{
				_headers.add(new BasicNameValuePair("x-es-signature", entitlement.getSignature() ));
				_headers.add(new BasicNameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId() ));
				// The access ticket is sent as Base64 of its UTF-8 bytes; NO_WRAP keeps the
				// encoding free of line breaks, which a header value cannot hold.
				_headers.add(new BasicNameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) ));
			}
		}
		
		// Both the headers and this URL are read by startDownloads, so they are set here before
		// the base work runs.
		_sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());
		
		super.doWork();
	}

	@Override
	protected boolean shouldDownload(String projectPath)
	{
		return true;
	}
	
	@Override
	protected void prepareDownloads() throws Exception
	{
		// Do nothing!
	}

	@Override
	protected void startDownloads() throws Exception
	{    
	    DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);
		// Saves the file as manifest.json under the shared resource root, the same path
		// SharedResourceJsonParseOperation reads.
		prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), "manifest.json", null, _headers, true);
	}

	@Override
	protected void onOperationSuccess()
	{
	    _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON);
	    try
        {
	        // A failed save is only logged and not rethrown, so the operation still ends as a
	        // success and the flag is set in memory even if the database row was not updated.
	        _sharedResource.persist();
        }
        catch (SQLException e)
        {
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
