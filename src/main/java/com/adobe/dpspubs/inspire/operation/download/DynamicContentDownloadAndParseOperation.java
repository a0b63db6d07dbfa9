/*
 * Downloads every resource in a dynamic content item's manifest and parses its article and
 * overlays XML on a background executor, then records the outcome on the content. startDownloads
 * starts the article and overlays XML downloads first, then calls
 * parseArticleAndOverlaysXmlIfNecessary, which schedules the parse only once both XML tasks have
 * succeeded or were never created; onDownloadTaskSuccess calls the same trigger again as those
 * tasks finish. The parse thread and the operation thread share a latch, a captured exception and
 * the parsed descriptor. After the base download work, doWork waits on the latch and either fails
 * the operation with the parse exception or applies the descriptor to the content.
 * onOperationSuccess then marks both download parts done and persists them, and onOperationFailure
 * reports the failure by content type.
 */
package com.adobe.dpspubs.inspire.operation.download;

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
import com.adobe.dpspubs.inspire.articlemodel.VideoOverlay;
import com.adobe.dpspubs.inspire.articlemodel.parser.ArticleReaderException;
import com.adobe.dpspubs.inspire.articlemodel.parser.ArticleXmlReader;
import com.adobe.dpspubs.inspire.articlemodel.parser.FolioXmlReader;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTaskStatus;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.FontUtils;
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

public class DynamicContentDownloadAndParseOperation extends AbstractDynamicContentDownloadOperation
{
	@Inject
	BackgroundExecutor _executor;
	
	@Inject
	LoggingService _loggingService;
	
	@Inject
	ChromeCustomization _chromeCustomization;
	
	@Inject
	FontUtils _fontUtils;
	
