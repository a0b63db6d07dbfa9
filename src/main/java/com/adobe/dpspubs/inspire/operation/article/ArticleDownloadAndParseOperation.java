/*
 * Downloads the resources in an article's manifest and parses the article's XML once the XML files
 * are on disk. startDownloads moves the article and overlays XML files out of the priority queue
 * and starts them first, then starts the remaining resources in priority order. Parsing is
 * scheduled on the background executor, either at start or when an XML download succeeds, and is
 * guarded by a latch created at most once. doWork waits on that latch and applies the parse result
 * or failure to the article. onOperationSuccess then runs the tile set operation for each tile not
 * yet installed, and marks the article's pre-downloaded assets and XML as downloaded.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.articlemodel.AudioOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ButtonOverlay;
import com.adobe.dpspubs.inspire.articlemodel.HyperlinkOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ImageOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ImagePanOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ImageSequenceOverlay;
import com.adobe.dpspubs.inspire.articlemodel.MultiStateOverlay;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.ScrollableFrameOverlay;
import com.adobe.dpspubs.inspire.articlemodel.TileData;
import com.adobe.dpspubs.inspire.articlemodel.VideoOverlay;
import com.adobe.dpspubs.inspire.articlemodel.parser.ArticleReaderException;
import com.adobe.dpspubs.inspire.articlemodel.parser.ArticleXmlReader;
import com.adobe.dpspubs.inspire.articlemodel.parser.FolioXmlReader;
import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTaskStatus;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ArticleManifestDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * 
 * The download operation for an article. When it starts, an instance of this
 * operation downloads the resources listed in the article's manifest, starting
 * with the article and overlays XML documents where present.
 * 
 * Once the XML documents are available they are parsed on a background
 * executor. On success, every tile that is not yet installed gets its
 * tile set downloaded operation run, and the article is marked as having its
 * pre-downloaded assets and its article and overlays XML downloaded.
 */
public class ArticleDownloadAndParseOperation extends AbstractArticleDownloadOperation
{
	/**
	 * Injected after construction, so it is still null inside the constructor. It is only read in
	 * onOperationSuccess.
	 */
	@Inject
	OperationFactory _operationFactory;
	
	/**
	 * Runs _articleAndOverlaysXmlParseRunnable off the download callback thread.
	 */
	@Inject
	BackgroundExecutor _executor;
	
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	/**
	 * Working map keyed like the manifest's resources. parseJupiterArticleFormat fills it from the
	 * manifest, then removes every source a tile or overlay refers to, and what is left becomes
	 * the shared resources.
	 */
	private final HashMap<String, Resource> _resources = new HashMap<String, Resource>();
	private final ArticleXmlReader _articleXmlReader;
	private final FolioXmlReader _folioXmlReader;
	/**
	 * Computed once in the constructor. When it is true, no XML download tasks are created, so the
	 * parse check treats both XML files as ready.
	 */
	private final boolean _isJupiterHtmlArticle;
	private final String _articleId;
	
	/**
	 * A null task means this XML file is not being downloaded by this operation, and
	 * parseArticleAndOverlaysXmlIfNecessary then counts it as available.
	 */
	private DpsDownloadTask _articleXmlDownloadTask = null;
	private DpsDownloadTask _overlaysXmlDownloadTask = null;
	
	/**
	 * Stays null until a parse is scheduled, and is assigned at most once under
	 * synchronized(this). It is volatile because download callbacks may create it while doWork
	 * reads it on another thread.
	 */
	private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
	/**
	 * Written by the parse runnable before it counts down the latch, and read by doWork only after
	 * await.
	 */
	private volatile Exception _articleAndOverlaysXmlParseException = null;
	/**
	 * Stays null when the parse is skipped, for example for an HTML-index article. doWork then
	 * only flags the article as parsed.
	 */
	private volatile ArticleDescriptor _parsedDescriptor = null;
	
