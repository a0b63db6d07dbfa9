/*
 * Tracks how many bytes downloaded content items (purgeables) take in the app's external files and
 * cache folders, and deletes the least recently accessed ones on a background thread once the
 * total passes an upper threshold or a disk-full failure is reported. Each tracked item has a
 * PurgeComparable wrapper that holds its measured size, its last accessed time and its blockers,
 * and the unblocked wrappers wait in a priority queue whose head is the next item to purge. Global
 * operation blockers hold off any purge run, while per-item blockers (pinning or plain) keep a
 * single item out of the queue. Pinning a dynamic content item also pins its shared resources and
 * watches their version changes. At startup the constructor blocks purging, resumes interrupted
 * purges, measures every item, rebuilds pins and then lifts the block.
 */
package com.adobe.dpspubs.inspire.operation.purge;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurgeManager {
  /**
   * Every tracked item mapped to its wrapper, queued or not; entries are added by
   * createPurgeComparable and dropped only after a purge reports COMPLETED.
   */
  private final HashMap<Purgeable, PurgeComparable> _purgeablesOnDisk = new HashMap<Purgeable, PurgeComparable>();
  /**
   * Purge candidates ordered by PurgeComparable.compareTo, so the head is the least recently
   * accessed unblocked item. The queue does not reorder an element whose time or blockers change,
   * so callers remove and re-add around such changes.
   */
  private final PriorityBlockingQueue<PurgeComparable> _purgeQueue = new PriorityBlockingQueue<PurgeComparable>();
  /**
   * Keeps the version handlers currently attached to shared resource signals, so they can be found
   * and detached again.
   */
  private final Set<Signal.Handler> _sharedResourceUpdateHandlers = new HashSet<Signal.Handler>();
  /**
   * For each dynamic content item, the shared resources it pinned on its last pass, used to unpin
   * those that later drop out of its list.
   */
  private final Map<DynamicContent, List<SharedResource>> _pinnedSharedResources = new HashMap<DynamicContent, List<SharedResource>>();
  /**
   * For each dynamic content item, every attached version handler mapped to the reference whose
   * signal it listens on, so the next pass can detach exactly those.
   */
  private final Map<DynamicContent, Map<Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>, UnversionedReference<SharedResource>>> _versionHandlers =
      new HashMap<DynamicContent, Map<Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>, UnversionedReference<SharedResource>>>();

  /**
   * Sum of the sizes of all tracked items, where pinned items count as zero (see updateSize); it
   * is clamped back to 0 whenever it would go negative.
   */
  private final AtomicLong _bytesConsumed = new AtomicLong(0);
  /**
   * True while a purge run is scheduled but not yet started, so initiatePurgeCheckIfNeeded submits
   * at most one pending run.
   */
  private final AtomicBoolean _purgeNeeded = new AtomicBoolean(false);
  /**
   * Global blockers, guarded by their own lock; while the set is non-empty no purge run is
   * scheduled, and a run that starts anyway exits at once.
   */
  private final Set<Object> _purgePreventers = new HashSet<Object>();
  /**
   * Forces a purge regardless of the thresholds and keeps the loop going until the queue is empty;
   * the purge run clears it when it ends.
   */
  private final AtomicBoolean _receivedDiskFullFailure = new AtomicBoolean(false);
  /**
   * Each item's folder under this directory and under the files directory below is named by its
   * local storage id.
   */
  private final File _cacheDir = MainApplication.getAppContext().getExternalCacheDir();
  private final File _filesDir = MainApplication.getAppContext().getExternalFilesDir(null);
  private final SettingsService _settingsService;
  private final BackgroundExecutor _executor;
  private final OperationFactory _operationFactory;
  private final FileUtils _fileUtils;
  private final DatabaseUtils _databaseUtils;
  /**
   * A purge starts only when the byte total rises above this value.
   */
  private final long _cachePurgeUpperThreshold;
  /**
   * A running purge stops once the byte total is at or below this value, unless a disk-full
   * failure forces it on.
   */
  private final long _cachePurgeLowerThreshold;

  /**
   * Operation the purge loop is running right now, guarded by the PurgeManager monitor, so
   * registerPurgeBlocker can cancel it if its item gets blocked mid-purge.
   */
  private AbstractPurgeOperation _purgeOperation = null;

  //////
  // Constructor
  //////
  @Inject
  public PurgeManager(SettingsService settingsService, BackgroundExecutor executor, OperationFactory operationFactory, FileUtils fileUtils, DatabaseUtils databaseUtils) {
    _settingsService = settingsService;
    _executor = executor;
    _operationFactory = operationFactory;
    _fileUtils = fileUtils;
    _databaseUtils = databaseUtils;

    // A null result means the setting is unset and the defaults below apply.
    Long cachePurgeThreshold = _settingsService.getLong("CachePurgeThreshold");
    Long cachePurgeAmount = _settingsService.getLong("CachePurgeAmount");
    // Default is 750 MiB, that is 786,432,000 bytes.
    _cachePurgeUpperThreshold = null == cachePurgeThreshold ? 750 * 1024 * 1024 : cachePurgeThreshold;
    // The lower threshold sits a purge amount below the upper one; with both defaults it is
    // 786,432,000 − 134,217,728 = 652,214,272 bytes. The gap means one run frees a block of space
    // and does not restart after every small write.
    _cachePurgeLowerThreshold = _cachePurgeUpperThreshold - (null == cachePurgeAmount ? 128 * 1024 * 1024 : cachePurgeAmount);
    // A purge amount larger than the threshold would make the lower threshold negative, so
    // construction fails instead.
    if (_cachePurgeLowerThreshold < 0)
      throw new IllegalStateException("CachePurgeAmount cannot be greater than CachePurgeThreshold");


    // Holds purging off until the background scan below finishes, so no run starts on a partial
    // byte total or before pins are restored.
    addPurgeOperationBlocker(this);
    // The scan runs on the executor so the constructor returns without waiting for database
    // queries and directory walks.
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        // First finishes purges left marked in progress, running each operation directly on this
        // thread, one after another.
        List<FilteredCollection> collections = _databaseUtils.getPurgeInProgressCollections("lastAccessedTime", true);
        if (collections != null) {
          // More than one such entry is only logged; all of them are still resumed.
          if (collections.size() > 1) {
            DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d collection with purge in progress. This should not happen.", collections.size());
          }
          for (FilteredCollection collection : collections) {
            AbstractPurgeOperation collectionPurge = _operationFactory.createPurgeOperation(collection);
            DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for collection %s", collection.getId());
            collectionPurge.run();
          }
        }

        List<Article> articles = _databaseUtils.getPurgeInProgressArticles("lastAccessedTime", true);
        if (articles != null) {
          if (articles.size() > 1) {
            DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d articles with purge in progress. This should not happen.", articles.size());
          }
          for (Article article : articles) {
            AbstractPurgeOperation articlePurge = _operationFactory.createPurgeOperation(article);
            DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for article %s", article.getId());
            articlePurge.run();
          }
        }

        List<DynamicBanner> dynamicBanners = _databaseUtils.getPurgeInProgressDynamicBanners("lastAccessedTime", true);
        if (dynamicBanners != null) {
          if (dynamicBanners.size() > 1) {
            DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d dynamicBanners with purge in progress. This should not happen.", dynamicBanners.size());
          }
          for (DynamicBanner dynamicBanner : dynamicBanners) {
            AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(dynamicBanner);
            DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for dynamicBanner %s", dynamicBanner.getId());
            purgeOperation.run();
          }
        }

        List<SharedResource> sharedResources = _databaseUtils.getPurgeInProgressSharedResources("lastAccessedTime", true);
        if (sharedResources != null) {
          if (sharedResources.size() > 1) {
            DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d shared resources with purge in progress. This should not happen.", sharedResources.size());
          }
          for (SharedResource sharedResource : sharedResources) {
            AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(sharedResource);
            DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for shared resource %s", sharedResource.getId());
            purgeOperation.run();
          }
        }

        // Then registers every purgeable item; updatePurgeableSize creates each wrapper, adds its
        // size to the total and queues it, and no run is scheduled yet because this manager is
        // still a blocker.
        collections = _databaseUtils.getPurgeableCollections("lastAccessedTime", true);
        if (collections != null) {
          DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded collections at startup = %d", collections.size());
          for (FilteredCollection collection : collections) {
            updatePurgeableSize(collection);
          }
        }

        articles = _databaseUtils.getPurgeableArticles("lastAccessedTime", true);
        if (articles != null) {
          DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded articles at startup = %d", articles.size());
          for (Article article : articles) {
            updatePurgeableSize(article);
          }
        }

        dynamicBanners = _databaseUtils.getPurgeableDynamicBanners("lastAccessedTime", true);
        if (dynamicBanners != null) {
          DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded dynamicBanners at startup = %d", dynamicBanners.size());
          for (DynamicBanner dynamicBanner : dynamicBanners) {
            updatePurgeableSize(dynamicBanner);
          }
        }

        sharedResources = _databaseUtils.getPurgeableSharedResources("lastAccessedTime", true);
        if (sharedResources != null) {
          DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded shared resources at startup = %d", sharedResources.size());
          for (SharedResource sharedResource : sharedResources) {
            updatePurgeableSize(sharedResource);
          }
        }

        // Pin blockers live only in memory, so they are rebuilt here from the pin states stored
        // for collections.
        collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);
        DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) with non empty pin flags.", collections.size());
        for (FilteredCollection collection : collections) {
          // Because we are querying for non empty collection pin states, there is a potential we will pull out collections that have no pin state. Skip them.
          if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
            // The collection pins itself, then each dynamic content element it holds is pinned
            // with the collection as the blocker, which in turn pins that content's shared
            // resources.
            registerPurgeBlocker(collection, collection, true);
            DpsLog.d(DpsLogCategory.PINNING, "Re-registering purge blockers for pinned collection %s", collection.getId());

            List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
            for (ISignalingPagedChunk chunk : chunks) {
              List<CollectionElement> collectionElements = chunk.getElementsClone();
              for (CollectionElement collectionElement : collectionElements) {
                ContentElement contentElement = collectionElement.getContentElement();
                if (contentElement instanceof DynamicContent) {
                  DynamicContent dynamicContent = (DynamicContent) contentElement;
                  registerPurgeBlocker(dynamicContent, collection, true);
                }
              }
            }
          }
        }
        // Dropping the startup blocker runs the purge check, so a purge starts now if the measured
        // total is already over the upper threshold. PurgeManager.this is needed because this
        // refers to the Runnable here.
        removePurgeOperationBlocker(PurgeManager.this);
      }
    });
  }

  /**
   * Blockers are kept in a set, so adding the same object twice counts once and a single remove
   * clears it.
   */
  public void addPurgeOperationBlocker(Object blocker) {
    synchronized (_purgePreventers) {
      _purgePreventers.add(blocker);
      DpsLog.d(DpsLogCategory.FILE_PURGE, "Added a purge Operation blocker. Purge Operations should not be created until all blockers are removed. Blocker: %s, New blocker count: %d",
          blocker.getClass().getSimpleName(), _purgePreventers.size());
    }
  }

  /**
   * After removing the blocker, the check runs again, which schedules a purge if this was the last
   * blocker and a purge is due.
   */
  public void removePurgeOperationBlocker(Object blocker) {
    synchronized (_purgePreventers) {
      _purgePreventers.remove(blocker);
      DpsLog.d(DpsLogCategory.FILE_PURGE, "Removed a purge Operation blocker. Purge Operations should not be created until all blockers are removed. Blocker: %s, New blocker count: %d",
          blocker.getClass().getSimpleName(), _purgePreventers.size());
      this.initiatePurgeCheckIfNeeded();
    }
  }
  /**
   * Setting the flag makes the next check schedule a purge even when the byte total is under the
   * threshold.
   */
  public synchronized void onDiskFullFailure() {
    DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge manager has been notified that the disk is full.");
    _receivedDiskFullFailure.set(true);
    this.initiatePurgeCheckIfNeeded();
  }

  /**
   * Schedules a purge only when there are no global blockers, the total is over the upper
   * threshold or a disk-full failure was reported, and no run is already pending. The getAndSet
   * lets exactly one caller flip the flag from false to true and submit the run.
   */
  private void initiatePurgeCheckIfNeeded() {
    synchronized (_purgePreventers) {
      if (_purgePreventers.isEmpty() && (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get()) && !_purgeNeeded.getAndSet(true)) { //set _purgeNeeded true if not already set and this operation changed it.
        _executor.execute(_purgeRunnable);
      }
    }
  }

  /**
   * Purge loop run on the executor; it rechecks every condition because the state may have changed
   * between scheduling and running.
   */
  private final Runnable _purgeRunnable = new Runnable() {
    @Override
    public void run() {
      // Serialises runs of this loop with each other without holding the manager monitor for the
      // whole loop, so blocker and size calls can still proceed while it deletes files.
      synchronized (this) { //synchronize to this instance of the runnable, not to PurgeManager.this.
        synchronized (_purgePreventers) {
          // A blocker added after scheduling cancels this run; clearing the flag lets the
          // blocker's later removal schedule a new one.
          if (!_purgePreventers.isEmpty()) {
            _purgeNeeded.set(false);
            return;
          }
        }
        //Verify that the purge is still needed.
        if (!_purgeNeeded.getAndSet(false)) {
          return;
        }

        //Only purge when over the upper threshold or after a disk full failure.
        if (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get()) {
          DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge started _bytesConsumed=%d _cachePurgeUpperThreshold=%d _cachePurgeLowerThreshold=%d _receivedDiskFullFailure=%b _purgeQueue=%d", _bytesConsumed.get(), _cachePurgeUpperThreshold, _cachePurgeLowerThreshold, _receivedDiskFullFailure.get(), _purgeQueue.size());
          // With the defaults, a total of 800,000,000 bytes purges items oldest first until it
          // reaches 652,214,272 or less; after a disk-full failure it instead continues until the
          // queue is empty.
          while ((_bytesConsumed.get() > _cachePurgeLowerThreshold || _receivedDiskFullFailure.get()) && !_purgeQueue.isEmpty()) {
            PurgeComparable comparable = null;
            // Polls under the manager monitor so it does not interleave with the remove and add
            // steps in the blocker and access-time methods.
            synchronized (PurgeManager.this) {
              comparable = _purgeQueue.poll();
            }

            // The queue may have emptied since the loop check; continue re-tests the loop
            // condition, which then ends the loop.
            if (null == comparable)
              continue;

            try {
              // The operation is published under the manager monitor so registerPurgeBlocker can
              // see and cancel it.
              AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(comparable.purgeable);
              synchronized (PurgeManager.this) {
                _purgeOperation = purgeOperation;
              }

              // A polled item can still carry blockers; it is cancelled rather than run, and it
              // stays out of the queue until unregisterPurgeBlocker removes its last blocker.
              if (comparable.isPurgeBlocked()) {
                _purgeOperation.cancel();
              } else {
                _purgeOperation.run();

                // COMPLETED drops the wrapper from the map and then falls through to the default
                // log line; FAILED only logs, which leaves the wrapper tracked but out of the
                // queue.
                switch (_purgeOperation.getState()) {
                  case FAILED:
                    DpsLog.e(DpsLogCategory.FILE_PURGE, _purgeOperation.getThrowable(), "Failure while purging %s", comparable.purgeable.getId());
                    break;
                  case COMPLETED:
                    synchronized (PurgeManager.this) {
                      _purgeablesOnDisk.remove(comparable.purgeable);
                    }
                  default:
                    String logStatus = "Finished purging %s with Operation state %s localStorageId=%s bytesPurged=%d";
                    DpsLog.d(DpsLogCategory.FILE_PURGE, logStatus, comparable.purgeable.getId(), _purgeOperation.getState(), comparable.purgeable.getLocalStorageId(), _purgeOperation.getBytesPurged());
                    break;
                }

                // The operation's purged bytes are subtracted whatever its final state, and the
                // total is clamped at 0 if this would take it negative.
                if (_bytesConsumed.addAndGet(-_purgeOperation.getBytesPurged()) < 0) {
                  DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager._purgeRunnable _bytesConsumed < 0, reset it to 0");
                  _bytesConsumed.set(0);
                }
              }
            } finally {
              // Cleared in finally so registerPurgeBlocker never cancels an operation that has
              // already finished, even when run throws.
              synchronized (PurgeManager.this) {
                _purgeOperation = null;
              }
            }
          }
          DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge is completed _bytesConsumed=%d", _bytesConsumed.get());
          // A disk-full failure is handled by one full drain, so the flag is reset once the loop
          // ends.
          _receivedDiskFullFailure.set(false);
        }
      }
    }
  };

  /**
   * Blocks one item from purging: its wrapper leaves the queue, or is created without being
   * queued, and any purge now running on it is cancelled. A pin on dynamic content spreads to its
   * shared resources, and the first pin on an item recounts its size as zero.
   */
  public synchronized void registerPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinnedBlocker) {
    PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);
    if (null == comparable) {
      // A new wrapper is measured and added to the byte total but not queued, because it is about
      // to be blocked.
      comparable = createPurgeComparable(purgeable);
    } else {
      // Nuke off the comparable. It needs to be removed from the queue so that it is sorted in the right place when it is added back in.
      _purgeQueue.remove(comparable);
    }

    comparable.addPurgeBlocker(blocker, isPinnedBlocker);
    DpsLog.v(DpsLogCategory.FILE_PURGE, "Registered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
        comparable.getPurgeBlockerByNonPinningCount(), comparable.getPurgeBlockerByPinningCount(),
        isPinnedBlocker, purgeable.getClass().getSimpleName(), purgeable.getId(), blocker.getClass().getSimpleName());

    // Compares by identity, so only the exact item object being purged triggers the cancel.
    if (null != _purgeOperation && _purgeOperation.getPurgeable() == purgeable) {
      _purgeOperation.cancel();
    }

    if (purgeable instanceof DynamicContent && isPinnedBlocker) {
      this.updateSharedResourcePurgeBlockers((DynamicContent) purgeable, comparable);
    }

    // On the first pin blocker, recalculate the size so the pinned item is no longer counted
    if (isPinnedBlocker && comparable.getPurgeBlockerByPinningCount() == 1) {
      this.updatePurgeableSize(purgeable);
    }
  }

  /**
   * Removes one blocker and, once none remain, puts the item back in the queue. Releasing the last
   * plain blocker counts as an access when allowed, and releasing a pin restores the item's
   * counted size.
   */
  public synchronized void unregisterPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinnedBlocker, boolean allowLastAccessedTimeUpdate) {
    PurgeComparable comparable = null;

    // Logs a warning and does nothing else for an item that was never tracked.
    if (null == _purgeablesOnDisk.get(purgeable)) {
      DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. No purge blockers previously registered for purgeable %s", blocker, purgeable.getId());
    } else if (null != (comparable = _purgeablesOnDisk.get(purgeable)) && comparable.removePurgeBlocker(blocker, isPinnedBlocker)) {
      DpsLog.v(DpsLogCategory.FILE_PURGE, "Unregistered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
          comparable.getPurgeBlockerByNonPinningCount(), comparable.getPurgeBlockerByPinningCount(),
          isPinnedBlocker, purgeable.getClass().getSimpleName(), purgeable.getId(), blocker.getClass().getSimpleName());

      if (purgeable instanceof DynamicContent && isPinnedBlocker) {
        this.updateSharedResourcePurgeBlockers((DynamicContent) purgeable, comparable);
      }

      // Releasing the last plain blocker stamps the current time and saves it in the background;
      // pin releases are not counted as an access.
      if (allowLastAccessedTimeUpdate && !isPinnedBlocker && !comparable.isPurgeBlockedByNonPinning()) {
        comparable.updateLastAccessedTime();
      }

      if (!comparable.isPurgeBlocked()) {
        DpsLog.v(DpsLogCategory.FILE_PURGE, "No purge blockers remain. Adding Purgeable back into purge queue %s", purgeable.getId());
        // Re-added at a position that matches its current access time.
        _purgeQueue.add(comparable);
        if (isPinnedBlocker) {
          // Regenerate the size of a pinned item that has just been released from being pinned
          this.updatePurgeableSize(purgeable);
        } else {
          this.initiatePurgeCheckIfNeeded();
        }
      }
    } else {
      DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. This purge blocker was not previously registered for purgeable %s", blocker, purgeable.getId());
    }
  }

  /**
   * Public entry for re-evaluating a dynamic content item's shared resource pins; an untracked
   * item gets a wrapper, so its size joins the total, but it is not queued.
   */
  public synchronized void updateSharedResourcePurgeBlockers(final DynamicContent dynamicContent) {
    if (dynamicContent == null) {
      throw new IllegalArgumentException("DynamicContent must not be null");
    }

    PurgeComparable comparable = _purgeablesOnDisk.get(dynamicContent);
    if (comparable == null) {
      comparable = createPurgeComparable(dynamicContent);
    }

    updateSharedResourcePurgeBlockers(dynamicContent, comparable);
  }

  /**
   * Takes the content's shared resource list from downloaded objects, or else from its manifest;
   * with neither, nothing changes. The content's pin state decides whether each resource is pinned
   * or unpinned.
   */
  private synchronized void updateSharedResourcePurgeBlockers(final DynamicContent dynamicContent, final PurgeComparable purgeComparable) {
    Collection<DynamicContentSharedResource> dynamicContentSharedResources = null;

    if (dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
      dynamicContentSharedResources = dynamicContent.getSharedResources();
    } else {
      ManifestJsonDescriptor jsonDescriptor = dynamicContent.getManifestJson();
      if (jsonDescriptor != null) {
        dynamicContentSharedResources = jsonDescriptor.sharedResourcesMap.values();
      }
    }

    if (dynamicContentSharedResources != null) {
      // Detach version handlers previously attached for this dynamicContent
      Map<Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>, UnversionedReference<SharedResource>> oldVersionHandlers = _versionHandlers.remove(dynamicContent);
      if (oldVersionHandlers != null) {
        for (Map.Entry<Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>, UnversionedReference<SharedResource>> entry : oldVersionHandlers.entrySet()) {
          entry.getValue().getChangedSignal().remove(entry.getKey());
          _sharedResourceUpdateHandlers.remove(entry.getKey());
        }
      }
      Map<Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>, UnversionedReference<SharedResource>> newVersionHandlers =
          new HashMap<Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>, UnversionedReference<SharedResource>>();
      // Calculate the previously pinned shared resources for this dynamicContent
      List<SharedResource> oldPinnedSharedResources = _pinnedSharedResources.get(dynamicContent);
      if (oldPinnedSharedResources == null) {
        oldPinnedSharedResources = new ArrayList<SharedResource>();
      }
      // This list of shared resources will be newly pinned after this iteration is done
      List<SharedResource> newPinnedSharedResources = new ArrayList<SharedResource>();

      for (DynamicContentSharedResource dynamicContentSharedResource : dynamicContentSharedResources) {
        final UnversionedReference<SharedResource> ref = dynamicContentSharedResource.getSharedResource();
        final SharedResource sharedResource = ref.getCurrent();
        PurgeComparable sharedResourceComparable = _purgeablesOnDisk.get(sharedResource);

        // The dynamic content item itself is the pin blocker on each resource, so its pins can
        // later be removed without touching pins set by other content.
        if (purgeComparable.isPurgeBlockedByPinning()) {
          // dynamicContent is pinned, add this as a pin blocker. This ensures that shared resources are pinned as well.
          this.registerPurgeBlocker(sharedResource, dynamicContent, true);
          // Track it as pinned and watch for version changes on the shared resource
          newPinnedSharedResources.add(sharedResource);
          // When the reference's currentVersion changes, the whole pass reruns if the content is
          // still pinned, which detaches this handler and attaches fresh ones; otherwise the
          // handler detaches itself.
          Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> versionHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>() {
            @Override
            public void onDispatch(List<PropertyChange<UnversionedReference<SharedResource>>> changes) {
              for (PropertyChange<UnversionedReference<SharedResource>> change : changes) {
                synchronized (PurgeManager.this) {
                  if ("currentVersion".equals(change.getPropertyName())) {
                    // Auto update the references to make sure they are pinned as well
                    if (purgeComparable.isPurgeBlockedByPinning()) {
                      DpsLog.d(DpsLogCategory.FILE_PURGE, "Shared resource version changed on \"%s\". Updating shared resources for dynamicContent \"%s\"", ref.getEntityId(), dynamicContent.getId());
                      PurgeManager.this.updateSharedResourcePurgeBlockers(dynamicContent);
                    } else {
                      DpsLog.d(DpsLogCategory.FILE_PURGE, "Shared resource version changed. However, dynamicContent \"%s\" is no longer pinned. We will stop watching for version changes on shared resource \"%s\".", dynamicContent.getId(), ref.getEntityId());
                      ref.getChangedSignal().remove(this);
                      _sharedResourceUpdateHandlers.remove(this);
                    }
                  }
                }
              }
            }
          };
          _sharedResourceUpdateHandlers.add(versionHandler);
          ref.getChangedSignal().add(versionHandler);
          newVersionHandlers.put(versionHandler, ref);

        } else {
          // dynamicContent is no longer pinned, remove the pin blockers
          if (sharedResourceComparable != null && sharedResourceComparable.isPurgeBlockedByPinning(dynamicContent)) {
            this.unregisterPurgeBlocker(sharedResource, dynamicContent, true, false);
            oldPinnedSharedResources.remove(sharedResource);
          }
        }
      }

      // Deal with shared resources that were previously pinned due to dynamicContent but are now no longer in the dynamicContent object.
      for (SharedResource oldPinnedSharedResource : oldPinnedSharedResources) {
        if (!newPinnedSharedResources.contains(oldPinnedSharedResource)) {
          this.unregisterPurgeBlocker(oldPinnedSharedResource, dynamicContent, true, false);
          DpsLog.d(DpsLogCategory.FILE_PURGE, "Detected that a version of a shared resources is no longer on dynamicContent \"%s\". Removing pinning purge blocker from \"%s\".", dynamicContent.getId(), oldPinnedSharedResource.getId());
        }
      }
      // The new list is stored even when empty, so an unpinned content records that it holds no
      // pins; handlers are stored only if any were attached.
      _pinnedSharedResources.put(dynamicContent, newPinnedSharedResources);
      if (!newVersionHandlers.isEmpty()) {
        _versionHandlers.put(dynamicContent, newVersionHandlers);
      }
    }
  }

  /**
   * An untracked item gets a wrapper that measures it, adds its size and joins the queue; a
   * tracked one is measured again and the change is added, so 10 MB growing to 14 MB adds 4 MB.
   * Size does not affect queue order, so the wrapper stays where it is.
   */
  public synchronized void updatePurgeableSize(Purgeable purgeable) {
    PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);
    if (null == comparable) {
      comparable = createPurgeComparable(purgeable);
      _purgeQueue.add(comparable);
    } else {
      long diff = comparable.updateSize();
      if (_bytesConsumed.addAndGet(diff) < 0) {
        DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager.updatePurgeableSize _bytesConsumed < 0, reset it to 0");
        _bytesConsumed.set(0);
      }
    }
    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total bytes consumed by all purgeables %d", _bytesConsumed.get());
    this.initiatePurgeCheckIfNeeded();
  }

  /**
   * The item is removed and re-added around the time change because queue order depends on that
   * time. A blocked item that is not queued stays out, while a new wrapper is queued first so it
   * is put back in order.
   */
  public synchronized void updateLastAccessedTime(Purgeable purgeable, ModificationKey modificationKey) {
    PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);
    if (null == comparable) {
      comparable = createPurgeComparable(purgeable);
      _purgeQueue.add(comparable);
    }
    boolean queued = _purgeQueue.remove(comparable);
    comparable.updateLastAccessedTime(modificationKey);
    if (queued) {
      _purgeQueue.add(comparable);
    }
  }

  /**
   * Measures the item through the wrapper constructor and adds the size to the total; whether it
   * is queued is up to the caller.
   */
  private PurgeComparable createPurgeComparable(Purgeable purgeable) {
    PurgeComparable comparable = new PurgeComparable(purgeable);
    _purgeablesOnDisk.put(purgeable, comparable);
    _bytesConsumed.addAndGet(comparable.getPurgeableSize());
    return comparable;
  }

  /**
   * PurgeComparable objects wrap Purgeables and make them comparable. The ordering determines which
   * object gets purged next, based on purge blockers and the LastAccessedTime.
   */
  private class PurgeComparable implements Comparable<PurgeComparable> {
    public final Purgeable purgeable;
    private long _sizeInBytes = 0;
    /**
     * Atomic because compareTo and the background save read it while other threads set it.
     */
    private AtomicLong _lastAccessedTime;
    private final File _fileDir;
    private final File _cacheDir;

    private final Set<Object> _purgeBlockers = new HashSet<Object>();
    private final Set<Object> _purgePinBlockers = new HashSet<Object>();

    /**
     * Measures the item at once, with no pins yet, so the full directory size counts.
     */
    public PurgeComparable(Purgeable purgeable) {
      this.purgeable = purgeable;
      _lastAccessedTime = new AtomicLong(purgeable.getLastAccessedTime());
      _fileDir = new File(_filesDir, purgeable.getLocalStorageId());
      _cacheDir = new File(PurgeManager.this._cacheDir, purgeable.getLocalStorageId());
      updateSize();
    }

    /**
     * Stamps the current time in memory and saves it through an executor operation that reads the
     * latest value when it runs.
     */
    public void updateLastAccessedTime() {
      _lastAccessedTime.set(System.currentTimeMillis());
      _executor.execute(_updateTimeOperationRunnable);
    }

    /**
     * Stamps the current time and writes it to the item directly on the calling thread, passing
     * the caller's modification key along.
     */
    public void updateLastAccessedTime(ModificationKey modificationKey) {
      final long lastAccessedTime = System.currentTimeMillis();
      _lastAccessedTime.set(lastAccessedTime);
      DpsLog.v(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", purgeable.getClass().getSimpleName(), lastAccessedTime, purgeable.getId());
      purgeable.setLastAccessedTime(modificationKey, lastAccessedTime);
    }

    /**
     * One runnable per wrapper; while a save is running, a run that overlaps it skips its save.
     */
    private final Runnable _updateTimeOperationRunnable = new Runnable() {
      private final AtomicBoolean _isUpdatingAccessedTime = new AtomicBoolean(false);

      @Override
      public void run() {
        if (!_isUpdatingAccessedTime.getAndSet(true)) {
          try {
            UpdateAccessedTimeOperation operation = _operationFactory.createUpdateAccessedTimeOperation(purgeable, _lastAccessedTime.get());
            operation.run();
          } finally {
            _isUpdatingAccessedTime.set(false);
          }
        }
      }
    };

    public synchronized boolean isPurgeBlocked() {
      return !_purgeBlockers.isEmpty() || !_purgePinBlockers.isEmpty();
    }

    public synchronized boolean isPurgeBlockedByPinning() {
      return !_purgePinBlockers.isEmpty();
    }

    public synchronized boolean isPurgeBlockedByNonPinning() {
      return !_purgeBlockers.isEmpty();
    }

    public synchronized boolean isPurgeBlockedByPinning(Object blocker) {
      return _purgePinBlockers.contains(blocker);
    }

    public synchronized int getPurgeBlockerByPinningCount() {
      return _purgePinBlockers.size();
    }

    public synchronized int getPurgeBlockerByNonPinningCount() {
      return _purgeBlockers.size();
    }

    public synchronized void addPurgeBlocker(Object blocker, boolean isPinned) {
      if (isPinned) {
        _purgePinBlockers.add(blocker);
      } else {
        _purgeBlockers.add(blocker);
      }
    }

    public synchronized boolean removePurgeBlocker(Object blocker, boolean isPinned) {
      if (isPinned) {
        return _purgePinBlockers.remove(blocker);
      } else {
        return _purgeBlockers.remove(blocker);
      }
    }

    /**
     * Measures both of the item's folders, or counts 0 while it is pinned, and returns the change
     * from the last size. For example, pinning an unpinned 20 MB item returns −20 MB.
     */
    public synchronized long updateSize() {
      long fileDirSize = 0;
      long cacheDirSize = 0;
      if (_purgePinBlockers.isEmpty()) {
        // Exclude Pinned items from this calculation
        fileDirSize = _fileUtils.getDirectorySize(_fileDir);
        cacheDirSize = _fileUtils.getDirectorySize(_cacheDir);
      }
      long sizeInBytes = fileDirSize + cacheDirSize;
      long diff = sizeInBytes - _sizeInBytes;
      _sizeInBytes = sizeInBytes;
      DpsLog.v(DpsLogCategory.FILE_PURGE, "Updated purgeable sizes. pinned:%b, cache:%d, final:%d, total:%d - %s", !_purgePinBlockers.isEmpty(), cacheDirSize, fileDirSize, _sizeInBytes, purgeable.getId());
      return diff;
    }

    public long getPurgeableSize() {
      return _sizeInBytes;
    }

    /**
     * Sorts unblocked items before blocked ones, and among unblocked items the older access time
     * first, so poll returns the least recently used purgeable item. Two blocked items, or two
     * unblocked items with equal times, compare as 0. An unblocked item against a blocked one
     * keeps −1, and a null argument also gives −1.
     */
    @Override
    public int compareTo(PurgeComparable another) {
      int result = -1; // default is to come first (nulls and unblocked items ahead of blocked ones)
      if (another != null) {
        boolean meBlocked = this.isPurgeBlocked();
        boolean anotherBlocked = another.isPurgeBlocked();
        if (meBlocked && anotherBlocked) // both blocked, treat as equal
          result = 0;
        else if (meBlocked || !anotherBlocked) {
          if (meBlocked && !anotherBlocked) // blocked items go after unblocked ones
            result = 1;
          else if (_lastAccessedTime.get() == another._lastAccessedTime.get())
            result = 0;
          else if (_lastAccessedTime.get() >= another._lastAccessedTime.get())
            result = 1;
        }
      }
      return result;
    }
  }


}
