/*
 * Builds the ordered step list that gets one article downloaded and parsed: download the manifest
 * XML, parse it, optionally pre-download the article and overlays, then run the full download and
 * parse. Each step pairs a state check against the shared Article, which returns false when the
 * step has nothing to do, with a submit that builds the operation through the OperationFactory and
 * starts it before handing it back. Whether the pre-download step is in the list is fixed at
 * construction by the "EnableTileDownloadUi" preference. Pause, resume and cancel only add verbose
 * logging keyed by article id, then defer to the superclass.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.vo.ArticleManifestDescriptor;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.utils.PreferencesService;

import java.io.IOException;

public class ArticleDownloadAndParseOperationList extends OperationList {


    private final CollectionElement _collectionElement;
    private final Article _article;
    private final String _articleId;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final PreferencesService _preferencesService;
    private final OperationFactory _operationFactory;
    private final boolean _enableTileDownloadUi;

    public ArticleDownloadAndParseOperationList(Article article, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener progressListener, PreferencesService preferencesService, OperationFactory operationFactory) {
        _collectionElement = collectionElement;
        _article = article;
        // Cached only for the log messages in cancel, pause and resume; getThreadDescription asks
        // the article again.
        _articleId = article.getId();
        _progressListener = progressListener;
        _preferencesService = preferencesService;
        _operationFactory = operationFactory;
        // Read once, defaulting to false when unset, so a later preference change does not alter
        // the steps or the tile checks of an existing instance.
        _enableTileDownloadUi = _preferencesService.getBoolean("EnableTileDownloadUi", false);
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem manifestDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // A pending upgrade forces a fresh manifest download even when MANIFEST_XML is
                // already marked downloaded.
                return _article.isUpgradePending() || !_article.isDownloaded(Article.DownloadPart.MANIFEST_XML);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                // The operation is started here, so the returned operation is already running; the
                // collection comes from the collection element, which must be non-null.
                Operation op = _operationFactory.createManifestXmlDownload(_article, _collectionElement.getCollection());
                op.start();
                return op;
            }
        };

        OperationListItem manifestParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Parsing is needed on upgrade, or when no manifest is loaded; legacy folio format
                // articles without a manifest skip this step.
                return _article.isUpgradePending() || (_article.getManifest() == null && !_article.isLegacyFolioFormat());
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                Operation op = _operationFactory.createManifestXmlParse(_article);
                op.start();
                return op;
            }
        };

        OperationListItem articleDownloadAndParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Full download is skipped only once assets are pre-downloaded and the article is
                // parsed; otherwise it always runs.
                if (_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS) && _article.isParsed()) {
                    // With the tile download UI on, pre-downloaded and parsed is enough to skip
                    // the step.
                    if (_enableTileDownloadUi) {
                        return false;
                    } else {
                        // Once pre-downloaded tiles have been upgraded to installed, we don't need to run this operation
                        for (Tile tile : _article.getTiles()) {
                            // With the UI off, one uninstalled tile is enough to run it: three
                            // tiles with one not installed returns true, while an article with no
                            // tiles returns false.
                            if (!tile.isInstalled()) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
                return true;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                Operation op = _operationFactory.createArticleDownloadAndParse(_article, _progressListener);
                op.start();
                return op;
            }
        };

        OperationListItem[] items;
        // Without the tile UI the list has three steps; with it a fourth, the article-and-overlays
        // pre-download, sits between the manifest parse and the full download.
        if (!_enableTileDownloadUi) {
            items = new OperationListItem[]{
                manifestDownload,
                manifestParse,
                articleDownloadAndParse
            };
        } else {
            OperationListItem articleAndOverlaysDownload = new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    ArticleManifestDescriptor manifest = _article.getManifest();
                    // Runs only when a parsed manifest exists and is not of HTML index type, so it
                    // depends on the manifest parse having produced a manifest.
                    return !_article.isDownloaded(Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML) && manifest != null && !manifest.isHtmlIndexType();
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                    Operation op = _operationFactory.createArticlePreDownload(_article, _progressListener);
                    op.start();
                    return op;
                }
            };

            items = new OperationListItem[]{
                manifestDownload,
                manifestParse,
                articleAndOverlaysDownload,
                articleDownloadAndParse
            };

        }
        return items;
    }

    @Override
    public boolean cancel() {
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article download and parse OperationList for article: %s", _articleId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article download and parse OperationList for article: %s", _articleId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article download and parse OperationList for article: %s", _articleId);
        return super.resume();
    }

    @Override
    public String getThreadDescription() {
        // Uses the article id as the thread description, the same value that was cached in
        // _articleId.
        return _article.getId();
    }


}
