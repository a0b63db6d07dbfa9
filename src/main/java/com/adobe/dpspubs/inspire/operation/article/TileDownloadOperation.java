/*
 * Downloads every asset of one article tile: the tile's main content and the assets reachable
 * through each of its overlays. Setting an owner schedules a preparation pass on the background
 * executor, which walks the content and overlays and registers download tasks in
 * _preparedDownloads without starting them. doWork blocks on a one-shot latch until that pass
 * ends, then hands off to the inherited work loop, and startDownloads moves each prepared task
 * into _pendingDownloads and starts it. On success the tile is marked installed and persisted, and
 * a tile with nothing to fetch is completed as soon as preparation finishes.
 */
package com.adobe.dpspubs.inspire.operation.article;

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
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.OperationOwner;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

public class TileDownloadOperation extends AbstractArticleDownloadOperation {

    /**
     * Source of the content and overlays to fetch, and the record that is marked installed on
     * success.
     */
    private final Tile _tile;
    /**
     * Count of one, released exactly once at the end of doPrepareDownloads, whether preparation
     * succeeded or threw; doWork cannot get past it until then.
     */
    private final CountDownLatch _prepareDownloadsLatch = new CountDownLatch(1);

    public TileDownloadOperation(Article article, Tile tile,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener,
            DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor executor,
            SettingsService settingsService) throws IOException {
        super(article, progressListener, downloadManager, threadUtils, executor, settingsService);
        _tile = tile;
    }

    @Override
    public void setOwner(OperationOwner owner, boolean waitForPreviousOwnerRemoval) {
        super.setOwner(owner, waitForPreviousOwnerRemoval);
        // Preparation only begins once an owner is set, and every call schedules another
        // preparation pass.
        prepareDownloads();
    }

