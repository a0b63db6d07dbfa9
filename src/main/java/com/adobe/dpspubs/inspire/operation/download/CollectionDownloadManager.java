/*
 * Queues article downloads for one collection element and hands them to a TaskScheduler, nearest
 * the scroll focus index first. requestArticleDownload builds an operation, wraps it in a task,
 * records it in _pendingArticleTasks and schedules it. This instance is the scheduler's TaskQueue,
 * so add files tasks into _operationTree by viewable index and poll removes the nearest one. Focus
 * changes and new requests post _reprioritizeRunnable, which cancels marked tasks and pauses
 * running work when a nearer task waits. A paused operation reschedules a clone of its task. While
 * any download blocker is held, the scheduler is paused and the scroll listener is unhooked.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.download.ArticleDownloadFutureTask.DownloadTaskType;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.TaskQueue;
import com.adobe.dpspubs.inspire.utils.concurrent.TaskScheduler;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class CollectionDownloadManager extends AbstractEntityDownloadManager implements TaskQueue<ArticleDownloadFutureTask>
{
  /**
   * Holds every task from requestArticleDownload until its operation completes, fails or is
   * cancelled, keyed by element. This map is what deduplicates requests and drives
   * hasPendingDownloads. Unlike _operationTree, an entry stays here after poll hands the task out.
   */
  private final Map<CollectionElement, ArticleDownloadFutureTask> _pendingArticleTasks = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();

  @Inject
  OperationFactory _operationFactory;

  @Inject
  ThreadUtils _threadUtils;

  @Inject
  BackgroundExecutor _executor;

  /**
   * Operation tasks to cancel when the delayed reprioritization runs.
   */
  private final Map<CollectionElement, ArticleDownloadFutureTask> _operationTasksToCancel = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();

  /**
   * All current download operations. Operations are scheduled based upon their
   * viewable index.
   */
  private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree = new TreeMap<Integer, ArticleDownloadFutureTask>();

  /**
   * Replaced from the scroll signal and read by getTaskDistance and getHighestPriorityEntry. It is
   * volatile so that readers on other threads see the latest position.
   */
  private volatile CollectionScrollPosition _scrollPosition = null;

  private final CollectionElement _collectionElement;

  /**
   * Objects currently holding downloads off. Duplicates collapse, so an object added twice needs
   * only one removal. The set is guarded by its own monitor, not by the manager's.
   */
  private final Set<Object> _downloadBlockers = new HashSet<Object>();

  /**
   * Changes the order of operations in the queue based upon the new scroll
   * position. If the new scroll position results in a new task with higher
   * priority, we will pause the currently running operation so that we can run
   * the higher priority operation.
   */
  private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>()
      {
    @Override
    public void onDispatch(PropertyChange<CollectionScrollPositionManager> data)
    {
      if ("scrollPosition".equals(data.getPropertyName()))
      {
        final CollectionScrollPosition old = (CollectionScrollPosition)data.getOldValue();
        _scrollPosition = (CollectionScrollPosition)data.getNewValue();
        // Distance depends only on the focus index, so a change to any other part of the position
        // leaves the queue order untouched.
        if (old.getFocusIndex() != _scrollPosition.getFocusIndex())
        {
          // The runnable is posted to the UI thread instead of running inside the signal dispatch.
          // It reads _scrollPosition when it runs, so it sees the newest focus.
          _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
        }
      }
    }
      };

      private final CollectionScrollPositionManager _scrollPositionManager;

      private final boolean _allowImmediateReprioritization;

      /**
       * Draws its work from this instance through add and poll. Reprioritization,
       * updateDownloadPriority and blockers each pause and resume it.
       */
      private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;

      private final Runnable _reprioritizeRunnable = new Runnable()
      {
        @Override
        public void run()
        {
          // When immediate reprioritization is off, this runnable does nothing. Tasks marked by
          // cancelDownloadRequest then stay queued, and running work is never paused for a nearer
          // task.
          if (_allowImmediateReprioritization)
          {
            // Collections should always pause the download scheduler so
            // that immediate reprioritization is sound.
            _downloadScheduler.pause();

            // The outer instance is named here because a bare this would be the Runnable. This is
            // the same monitor that guards add, poll and the completion handlers.
            synchronized (CollectionDownloadManager.this)
            {
              for (ArticleDownloadFutureTask task : _operationTasksToCancel.values())
              {
                DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling article operation list task after dwell %s", task.request.article);
                // Cancelling the operation also lets its state handler drop the element's pending
                // entry once it reports CANCELLED.
                task.request.operation.cancel();
                // Only this task's own entry is removed; another task may now be stored under
                // that same index.
                final ArticleDownloadFutureTask queued = _operationTree.get(task.request.viewableIndex);
                if (queued != null && queued.request.operation == task.request.operation)
                {
                  _operationTree.remove(task.request.viewableIndex);
                }
              }
              // Each mark is used once. The map is emptied even for tasks whose operation had
              // already left the tree.
              _operationTasksToCancel.clear();
            }

            final Set<ArticleDownloadFutureTask> currentDownloads = _downloadScheduler.getRunningTasks();
            final Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry();
            final ArticleDownloadFutureTask highestPriorityTask = (startEntry == null ? null : startEntry.getValue());

            // Both a queued candidate and at least one running task are needed; with nothing
            // running there is nothing to pause.
            if (highestPriorityTask != null && !currentDownloads.isEmpty())
            {

              // If scroll event did not affect the current task, do not pause
              // any operations.
              if (isTaskHigherPriority(highestPriorityTask, currentDownloads))
              {
                // Example: the focus is 10, a running task sits at index 4 (distance 6) and a
                // queued task at 11 (distance 1). The queued task outranks the running one, so the
                // running set is cleared and its operation paused. The PAUSED handler then
                // schedules a clone, which competes again by distance.
                DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Clearing download task queue so we can reprioritize. We will pause the currently running operation.");
                _downloadScheduler.clearRunningTasks();
                for (ArticleDownloadFutureTask task : currentDownloads)
                {
                  task.request.operation.pause();
                }
              }
              else
              {
                DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Highest priority task did not change.");
              }
            }
            else
            {
              DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Nothing to reprioritize.");
            }

            // The scheduler resumes only when no blocker is held; otherwise it stays paused until
            // removeDownloadBlocker empties the set.
            if (_downloadBlockers.isEmpty())
            {
              _downloadScheduler.resume();
            }
          }
        }
      };

      public CollectionDownloadManager(CollectionElement collectionElement, boolean allowImmediateReprioritization, CollectionScrollPositionManager scrollPositionManager, SignalFactory signalFactory)
      {
    super(signalFactory);
    // Injection has to come first: _executor is null until the graph fills it, and it is passed to
    // the TaskScheduler built below.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _collectionElement = collectionElement;
    _allowImmediateReprioritization = allowImmediateReprioritization;
    // Seeds the focus from the manager before the handler is registered, so distances are valid
    // before the first scroll event.
    _scrollPosition = scrollPositionManager.getScrollPosition();
    _downloadScheduler = new TaskScheduler<ArticleDownloadFutureTask>(_executor, this, 1);
    _scrollPositionManager = scrollPositionManager;
    // This registration is undone by the first addDownloadBlocker and restored when the last
    // blocker is removed.
    _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
      }

      @Override
      public void addDownloadBlocker(Object blocker, boolean cancelActiveDownloads)
      {
    synchronized (_downloadBlockers)
    {
      // Only the first blocker pauses the scheduler and unhooks the scroll handler; later blockers
      // just join the set. While the handler is unhooked, _scrollPosition stops following the
      // manager.
      if (_downloadBlockers.isEmpty())
      {
        _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
        _downloadScheduler.pause();
      }
      _downloadBlockers.add(blocker);
    }

    // Runs outside the blocker lock. Running tasks are dropped from the scheduler and their
    // operations cancelled, and each CANCELLED handler then releases its pending entry. Tasks
    // still queued in _operationTree are left in place.
    if (cancelActiveDownloads)
    {
      final Set<ArticleDownloadFutureTask> currentDownloads = _downloadScheduler.getRunningTasks();
      _downloadScheduler.clearRunningTasks();
      for (ArticleDownloadFutureTask task : currentDownloads)
      {
        task.request.operation.cancel();
      }
    }
      }

      @Override
      public void removeDownloadBlocker(Object blocker)
      {
    synchronized (_downloadBlockers)
    {
      _downloadBlockers.remove(blocker);
      // Only removing the last blocker re-registers the scroll handler and resumes the scheduler.
      if (_downloadBlockers.isEmpty())
      {
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        _downloadScheduler.resume();
      }
    }
      }

      @Override
      Entity getEntity()
      {
    return _collectionElement.getContentElement();
      }

      private synchronized void updateHasPendingDownloads()
      {
    // Called under the manager's monitor after each change to _pendingArticleTasks, so the flag
    // follows the map.
    setHasPendingDownloads(!_pendingArticleTasks.isEmpty());
      }

      /**
       * Takes in a task for a new operation that should be downloaded.
       */
      @Override
      public synchronized boolean add(ArticleDownloadFutureTask task)
      {
    final ArticleDownloadRequest request = task.request;
    DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Adding download for article:%s", request.article.getId());
    // Tasks are keyed by viewable index alone, so a second task at the same index replaces the
    // first in the tree, although both remain in _pendingArticleTasks. This method always returns
    // true.
    _operationTree.put(request.viewableIndex, task);

    return true;
      }

      public synchronized void updateDownloadPriority()
      {
    DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Re-indexing download priorities");
    // Paused so the scheduler cannot poll while the tree is being rebuilt. Running tasks are not
    // in the tree and keep their old index.
    _downloadScheduler.pause();

    // The tree is copied before it is cleared, so the loop reads a stable snapshot. Two articles
    // that now share an index collapse to the one inserted last, in old key order.
    final TreeMap<Integer, ArticleDownloadFutureTask> operationTreeToUpdate = (TreeMap<Integer, ArticleDownloadFutureTask>)_operationTree.clone();
    _operationTree.clear();

    // Reads the manager directly rather than _scrollPosition, which is not updated while a blocker
    // has unhooked the handler.
    CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();
    for (Entry<Integer, ArticleDownloadFutureTask> entry : operationTreeToUpdate.entrySet())
    {
      final ArticleDownloadFutureTask task = entry.getValue();
      String articleName = task.request.article.getName();
      int viewableIndex = scrollPosition.getViewablePosition(articleName);
      DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Updating download viewable index from %d to %d for article %s",
          task.request.viewableIndex, viewableIndex, articleName);

      // The request is updated as well, so the completion handler's identity lookup finds the
      // entry under its new key.
      task.request.viewableIndex = viewableIndex;
      _operationTree.put(viewableIndex, task);
    }

    if (_downloadBlockers.isEmpty())
    {
      _downloadScheduler.resume();
    }
      }

      /**
       * The manager adds itself as a blocker and does not remove it here, so the scheduler stays
       * paused and scroll updates stay off afterwards. That call also cancels the running
       * operations.
       */
      public void purgeAndDestroy()
      {
    DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Purging article download queue.");
    addDownloadBlocker(this, true);
    synchronized (this)
    {
      // Both maps are emptied under the lock, so a concurrent poll or reprioritize run cannot pick
      // up their tasks.
      _operationTree.clear();
      _operationTasksToCancel.clear();

      // Cancelling can trigger the handler that removes entries from this same map.
      // ConcurrentHashMap iteration tolerates that, and if the handler runs on this thread, the
      // reentrant monitor does not block it.
      for (ArticleDownloadFutureTask task : _pendingArticleTasks.values())
      {
        task.request.operation.cancel();
      }
    }
      }

      @Override
      public synchronized ArticleDownloadFutureTask poll()
      {
    final ArticleDownloadFutureTask task;
    // Example: the focus is 5 and the tree keys are {2, 4, 9}. The nearest key is 4 (distance 1),
    // so its task is removed and returned. An empty tree gives null.
    final Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry();

    if (startEntry == null)
    {
      DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Start entry was null. No items remaining to download.");
      task = null;
    }
    else
    {
      task = startEntry.getValue();
      DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Next task article:%s, type:%s, index:%d", task.request.article.getId(), task.request.type, startEntry.getKey());
      _operationTree.remove(startEntry.getKey());
    }

    return task;
      }

      /**
       * Returns true if the task beats at least one task in the set, not all of them. It wins with
       * a strictly smaller distance, or an equal distance and a lower type ordinal. Example: with
       * the focus at 10, a task at 12 (distance 2) beats a running task at 7 (distance 3) but not
       * one at 9 (distance 1).
       */
      private boolean isTaskHigherPriority(final ArticleDownloadFutureTask task, Set<ArticleDownloadFutureTask> tasks)
      {
    boolean isHigherPriority = false;
    final int taskDistance = getTaskDistance(task);
    for (ArticleDownloadFutureTask t : tasks)
    {
      final int taskDistance2 = getTaskDistance(t);
      if (taskDistance < taskDistance2 ||
          taskDistance == taskDistance2 && task.request.type.ordinal() < t.request.type.ordinal())
      {
        isHigherPriority = true;
        break;
      }
    }

    return isHigherPriority;
      }

      private int getTaskDistance(final ArticleDownloadFutureTask task)
      {
    // Absolute difference from the cached focus, so indices 8 and 12 are both distance 2 from
    // focus 10.
    return Math.abs(_scrollPosition.getFocusIndex() - task.request.viewableIndex);
      }

      /**
       * Gets the download task that should be executed right now. The task with the viewable index
       * <code>nearest</code> the focus index will be returned. If the tasks are equidistant, the task
       * whose type has the lower ordinal has priority. If the types are also equal, the task with the
       * higher index will be chosen as the task to execute.
       *
       * @return The highest priority download task.
       */
      private synchronized Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry()
      {
    Entry<Integer, ArticleDownloadFutureTask> returnEntry = null;
    final int articleFocusIndex = _scrollPosition.getFocusIndex();
    // The closest key from the helper becomes the right candidate, and the next lower key becomes
    // the left candidate.
    final Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry(_operationTree, articleFocusIndex);

    if (startEntry != null)
    {
      final int startIndex = startEntry.getKey();
      DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", articleFocusIndex, startIndex);
      Entry<Integer, ArticleDownloadFutureTask> right = startEntry;
      // lowerEntry returns a strictly lower key, so the left candidate is never the start entry
      // itself.
      Entry<Integer, ArticleDownloadFutureTask> left = _operationTree.lowerEntry(startIndex);

      int distanceRight = Integer.MAX_VALUE;
      int distanceLeft = Integer.MAX_VALUE;
      Entry<Integer,ArticleDownloadFutureTask> nearestRight = null;
      Entry<Integer,ArticleDownloadFutureTask> nearestLeft = null;

      boolean doneSearchingRight = (right == null);
      boolean doneSearchingLeft =  (left == null);

      int articleDistance;
      // The loop makes one pass at most. Each side is finished after its first check, or throws on
      // a type other than ARTICLE.
      while (!doneSearchingRight || !doneSearchingLeft) // Start with the right side
      {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "doneSearchingRight:%b, nearestRight:%s, right:%s, doneSearchingLeft:%b, nearestLeft:%s, left:%s",
            doneSearchingRight, nearestRight, right, doneSearchingLeft, nearestLeft, left);

        if (!doneSearchingRight)
        {
          final DownloadTaskType type = right.getValue().request.type;
          switch (type)
          {
            case ARTICLE:
              articleDistance = Math.abs(right.getKey() - articleFocusIndex);
              // Because the distance starts at Integer.MAX_VALUE, the first entry examined is
              // always accepted.
              if (articleDistance <= distanceRight)
              {
                distanceRight = articleDistance;
                nearestRight = right;
              }
              doneSearchingRight = true;
              DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Right type was an article download. articleDistance:%d", articleDistance);
              break;
            default:
              throw new IllegalStateException("Unhandled task type: " + type);
          }
        }

        if (!doneSearchingLeft)
        {
          final DownloadTaskType type = left.getValue().request.type;
          switch (type)
          {
            case ARTICLE:
              articleDistance = Math.abs(left.getKey() - articleFocusIndex);
              if (articleDistance <= distanceLeft)
              {
                distanceLeft = articleDistance;
                nearestLeft = left;
              }
              doneSearchingLeft = true;
              DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Left type was an article download. articleDistance:%d", articleDistance);
              break;
            default:
              throw new IllegalStateException("Unhandled task type: " + type);
          }
        }

      } // End while

      // We found a match on either the right or left
      if (nearestRight == null || nearestLeft == null)
      {
        if (nearestRight == null)
        {
          if (nearestLeft != null)
          {
            returnEntry = nearestLeft;
          }
          else
          {
            // We should never make it into this block
            throw new IllegalStateException("If we have a starting entry, we should always have a task to return. " +
            "Otherwise, the download operation tree should be empty.");
          }
        }
        else
        {
          returnEntry = nearestRight;
        }
      }

      // We found a match on the right and left. Choose the one closest
      else if (distanceRight == distanceLeft)
      {
        // Pick the higher priority task
        if (nearestRight.getValue().request.type.ordinal() > nearestLeft.getValue().request.type.ordinal())
        {
          // Example: the focus is 5 and the tree keys are {3, 7}. The start is 7, because the
          // ceiling wins the tie, and the left candidate is 3; both are at distance 2. ARTICLE
          // tasks have equal ordinals, so the right candidate, 7, is returned.
          returnEntry = nearestLeft;
        }
        else
        {
          returnEntry = nearestRight;
        }
      }

      // Distances are not equal. Return the one with less distance.
      else
      {
        // The distances differ here, so >= acts as >. Example: the focus is 6 and the keys are {3,
        // 8}. The right candidate is 8 (distance 2) and the left is 3 (distance 3), so 8 is
        // returned.
        if (distanceRight >= distanceLeft)
        {
          returnEntry = nearestLeft;
        }
        else
        {
          returnEntry = nearestRight;
        }
      }
    }

    return returnEntry;
      }

      private Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(TreeMap<Integer, ArticleDownloadFutureTask> treeMap, int index)
      {
    // Both lookups include an exact key match; in that case both return the same entry, and it is
    // the one returned.
    Entry<Integer, ArticleDownloadFutureTask> ceilingEntry = treeMap.ceilingEntry(index);
    Entry<Integer, ArticleDownloadFutureTask> floorEntry = treeMap.floorEntry(index);
    Entry<Integer, ArticleDownloadFutureTask> closestEntry = null;

    if (ceilingEntry != null && floorEntry != null)
    {
      final int ceilingIndex = ceilingEntry.getKey();
      final int floorIndex = floorEntry.getKey();
      final int ceilingIndexDiff = Math.abs(ceilingIndex - index);
      final int floorIndexDiff = Math.abs(floorIndex - index);

      final int compareResult = ceilingIndexDiff - floorIndexDiff;
      // Ties go to the ceiling, the higher index: with the focus at 5 and keys 3 and 7, the search
      // starts at 7. The result is null only when the map is empty.
      if (compareResult <= 0)
      {
        // Return ceiling entry as starting point.
        closestEntry = ceilingEntry;
      }
      else
      {
        // Return floor entry as starting point.
        closestEntry = floorEntry;
      }
    }
    else if (ceilingEntry != null)
    {
      closestEntry = ceilingEntry;
    }
    else if (floorEntry != null)
    {
      closestEntry = floorEntry;
    }

    return closestEntry;
      }

      /**
       * Requests the download of an article in a collection.
       *
       * @param collection
       *          The collection that hosts the article we are downloading.
       * @param collectionElement
       *          The element of the collection that refers to the article.
       * @param article
       *          The article to download.
       * @param viewableIndex
       *          The position of the article in the list we are downloading. Position
       *          0 is the first article, position 1 the second, and so on
       * @param checkForUpdate
       *          Whether to check the article for an update before downloading it.
       * @return The pending or newly scheduled download operation.
       */
          public Operation requestArticleDownload(final Collection collection,
              final CollectionElement collectionElement,
              final Article article,
              int viewableIndex,
              boolean checkForUpdate)
          {
            Operation result = null;

            // Negative indices are rejected before any lookup is made or any operation is created.
            if (viewableIndex < 0)
            {
              throw new IllegalArgumentException("Viewable index was " + viewableIndex + " for article " + article.getName());
            }

            // If the element already has a task, that task's operation is returned, and the new
            // index and checkForUpdate are ignored.
            Operation operation = getPendingOperation(collectionElement);
            // If there's a pending ops return it
            if (operation != null)
            {
              result = operation;
            }
            else
            {
              DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Requested download and parse for index: %d, article: %s", viewableIndex, article.getId());

              final Operation newOperation;
              // checkForUpdate selects the factory's update-then-download operation list;
              // otherwise a download-and-parse bucket is built.
              if (checkForUpdate)
              {
                newOperation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(collection, collectionElement, article, false);
              }
              else
              {
                newOperation = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(article, collectionElement, false);
              }

              final ArticleDownloadRequest request = new ArticleDownloadRequest(
                  DownloadTaskType.ARTICLE,
                  collectionElement,
                  article,
                  viewableIndex,
                  newOperation);

              final ArticleDownloadFutureTask task = ArticleDownloadFutureTask.create(request);
              // Reacts to the new operation's state changes. It is stored on the request and added
              // to the operation's signal before the task is published.
              final Signal.Handler<Operation<OperationProgress>> stateChangedHandler = new Signal.Handler<Operation<OperationProgress>>()
              {
                @Override
                public void onDispatch(Operation<OperationProgress> data)
                {
                  switch (data.getState())
                  {
                    case COMPLETED:
                    case FAILED:
                    case CANCELLED:
                      // Terminal states release the element, so a later request creates a fresh
                      // operation. If the task was still queued, its tree entry is dropped too.
                      synchronized (CollectionDownloadManager.this)
                      {
                        _pendingArticleTasks.remove(collectionElement);
                        // Only this operation's own entry is removed; after re-indexing another
                        // task may occupy that index.
                        final ArticleDownloadFutureTask queued = _operationTree.get(request.viewableIndex);
                        if (queued != null && queued.request.operation == request.operation)
                        {
                          _operationTree.remove(request.viewableIndex);
                        }
                        updateHasPendingDownloads();
                      }
                      break;
                    case PAUSED:
                        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Download operation was paused for article: %s",
                            article.getId());
                        // The paused operation's task is cancelled and a clone is scheduled in its
                        // place, which puts the work back into the queue by viewable index.
                        // _pendingArticleTasks still maps the element to the original task.
                        task.cancel(true);
                        _downloadScheduler.schedule(task.clone());
                        break;
                    default:
                      break;
                  }
                }
              };
              request.setStateChangedHandler(stateChangedHandler);
              newOperation.getStateChangeSignal().add(stateChangedHandler);

              // A second check under the lock, because another thread may have registered the same
              // element since the first check. The losing operation's handler is removed before it
              // is cancelled, so its CANCELLED state cannot remove the winner's entry from
              // _pendingArticleTasks.
              synchronized (this)
              {
                // If there's a pending op with the same id, return that operation
                // instead of starting a new one.
                operation = getPendingOperation(collectionElement);
                if (operation != null)
                {
                  newOperation.getStateChangeSignal().remove(stateChangedHandler);
                  newOperation.cancel();
                  return operation;
                }
                _pendingArticleTasks.put(collectionElement, task);
                updateHasPendingDownloads();
              }

              // Scheduling and posting happen outside the lock. The posted runnable lets the new
              // task preempt running work if it is nearer the focus.
              _downloadScheduler.schedule(task);
              _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
              result = request.operation;
            }

            return result;
          }

          /**
           * Synchronized so that containsKey and get see the same map state; removals in the state
           * handler take the same monitor.
           */
          private synchronized Operation<OperationProgress> getPendingOperation(CollectionElement collectionElement)
          {
            return _pendingArticleTasks.containsKey(collectionElement) ?
                _pendingArticleTasks.get(collectionElement).request.operation :
                  null;
          }

          /**
           * Marks the element's task for cancellation by the next _reprioritizeRunnable run
           * instead of cancelling it now. Nothing is posted here, so the mark waits for the next
           * focus change or request. Elements without a pending task are ignored.
           */
          public synchronized void cancelDownloadRequest(final CollectionElement collectionElement)
          {
            final ArticleDownloadFutureTask task = _pendingArticleTasks.get(collectionElement);
            if (task != null && task.request.type == DownloadTaskType.ARTICLE)
            {
              _operationTasksToCancel.put(collectionElement, _pendingArticleTasks.get(collectionElement));
            }
          }

}
