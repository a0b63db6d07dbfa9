/*
 * Pins one filtered collection by arranging ordered steps for an OperationList. The steps clear
 * pin flags on other pinned versions of the same entity, set this collection in progress, fetch
 * all its paged chunks, download its elements, mark it pinned, and then unpin those other
 * versions. Each step's needsToPerformOperation reads the collection's current pin state, so
 * earlier steps gate later ones. The two download steps send failures to onFailure, which records
 * PINNED_WITH_ERROR for non-recoverable distribution errors. The list of other versions is loaded
 * once from DatabaseUtils and shared by the clearing and unpinning steps.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.FilteredCollection.PinState;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionOperationList extends OperationList {

	@Inject
	OperationFactory				_operationFactory;
	@Inject
	PinUtils						_pinUtils;
	@Inject
	PinManager						_pinManager;
	@Inject
	DatabaseUtils					_databaseUtils;

	/**
	 * Passed with the collection to the element-download bucket.
	 */
	private final CollectionElement _collectionElement;
	private final FilteredCollection _collection;
	/**
	 * Filled lazily by priorPinnedVersions and then reused, so the clear and unpin steps see the
	 * same versions.
	 */
	private List<FilteredCollection> _priorPinnedVersions;
	/**
	 * Chooses PIN_IN_PROGRESS_SILENT over PIN_IN_PROGRESS when the in-progress state is set.
	 */
	private final boolean			_isSilent;

	public PinCollectionOperationList(final CollectionElement collectionElement, final FilteredCollection collection, boolean isSilent) {
		_collectionElement 	= collectionElement;
		_collection 		= collection;
		_isSilent			= isSilent;
	}

	public Collection getCollection() {
		return _collection;
	}

	/**
	 * @return the other versions of this collection that have a pin state set
	 */
	private List<FilteredCollection> priorPinnedVersions() {
		// The list is loaded on the first call only. getItems calls clearPinFlagsOnPriorVersions
		// before unpinPriorVersions, so the unpin steps use the list built before any flags were
		// cleared, and they still find those versions.
		if (_priorPinnedVersions == null) {
			_priorPinnedVersions = _databaseUtils.getOtherVersionFilteredCollections(_collection.getEntityId(), _collection.getId());

			// Remove unpinned collections
			Iterator<FilteredCollection> iter = _priorPinnedVersions.iterator();
			// Removing through the iterator filters the list in place without a
			// ConcurrentModificationException. Versions in state NONE are dropped, so an empty
			// result yields no clear or unpin steps.
			while (iter.hasNext()) {
				FilteredCollection col = iter.next();
				if (col.isPinStateSet(PinState.NONE)) {
					iter.remove();
				}
			}
		}

		return _priorPinnedVersions;
	}

	/**
	 * Clears the pin flags on prior versions of this collection
	 */
	private List<OperationListItem> clearPinFlagsOnPriorVersions() {
		List<OperationListItem> ops = new ArrayList<OperationListItem>();
		for (final FilteredCollection priorVersion : priorPinnedVersions()) {

			// Each item runs unconditionally and resumes the clear-flags operation that the
			// version returns from getOrCreate.
			ops.add(new OperationList.OperationListItem() {

                @Override
                public boolean needsToPerformOperation() {
                    return true;
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Exception {
                    Operation<OperationProgress> clearPinFlags = priorVersion.getOrCreateClearPinFlagsOperation();
                    clearPinFlags.resume();
                    return clearPinFlags;
                }

                // This override is empty, so a failed clear never reaches the outer onFailure and
                // never marks this collection PINNED_WITH_ERROR.
                @Override
                public void onFailure(Operation op) throws Exception {
                }
            });
		}
		return ops;
	}

	/**
	 * Prior versions of this collection that are currently pinned, should be unpinned
	 */
	private List<OperationListItem> unpinPriorVersions() {
		List<OperationListItem> ops = new ArrayList<OperationList.OperationListItem>();
		for (final FilteredCollection priorVersion : priorPinnedVersions()) {

			ops.add(new OperationList.OperationListItem() {

				@Override
				public boolean needsToPerformOperation() {
					// Every version in the list had a pin state set when the list was built, so
					// each is unpinned even though its flags have been cleared by now.
					return true;
				}

				@Override
				public Operation<OperationProgress> submitOperation() throws Exception {
					// Not through PinManager.unpinCollection: it cancels the pin operation held
					// under the same entityId, which is this list.
					Operation<OperationProgress> unpin = priorVersion.getOrCreateUnpinOperation();
					unpin.resume();
					return unpin;
				}

				// This is empty for the same reason as in the clear step: an unpin failure leaves
				// this collection's state alone.
				@Override
				public void onFailure(Operation op) throws Exception {
				}
			});
		}
		return ops;
	}

	/**
	 * Builds a fresh step array on each call. The four steps for this collection are closures over
	 * its fields, and their position in the final array is what makes the state checks chain.
	 */
	@Override
	protected OperationListItem[] getItems() {

		// Set the pin flag for the collection to PIN_IN_PROGRESS so that UI can use it
		OperationListItem setPinInProgress = new OperationListItem() {

			// If the collection is already PIN_IN_PROGRESS, this step is skipped and the download
			// steps still run. An interrupted pin therefore carries on from the downloads.
			@Override
			public boolean needsToPerformOperation() {
			    // Runs for a collection that is not pinned yet, or to retry after an earlier attempt ended with an error
				return _collection.isPinStateSet(PinState.NONE) || _collection.isPinStateSet(PinState.PINNED_WITH_ERROR);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				// _isSilent picks the silent or the normal in-progress state. The operation itself
				// leaves a PINNED collection unchanged.
				Operation<OperationProgress> setPinInProgress = _collection.getOrCreateSetPinInProgressOperation(_isSilent);
				setPinInProgress.resume();
				return setPinInProgress;
			}

			@Override
			public void onFailure(Operation op) throws Exception {
			}
		};

		// Downloading paged chunks for the collection
		OperationListItem downloadCollectionPagedChunks = new OperationListItem() {

			// This is evaluated after setPinInProgress has run, so on a fresh pin it sees the new
			// in-progress state. For an already PINNED collection, setPinInProgress and this step
			// are both skipped, as are the later ones, so only the prior-version steps run.
			@Override
			public boolean needsToPerformOperation() {
				return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS) || _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation<OperationProgress> pinContent = _collection.getOrCreatePinPagedChunksOperation();
				pinContent.resume();
				return pinContent;
			}

            @Override
            public void onFailure(Operation op) throws Exception {
                // The call is qualified with PinCollectionOperationList.this because the item's
                // own onFailure would otherwise shadow the outer private method.
                PinCollectionOperationList.this.onFailure(op);
            }
		};

		// Downloading collection elements
		OperationListItem downloadCollectionElements = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS) || _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				// A new bucket comes from the factory each time instead of a getOrCreate operation
				// held by the collection. It is started rather than resumed.
				Operation<OperationProgress> downloadCollectionElements = _operationFactory.createCollectionElementsDownloadOperationBucket(_collectionElement, _collection);
				downloadCollectionElements.start();
				return downloadCollectionElements;
			}

			@Override
			public void onFailure(Operation op) throws Exception {
			    PinCollectionOperationList.this.onFailure(op);
			}
		};

		// When all component operations are complete, set pin flag for the collection to PINNED so that UI can use it
		OperationListItem setPinned = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				// This uses the same in-progress test as the two download steps, so a collection
				// that never reached an in-progress state is not marked PINNED here.
				return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS) || _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation<OperationProgress> setPinned = _collection.getOrCreateSetPinnedOperation();
				setPinned.resume();
				return setPinned;
			}

			@Override
			public void onFailure(Operation op) throws Exception {
			}

		};

		// Order matters. Prior versions lose their flags first, this collection's four steps
		// follow, and prior versions are unpinned only after setPinned. With no prior pinned
		// versions, exactly four steps remain.
		List<OperationListItem> operationListItems = clearPinFlagsOnPriorVersions();
		operationListItems.add(setPinInProgress);
		operationListItems.add(downloadCollectionPagedChunks);
		operationListItems.add(downloadCollectionElements);
		operationListItems.add(setPinned);
		operationListItems.addAll(unpinPriorVersions());
		return operationListItems.toArray(new OperationListItem[operationListItems.size()]);
	}

	/**
	 * Only a DistributionException that PinUtils judges non-recoverable marks the collection
	 * PINNED_WITH_ERROR. Other throwables, and a null one, fail the instanceof test and leave the
	 * state alone. The set operation is started and waited on, so the state change has finished
	 * before this method returns.
	 */
	private void onFailure(Operation op) throws Exception {
	    Throwable t = op.getThrowable();
	    
        if(t instanceof DistributionException) {
            DistributionException e = (DistributionException)t;
            if (!_pinUtils.isRecoverableException(e)) {
                Operation<OperationProgress> setPinnedWithError = _collection.getOrCreateSetPinnedWithErrorOperation();
                setPinnedWithError.start();
                setPinnedWithError.waitForCompletion();
            }
        }
	}

	@Override
	public String getThreadDescription() {
		return _collection.getName();
	}

}