    @Override
    protected void prepareDownloads() {
        // Exceptions are caught inside run, so the FutureTask never completes exceptionally; a
        // failure is only logged and reported with the article id.
        FutureTask<Void> prepareDownloadsTask = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                try {
                    doPrepareDownloads();
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "TileDownload.prepareDownloads failed");
                    _loggingService.createLogBuilder()
                                   .setEntityId(_article.getId())
                                   .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                                   .setMessage("TileDownload.prepareDownloads failed")
                                   .send();
                }
            }
        }, null);
        // Returns at once; the walk of the tile happens on the executor's thread.
        _executor.execute(prepareDownloadsTask);
    }

    private void doPrepareDownloads() throws IOException {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Preparing article tile download for tile:%d, article:%s",
                _tile.getIndex(), _article.getId());
        // Stays false if any registration throws, so the finally block then skips the
        // nothing-to-download check and only releases the latch.
        boolean prepared = false;
        try {
            // The whole walk holds this operation's monitor, so code that also synchronizes on it
            // sees either none or all of the tile's downloads registered.
            synchronized (this) {
                // Passing false only registers the tasks; they are started later by
                // startDownloads.
                prepareAndStartDownload(_tile.getTileData().content, false);
                for (Overlay overlay : _tile.getTileData().overlays) {
                    prepareAndStartDownload(overlay, false);
                }
                prepared = true;
            }
        } finally {
            // If there's nothing to download for this tile, flag it complete immediately
            // through the standard success path.
            if (prepared && _preparedDownloads.isEmpty()) {
                // The success hook runs before the state change, so the tile is already persisted
                // as installed when COMPLETED is set.
                onOperationSuccess();
                setState(OperationState.COMPLETED);
            }
            // In finally so a waiting doWork is released even when preparation failed.
            _prepareDownloadsLatch.countDown();
        }
    }

    @Override
    public void doWork() throws Throwable {
        try {
            // Wait until preparing the downloads has completed.
            _prepareDownloadsLatch.await();
        } catch (InterruptedException ex) {
            // Continue as if this didn't happen
        }
        // After an interrupted wait this runs even though preparation may not have finished.
        super.doWork();
    }

    @Override
    protected void startDownloads()
            throws MalformedURLException {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning article tile download for tile:%d, article:%s",
                _tile.getIndex(), _article.getId());
        // Each task is put into _pendingDownloads before start is called, so it is tracked as
        // pending before it can begin running.
        for (Map.Entry<File, DpsDownloadTask> entry : _preparedDownloads.entrySet()) {
            File file = entry.getKey();
            DpsDownloadTask task = entry.getValue();
            _pendingDownloads.put(file, task);
            task.start();
        }
        // Emptied afterwards so a later call does not start the same tasks a second time.
        _preparedDownloads.clear();
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article tile download for tile:%d, article:%s",
                _tile.getIndex(), _article.getId());
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article tile download for tile:%d, article:%s",
                _tile.getIndex(), _article.getId());
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article tile download for tile:%d, article:%s",
                _tile.getIndex(), _article.getId());
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() {

        // Upon successful download, we want to mark this tile as installed and flush the database
        _tile.setInstalled(_key, true);
        // A persistence failure is only logged and reported; it does not turn the operation into a
        // failure.
        try {
            _tile.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist Tile changes");
            _loggingService.createLogBuilder()
                           .setEntityId(_article.getId())
                           .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                           .setMessage("Failed to persist Tile changes")
                           .send();
        }
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful article tile download for tile:%d, article:%s",
                _tile.getIndex(), _article.getId());
    }

    @Override
    protected void onOperationFailure() {
        // Built once so the log line and the reported message carry identical text.
        String errorMessage = "Failed article tile download for tile: " + _tile.getIndex() + " , article: " +
                              _article.getId();
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder()
                       .setEntityId(_article.getId())
                       .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                       .setMessage(errorMessage)
                       .send();
    }

    /**
     * Recursive walk by overlay type: container overlays (each state's children of a multi-state
     * overlay, a scrollable frame's children) recurse into this method, and asset fields are
     * passed to the other prepareAndStartDownload overloads. The first matching branch wins, and
     * an overlay of an unlisted type adds nothing.
     */
    protected void prepareAndStartDownload(Overlay overlay, boolean start)
            throws IOException {
        if (overlay instanceof ImageOverlay) {
            prepareAndStartDownload(((ImageOverlay) overlay).thumbnail, start);
            prepareAndStartDownload(((ImageOverlay) overlay).asset, start);
        } else if (overlay instanceof HyperlinkOverlay) {
            // Sources of hyperlink, video and audio overlays go to the overload that also takes
            // the value getMD5 computes for that source.
            prepareAndStartDownload(((HyperlinkOverlay) overlay).downStateAssetSource,
                    getMD5(((HyperlinkOverlay) overlay).downStateAssetSource), start);
            prepareAndStartDownload(((HyperlinkOverlay) overlay).upStateAssetSource,
                    getMD5(((HyperlinkOverlay) overlay).upStateAssetSource), start);
        } else if (overlay instanceof MultiStateOverlay) {
            // Every state's children are walked, not only a current or default state.
            for (MultiStateOverlay.State state : ((MultiStateOverlay) overlay).states.values()) {
                for (Overlay msoChild : state.children) {
                    prepareAndStartDownload(msoChild, start);
                }
            }
        } else if (overlay instanceof ButtonOverlay) {
            prepareAndStartDownload(((ButtonOverlay) overlay).downAsset, start);
            prepareAndStartDownload(((ButtonOverlay) overlay).normalAsset, start);
            prepareAndStartDownload(((ButtonOverlay) overlay).selectedAsset, start);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            for (Overlay scrollChild : ((ScrollableFrameOverlay) overlay).children) {
                prepareAndStartDownload(scrollChild, start);
            }
        } else if (overlay instanceof VideoOverlay) {
            prepareAndStartDownload(((VideoOverlay) overlay).source, getMD5(((VideoOverlay) overlay).source), start);
        } else if (overlay instanceof ImageSequenceOverlay) {
            // The whole asset set of the sequence is handed over in one call.
            prepareAndStartDownload(((ImageSequenceOverlay) overlay).assets, start);
        } else if (overlay instanceof ImagePanOverlay) {
            prepareAndStartDownload(((ImagePanOverlay) overlay).asset, start);
        } else if (overlay instanceof AudioOverlay) {
            AudioOverlay audioOverlay = (AudioOverlay)overlay;
            prepareAndStartDownload(audioOverlay.source, getMD5(audioOverlay.source), start);
            // Audio needs its source plus both the pause and play asset sets.
            prepareAndStartDownload(audioOverlay.pauseAssets, start);
            prepareAndStartDownload(audioOverlay.playAssets, start);
        }
    }

    @Override
    public String getThreadDescription() {
        // For example an article id "a1" and tile index 3 give "a1 - tile#3".
        return _article.getId() + " - tile#" + _tile.getIndex();
    }
}
