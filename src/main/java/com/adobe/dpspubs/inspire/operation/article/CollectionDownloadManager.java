package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ArticleScrollPosition;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.model.ScrollPosition;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.article.ArticleDownloadFutureTask.DownloadTaskType;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.TaskQueue;
import com.adobe.dpspubs.inspire.utils.concurrent.TaskScheduler;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * This class is responsible for managing all downloads for a given collection.
 * {@link ArticleDownloadFutureTask} objects are added via {@link #add(ArticleDownloadFutureTask)}.
 * They are eventually taken out of the queue using the {@link #poll()} method.
 * This class regulates the prioritization of downloads based on the scroll position provided to it
 * by the {@link CollectionScrollPositionManager}.
 * When the priority of a download changes, {@link #updateDownloadPriority()}
 * must be invoked to reprioritize the download queue. This class also handles cancellation of
 * downloads through the {@link CollectionDownloadManager#cancelDownloadRequest(CollectionElement)} method.
 */
public class CollectionDownloadManager extends AbstractEntityDownloadManager implements TaskQueue<ArticleDownloadFutureTask> {

    @Inject
    OperationFactory _operationFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    ThreadUtils _threadUtils;

    private final CollectionElement _collectionElement;

    /**
     * A map of all {@link CollectionElement} instances currently mapped to linked {@link ArticleDownloadFutureTask}
     * instances.
     */
    private final Map<CollectionElement,ArticleDownloadFutureTask> _pendingArticleTasks = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
    private final Map<Tile,ArticleDownloadFutureTask> _pendingTileTasks = new ConcurrentHashMap<Tile, ArticleDownloadFutureTask>();

    private final Map<CollectionElement,ArticleDownloadFutureTask> _operationTasksToCancel = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
    private final Map<Tile,ArticleDownloadFutureTask> _tileDownloadsToCancel = new ConcurrentHashMap<Tile, ArticleDownloadFutureTask>();

    /**
     * Keyed by viewable index, so each index holds at most one entry. That entry is either an
     * ARTICLE task or a TILE_CONTAINER whose subtree holds TILE tasks keyed by tile index. TILE
     * tasks are never stored directly in this tree.
     */
    private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree = new TreeMap<Integer, ArticleDownloadFutureTask>();
    private final boolean _allowImmediateReprioritization;
    private Operation<OperationProgress> _focusOperation = null;
    private FocusOperationChangedListener _focusOperationChangedListener = null;

    /**
     * Download scheduler is responsible for executing download operations based on the given download priority.
     */
    private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;

    /**
     * Used to determine the priority of download operations.
     */
    private volatile CollectionScrollPosition _scrollPosition = null;
    private final CollectionScrollPositionManager _scrollPositionManager;

    /**
     * Download task queues can be blocked by various objects. While this set is not empty, all scheduling
     * operations are blocked and collection scroll position changes are not tracked.
     */
    private final Set<Object> _downloadBlockers = new HashSet<Object>();

    public CollectionDownloadManager(CollectionElement collectionElement,
                                     boolean allowOperationPause,
                                     CollectionScrollPositionManager scrollPositionManager,
                                     SignalFactory signalFactory) {
        super(signalFactory);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collectionElement = collectionElement;
        _allowImmediateReprioritization = allowOperationPause;
        _scrollPosition = scrollPositionManager.getScrollPosition();

        // This scheduler draws its tasks from this object through poll(), so the priority order
        // comes from the operation tree.
        _downloadScheduler = new TaskScheduler<ArticleDownloadFutureTask>(_executor, this, 1);

        _scrollPositionManager = scrollPositionManager;
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
    }

    /**
     * Adds a download blocker. A download blocker will prevent all downloads from scheduling until it is removed via {@link #removeDownloadBlocker}
     * @param blocker
     * @param cancelRunningOperations If true, all currently running operations are cancelled now.
     */
    @Override
    public void addDownloadBlocker( Object blocker, boolean cancelRunningOperations )
    {
        // Both add and remove hold this lock, so checking for emptiness and changing the set
        // happen together.
        synchronized( _downloadBlockers )
        {
            // Only the first blocker detaches the scroll handler and pauses the scheduler. Further
            // blockers only join the set. Adding the same object twice counts once, because this
            // is a set.
            if( _downloadBlockers.isEmpty() )
            {
                _scrollPositionManager.getPositionChangedSignal().remove( _collectionScrollPositionChangeHandler );
                _downloadScheduler.pause();
            }
            _downloadBlockers.add( blocker );
        }

        if( cancelRunningOperations )
        {
            // The running set is read before it is cleared, so the operations below can still be
            // cancelled.
            Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
            _downloadScheduler.clearRunningTasks();
            for( ArticleDownloadFutureTask task : runningTasks )
            {
                task.request.operation.cancel();
            }
        }

    }

    /**
     * Removes a download blocker. If all download blockers are cleared, downloads are allowed to commence.
     * @param blocker
     */
    @Override
    public void removeDownloadBlocker( Object blocker )
    {
        synchronized( _downloadBlockers )
        {
            // Removing a blocker that was never added leaves the set unchanged. If the set is then
            // empty, it still resumes.
            _downloadBlockers.remove( blocker );
            // Only the last removal reattaches the scroll handler and resumes scheduling. This
            // mirrors addDownloadBlocker.
            if( _downloadBlockers.isEmpty() )
            {
                _scrollPositionManager.getPositionChangedSignal().add( _collectionScrollPositionChangeHandler );
                _downloadScheduler.resume();
            }
        }
    }

    @Override
    Entity getEntity()
    {
        return _collectionElement.getContentElement();
    }

    /**
     * Handler for scroll position changes. This is used to monitor changes to an article's visible tiles.
     * If the focus tile for an article changes, a delayed reprioritization is triggered.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articleScrollPositionChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch( List<PropertyChange<CollectionElement>> data )
        {
            for( PropertyChange<CollectionElement> change : data )
            {
                // Only scrollPosition changes matter here. Other properties on the element are
                // ignored.
                if( "scrollPosition".equals( change.getPropertyName() ) )
                {
                    ScrollPosition newPosition = (ScrollPosition)change.getNewValue();
                    if( newPosition instanceof ArticleScrollPosition )
                    {
                        ScrollPosition oldPosition = (ScrollPosition)change.getOldValue();
                        // An old position that is not an ArticleScrollPosition counts as index -1.
                        // The first article position therefore always counts as a change, unless
                        // its focus index is also -1.
                        int oldTileIndex = -1;
                        if( oldPosition instanceof ArticleScrollPosition )
                        {
                            oldTileIndex = ((ArticleScrollPosition)oldPosition).getFocusIndex();
                        }

                        int newTileIndex = ((ArticleScrollPosition)newPosition).getFocusIndex();

                        if( oldTileIndex != newTileIndex )
                        {
                            // The delay of 400 ms lets the tile focus settle before
                            // reprioritizing. The focus operation update is started at once.
                            _threadUtils.postOnUiThread( _reprioritizeRunnable, 400L, true );
                            updateFocusOperation();
                        }
                    }
                }
            }
        }
    };

    /**
     * Handler for collection scroll position changes. If the focus article index changes, reprioritization
     * is scheduled after a delay so that the changed focus index can "settle" for a moment.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch( PropertyChange<CollectionScrollPositionManager> data )
        {
            if( "scrollPosition".equals( data.getPropertyName() ) )
            {
                // The old value is read before the field is overwritten, so that old and new focus
                // indices can be compared.
                CollectionScrollPosition oldPosition = (CollectionScrollPosition)data.getOldValue();
                _scrollPosition = (CollectionScrollPosition)data.getNewValue();

                // the article index has changed.
                if( oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex() )
                {
                    // Trigger reprioritization after a delay (we want to wait until position is stable before trying to reprioritize).
                    _threadUtils.postOnUiThread( _reprioritizeRunnable, 400L, true );
                    updateFocusOperation();
                }
            }
        }
    };

    /**
     * Task which will attempt to reprioritize the download queue if the {@link #_allowImmediateReprioritization} flag is set.
     */
    private final Runnable _reprioritizeRunnable = new Runnable() {
        @Override
        public void run() {
            // When immediate reprioritization is disabled, this runnable does nothing. Flagged
            // cancellations then stay queued until purgeAndDestroy clears them.
            if( _allowImmediateReprioritization ) {

                // Pause the scheduler while we do the work below.
                _downloadScheduler.pause();

                // The cancellation maps and the operation tree are changed under the same lock
                // that add(), poll() and the state handlers use.
                synchronized( CollectionDownloadManager.this ) {
                    // Cancel all of the article operations that were flagged for cancellation
                    for( ArticleDownloadFutureTask task : _operationTasksToCancel.values()) {
                        DpsLog.v( DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article operation list task after dwell %s", task.request.article );
                        task.request.operation.cancel();

                        // Remove the submitted entry for the task from the operation tree.
                        _operationTree.remove(task.request.collectionElement.getViewableIndex());
                    }
                    _operationTasksToCancel.clear();

                    // Cancel all of the tile operations that were flagged for cancellation
                    for( ArticleDownloadFutureTask task : _tileDownloadsToCancel.values()) {
                        DpsLog.v( DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling tile download after dwell %s, %s", task.request.article, task.request.tile );
                        // Tile tasks are only cancelled here. Their subtree entries are left for
                        // the state handler or poll() to remove.
                        task.request.operation.cancel();
                    }
                    _tileDownloadsToCancel.clear();
                }

                // A copy of the running set is taken before any decision, because
                // clearRunningTasks() below empties the scheduler's own set.
                Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
                Map.Entry<Integer,ArticleDownloadFutureTask> entry = getHighestPriorityEntry();
                ArticleDownloadFutureTask next = entry == null ? null : entry.getValue();

                if( next != null && !runningTasks.isEmpty() ) {
                    // This is true when the best queued task beats any one running task, not all
                    // of them.
                    boolean isPriorityChange = isTaskHigherPriority( next, runningTasks );
                    if( isPriorityChange ) {
                        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Clearing download task queue so we can reprioritize. We will pause the currently running operation.");

                        // The running set is cleared before pausing. Each PAUSED dispatch then
                        // cancels its future and schedules a clone, so the paused work goes back
                        // through poll() in the new order.
                        _downloadScheduler.clearRunningTasks();

                        // Pause all running operations so they can be rescheduled later.
                        for( ArticleDownloadFutureTask running : runningTasks ){
                            running.request.operation.pause();
                        }
                    }
                    else {
                        DpsLog.v( DpsLogCategory.ARTICLE_DOWNLOAD, "Not reprioritizing download operations. Highest priority task did not change.");
                    }
                }
                else {
                    DpsLog.v( DpsLogCategory.ARTICLE_DOWNLOAD, "Not reprioritizing download operations. Nothing to reprioritize.");
                }

                // A blocker added while this ran keeps the scheduler paused, even though the
                // runnable paused it itself.
                if( _downloadBlockers.isEmpty() )
                {
                    _downloadScheduler.resume();
                }
            }
        }
    };

    //
    // Download queue monitoring and updating
    //

    private AtomicBoolean _needsFocusOperationUpdate = new AtomicBoolean( false );
    /**
     * Runs on the background executor. Several calls to updateFocusOperation() between runs are
     * folded into one pass by the atomic flag.
     */
    private final Runnable _focusOperationUpdateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The flag is cleared before the work is done. A request that arrives during this pass
            // schedules a new run and does not get lost.
            if( _needsFocusOperationUpdate.getAndSet( false ) )
            {

                synchronized( CollectionDownloadManager.this )
                {

                    // Grab the focused element
                    int collectionFocusIndex = _scrollPosition.getFocusIndex();
                    // This assumes the focus index is a valid position in the viewable elements
                    // list.
                    CollectionElement element = _scrollPosition.getViewableElements().get( collectionFocusIndex );
                    Operation<OperationProgress> focusOperation = null;
                    ContentElement<?> contentElement = element.getContentElement();
                    if( contentElement instanceof Article )
                    {
                        Article article = (Article)contentElement;
                        List<Tile> tiles = article.getTiles();
                        ArticleDownloadFutureTask task = null;

                        // An article with no tiles never has a focus operation, even if an article
                        // download is pending.
                        if( tiles.size() > 0 )
                        {
                            // A tile focus index of -1 means the last tile is the focus tile.
                            int tileFocusIndex = 0;
                            ScrollPosition scrollPosition = element.getScrollPosition();
                            if( scrollPosition instanceof ArticleScrollPosition )
                            {
                                tileFocusIndex = ((ArticleScrollPosition)scrollPosition).getFocusIndex();
                            }

                            // Example: with 5 tiles, -1 becomes index 4.
                            if( tileFocusIndex == -1 )
                            {
                                tileFocusIndex = tiles.size() - 1;
                            }

                            // Only a pending TILE task for the focus tile counts as the focus
                            // operation. Article downloads never do.
                            task = _pendingTileTasks.get( tiles.get( tileFocusIndex ) );
                        }

                        if( task == null )
                        {
                            focusOperation = null;
                        }
                        else
                        {
                            focusOperation = task.request.operation;
                        }
                    }

                    // The listener is called only when the operation reference changes. Setting
                    // the same operation again does not notify it.
                    if( focusOperation != _focusOperation )
                    {
                        _focusOperation = focusOperation;

                        //
                        // Notify listener if the focus operation has changed
                        //

                        if( _focusOperationChangedListener != null )
                        {
                            _focusOperationChangedListener.onFocusOperationChanged( _focusOperation );
                        }
                    }

                }
            }
        }
    };

    /**
     * This is true while either pending map is non-empty. The entries are removed only by the
     * terminal-state handler, not by poll().
     */
    private synchronized void updateHasPendingDownloads() {
        setHasPendingDownloads(!_pendingArticleTasks.isEmpty() || !_pendingTileTasks.isEmpty());
    }

    /**
     * Add the given download request into this download manager.
     * Ultimately, while being polled, download tasks are sent to the {@link TaskScheduler}
     * which handles execution of each download request one by one.
     *
     * @param request download request to be added to the queue.
     * @return true if the operation was successfully added to the DownloadManager
     */
    @Override
    public synchronized boolean add(final ArticleDownloadFutureTask request) {
        boolean success = true;

        final ArticleDownloadRequest downloadRequest = request.request;

        // Added articles, or tile downloads to the operation tree
        final int index = downloadRequest.collectionElement.getViewableIndex();

        // Both ARTICLE and TILE_CONTAINER requests go straight into the tree.
        if( downloadRequest.type != DownloadTaskType.TILE ) {
            // Add the article request directly to the operation tree.
            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Adding download for article:%s", downloadRequest.article.getId());

            // This overwrites whatever is stored at this index, including a tile container and its
            // subtree of tile tasks.
            _operationTree.put(index, request);
        }
        else {
            // Check for a parent tile container. If none exists, create an empty one. The current request
            // is then added to the subtree of that container.
            ArticleDownloadFutureTask parent = _operationTree.get( index );

            // An ARTICLE entry already stored at this index is replaced by the new container. The
            // article task is then no longer reachable from the tree.
            if( parent == null || parent.request.type != DownloadTaskType.TILE_CONTAINER ) {
                DpsLog.v( DpsLogCategory.ARTICLE_DOWNLOAD, "Creating empty parent task for tile:%d, article:%s", downloadRequest.tile.getIndex(), downloadRequest.article.getId() );

                // Create an empty tile container operation bucket for this tile if one did not already exist.
                ArticleDownloadRequest parentRequest = new ArticleDownloadRequest(DownloadTaskType.TILE_CONTAINER,
                        downloadRequest.collectionElement,
                        downloadRequest.article,
                        null,
                        null );

                // The container has no operation and no tile. It is only a bucket for the subtree
                // and is never run itself, because the search returns its subtree entries.
                parent = ArticleDownloadFutureTask.create( parentRequest );

                _operationTree.put( index, parent );
            }

            DpsLog.d( DpsLogCategory.ARTICLE_DOWNLOAD, "Adding download for tile:%d, article:%s", downloadRequest.tile.getIndex(), downloadRequest.article.getId() );

            // Add this request to the parent tile container's sub tree.
            parent.request.subtree.put( downloadRequest.tile.getIndex(), request );

            //
            // Dynamically track scroll position change signal. When focus tile is changed, we must
            // perform immediate reprioritization in order to support back/forth focus changes
            //

            parent.request.collectionElement.getChangedSignal().add(_articleScrollPositionChangeHandler);
        }
        return success;
    }

    @Override
    public void clear() {
        // purgeAndDestroy registers this object as a download blocker. Nothing shown removes it,
        // so the resume below is skipped while that blocker remains.
        purgeAndDestroy();

        if( _downloadBlockers.isEmpty() )
        {
            _downloadScheduler.resume();
        }

    }

    /**
     * Updates the download priority of the scheduled download. This method resubmits the download tree in order to adjust the download
     * priority based on the latest viewable index of each collection element.
     */
    public synchronized void updateDownloadPriority() {

        // The scheduler is paused so that poll() cannot run against a half-rebuilt tree. poll() is
        // also synchronized on this object.
        _downloadScheduler.pause();

        // Clone the operation tree
        TreeMap<Integer, ArticleDownloadFutureTask> operationTreeToUpdate = (TreeMap<Integer, ArticleDownloadFutureTask>)_operationTree.clone();

        // Clear it
        _operationTree.clear();

        // Readd the cloned entries
        for( Map.Entry<Integer, ArticleDownloadFutureTask> entry : operationTreeToUpdate.entrySet() ) {
            ArticleDownloadFutureTask operationList = entry.getValue();

            // Add using the updated collection element
            _operationTree.put(operationList.request.collectionElement.getViewableIndex(), operationList);
        }

        if( _downloadBlockers.isEmpty() )
        {
            _downloadScheduler.resume();
        }

    }

    /**
     * Purges the queue of all download requests. This should be called when this object is no longer needed (during cleanup).
     */
    public void purgeAndDestroy()
    {

        DpsLog.d( DpsLogCategory.ARTICLE_DOWNLOAD, "Purging article download queue." );

        // This object becomes its own blocker and cancels running operations before the queues are
        // cleared. The scheduler then cannot poll an entry in between.
        addDownloadBlocker( this, true );
        synchronized( this ) {

            // The trees are cleared before the pending operations are cancelled. The CANCELLED
            // handlers then find nothing left to remove from the tree.
            _operationTree.clear();
            _operationTasksToCancel.clear();
            _tileDownloadsToCancel.clear();

            // cancel all pending operations.
            for( ArticleDownloadFutureTask task : _pendingArticleTasks.values() ) {
                // This cancels each operation, while the pending maps themselves are left alone.
                // Each entry is removed later by its own CANCELLED state handler.
                task.request.operation.cancel();
            }


            for( ArticleDownloadFutureTask task : _pendingTileTasks.values() )
            {
                task.request.operation.cancel();
            }

        }
    }

    /**
     * Finds the highest priority item to be downloaded from the queue.  Once the {@link ArticleDownloadFutureTask}
     * is returned, this {@link CollectionDownloadManager} will not be tracking it in the operation tree anymore.
     *
     * @return the next task to run, or null if nothing remains to download
     */
    @Override
    public synchronized ArticleDownloadFutureTask poll() {
        ArticleDownloadFutureTask task = null;
        Map.Entry<Integer,ArticleDownloadFutureTask> entry = getHighestPriorityEntry();

        if( entry == null ) {
            DpsLog.d( DpsLogCategory.ARTICLE_DOWNLOAD, "Start entry was null. No items remaining to download." );
        }
        else {
            task = entry.getValue();

            // The tile index is only logged for TILE tasks. Other types log null.
            DpsLog.v( DpsLogCategory.ARTICLE_DOWNLOAD, "Next task article:%s, type:%s, index:%d, tile:%s", task.request.article.getId(), task.request.type, entry.getKey(), (task.request.tile != null) ? task.request.tile.getIndex() : null);

            // A TILE task is found inside a container's subtree, so it is removed from that
            // subtree and not from the tree key.
            if( task.request.type == DownloadTaskType.TILE ){
                // We have a lightweight task.  Go get the parent container.
                ArticleDownloadFutureTask parentTask = _operationTree.get(task.request.collectionElement.getViewableIndex());

                // The container is looked up again by the tile's viewable index. This relies on
                // the container still being stored under that index.
                removeTaskFromSubtree(parentTask, task.request.tile.getIndex());
            }
            else {
                // ARTICLE tasks leave the tree here, but stay in _pendingArticleTasks until they
                // reach a terminal state.
                _operationTree.remove( entry.getKey() );
            }
        }

        return task;
    }

    /**
     * Returns true if the distance of the first task to the focus index is higher priority than any of the tasks in the given collection.
     *
     * @param task
     * @param tasks
     * @return
     */
    private boolean isTaskHigherPriority(ArticleDownloadFutureTask task, Set<ArticleDownloadFutureTask> tasks){
        int distance = getTaskDistance(task);

        for( ArticleDownloadFutureTask t : tasks ){
            int d = getTaskDistance( t );
            // The lower distance wins. With equal distances, the type whose constant is declared
            // earlier in DownloadTaskType wins.
            if( distance < d || ( (distance == d) && task.request.type.ordinal() < t.request.type.ordinal() ) ){
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the distance of the download task from the currently focused collection element,
     * including the offset of the tile from the article's focus tile.
     *
     * @param task
     * @return
     */
    private int getTaskDistance(ArticleDownloadFutureTask task){
        // Example: focus index 4 and element index 7 give a distance of 3.
        int distance = Math.abs(_scrollPosition.getFocusIndex() - task.request.collectionElement.getViewableIndex());

        ScrollPosition scrollPosition;
        int tileDistance;

        // Article tasks carry no tile, so only the article distance counts.
        if( task.request.tile == null ) {
            tileDistance = 0;
        }
        else{
            scrollPosition = task.request.collectionElement.getScrollPosition();
            if( scrollPosition instanceof ArticleScrollPosition ){
                tileDistance = Math.abs(((ArticleScrollPosition) scrollPosition).getFocusIndex() - task.request.tile.getIndex());
            }
            else {
                tileDistance = 0;
            }
        }

        return distance + tileDistance;
    }

    /**
     * Finds the entry in the download operation tree that has the highest priority.
     * Starts with the entry nearest to the collection focus index and searches the entries to the right and
     * to the left of it, returning the nearest one.
     * @return
     */
    private synchronized Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(){
        // The collection focus index from the latest scroll position is the centre of the search.
        int focusIndex = _scrollPosition.getFocusIndex();

        Map.Entry<Integer,ArticleDownloadFutureTask> nearestRight = null;
        Map.Entry<Integer,ArticleDownloadFutureTask> nearestLeft = null;

        // This is the entry nearest to the focus index; ties go to the higher key. It is searched
        // as "right", and the entry below it as "left".
        Map.Entry<Integer,ArticleDownloadFutureTask> start = getHighestPriorityEntry(_operationTree, focusIndex);
        Map.Entry<Integer,ArticleDownloadFutureTask> entry;

        if( start != null ) {
            int startIndex = start.getKey();
            int distanceRight = Integer.MAX_VALUE;
            int distanceLeft = Integer.MAX_VALUE;

            DpsLog.v( DpsLogCategory.ARTICLE_DOWNLOAD, "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", focusIndex, startIndex );

            entry = start;

            // The right side starts at the start entry, the left side at the entry below it.
            Map.Entry<Integer,ArticleDownloadFutureTask> right = entry;
            Map.Entry<Integer,ArticleDownloadFutureTask> left = _operationTree.lowerEntry( startIndex );

            int indexRight;
            int indexLeft;
            int articleDistance = 0;
            int tileDistance = 0;
            // With a null start both sides would be done, but this branch runs only when start is
            // non-null. The left side may still be empty.
            boolean doneSearchingRight = (right == null);
            boolean doneSearchingLeft = (left == null);

            // Each side stops at the first article entry or at the end of the tree, so the loop always terminates.
            while( !doneSearchingRight || !doneSearchingLeft ) {

                DpsLog.v( DpsLogCategory.ARTICLE_DOWNLOAD, "doneSearchingRight:%b, nearestRight:%s, right:%s, doneSearchingLeft:%b, nearestLeft:%s, left:%s", doneSearchingRight, nearestRight, right, doneSearchingLeft, nearestLeft, left );

                //
                // Search the right side
                //

                if( !doneSearchingRight ) {
                    // A TILE type cannot occur here, because tiles live only inside container
                    // subtrees. An unexpected type throws.
                    DownloadTaskType rightType = right.getValue().request.type;

                    switch( rightType ) {
                        case ARTICLE:
                            indexRight = right.getKey();

                            articleDistance = Math.abs(indexRight - focusIndex);

                            // Among articles, the first one met on a side always sets that side's
                            // result, because the start distance is MAX_VALUE.
                            if( articleDistance <= distanceRight ) {
                                distanceRight = articleDistance;
                                nearestRight = right;
                            }

                            // We don't want to worry about distance to tile downloads if we found a direct article operation. Stop looking on this side.
                            doneSearchingRight = true;

                            DpsLog.v( DpsLogCategory.ARTICLE_DOWNLOAD, "Right type was an article download. articleDistance:%d", articleDistance );
                            break;
                        case TILE_CONTAINER:
                            ScrollPosition scrollPosition = right.getValue().request.collectionElement.getScrollPosition();

                            int tileFocusIndex = 0;

                            if ( scrollPosition instanceof ArticleScrollPosition ){
                                tileFocusIndex = ((ArticleScrollPosition) scrollPosition).getFocusIndex();
                            }

                            // This assumes the container's subtree is non-empty.
                            // removeTaskFromSubtree() drops containers whose subtree becomes
                            // empty.
                            Map.Entry<Integer, ArticleDownloadFutureTask> nearestTile = getHighestPriorityEntry(right.getValue().request.subtree, tileFocusIndex);

                            indexRight = right.getKey();
                            // Example: focus index 4, container at index 6, tile focus 2, nearest
                            // tile 5 gives a distance of 2 + 3 = 5.
                            tileDistance = Math.abs( indexRight - focusIndex ) + Math.abs( nearestTile.getValue().request.tile.getIndex() - tileFocusIndex );

                            // This is a strict comparison, so an earlier container on this side
                            // wins ties against later ones.
                            if( tileDistance < distanceRight ){
                                distanceRight = tileDistance;
                                // The result is the subtree's TILE entry, not the container.
                                // poll() then sees type TILE and handles it through the subtree.
                                nearestRight = nearestTile;
                            }

                            // We need to keep searching, there might be something even closer.
                            right = _operationTree.higherEntry( indexRight );
                            if( right == null ) {
                                doneSearchingRight = true;
                            }

                            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Right type contained tiles. tileFocusIndex:%d, nearestTile:%s, tileDistance:%d, distanceRight:%d, right:%s", tileFocusIndex, nearestTile, tileDistance, distanceRight, right);
                            break;
                        default:
                            throw new IllegalStateException( "Unhandled task type: " + rightType );
                    }
                }

                //
                // Search the left side
                //

                if( !doneSearchingLeft ) {

                    DownloadTaskType leftType = left.getValue().request.type;
                    switch( leftType ){
                        case ARTICLE:
                            indexLeft = left.getKey();

                            articleDistance = Math.abs(indexLeft - focusIndex);

                            // This mirrors the right side. The first article met on the left ends
                            // the left search.
                            if( articleDistance <= distanceLeft ) {
                                distanceLeft = articleDistance;
                                nearestLeft = left;
                            }

                            // We don't want to worry about distance to tile downloads if we found a direct article operation. Stop looking on this side.
                            doneSearchingLeft = true;

                            DpsLog.v( DpsLogCategory.ARTICLE_DOWNLOAD, "Left type was an article download. articleDistance:%d", articleDistance );
                            break;
                        case TILE_CONTAINER:
                            ScrollPosition scrollPosition = left.getValue().request.collectionElement.getScrollPosition();

                            int tileFocusIndex = 0;

                            if ( scrollPosition instanceof ArticleScrollPosition ){
                                tileFocusIndex = ((ArticleScrollPosition) scrollPosition).getFocusIndex();
                            }

                            Map.Entry<Integer, ArticleDownloadFutureTask> nearestTile = getHighestPriorityEntry(left.getValue().request.subtree, tileFocusIndex);

                            indexLeft = left.getKey();
                            // The same sum as on the right. Example: focus index 4, container at
                            // index 1, tile focus 0, nearest tile 2 gives 3 + 2 = 5.
                            tileDistance = Math.abs( indexLeft - focusIndex ) + Math.abs( nearestTile.getValue().request.tile.getIndex() - tileFocusIndex );

                            if( tileDistance < distanceLeft ){
                                distanceLeft = tileDistance;
                                nearestLeft = nearestTile;
                            }

                            // We need to keep searching, there might be something even closer.
                            left = _operationTree.lowerEntry( indexLeft );
                            if( left == null ) {
                                doneSearchingLeft = true;
                            }

                            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Left type contained tiles. tileFocusIndex:%d, nearestTile:%s, tileDistance:%d, distanceLeft:%d, left:%s", tileFocusIndex, nearestTile, tileDistance, distanceLeft, left);
                            break;
                        default:
                            throw new IllegalStateException( "Unhandled task type: " + leftType );
                    }
                }
            }

            // Return the nearest entry out of the list.
            if( nearestRight == null || nearestLeft == null ){
                if( nearestRight ==  null ){
                    if( nearestLeft == null ){
                        throw new IllegalStateException( "If we have a starting entry, we should always have a task to return. Otherwise, the download operation tree should be empty." );
                    }
                    else{
                        return nearestLeft;
                    }
                }
                else{
                    return nearestRight;
                }
            }
            else if( distanceRight == distanceLeft ) {
                // With equal distances, the entry whose type is declared earlier in
                // DownloadTaskType wins. If the types also match, the right side is kept.
                if( nearestRight.getValue().request.type.ordinal() > nearestLeft.getValue().request.type.ordinal() ) {
                    nearestRight = nearestLeft;
                }

                return nearestRight;
            }
            else if( distanceRight <= distanceLeft ){
                return nearestRight;
            }
            else if( distanceRight > distanceLeft ){
                return nearestLeft;
            }
        }

        // This is reached only when the tree is empty, which is what poll() reads as "nothing
        // left".
        return null;
    }

    /**
     * Returns the entry nearest to the given index k, preferring the higher entry when both are equally near.
     *
     * @param tree
     * @param k
     * @return
     */
    private Map.Entry<Integer,ArticleDownloadFutureTask> getHighestPriorityEntry(TreeMap<Integer,ArticleDownloadFutureTask> tree, int k){
        Map.Entry<Integer,ArticleDownloadFutureTask> closest;
        // Both lookups include k itself. When k is a key, both return it and f is 0.
        Map.Entry<Integer,ArticleDownloadFutureTask> higher = tree.ceilingEntry( k );
        Map.Entry<Integer,ArticleDownloadFutureTask> lower = tree.floorEntry( k );

        if( higher != null && lower != null ) {
            int fHigher = Math.abs(higher.getKey() - k);
            int fLower = Math.abs(lower.getKey() - k);

            int f = fHigher - fLower;

            // Example: keys 3 and 7 with k = 5 give f = 2 - 2 = 0, so key 7 is chosen. Keys 4 and
            // 7 give f = 2 - 1 = 1, so key 4 is chosen.
            if( f <= 0 ) {
                closest = higher;
            }
            else {
                closest = lower;
            }
        }
        else if( higher != null ) {
            closest = higher;
        }
        else if( lower != null ) {
            closest = lower;
        }
        else {
            closest = null;
        }


        return closest;
    }

    /**
     * Requests to download a new/updated version of the given article.
     *
     * @param collection collection the collection containing the article was curated from.
     * @param collectionElement collection element containing the article to be downloaded
     * @param article article to be downloaded
     * @param checkForUpdate if true, an update and download operation list is created
     * @return pending operation for the given article. If the article is already enqueued for download and not yet processed, returns
     * the existing Operation
     */
    public Operation requestArticleDownload( final Collection collection,
                                             final CollectionElement collectionElement,
                                             final Article article,
                                             final boolean checkForUpdate)
    {

        // A pending article download for this element is reused. checkForUpdate is ignored in that
        // case.
        final Operation<OperationProgress> pendingOperation = getPendingOperation( DownloadTaskType.ARTICLE, collectionElement, null );
        Operation<OperationProgress> operation = pendingOperation;
        if( operation == null )
        {
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Requested download and parse for article: %s", article.getId()  );

            Operation<OperationProgress> articleDownloadOperation = null;
            if( checkForUpdate )
            {
                // The operation is built outside the lock. requestDownload() discards it if
                // another caller got there first.
                articleDownloadOperation = _operationFactory.createArticleUpdateAndDownloadOperationList( collection, collectionElement, article );
            } else {
                articleDownloadOperation = _operationFactory.createArticleDownloadAndParseOperationBucket( article, collectionElement );
            }

            operation = requestDownload( articleDownloadOperation, DownloadTaskType.ARTICLE, article, collectionElement, null );
        }
        return operation;
    }

    /**
     * Requests to download a tile for the given article.
     * @param collectionElement collection element for the target tile's article.
     * @param article article for the tile to be downloaded
     * @param tile tile to be downloaded
     * @return pending operation for the given tile. If the tile is already enqueued for download and not yet processed, returns
     * the existing Operation
     * @throws IOException
     */
    public Operation<OperationProgress> requestTileDownload( final CollectionElement collectionElement, final Article article, final Tile tile ) throws IOException
    {
        // Asking for a tile again also revokes any cancellation flagged for it (see
        // getPendingOperation).
        Operation<OperationProgress> pendingOperation = getPendingOperation(DownloadTaskType.TILE, collectionElement, tile );
        Operation<OperationProgress> operation = pendingOperation;

        if( operation == null )
        {
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Requested article tile download for tile: %d, article: %s", tile.getIndex(), article.getId() );

            Operation<OperationProgress> tileDownloadOperation = _operationFactory.createTileDownload( article, tile, null );
            operation = requestDownload( tileDownloadOperation, DownloadTaskType.TILE, article, collectionElement, tile );
        }

        return operation;
    }

    /**
     * Wraps the given operation in a download task and event listeners, and then adds it to the {@link TaskScheduler}.
     *
     * @param operation operation to be wrapped and scheduled
     * @param type type of the download task
     * @param article article associated with the request.
     * @param collectionElement collection element associated with the request
     * @param tile the tile to be downloaded. This is an optional parameter that can be null.
     * @return
     */
    private Operation<OperationProgress> requestDownload(Operation<OperationProgress> operation,
                                                         final DownloadTaskType type,
                                                         final Article article,
                                                         final CollectionElement collectionElement,
                                                         final Tile tile) {

        final ArticleDownloadRequest request = new ArticleDownloadRequest( type, collectionElement, article, tile, operation );
        final ArticleDownloadFutureTask task = ArticleDownloadFutureTask.create( request );

        // Each request gets its own handler, so type, element and tile are fixed in the closure.
        Signal.Handler<Operation<OperationProgress>> stateChangedHandler = new Signal.Handler<Operation<OperationProgress>>()
        {
            @Override
            public void onDispatch( Operation<OperationProgress> data )
            {
                switch( data.getState() )
                {
                    case COMPLETED:
                    case FAILED:
                    case CANCELLED:

                        synchronized( CollectionDownloadManager.this )
                        {
                            // Article and container tasks are keyed by element and viewable index.
                            // Tile tasks are keyed by the Tile object.
                            if( type != DownloadTaskType.TILE )
                            {
                                _pendingArticleTasks.remove( collectionElement );
                                _operationTree.remove( collectionElement.getViewableIndex() );
                            }
                            else
                            {
                                // Remove the download task from the subtree
                                if( request.subtree != null && tile != null )
                                {
                                    _pendingTileTasks.remove( tile );
                                    request.subtree.remove( tile.getIndex() );
                                }
                            }

                            updateHasPendingDownloads();
                            // When a task ends, the focus operation may change. It is recomputed
                            // asynchronously.
                            updateFocusOperation();
                        }
                        break;

                    case PAUSED:
                        if( type == DownloadTaskType.TILE ) {
                            DpsLog.d( DpsLogCategory.ARTICLE_DOWNLOAD, "Download operation was paused for tile:%d, article:%s", tile.getIndex(), article.getId() );
                        }
                        else {
                            DpsLog.d( DpsLogCategory.ARTICLE_DOWNLOAD, "Download operation was paused for article:%s", article.getId() );
                        }

                        // Cancel the active task
                        task.cancel( true );

                        // Clone the task and submit it for later
                        _downloadScheduler.schedule( task.clone() );

                        break;

                }
            }
        };

        // The handler is kept on the request as well as attached to the operation's signal.
        request.setStateChangedHandler( stateChangedHandler );

        operation.getStateChangeSignal().add( stateChangedHandler );

        // The pending check is repeated under the lock. Two callers could both have passed the
        // unlocked check in the public request methods.
        synchronized( this ) {
            // Check if an already pending or executing operation exists. If it does, use it!
            Operation<OperationProgress> existingOperation = getPendingOperation(type, collectionElement, tile);
            if (existingOperation != null) {
                // Only the operation built for this call is cancelled, after its state handler is
                // detached so its cancellation leaves the pending entry alone. The caller receives
                // the one already pending.
                operation.getStateChangeSignal().remove( stateChangedHandler );
                operation.cancel();
                return existingOperation;
            }

            if( type == DownloadTaskType.TILE ) {
                _pendingTileTasks.put( tile, task );
            }
            else {
                _pendingArticleTasks.put( collectionElement, task );
            }

            updateHasPendingDownloads();
        }

        // Start up the download task and queue system
        _downloadScheduler.schedule( task );

        // The focus operation is computed at most once per batch here. After that, scroll and
        // state changes keep it current.
        if( _focusOperation == null )
        {
            updateFocusOperation();
        }

        // Reprioritize after a delay
        _threadUtils.postOnUiThread( _reprioritizeRunnable, 400L, true);

        return request.operation;
    }

    /**
     * Returns a pending operation for a given download request.
     * @param type
     * @param collectionElement
     * @param tile
     * @return pending operation if the request was already enqueued, null otherwise
     */
    private synchronized Operation<OperationProgress> getPendingOperation( DownloadTaskType type, final CollectionElement collectionElement, final Tile tile ) {
        if( type == DownloadTaskType.TILE ) {
            if( _pendingTileTasks.containsKey( tile )) {
                // Reusing a pending tile request takes back any cancellation flagged for it
                // earlier.
                _tileDownloadsToCancel.remove(tile);
                return _pendingTileTasks.get(tile).request.operation;
            }
        }
        else {
            if( _pendingArticleTasks.containsKey( collectionElement )) {
                return _pendingArticleTasks.get( collectionElement ).request.operation;
            }
        }
        return null;
    }

    /**
     * Flags the collection element (and it's associated article) as needing to cancel the in progress operation
     * at the next update of reprioritization
     *
     * @param collectionElement
     */
    public synchronized void cancelDownloadRequest(final CollectionElement collectionElement) {
        // This is a synchronized read, so the check and the flagging agree on the same task.
        ArticleDownloadFutureTask task = _pendingArticleTasks.get(collectionElement);

        // Only article download tasks are flagged for cancellation.
        if( task != null && task.request.type == DownloadTaskType.ARTICLE )
        {
            // The cancellation only happens in _reprioritizeRunnable, and only if
            // _allowImmediateReprioritization is set.
            _operationTasksToCancel.put(collectionElement, _pendingArticleTasks.get(collectionElement));
        }
    }

    /**
     * Flags the tile as needing to be cancelled at the next reprioritization update.
     * No action taken if the {@link #_pendingTileTasks} does not contain the given {@link Tile} object
     *
     * @param tile
     */
    public synchronized void cancelDownloadRequest(final Tile tile) {
        if( _pendingTileTasks.containsKey(tile)) {
            // This has no effect until the next reprioritization run. Asking for the tile again
            // first removes the flag.
            _tileDownloadsToCancel.put(tile, _pendingTileTasks.get(tile));
        }
    }

    /**
     * Removes the given task from the subtree map, removing the parent task from the operation tree if its subtree is empty.
     *
     * @param parentTask
     * @param tileIndex
     */
    private void removeTaskFromSubtree( ArticleDownloadFutureTask parentTask, int tileIndex ){
        // The container stays in the tree while it still holds other tiles.
        parentTask.request.subtree.remove( tileIndex );

        if( parentTask.request.subtree.isEmpty() ) {
            // The container is removed by its element's current viewable index, which must match
            // the key it was stored under.
            _operationTree.remove( parentTask.request.collectionElement.getViewableIndex() );
            parentTask.request.collectionElement.getChangedSignal().remove( _articleScrollPositionChangeHandler );
        }
    }

    /**
     * Listener for focus operation changes
     */
    public static interface FocusOperationChangedListener
    {
        void onFocusOperationChanged( Operation<OperationProgress> focusOperation );
    }

    public void setFocusOperationChangedListener( FocusOperationChangedListener focusOperationChangedListener )
    {
        _focusOperationChangedListener = focusOperationChangedListener;
    }

    private synchronized void updateFocusOperation()
    {
        // Only the caller that moves the flag from false to true posts the runnable, so a burst of
        // calls runs one update.
        if( !_needsFocusOperationUpdate.getAndSet( true ) )
        {
            _executor.execute( _focusOperationUpdateRunnable );
        }
    }

}