	private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				parseArticleAndOverlaysXml();
			}
			catch (Exception e)
			{
				_articleAndOverlaysXmlParseException = e;
			}
			finally
			{
				// The count-down sits in finally so that doWork's await returns even when parsing
				// throws.
				_articleAndOverlaysXmlParseLatch.countDown();
			}
		}
	};
	
	/**
	 * Constructs a new ArticleDownloadAndParseOperation. The overlays and
	 * article XML files are parsed only after they have been downloaded.
	 *
	 * @param article
	 * @param listener
	 * @param downloadManager
	 * @param threadUtils
	 * @param settingsService 
	 * @param fileUtils
	 * @param streamFactory
	 * @param articleXmlReader
	 * @param folioXmlReader
	 * @param articleViewUtils 
	 * @throws IOException
	 */
	public ArticleDownloadAndParseOperation(Article article, FileListDownloadOperation.DownloadTaskProgressListener listener, 
			DpsDownloadManager downloadManager, ThreadUtils threadUtils, SettingsService settingsService, 
			FileUtils fileUtils, StreamFactory streamFactory, ArticleXmlReader articleXmlReader, 
			FolioXmlReader folioXmlReader, ArticleViewUtils articleViewUtils) throws IOException
	{
		super(article, listener, downloadManager, threadUtils, null, settingsService);
		
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_articleXmlReader = articleXmlReader;
		_folioXmlReader = folioXmlReader;
		// Read once here, because startDownloads consults it to decide whether to split out the
		// XML resources.
		_isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_article);
		_articleId = _article.getId();
	}
	
	@Override
	protected void startDownloads() throws IOException
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Initializing full article download and parse for article: %s", _articleId);
		
		// When the pre-downloaded assets are already on disk, no downloads start at all, and only
		// the parse is scheduled if the article is not parsed yet.
		if (_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS))
		{
			parseArticleAndOverlaysXmlIfNecessary();
		}
		else
		{
			ArticleManifestDescriptor manifest = _article.getManifest();
			
			Collection<Resource> resources = manifest.resources.values();
			if (resources != null)
			{
				// Create a priority queue so that the resources are downloaded in priority order
				final PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);
				
				if (! _isJupiterHtmlArticle)
				{
					// If the resources contain overlay XML and/or article XML, remove them from the list and start downloading them
					Resource overlaysXmlResource = manifest.resources.get(manifest.overlaysHRef);
					if (null != overlaysXmlResource)
					{
						prioritizedResources.remove(overlaysXmlResource);
						_overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true);
					}
					
					Resource articleXmlResource = manifest.resources.get(manifest.indexHRef);
					if (null != articleXmlResource)
					{
						prioritizedResources.remove(articleXmlResource);
						_articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true);
					}
				}
				
				// If the XML has already been downloaded, pass the article to the parser (which is conditional)
				parseArticleAndOverlaysXmlIfNecessary();
				
				// Iterate the priority queue and start each download
				Resource resource = prioritizedResources.poll();
				// poll returns null once the queue is empty, which ends the loop.
				while (null != resource)
				{
					prepareAndStartDownload(resource, true);
					resource = prioritizedResources.poll();
				}
			}
		}
	}
	
	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning article download and parse for article: %s", _articleId);
		
		super.doWork();
		
		// The parse result is applied only in the ACTIVE and COMPLETED states. Any other state
		// skips it.
		switch (getState())
		{
			case ACTIVE:
			case COMPLETED:
				// A null latch means no parse was ever scheduled, for example because the article
				// was already parsed or an XML download did not succeed, so there is nothing to
				// wait for.
				if (null != _articleAndOverlaysXmlParseLatch)
				{
					// Blocks this worker thread until the parse runnable finishes.
					_articleAndOverlaysXmlParseLatch.await();
					if (null != _articleAndOverlaysXmlParseException)
					{
						// A parse exception turns the whole operation into FAILED, carrying that
						// exception.
						setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
					}
					else if (! _article.isParsed())
					{
						// A null descriptor with the article still unparsed happens when the parse
						// ran but had no XML to read, as with an HTML index. The article is then
						// just flagged as parsed.
						if (null == _parsedDescriptor)
						{
							_article.setParsed(_key, this, true);
						}
						else
						{
							// Set the parsed descriptor, but do not persist the article yet
							_article.updateWith(_key, this, _parsedDescriptor, false);
						}
					}
				}
				break;
		}
	}
	
	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article download and parse Operation for article: %s", _articleId);
		
		return super.cancel();
	}
	
	@Override
	public boolean pause()
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article download and parse Operation for article: %s", _articleId);
		
		return super.pause();
	}
	
	@Override
	public boolean resume()
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article download and parse Operation for article: %s", _articleId);
		
		return super.resume();
	}
	
	@Override
	protected void onOperationSuccess() throws Throwable
	{
		/* For each tile that has not been installed yet, run its tile set downloaded operation */
		List<Tile> tiles = _article.getTiles();
		// Each uninstalled tile's TileSetDownloadedOperation is run synchronously on this thread,
		// one after another.
		for (Tile tile : tiles)
		{
			if (! tile.isInstalled())
			{
				TileSetDownloadedOperation op = _operationFactory.createTileSetDownloadedOperation(_article, tile);
				op.run();			
			}
		}
		
		/* Mark the pre-downloaded assets and the article and overlays XML as downloaded */
		if (! _article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS, Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML))
		{
			_article.setDownloaded(_key, this, Article.DownloadPart.PRE_DOWNLOADED_ASSETS, Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
			_article.persist();
		}
		
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful article download and parse for article:%s", _articleId);
	}
	
	@Override
	protected void onOperationFailure()
	{
		String errorMessage = "Failed article download and parse for article" + _articleId;
		DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
		// Besides the local warning, the failure is sent to the logging service as an
		// ArticleDownloadError event keyed by the article id.
		_loggingService.createLogBuilder()
				.setEntityId(_articleId)
				.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
				.setMessage(errorMessage)
				.send();
	}
	
	@Override
	public String getThreadDescription()
	{
		return _articleId;
	}

	/**
	 * Called from startDownloads and from download callbacks, possibly on different threads. The
	 * latch check under the lock ensures at most one parse is scheduled. For example, if the
	 * article XML has succeeded but the overlays XML is still running, nothing happens; when the
	 * overlays task succeeds, the next call schedules the parse. If an XML task fails, the latch
	 * stays null and no parse ever runs.
	 */
	private void parseArticleAndOverlaysXmlIfNecessary()
	{
		if (! _article.isParsed())
		{
			synchronized (this)
			{
				if (null == _articleAndOverlaysXmlParseLatch)
				{
					// If the XML docs are not being downloaded or have been downloaded successfully, 
					// parse the article and overlays xml documents
					if ((null == _articleXmlDownloadTask || _articleXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED) &&
						(null == _overlaysXmlDownloadTask || _overlaysXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED))
					{
						_articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
						_executor.execute(_articleAndOverlaysXmlParseRunnable);
					}
				}
			}
		}
	}
	
	/**
	 * Legacy folio articles are parsed from Folio.xml. Other articles are parsed as Jupiter format
	 * unless the manifest declares an HTML index, in which case nothing is parsed and
	 * _parsedDescriptor stays null.
	 */
	private void parseArticleAndOverlaysXml() throws Exception
	{
		ArticleManifestDescriptor manifest = _article.getManifest();
		// The article is checked again because it may have become parsed between scheduling and
		// running.
		if (! _article.isParsed())
		{
			if (_article.isLegacyFolioFormat())
			{
				parseLegacyFolioFormat();
			}
			// Articles with an HTML index have no XML to parse
			else if (null == manifest || ! manifest.isHtmlIndexType())
			{
				try
				{
					parseJupiterArticleFormat();
				}
				catch (Exception e)
				{
					_loggingService.createLogBuilder()
							.setEntityId(_articleId)
							.setClientEvent(LoggingService.ClientEvent.ArticleParseError)
							.setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
							.setMessage("Error parsing Article or Overlay xml file")
							.send();
					// The failure is logged as an xmlParse error, then rethrown so the runnable
					// records it and doWork fails the operation.
					throw e;
				}
			}
		}
	}
	
	@Override
	protected void onDownloadTaskSuccess(DpsDownloadTask task)
	{
		// Tasks are compared by identity, so completion of any other resource does not trigger a
		// parse check.
		if (task == _articleXmlDownloadTask || task == _overlaysXmlDownloadTask)
		{
			parseArticleAndOverlaysXmlIfNecessary();
		}
	}
	
	private void parseJupiterArticleFormat() throws Exception
	{
		File root = _article.getRoot();
		
		DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _articleId, root);
		
		ArticleManifestDescriptor manifest = _article.getManifest();
		
		// The path is the root's absolute path, a separator, then indexHRef, e.g. root /data/a1
		// and "index.xml" give /data/a1/index.xml.
		File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
		InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
		// The overlays document is optional. Without an overlaysHRef, the reader receives a null
		// overlays stream.
		File file = (null == manifest.overlaysHRef ? null : _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef));
		
		InputStream isOverlayXml = null;
		if (null != file)
		{
			isOverlayXml = _streamFactory.createFileInputStream(file);
		}
		
		final ArticleDescriptor articleDescriptor = _articleXmlReader.readArticleXml(isArticleXml, isOverlayXml, root, false);
		
		// Init the shared resources with the declared resources
		_resources.putAll(manifest.resources);
		
		// Remove each resource specified in transient objects like tiles and overlays from _resources
		removeManifestAssetsFromResourceSet(articleDescriptor);
		
		// Store the remaining resources as the manifest's shared resources
		manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);
		articleDescriptor.isParsed = true;
		
		// Published only after the descriptor is complete. doWork reads it after the latch await.
		_parsedDescriptor = articleDescriptor;
		
		DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _articleId, root);
	}
	
	private void parseLegacyFolioFormat() throws FileNotFoundException,
			ArticleReaderException
	{
		File root = _article.getRoot();
		
		DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning legacy format article parse for article %s at path %s", _articleId, root);

		// Legacy articles always use the fixed file name Folio.xml at the article root. Unlike the
		// Jupiter path, no shared resources are computed.
		String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
		File  articleXmlFile = _fileUtils.createFile(articleFilePath);
		InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
		ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);
		parsedArticleDesc.isParsed = true;
		
		_parsedDescriptor = parsedArticleDesc;
		
		DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed legacy format article parse for article %s at path %s", _articleId, root);
	}
	
	/**
	 * Only tile thumbnails and content, plus the top-level overlays, are walked here. Nested
	 * overlays are reached through removeOverlaySourcesFromResourceSet.
	 */
	private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc)
	{
		if (null != parsedArticleDesc.tileDatas)
		{
			for (TileData tile : parsedArticleDesc.tileDatas)
			{
				removeAssetFromResourceSet(tile.browseThumbnail);
				removeAssetFromResourceSet(tile.content);
			}
		}
		if (null != parsedArticleDesc.overlays)
		{
			for (Overlay overlay : parsedArticleDesc.overlays)
			{
				removeOverlaySourcesFromResourceSet(overlay);
			}
		}
	}
	
	/**
	 * Overlay types not matched by any branch remove nothing, so their sources remain among the
	 * shared resources. Multi-state and scrollable-frame overlays recurse into their children.
	 */
	private void removeOverlaySourcesFromResourceSet(Overlay overlay)
	{
		if (overlay instanceof ImageOverlay)
		{
			removeAssetFromResourceSet(((ImageOverlay)overlay).thumbnail);
			removeAssetFromResourceSet(((ImageOverlay)overlay).asset);
		}
		else if (overlay instanceof HyperlinkOverlay)
		{
			removeSourceFromResourceSet(((HyperlinkOverlay)overlay).downStateAssetSource);
			removeSourceFromResourceSet(((HyperlinkOverlay)overlay).upStateAssetSource);
		}
		else if (overlay instanceof MultiStateOverlay)
		{
			for (MultiStateOverlay.State state : ((MultiStateOverlay)overlay).states.values())
			{
				for (Overlay msoChild : state.children)
				{
					removeOverlaySourcesFromResourceSet(msoChild);
				}
			}
		}
		else if (overlay instanceof ButtonOverlay)
		{
			removeAssetFromResourceSet(((ButtonOverlay)overlay).downAsset);
			removeAssetFromResourceSet(((ButtonOverlay)overlay).normalAsset);
			removeAssetFromResourceSet(((ButtonOverlay)overlay).selectedAsset);
		}
		else if (overlay instanceof ScrollableFrameOverlay)
		{
			for (Overlay scrollChild : ((ScrollableFrameOverlay)overlay).children)
			{
				removeOverlaySourcesFromResourceSet(scrollChild);
			}
		}
		else if (overlay instanceof VideoOverlay)
		{
			removeSourceFromResourceSet(((VideoOverlay)overlay).source);
		}
		else if (overlay instanceof ImageSequenceOverlay)
		{
			removeAssetListFromResourceSet(((ImageSequenceOverlay)overlay).assets);
		}
		else if (overlay instanceof ImagePanOverlay)
		{
			removeAssetFromResourceSet(((ImagePanOverlay)overlay).asset);
		}
		else if (overlay instanceof AudioOverlay)
		{
			AudioOverlay audioOverlay = (AudioOverlay)overlay;
			removeSourceFromResourceSet(audioOverlay.source);
			removeAssetListFromResourceSet(audioOverlay.pauseAssets);
			removeAssetListFromResourceSet(audioOverlay.playAssets);
		}
	}
	
	/**
	 * A null list is ignored. Each asset's source is removed, and a null source is skipped
	 * downstream.
	 */
	private void removeAssetListFromResourceSet(List<Asset> assets)
	{
		if (null != assets)
		{
			for (Asset asset : assets)
			{
				removeSourceFromResourceSet(asset.source);
			}
		}
	}
	
	/*
	 * Removes the asset's source from _resources
	 */
	private void removeAssetFromResourceSet(Asset asset)
	{
		if (null != asset)
		{
			removeSourceFromResourceSet(asset.source);
		}
	}
	
	/**
	 * A source is removed only when it exactly equals a key copied from the manifest's resources.
	 * Any other string leaves the map unchanged.
	 */
	private void removeSourceFromResourceSet(String source)
	{
		if (null != source)
		{
			_resources.remove(source);
		}
	}
}
