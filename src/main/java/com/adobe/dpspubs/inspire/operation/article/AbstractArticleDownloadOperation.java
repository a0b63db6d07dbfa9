/*
 * Base for operations that download an article's files, passing the article's temporary root and
 * root folders to FileListDownloadOperation. The constructor captures the manifest's resource map,
 * which filters allowed paths and supplies expected MD5 hashes, and builds the delivery base URL
 * from the manifest reference. Subclasses override prepareDownloads to call the
 * prepareAndStartDownload overloads, which all end in the superclass's URL-plus-path version.
 * getOperationProgress sizes overall progress from the manifest lengths of pending downloads.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.model.vo.ArticleManifestDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.FileListDownloadProgress;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public abstract class AbstractArticleDownloadOperation extends FileListDownloadOperation
{
	@Inject LoggingService _loggingService;

	protected final Article _article;

	/**
	 * This is null when the article had no manifest at construction time; shouldDownload and
	 * getMD5 then treat every path as allowed and unhashed.
	 */
	private final Map<String,Resource> _validResources;
	private final String _manifestDownloadUrl;

	public AbstractArticleDownloadOperation( Article article, DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService) throws IOException
	{
		this( article, progressListener, downloadManager, threadUtils, executor, settingsService, true );
	}

	public AbstractArticleDownloadOperation( Article article, DownloadTaskProgressListener  progressListener, DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService, boolean isStateChanging) throws IOException
	{
		super( isStateChanging, article.getTempRoot(), article.getRoot(), progressListener, downloadManager, threadUtils, executor, settingsService);

		_article = article;
		ArticleManifestDescriptor manifest = _article.getManifest();

		_validResources = ( manifest == null ) ? null : manifest.resources;
		// _settingsService is inherited and set by the super call, so this line must stay after
		// it.
		_manifestDownloadUrl = _settingsService.createDeliveryUrl( _article.getManifestHref());
	}

	@Override protected Purgeable getPurgeable()
	{
		return _article;
	}

	////////////////////////////////	FileListDownloadOperation implementation	//////////////////////////

	@Override protected OperationProgress getOperationProgress( HashMap<File, DpsDownloadTask> pendingDownloads )
	{
		FileListDownloadProgress operationProgress = null;
		// Legacy-format articles get a null progress object and skip the manifest lookup below.
		if ( !_article.isLegacyFolioFormat())
		{
			int maxProgress = 0;
			final HashMap<String, Resource> resourcesMap = _article.getManifest().resources;
			for(DpsDownloadTask nextTask : pendingDownloads.values())
			{
				// Each pending task is mapped back to its source path. A task with no recorded
				// path is skipped without a warning.
				final String path = _taskToSourceMap.get(nextTask);
				if(path != null)
				{
					final Resource resource = resourcesMap.get(path);
					if(resource != null)
					{
						// For example, pending paths of 100 and 250 bytes plus one path missing
						// from the manifest give a maximum of 350, and the missing path is logged.
						maxProgress += resource.length;
					}
					else
					{
						DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", path);
					}
				}
			}

			operationProgress = new FileListDownloadProgress( maxProgress );
		}

		return operationProgress;
	}

	// Subclasses override this method to call prepareAndStartDownload
	@Override protected void prepareDownloads() throws Exception
	{
	}

	////////////////////////		protected methods supporting ones in FileListDownloadOperation		////////////

	protected final DpsDownloadTask prepareAndStartDownload( Resource resource, boolean shouldCheckMd5Hash) throws IOException
	{
		// A null resource starts nothing and returns null. Otherwise the resource's own href and
		// md5 are used.
		return ( resource == null ) ? null : prepareAndStartDownload( resource.href, resource.md5, shouldCheckMd5Hash );
	}

	protected final void prepareAndStartDownload( List<Asset> assets, boolean shouldCheckMd5Hash) throws IOException
	{
		if ( assets != null )
		{
			for ( Asset asset : assets )
			{
				prepareAndStartDownload( asset, shouldCheckMd5Hash);
			}
		}

	}

	protected final void prepareAndStartDownload( Asset asset, boolean shouldCheckMd5Hash) throws IOException
	{
		if ( asset != null )
		{
			// Unlike the Resource overload, an asset's hash comes from the manifest lookup by its
			// source path, so a source the manifest does not list gets a null md5.
			prepareAndStartDownload( asset.source, getMD5( asset.source ), shouldCheckMd5Hash);
		}
	}

	protected final DpsDownloadTask prepareAndStartDownload(final String path, final String md5, final boolean shouldCheckMd5Hash) throws IOException
	{
		DpsDownloadTask task = null;

		if ( path != null )
		{
			// Every overload ends here, where the relative path is joined with the delivery base
			// URL built in the constructor. A null path returns null without starting a download.
			task = prepareAndStartDownload( _manifestDownloadUrl, path, md5, shouldCheckMd5Hash);
		}

		return task;
	}

	/**
	 * This returns true for every path when no manifest was available, and otherwise only for
	 * paths that are keys in the manifest's resources.
	 */
	@Override protected boolean shouldDownload( String path)
	{
		// Check if the path appears in the manifest's resources.  If it does, then return true.
		return ( _validResources == null || _validResources.containsKey( path));
	}

	protected String getMD5( String path )
	{
		String md5 = null;

		if ( _validResources != null )
		{
			final Resource resource = _validResources.get( path);
			// The result is null both when there is no manifest and when the path is not listed.
			md5 = ( resource == null ) ? null : resource.md5;
		}

		return md5;
	}

	@Override public String getThreadDescription()
	{
		// The article id labels the worker thread for this operation.
		return _article.getId();
	}
}
