/*
 * Parses an article's downloaded XML into an ArticleDescriptor and merges the result into the
 * Article. doWork does nothing for articles already parsed. It reads Folio.xml for the legacy
 * format, only marks HTML-index articles parsed, and otherwise reads the index XML plus an
 * optional overlays XML. In that last path, shared resources are found by copying the manifest's
 * resources into _resources and recursively removing every source that tiles and overlays
 * reference; what remains becomes manifest.sharedResources. Parse failures in that path are
 * reported to LoggingService and rethrown.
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
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ArticleManifestDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ArticleAndOverlaysXmlParseOperation extends Operation<OperationProgress>
{

    /**
     * Set by member injection, not by a constructor.
     */
    @Inject
    LoggingService _loggingService;
    private FileUtils _fileUtils;
    private StreamFactory _streamFactory;
    private ArticleXmlReader _articleXmlReader;
    private FolioXmlReader _folioXmlReader;
    /**
     * Keyed by resource source string, the same string that asset and overlay sources are matched
     * against. It must be non-null before the index path runs.
     */
    private HashMap<String, Resource> _resources;
    private Article _article;

    @Override
    public void doWork() throws Throwable
    {
        final ArticleManifestDescriptor manifest = _article.getManifest();

        // The parsed flag makes a repeat run a no-op.
        if (!_article.isParsed())
        {
            // The legacy format is checked first and does not read the manifest, so manifest may
            // be null there; the HTML check guards against null itself.
            if (_article.isLegacyFolioFormat())
            {
                parseLegacyFolioFormat();
            }
            else if (manifest != null && manifest.isHtmlIndexType()){
                //move on we don't parse them
                _article.setParsed(_key, this, true);
            }
            else
            {
                try
                {
                    // This path dereferences the manifest, so an article that is neither legacy
                    // nor HTML must have one.
                    parseJupiterArticleFormat();
                }
                catch (Exception e)
                {
                    _loggingService.createLogBuilder()
                                   .setEntityId(_article.getId())
                                   .setClientEvent(LoggingService.ClientEvent.ArticleParseError)
                                   .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                                   .setMessage("Error parsing Article or Overlay xml file")
                                   .send();
                    // Rethrown after reporting, so the operation still fails.
                    throw e;
                }
            }
        }
    }

    @Override
    public String getThreadDescription()
    {
        return _article.getId();
    }

    private void parseJupiterArticleFormat() throws Exception
    {
        final File root = _article.getRoot();

        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING,"Beginning jupiter format article parse for article %s at path %s", _article.getId(), root);

        final ArticleManifestDescriptor manifest = _article.getManifest();
        // The path is root, separator and href joined; for example root /data/a1 with href
        // index.xml gives /data/a1/index.xml.
        final File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
        final File file;
        // With no overlays href, the reader gets a null overlay stream.
        if(manifest.overlaysHRef==null) {
            file = null;
        }else{
            file =_fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef);
        }
        InputStream isOverlayXml = null;
        if (file != null)
        {
            isOverlayXml = _streamFactory.createFileInputStream(file);
        }

        final ArticleDescriptor articleDescriptor =
                _articleXmlReader.readArticleXml(isArticleXml, isOverlayXml, root, false);

        // The copy must happen before the removal pass, which only removes keys. Entries with the
        // same source key are overwritten, not duplicated.
        _resources.putAll(manifest.resources);

        removeManifestAssetsFromResourceSet(articleDescriptor);

        // Example: resources a.jpg, b.jpg and c.css; a tile uses b.jpg and an image overlay uses
        // a.jpg, so sharedResources is [c.css]. Order follows HashMap iteration.
        manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);

        // Set before updateWith so the article stores itself as parsed, and the next doWork skips
        // it.
        articleDescriptor.isParsed = true;

        _article.updateWith(_key, this, articleDescriptor, false);

        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING,"Completed jupiter format article parse for article %s at path %s", _article.getId(), root);
    }

    private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException
    {
        final File root = _article.getRoot();

        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING,"Beginning legacy format article parse for article %s at path %s", _article.getId(), root);

        // The legacy path reads a fixed Folio.xml at the root and computes no shared resources.
        final String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
        final File articleXmlFile = _fileUtils.createFile(articleFilePath);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
        final ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);

        parsedArticleDesc.isParsed = true;

        _article.updateWith(_key, this, parsedArticleDesc, false);

        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING,"Completed legacy format article parse for article %s at path %s", _article.getId(), root);
    }

    /**
     * Only tiles and top-level overlays are visited here; nested overlays are reached by recursion
     * below.
     */
    private void removeManifestAssetsFromResourceSet(final ArticleDescriptor parsedArticleDesc)
    {
        if (parsedArticleDesc.tileDatas != null)
        {
            for (final TileData tile : parsedArticleDesc.tileDatas)
            {
                removeAssetFromResourceSet(tile.browseThumbnail);
                removeAssetFromResourceSet(tile.content);
            }
        }
        if (parsedArticleDesc.overlays != null)
        {
            for (final Overlay overlay : parsedArticleDesc.overlays)
            {
                removeOverlaySourcesFromResourceSet(overlay);
            }
        }
    }

    /**
     * Each overlay takes only the first instanceof branch it matches. Overlay types not listed
     * leave the set unchanged.
     */
    private void removeOverlaySourcesFromResourceSet(final Overlay overlay)
    {
        if (overlay instanceof ImageOverlay)
        {
            removeAssetFromResourceSet(((ImageOverlay) overlay).thumbnail);
            removeAssetFromResourceSet(((ImageOverlay) overlay).asset);
        }
        else if (overlay instanceof HyperlinkOverlay)
        {
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).downStateAssetSource);
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).upStateAssetSource);
        }
        else if (overlay instanceof MultiStateOverlay)
        {
            // Every child of every state is walked recursively, so state children nested at any
            // depth are covered.
            for (final MultiStateOverlay.State state : ((MultiStateOverlay) overlay).states.values())
            {
                for (final Overlay msoChild : state.children)
                {
                    removeOverlaySourcesFromResourceSet(msoChild);
                }
            }
        }
        else if (overlay instanceof ButtonOverlay)
        {
            removeAssetFromResourceSet(((ButtonOverlay) overlay).downAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).normalAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).selectedAsset);
        }
        else if (overlay instanceof ScrollableFrameOverlay)
        {
            // Scrollable frame children are handled the same way, recursing into any nested
            // containers.
            for (final Overlay scrollChild : ((ScrollableFrameOverlay) overlay).children)
            {
                removeOverlaySourcesFromResourceSet(scrollChild);
            }
        }
        else if (overlay instanceof VideoOverlay)
        {
            removeSourceFromResourceSet(((VideoOverlay) overlay).source);
        }
        else if (overlay instanceof ImageSequenceOverlay)
        {
            removeAssetListFromResourceSet(((ImageSequenceOverlay) overlay).assets);
        }
        else if (overlay instanceof ImagePanOverlay)
        {
            removeAssetFromResourceSet(((ImagePanOverlay) overlay).asset);
        }
        else if (overlay instanceof AudioOverlay)
        {
            // An audio overlay can hold a direct source and two asset lists, and all three are
            // removed.
            final AudioOverlay audioOverlay = (AudioOverlay) overlay;
            removeSourceFromResourceSet(audioOverlay.source);
            removeAssetListFromResourceSet(audioOverlay.pauseAssets);
            removeAssetListFromResourceSet(audioOverlay.playAssets);
        }
    }

    /**
     * A null list is skipped, but each asset in a non-null list is dereferenced.
     */
    private void removeAssetListFromResourceSet(final List<Asset> assets)
    {
        if (assets != null)
        {
            for (final Asset asset : assets)
            {
                removeSourceFromResourceSet(asset.source);
            }
        }
    }

    private void removeAssetFromResourceSet(final Asset asset)
    {
        if (asset != null)
        {
            removeSourceFromResourceSet(asset.source);
        }
    }

    /**
     * A null source is skipped. Removing a key that is absent does nothing, so a source shared by
     * several overlays is safe to remove repeatedly.
     */
    private void removeSourceFromResourceSet(final String source)
    {
        if (source != null)
        {
            this._resources.remove(source);
        }
    }

    /**
     * Just for Dagger injection. Do not use.
     */
    @SuppressWarnings("unused")
    protected ArticleAndOverlaysXmlParseOperation()
    {
        // Exists only for injection; the operation still needs its article, readers and resource
        // map before doWork can run.
        super(false);
    }
}
