/*
 * Pins every article of a filtered collection by requesting a download for each one and then
 * blocking until all of those downloads are reported done. doWork walks the collection's chunks,
 * registers a purge blocker for each article and records each returned download operation in a
 * concurrent map. It then sizes a latch to that map and attaches a removal handler to each
 * operation. The handler counts the latch down once per finished operation, raises progress on
 * completions and turns the first failure into this operation's failure. Pause, resume and cancel
 * are forwarded to a private download manager.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.download.CollectionDownloadManager;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.ExceptionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class PinCollectionArticlesOperation extends Operation<OperationProgress> {

    //injected
    @Inject PurgeManager _purgeManager;
    @Inject ExceptionUtils _exceptionUtils;
    @Inject PinUtils _pinUtils;
    /**
     * Pending downloads are keyed by operation, and an entry is removed the first time its
     * operation is seen done; that single removal is what keeps each latch count-down to one per
     * operation.
     */
    private final Map<Operation, Article> _pendingDownloadOperations = new ConcurrentHashMap<>();
    /**
     * Volatile because doWork creates it while handler calls may read it on other threads; it
     * stays null until every download has been requested.
     */
    private volatile CountDownLatch _latch = null;
    private PinOperationProgress _pinProgress = null;
    private final String _collectionId;
    private final FilteredCollection _collection;
    private final CollectionDownloadManager _downloadManager;
    private AtomicBoolean _aborted = new AtomicBoolean(false);

    public PinCollectionArticlesOperation(CollectionElement linkCollection, FilteredCollection filteredCollection, SignalFactory signalFactory) {
        super(false);
        _isCancelable = true;
        _isPausable = true;
        _collection = filteredCollection;
        _collectionId = _collection.getId();

        CollectionScrollPositionManager scrollPositionManager = new CollectionScrollPositionManager(
                linkCollection, filteredCollection, CollectionScrollPositionManager.ScrollPositionManagerMode.PINNING, signalFactory, false
        );

        // The operation builds and owns its own scroll-position manager and download manager for
        // this collection; cancel and the failure handler purge and destroy that manager.
        _downloadManager = new CollectionDownloadManager(linkCollection, false, scrollPositionManager, signalFactory);
    }

    @Override
    protected void doWork() throws Throwable {
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        // The block on these chunks is held from before the first request until every handler is
        // attached, and it is lifted just before waiting.
        _downloadManager.addDownloadBlocker(chunks,false);

        // request a download for every article in the collection
        for (ISignalingPagedChunk chunk : chunks) {
            final List<CollectionElement> collectionElements = chunk.getElementsClone();
            // Counts only viewable elements, so the first viewable one gets index 0 and a
            // non-viewable element reuses the previous viewable index; for viewable, hidden,
            // viewable the indices are 0, 0, 1.
            int viewIndex = -1;
            for (CollectionElement collectionElement: collectionElements) {
                checkForInterruption();
                if (collectionElement.isViewable()) {
                    viewIndex = viewIndex + 1;
                }
                ContentElement contentElement = collectionElement.getContentElement();
                if (contentElement instanceof Article) {
                    Article article = (Article) contentElement;
                    _purgeManager.registerPurgeBlocker(article, _collection, true);
                    Operation op = _downloadManager.requestArticleDownload(_collection, collectionElement, article, viewIndex, true);
                    // If the manager returns the same operation twice, the map keeps one entry, so
                    // the latch counts distinct operations.
                    _pendingDownloadOperations.put(op, article);
                }
            }
        }
        checkForInterruption();
        // The latch is sized only after every request is recorded; with no articles the count is
        // zero and await returns at once.
        _latch = new CountDownLatch(_pendingDownloadOperations.size());

        _pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());

        updateProgress(_pinProgress);

        for (Operation op : _pendingDownloadOperations.keySet()) {
            op.getRemovedSignal().add(_downloadOperationRemovedHandler);
            // Calling the handler directly catches operations that finished before the listener
            // was added; if the signal also fires, the map-removal guard prevents a second
            // count-down.
            _downloadOperationRemovedHandler.onDispatch(op); // handle operations that are already done
        }

        _downloadManager.removeDownloadBlocker(chunks);
        _latch.await(); // wait for all article downloads to finish
    }

    private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch(Operation<OperationProgress> payload) {
            OperationState state = payload.getState();
            switch (state) {
                case FAILED:
                    Throwable failThrowable = payload.getThrowable();
                    if (failThrowable instanceof IOException) {
                        failThrowable = _exceptionUtils.convertIOException((IOException) failThrowable);
                    }

                    // Locked so that concurrent failures purge the download manager at most once,
                    // and so that only the first failure sets this operation's state and
                    // throwable.
                    synchronized (_aborted) {
                        // Only a distribution error that the pin utilities judge recoverable
                        // aborts the remaining downloads; other failures still fail this operation
                        // but leave the manager in place.
                        if (failThrowable instanceof DistributionException &&
                            _pinUtils.isRecoverableException((DistributionException) failThrowable)) {
                            if (!_aborted.getAndSet(true)) {
                                _downloadManager.purgeAndDestroy();
                            }
                        }

                        if (getState() != OperationState.FAILED) {
                            setState(OperationState.FAILED, failThrowable);
                        }
                    }

                    // falls through to log the state change
                case COMPLETED:
                case CANCELLED:
                case ACTIVE:
                case PAUSED:
                    Article article = _pendingDownloadOperations.get(payload);

                    DpsLog.v(DpsLogCategory.PINNING, "Status of pin Operation changed to %s for Article %s", state, article == null ? null : article.getId());
                    break;
                default:
                    break;
            }

            if (payload.isDone() && _pendingDownloadOperations.remove(payload) != null) {
                _latch.countDown();

                if (payload.getState() == OperationState.COMPLETED) {
                    // Progress rises only on completion and is derived from the latch. With 5
                    // pending and 2 still outstanding after this count-down, progress becomes 5 -
                    // 2 = 3. Failed or cancelled downloads lower the count without a progress
                    // update, so the next completion covers them as well.
                    long newProgress = _pinProgress.getMaxProgress() - _latch.getCount();
                    _pinProgress.setCurrentProgress(newProgress);
                    updateProgress(_pinProgress);
                }
            }
        }
    };

    @Override
    public boolean cancel() {
        if (super.cancel()) {
            // The private download manager is purged and destroyed only when the base class
            // accepts the cancel.
            _downloadManager.purgeAndDestroy();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean pause() {
        if (super.pause()) {
            // Pausing blocks downloads using this operation as the blocker key, and resume lifts
            // the same key, so the two calls must pair.
            _downloadManager.addDownloadBlocker(this, false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean resume() {
        if (super.resume()) {
            _downloadManager.removeDownloadBlocker(this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
