/*
 * Fetches the lightweight assets of an article ahead of the full download: each tile's browse
 * thumbnail and then the manifest's shared resources. Each resource goes through
 * prepareAndStartDownload from AbstractArticleDownloadOperation. On success the article is marked
 * PRE_DOWNLOADED_ASSETS and persisted; a persist error or an operation failure is logged and
 * reported as an ArticleDownloadError client event rather than thrown. Pause, resume and cancel
 * only add debug logging before deferring to the superclass.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class ArticlePreDownloadOperation extends AbstractArticleDownloadOperation {

    public ArticlePreDownloadOperation(Article article, FileListDownloadOperation.DownloadTaskProgressListener progressListener,
            DpsDownloadManager downloadManager, ThreadUtils threadUtils,
            SettingsService settingsService) throws IOException {
        super(article, progressListener, downloadManager, threadUtils, null, settingsService);
    }

    @Override
    protected void startDownloads() throws IOException {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning article pre-download for article:%s", _article.getId());
        // Thumbnails are started in tile order, one per tile; an article with no tiles starts none
        // here.
        List<Tile> tiles = _article.getTiles();
        for (Tile tile : tiles) {
            prepareAndStartDownload(tile.getTileData().browseThumbnail, true);

        }
        // The manifest must already be parsed or this dereference fails; the list item that
        // creates this operation only runs when a manifest exists.
        Resource[] sharedResources = _article.getManifest().sharedResources;
        // A manifest without a shared resources array leaves the thumbnails as the only downloads.
        if (sharedResources != null) {
            for (Resource sharedResource : sharedResources) {
                prepareAndStartDownload(sharedResource, true);
            }
        }

    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article pre-download for article:%s", _article.getId());
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article pre-download for article:%s", _article.getId());
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article pre-download for article:%s", _article.getId());
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() {
        // The flag is set before persisting, so if persist fails the in-memory article still shows
        // the part as downloaded while the database may not.
        _article.setDownloaded(_key, this, Article.DownloadPart.PRE_DOWNLOADED_ASSETS);
        try {
            _article.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist Article changes");
            _loggingService.createLogBuilder().setEntityId(_article.getId()).setClientEvent(LoggingService.ClientEvent.ArticleDownloadError).setMessage("Failed to persist Article changes").send();
        }

        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful article pre-download for article:%s", _article.getId());
    }

    @Override
    protected void onOperationFailure() {
        // Reports the same ArticleDownloadError event as a persist failure, with this message and
        // the article id as entity.
        String errorMessage = "Failed article pre-download for article" + _article.getId();
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder().setEntityId(_article.getId()).setClientEvent(LoggingService.ClientEvent.ArticleDownloadError).setMessage(errorMessage).send();
    }
}
