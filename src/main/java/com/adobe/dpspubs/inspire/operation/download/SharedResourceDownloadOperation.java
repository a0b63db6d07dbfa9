/*
 * Downloads every file listed in a shared resource's manifest, from the temp root into the
 * resource root. Before starting any downloads, startDownloads copies files whose md5 matches from
 * other stored versions of the same shared resource, guarding each of those versions against
 * purging while it reads them. It then starts one download per manifest resource in priority order
 * and records each relative path in _validResources. getOperationProgress uses that map to total
 * the expected bytes. On success the JSON_RESOURCES part is flagged and persisted, while failure
 * only logs.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.articlemodel.parser.ArticleReaderException;
import com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonReader;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.FileListDownloadProgress;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.NameValuePair;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.inject.Inject;

public class SharedResourceDownloadOperation extends FileListDownloadOperation
{
	@Inject PurgeManager _purgeManager;

	/**
	 * Maps the trimmed relative source path of each resource to its manifest entry; filled by
	 * startDownloads and read by getOperationProgress.
	 */
	private final Map<String, Resource> _validResources = new HashMap<>();

	private final SharedResource _sharedResource;
	private final String _sharedResourceId;
	private final DatabaseUtils _databaseUtils;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final ManifestJsonReader _manifestJsonReader;

	public SharedResourceDownloadOperation(
			SharedResource sharedResource,
			DownloadTaskProgressListener progressListener,
			DpsDownloadManager dpsDownloadManager,
			BackgroundExecutor backgroundExecutor,
			ThreadUtils threadUtils,
			SettingsService settingsService,
			DatabaseUtils databaseUtils,
			FileUtils fileUtils,
			StreamFactory streamFactory,
			ManifestJsonReader manifestJsonReader) throws IOException
	{
		super(true,
		      sharedResource.getTempRoot(),
		      sharedResource.getRoot(),
		      progressListener,
		      dpsDownloadManager,
		      threadUtils,
		      backgroundExecutor,
		      settingsService);

		// Neither cancelling nor pausing is allowed, even though cancel and pause below log and
		// delegate to the superclass.
		_isCancelable = false;
		_isPausable = false;
		_databaseUtils = databaseUtils;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;

		_sharedResource = sharedResource;
		_sharedResourceId = sharedResource.getId();
	}

	@Override
	protected Purgeable getPurgeable()
	{
		return _sharedResource;
	}

	@Override
	protected void startDownloads() throws IOException, ArticleReaderException, SQLException
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Initializing download for shared resource: %s", _sharedResourceId);

		// An installed resource starts no downloads at all.
		if (_sharedResource.isInstalled())
		{
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is already installed. Returning immediately: %s", _sharedResourceId);
		}
		else
		{
			String sharedResourceRoot = _sharedResource.getManifestJsonHref();
			// Resource hrefs are cut at index length-1 of the manifest href, so the last character
			// of that prefix is kept. For example, with a 10-character prefix, substring(9) keeps
			// everything from the tenth character of a resource href on.
			int hrefDestinationFrontTrim = sharedResourceRoot.length() - 1;
			Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();

			// Copy/Move matching Resource files from prior shared resources if available
			List<SharedResource> priorSharedResources = _databaseUtils.getOtherVersionSharedResources(_sharedResource);
			if (priorSharedResources != null && !priorSharedResources.isEmpty())
			{
				DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Found %d prior versions of the shared resource to copy files from: %s", priorSharedResources.size(), _sharedResourceId);

				// For each prior shared resource, get its manifest json data and check resource md5 values for matching files to move/copy to new
				// destination folder. If files are copied, update the in-memory purge manager Purgeable model size
				boolean wasFileCopied = false;

				for (SharedResource priorSharedResource : priorSharedResources)
				{
					// Blocks purging of the prior version while its files are read; the finally
					// block always unregisters it, even when copying fails.
					_purgeManager.registerPurgeBlocker(priorSharedResource, this, false);

					try
					{
						// A prior version is used only when its manifest JSON part is downloaded.
						if (priorSharedResource.isDownloaded(SharedResource.DownloadPart.JSON))
						{
							DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Prior shared resource version %s has something downloaded. Checking for files to copy to new version. %s", priorSharedResource.getLocalStorageId(), _sharedResource.getLocalStorageId());
							ManifestJsonDescriptor priorDescriptor = priorSharedResource.getManifestJson();

							// Check if manifest json data for this version is available right away or if we need to read it from file
							if (priorDescriptor == null)
							{
								// When the manifest is not in memory, it is read from the
								// manifest.json file in the prior version's root.
								final String basePath = priorSharedResource.getRoot().getAbsolutePath();

								DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse of old version of shared resource \"%s\" at path \"%s\"", priorSharedResource.getId(), basePath);

								File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
								InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);

								priorDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
							}

							// Create map of all MD5->Resource for prior manifest json data for shared resource
							HashMap<String, Resource> priorResourceMap = new HashMap<>();
							for (Resource priorResource : priorDescriptor.resources.values())
								priorResourceMap.put(priorResource.md5, priorResource);

							// Copy resource files from this prior version that match md5 values of what we're looking for
							int hrefSourceFrontTrim = priorSharedResource.getManifestJsonHref().length() - 1;
							// The flag is ORed so that a single copy from any prior version is
							// enough to trigger the size update below.
							wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(priorSharedResource,
							                                                                   priorResourceMap,
							                                                                   hrefSourceFrontTrim,
							                                                                   _sharedResource,
							                                                                   resources,
							                                                                   hrefDestinationFrontTrim);
						}
					}
					catch (Exception e)
					{
						// A failure with one prior version is logged and skipped, and the loop
						// goes on to the next version.
						DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to copy files from shared resource \"%s\"", priorSharedResource.getId());
					}
					finally
					{
						_purgeManager.unregisterPurgeBlocker(priorSharedResource, this, false, false);
					}
				}

				if (wasFileCopied)
				{
					// The purge manager's recorded size is refreshed only when files were actually
					// copied into this resource.
					_purgeManager.updatePurgeableSize(_sharedResource);
				}
			}
			else
			{
				DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Couldn't find any prior versions of the shared resource to copy files from: %s", _sharedResourceId);
			}

			// Start a download for every resource, in priority order
			final List<NameValuePair> headers = new ArrayList<>();
			// The queue orders resources by their natural ordering, and each poll takes the next
			// highest priority until the queue is empty.
			final PriorityQueue<Resource> prioritizedResources = new PriorityQueue<>(resources);
			Resource resource = prioritizedResources.poll();
			while (resource != null)
			{
				String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);
				// The trimmed path is used both as the download source and as the _validResources
				// key, so progress lookups can find the resource again by the task's source.
				String source = resource.href.substring(hrefDestinationFrontTrim);
				_validResources.put(source, resource);

				prepareAndStartDownload(
						sharedResourceUrl,
						_sharedResource.getTempRoot(),
						_sharedResource.getRoot(),
						source,
						resource.md5,
						headers,
						true
				);
				resource = prioritizedResources.poll();
			}
		}
	}

	@Override
	protected boolean shouldDownload(String source)
	{
		// Returns true for every source, so no file is filtered out at this stage.
		return true;
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning download for shared resource: %s", _sharedResourceId);
		super.doWork();
	}

	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Cancelling download for shared resource: %s", _sharedResourceId);
		return super.cancel();
	}

	@Override
	public boolean pause()
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Pausing download for shared resource: %s", _sharedResourceId);
		return super.pause();
	}

	@Override
	public boolean resume()
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Resuming download for shared resource: %s", _sharedResourceId);
		return super.resume();
	}

	@Override
	protected void onOperationSuccess()
	{
		// The flag is set before persisting; a SQLException only gets logged, so the in-memory
		// flag stays set even if the database write fails.
		_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON_RESOURCES);

		try
		{
			_sharedResource.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist resources download flag for shared resource: %s", _sharedResourceId);
		}

		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful download for shared resource: %s", _sharedResourceId);
	}

	@Override
	protected void onOperationFailure()
	{
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed download for shared resource: %s", _sharedResourceId);
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		// Sums the manifest lengths of the pending tasks, finding each task's source through the
		// inherited _taskToSourceMap. Tasks with no source are skipped, and sources with no
		// manifest entry are logged and add nothing. Two pending resources of 1000 and 2500 bytes
		// give a maximum of 3500.
		int maxProgress = 0;

		for (DpsDownloadTask task : pendingDownloads.values())
		{
			String source = _taskToSourceMap.get(task);

			if (source == null)
				continue;

			Resource resource = _validResources.get(source);

			if (resource != null)
			{
				maxProgress += resource.length;
			}
			else
			{
				DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
			}
		}

		return new FileListDownloadProgress(maxProgress);
	}

	@Override
	public String getThreadDescription()
	{
		// Threads running this operation are labelled with the shared resource id.
		return _sharedResourceId;
	}
}