	/**
	 * Working copy of the manifest's resources, keyed like manifest.resources and filled only by
	 * the Jupiter parse; entries whose key equals an asset source used by a tile or overlay are
	 * removed, and what remains becomes manifest.sharedResources.
	 */
	private final HashMap<String, Resource> _resources = new HashMap<String, Resource>();
	/**
	 * Stays null when the content was already pre-downloaded, is a Jupiter HTML article, or has no
	 * resource at indexHRef; the parse trigger treats a null task as already satisfied.
	 */
	private DpsDownloadTask _articleXmlDownloadTask = null;
	private DpsDownloadTask _overlaysXmlDownloadTask = null;
	//we are using a null CountDownLatch as a proxy for "parse has not begun"
	//and a 0-count CountDownLatch as a proxy for "parse is complete".  This
	//is a little gross, but it does seem unlikely that the implementation of
	//these particular behaviors would be tied to each other, particularly
	//considering that these behaviours really subsume all possibility of state
	private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
	//This exception will be non-null if the article xml parse failed
	private volatile Exception _articleAndOverlaysXmlParseException = null;
	/**
	 * Written by whichever parse path ran and read by doWork after the latch opens; it stays null
	 * for HTML index content, and in that case doWork marks an Article as parsed directly.
	 */
	private volatile ArticleDescriptor _parsedDescriptor = null;
	/**
	 * Runs on _executor. The latch must already exist when this starts, because the finally block
	 * counts it down on success and on failure alike; that is what lets doWork's await always
	 * return.
	 */
	private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				parseArticleAndOverlaysXml();
			} catch (Exception e) {
				// Kept so that doWork, not the executor thread, turns the failure into a FAILED
				// operation state.
				_articleAndOverlaysXmlParseException = e;
			} finally {
				_articleAndOverlaysXmlParseLatch.countDown();
			}
		}
	};
	
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final ArticleXmlReader _articleXmlReader;
    private final FolioXmlReader _folioXmlReader;
    /**
     * Computed once from the content at construction; when true, startDownloads does not treat the
     * index or overlays resources specially, so no XML download tasks exist.
     */
    private final boolean _isJupiterHtmlArticle;
    
	
	public DynamicContentDownloadAndParseOperation(DynamicContent dynamicContent, 
											 FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener,
                       						 DpsDownloadManager downloadManager,
                       						 ThreadUtils threadUtils,
                       						 SettingsService settingsService,
                       						 FileUtils fileUtils,
                       						 StreamFactory streamFactory,
                                             ArticleXmlReader articleXmlReader,
                                             FolioXmlReader folioXmlReader,
                                             ArticleViewUtils articleViewUtils) throws IOException
	{
		super(dynamicContent, downloadTaskProgressListener, downloadManager, threadUtils, null, settingsService, true);
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_articleXmlReader = articleXmlReader;
		_folioXmlReader = folioXmlReader;
		// Uses _dynamicContent, which the base constructor has already set.
		_isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_dynamicContent);
	}
	
	@Override
    protected void startDownloads() throws IOException
    {
	    DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Initializing full download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
		
	    // Nothing is downloaded on this path, so both XML tasks stay null and the trigger
	    // schedules the parse at once unless the content is already parsed.
	    if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS))
	    {
	    	//the download component is already complete
	    	parseArticleAndOverlaysXmlIfNecessary();
	    }
	    else
	    {
		    DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
	
		    Collection<Resource> resources = manifest.resources.values();
		    if (resources != null)
		    {
		    	// The queue is built from every manifest resource and orders them by Resource's
		    	// own ordering; the XML resources are removed below so they are not downloaded
		    	// twice.
		    	PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);
		    	if (!_isJupiterHtmlArticle)
		    	{
		    		// manifest.resources is looked up by href, so a manifest whose overlaysHRef or
		    		// indexHRef has no entry simply gets no task for that file.
		    		Resource overlaysXmlResource = manifest.resources.get(manifest.overlaysHRef);
			        if (overlaysXmlResource != null)
			        {
			        	prioritizedResources.remove(overlaysXmlResource);
			        	_overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true);
			        }					
					
			        Resource articleXmlResource = manifest.resources.get(manifest.indexHRef);
			        if (articleXmlResource != null)
			        {
			        	prioritizedResources.remove(articleXmlResource);
			        	_articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true);
			        }
		    	}

		        // If either XML task is still running its status is not SUCCEEDED, so nothing
		        // starts here and the later onDownloadTaskSuccess call for that task retries. If
		        // neither task exists, the parse is scheduled now, before the remaining resources
		        // are queued.
		        parseArticleAndOverlaysXmlIfNecessary();

		        // Each remaining resource is started in priority order until poll returns null on
		        // an empty queue.
		        Resource resource = prioritizedResources.poll();
		        while (resource != null)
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
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
		
		super.doWork();
		
		// Only ACTIVE and COMPLETED examine the parse result; any other state leaves it untouched.
		switch (getState())
		{
			case ACTIVE:
			case COMPLETED:
				//this logic is used to check for the need to interrupt the overall doWork loop and
				//short-circuit the work if the article and overlays xml have completely parsed and
				//have failed.
				//It is doing this by refusing to allow this Operation instance to complete while
				//the article and overlays xml are in the process of parsing.  Since the
				//_articleAndOverlaysXmlParseLatch will always be counted down, even if the article/overlays xml parse
				//fails, we can depend on the _articleAndOverlaysXmlParseLatch to wait for so long as the
				//parse result is undetermined, and to then interrupt the completion of the doWork loop
				//if the parse failed
				if (_articleAndOverlaysXmlParseLatch != null)
				{
					// A null latch means the parse was never scheduled, for example because an XML
					// download did not succeed or the content was already parsed. Otherwise this
					// blocks the operation thread until the runnable's finally block runs.
					_articleAndOverlaysXmlParseLatch.await();

					if (_articleAndOverlaysXmlParseException != null)
					{
						//the parse failed, so the overall operation fails as well
						setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
					}
					else if (!_dynamicContent.isParsed())
				    {
						// The parse succeeded. A null descriptor here means the HTML index path
						// ran; an Article is then flagged as parsed, and other types are left as
						// they are.
						if(_parsedDescriptor != null)
						{
							_dynamicContent.updateWith(_key, this, _parsedDescriptor, false);
						}
						else if(_dynamicContent instanceof Article)
						{
							((Article)_dynamicContent).setArticleAndOverlaysXmlParsed(_key, this, true);
						}
				    }
				}
				
				break;
		}		
    }
	
	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);

		return super.cancel();
	}
	
	@Override
	public boolean pause()
	{
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
		
		return super.pause();
	}	
	
	@Override
	public boolean resume()
	{
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
		
		return super.resume();
	}
	

	@Override
    protected void onOperationSuccess() throws Throwable
	{
		// The parts are set and persisted only when they are not both already recorded, so
		// repeating a run on finished content writes nothing.
		if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML))
        {
			//record and persist that the full set has been downloaded and parsed
			_dynamicContent.setDownloaded(_key, this, 
										 DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, 
										 DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
			_dynamicContent.persist();
        }		
	
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
		
	}
	
	@Override
    protected void onOperationFailure()
	{		
		// The same message goes to the local warning log and to the logging service entry below.
		String errorMessage = "Failed download and parse for " + _dynamicContentClass + ": " + _dynamicContentId;
		DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);

		// Article and DynamicBanner map to different client events; any other type is logged
		// locally as an error and nothing is sent.
		if (_dynamicContent instanceof Article)
		{
			_loggingService.createLogBuilder()
			   .setEntityId(_dynamicContentId)
			   .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
			   .setMessage(errorMessage)
			   .send();
		}
		else if (_dynamicContent instanceof DynamicBanner)
		{
			_loggingService.createLogBuilder()
		       .setEntityId(_dynamicContentId)
		       .setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
		       .setMessage(errorMessage)
		       .send();
		}
		else
		{
			//this shouldn't ever happen
			DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
		}
	}
	
    @Override
    public String getThreadDescription()
    {
	    // Threads running this operation are described by the content id alone.
	    return _dynamicContentId;
    }
    
    private void parseArticleAndOverlaysXmlIfNecessary()
    {
	    // The isParsed check runs outside the lock; inside it the null latch is the real guard, so
	    // startDownloads and concurrent download callbacks schedule at most one parse. Example:
	    // article XML SUCCEEDED while overlays XML is still running gives no parse; when the
	    // overlays success callback arrives, both conditions hold, the latch is created and the
	    // runnable is submitted.
	    if (!_dynamicContent.isParsed())
	    {
	    	synchronized (this)
	        {
    			if (_articleAndOverlaysXmlParseLatch == null && 
    				(_articleXmlDownloadTask == null || _articleXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED) && 
    				(_overlaysXmlDownloadTask == null || _overlaysXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED))
    			{
    				// Assigned before execute so the runnable's finally block and doWork both see
    				// a non-null latch.
    				_articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
				
    				_executor.execute(_articleAndOverlaysXmlParseRunnable);
    			}
		    }
	    }
    }    
    
    private void parseArticleAndOverlaysXml() throws Exception
    {	    
    	DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
    	// Checked again on the executor thread, because the content may have become parsed after
    	// the trigger checked it.
    	if (!_dynamicContent.isParsed())
        {
        	// Legacy folio Articles read Folio.xml; HTML index manifests need no parse and leave
        	// _parsedDescriptor null; everything else takes the Jupiter path.
        	if (_dynamicContent instanceof Article && ((Article)_dynamicContent).isLegacyFolioFormat()) 
        	{
        		parseLegacyFolioFormat();
        	}
        	else if (manifest != null && manifest.isHtmlIndexType())
        	{
        		//html index content needs no xml parse
        	}
        	else
        	{
        		try
        		{
        			parseJupiterArticleFormat();
        		}
        		catch (Exception e)
        		{
        			// Only Jupiter parse failures are reported to the logging service here; legacy
        			// failures propagate without this report.
        			if (_dynamicContent instanceof Article)
                    {
        				_loggingService.createLogBuilder()
                           .setEntityId(_dynamicContentId)
                           .setClientEvent(LoggingService.ClientEvent.ArticleParseError)
                           .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                           .setMessage("Error parsing Article or Overlay xml file")
                           .send();
                    }
        			else if (_dynamicContent instanceof DynamicBanner)
                    {
        				_loggingService.createLogBuilder()
        					.setEntityId(_dynamicContentId)
                            .setClientEvent(LoggingService.ClientEvent.DynamicBannerParseError)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                            .setMessage("Error parsing DynamicBanner or Overlay xml file")
                            .send();
                    }
        			else
        			{
        				//this shouldn't ever happen
        				DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
        			}
        			
        			// Rethrown so the runnable records it and doWork fails the whole operation.
        			throw e;
        		}
        	}
        }
    }
    
    @Override
	protected void onDownloadTaskSuccess(DpsDownloadTask task)
    {
    	// Matched by reference, so only the two XML tasks created in startDownloads can trigger
    	// the parse; other successful tasks are ignored.
    	if (task == _articleXmlDownloadTask || task == _overlaysXmlDownloadTask)
    	{
    		parseArticleAndOverlaysXmlIfNecessary();
    	}
    }
    
    private void parseJupiterArticleFormat() throws Exception
    {
    	File root = _dynamicContent.getRoot();
	    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _dynamicContentId, root);
	    
	    DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
	    // The index file path is the content root, a separator, then indexHRef, e.g. root /c/a1
	    // with indexHRef index.xml gives /c/a1/index.xml.
	    File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
	    InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
	    		
	    // With no overlaysHRef the reader receives a null overlays stream instead of a file.
	    File file = (manifest.overlaysHRef == null) ? null : _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef);
	    InputStream isOverlayXml = null;
	    if (file != null)
	    {
	    	isOverlayXml = _streamFactory.createFileInputStream(file);					    
	    }
	    
	    ArticleDescriptor articleDescriptor = _articleXmlReader.readArticleXml((Article)_dynamicContent, isArticleXml, isOverlayXml, root, false);
	    		
	    // do this after the overlays are parsed so that the resources can be
	    // removed if they're used as an asset for an overlay
	    _resources.putAll(manifest.resources);
	    removeManifestAssetsFromResourceSet(articleDescriptor);
	    
	    
	    // Example: manifest keys a.jpg, b.jpg and c.mp4, a tile whose content source is a.jpg and
	    // a video overlay whose source is c.mp4 leave sharedResources as [b.jpg]. The array order
	    // follows HashMap iteration, not manifest order.
	    manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);
	    
	    // Set before the descriptor is published through the volatile field, so doWork sees it
	    // already flagged.
	    articleDescriptor.isParsed = true;
	    _parsedDescriptor = articleDescriptor;
	    
	    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _dynamicContentId, root);
    }
    
    private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException
    {
    	File root = _dynamicContent.getRoot();
    	DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning legacy format article parse for article %s at path %s", _dynamicContentId, root);
    	
    	// The legacy path always reads Folio.xml under the root, ignores indexHRef and
    	// overlaysHRef, and does not prune resources or set sharedResources.
    	String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
	    File articleXmlFile = _fileUtils.createFile(articleFilePath);
	    InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

	    ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);
	    parsedArticleDesc.isParsed = true;
	    _parsedDescriptor = parsedArticleDesc;
	    
	    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed legacy format article parse for article %s at path %s", _dynamicContentId, root);
    }
    
    private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc)
    {
	    // Each tile frees both its browse thumbnail and its content asset; a null tile list is
	    // skipped.
	    if (parsedArticleDesc.tiles != null)
	    {
	    	for (Tile tile : parsedArticleDesc.tiles)
	    	{
	    		removeAssetFromResourceSet(tile.browseThumbnail);
	    		removeAssetFromResourceSet(tile.content);
	    	}
	    }
	    
	    if (parsedArticleDesc.overlays != null)
	    {
	    	for (Overlay overlay : parsedArticleDesc.overlays)
	    	{
	    		removeOverlaySourcesFromResourceSet(overlay);
	    	}
	    }
    }
    
    /**
     * Only the first matching instanceof branch runs. Multi-state and scrollable frame overlays
     * recurse into their children, so nested overlays at any depth free their sources. Overlay
     * types not listed here free nothing.
     */
    private void removeOverlaySourcesFromResourceSet(Overlay overlay)
    {
	    if (overlay instanceof ImageOverlay)
	    {
	    	ImageOverlay imageOverlay = (ImageOverlay)overlay;
	    	
	    	removeAssetFromResourceSet(imageOverlay.thumbnail);
	    	removeAssetFromResourceSet(imageOverlay.asset);
	    }
	    else if (overlay instanceof HyperlinkOverlay)
	    {
	    	HyperlinkOverlay hyperlinkOverlay = (HyperlinkOverlay)overlay;
	    	
	    	removeSourceFromResourceSet(hyperlinkOverlay.downStateAssetSource);
	    	removeSourceFromResourceSet(hyperlinkOverlay.upStateAssetSource);
	    }
	    else if (overlay instanceof MultiStateOverlay)
	    {
	    	MultiStateOverlay msOverlay = (MultiStateOverlay)overlay;
	    	
	    	for (MultiStateOverlay.State state : msOverlay.states.values())
	    	{
	    		for (Overlay msoChild : state.children)
	    		{
	    			removeOverlaySourcesFromResourceSet(msoChild);
	    		}
	    	}
	    }
	    else if (overlay instanceof ButtonOverlay)
	    {
	    	ButtonOverlay buttonOverlay = (ButtonOverlay)overlay;
	    	
	    	removeAssetFromResourceSet(buttonOverlay.downAsset);
	    	removeAssetFromResourceSet(buttonOverlay.normalAsset);
	    	removeAssetFromResourceSet(buttonOverlay.selectedAsset);
	    }
	    else if (overlay instanceof ScrollableFrameOverlay)
	    {
	    	ScrollableFrameOverlay scrollOverlay = (ScrollableFrameOverlay)overlay;
	    	
	    	for (Overlay scrollChild : scrollOverlay.children)
	    	{
	    		removeOverlaySourcesFromResourceSet(scrollChild);
	    	}
	    }
	    else if (overlay instanceof VideoOverlay)
	    {
	    	VideoOverlay videoOverlay = (VideoOverlay)overlay;
	    	
	    	removeSourceFromResourceSet(videoOverlay.source);
	    }
	    else if (overlay instanceof ImageSequenceOverlay)
	    {
	    	ImageSequenceOverlay imgSeqOverlay = (ImageSequenceOverlay)overlay;
	    	
	    	removeAssetListFromResourceSet(imgSeqOverlay.assets);
	    }
	    else if (overlay instanceof ImagePanOverlay)
	    {
	    	ImagePanOverlay imgPanOverlay = (ImagePanOverlay)overlay;
	    	
	    	removeAssetFromResourceSet(imgPanOverlay.asset);
	    }
	    else if (overlay instanceof AudioOverlay)
	    {
	    	AudioOverlay audioOverlay = (AudioOverlay)overlay;
	    	
	    	removeSourceFromResourceSet(audioOverlay.source);
	    	// An audio overlay frees its audio source plus every source in both its pause and play
	    	// asset lists.
	    	removeAssetListFromResourceSet(audioOverlay.pauseAssets);
	    	removeAssetListFromResourceSet(audioOverlay.playAssets);
	    }
    }
    
    private void removeAssetListFromResourceSet(List<Asset> assets)
    {
	    if (assets != null)
	    {
	    	for (Asset asset : assets)
	    	{
	    		removeSourceFromResourceSet(asset.source);
	    	}
	    }
    }
    
    private void removeAssetFromResourceSet(Asset asset)
    {
	    if (asset != null)
	    {
	    	removeSourceFromResourceSet(asset.source);
	    }
    }
    
    private void removeSourceFromResourceSet(String source)
    {
	    if (source != null)
	    {
	    	// Matching is by exact string against the manifest keys; a source that is not a key
	    	// leaves the map unchanged.
	    	_resources.remove(source);
	    }
    }
    


}
