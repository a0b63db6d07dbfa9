/*
 * Fetches every remaining page of a collection. It repeatedly asks the collection to load the next
 * page of its leading chunk until that chunk reports complete. Each page load is a separate
 * operation that this one waits on synchronously, and the leading chunk is read again after every
 * load. Cancelling or pausing takes effect between pages through checkForInterruption.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;

public class PinCollectionPagedChunksOperation extends Operation<OperationProgress> {

	private final Collection _collection;
	private final String _collectionId;
	
	public PinCollectionPagedChunksOperation(final Collection collection) {
		super(false);
		// Marked cancelable and pausable; doWork checks for interruption once per page.
		_isCancelable = true;
		_isPausable   = true;
		_collection 	= collection;
		// The id is kept for logging and the thread description.
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable {		
		ISignalingPagedChunk leadingChunk = _collection.getLeadingChunk();
		
		// If the leading chunk is already complete, no page is fetched and only the final log line
		// runs.
		while(!leadingChunk.isComplete()) {
			checkForInterruption();
			
		    DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s", leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);
		    CollectionLoadMoreElementsOperation loadMoreOperation = _collection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
		    loadMoreOperation.waitForCompletion();
		    // A failed page load fails this operation too. Its throwable is rethrown, or, when it
		    // has none, a generic Exception naming the collection is thrown.
		    if (loadMoreOperation.getState() == OperationState.FAILED) {
		        Throwable throwable = loadMoreOperation.getThrowable();
		        if (throwable == null) {
		            throw new Exception("Failed to fetch the next page of collection " + _collectionId);
		        }
		        throw throwable;
		    }
		    // Read again so the loop tests whatever leading chunk the collection holds after the
		    // load.
		    leadingChunk = _collection.getLeadingChunk();
		}
		DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Finished fetching pages for collection %s", leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

}
