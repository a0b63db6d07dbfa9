/*
 * Tracks one collection element's scroll position: its left, right and focus indices, the focused
 * element's name, the chunk it sits in and a snapshot of that chunk's viewable elements. It keeps
 * the focus on the same named element when chunks merge or gain elements, and announces changes on
 * a property-change signal. The constructor picks the starting position by searching the
 * collection's chunks for the name saved on the element, falling back to the leading chunk's first
 * element. In COLLECTION_FRAGMENT mode the setScrollPosition overloads write the position back to
 * the element; in PINNING mode they throw, and the manager instead copies positions announced by
 * the element's changed signal. Position swaps happen under the instance monitor, signals are
 * dispatched outside it, and onDestroy detaches the chunk-list and chunk handlers.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.ChunkElementsAddedData;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.model.IChunkList;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the {@link com.adobe.dpspubs.inspire.model.CollectionScrollPosition} for a
 * {@link com.adobe.dpspubs.inspire.model.Collection} inside a {@link com.adobe.dpspubs.inspire.model.joins.CollectionElement}.
 */
public class CollectionScrollPositionManager {
    /**
     * Guarded by this instance's monitor. Never null
     * once the constructor returns; every setter reads its chunk and viewable elements without a
     * null check.
     */
    private CollectionScrollPosition                            _scrollPosition = null;
    /**
     * Listeners to this signal receive every change made by the elements-added handler, the
     * pinning handler and the setters; getPositionChangedSignal exposes it.
     */
    private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;
    private final ScrollPositionManagerMode _managerMode;
    private final CollectionElement _collectionElement;

    /**
     * Runs when a chunk in the collection's chunk list is replaced by a merged chunk. It acts only
     * if the replaced chunk is, by reference, the one the current position points to. In that case
     * it moves the elements-added subscription to the new chunk and maps the position onto the new
     * chunk's viewable elements. It dispatches nothing.
     */
    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(final PropertyChange<IChunkList> propertyChange) {
            final ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) propertyChange.getOldValue();
            final ISignalingPagedChunk newChunk = (ISignalingPagedChunk) propertyChange.getNewValue();
            synchronized (CollectionScrollPositionManager.this) {
                final CollectionScrollPosition scrollPosition = _scrollPosition;
                if (scrollPosition.getChunk() == oldChunk) {
                    // Unsubscribing from the old chunk first means that only the chunk now
                    // referenced by the position delivers elements-added events, which is the
                    // chunk onDestroy unsubscribes from.
                    scrollPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);
                    newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                    _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(scrollPosition, newChunk,
                            new ArrayList<>(newChunk.getViewableElements()));
                }
            }
        }
    };

    /**
     * Runs when elements are added to a subscribed chunk. It maps the position onto a fresh copy
     * of that chunk's viewable list, keeping the focused name and the window width around it, then
     * dispatches the change.
     */
    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(final ChunkElementsAddedData elementsAddedData) {
            final CollectionScrollPosition oldScrollPosition;
            // Locks on this instance, as the other paths do.
            synchronized (CollectionScrollPositionManager.this) {
                oldScrollPosition = _scrollPosition;
                _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldScrollPosition,
                        elementsAddedData.chunk, new ArrayList<>(elementsAddedData.chunk.getViewableElements()));
            }
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Elements added to the chunk. Updating scroll position from %s <<< TO >>> %s.", oldScrollPosition, 
                    CollectionScrollPositionManager.this._scrollPosition);
            // The old value in the dispatched change is the snapshot taken inside the lock; the
            // descriptor names this manager with a false flag.
            CollectionScrollPositionManager.this._scrollChangedSignal.dispatch(
                    new PropertyChange<>(CollectionScrollPositionManager.this, "scrollPosition", oldScrollPosition, 
                            CollectionScrollPositionManager.this._scrollPosition, 
                            new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
        }
    };

    /**
     * Used only in PINNING mode. For each "scrollPosition" entry in a batch of element changes, it
     * adopts the new position as its own and dispatches one change per entry.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<CollectionElement>> propertyChanges) {
            for (final PropertyChange<CollectionElement> property : propertyChanges) {
                if (!"scrollPosition".equals(property.getPropertyName())) {
                    continue;
                }
                final CollectionScrollPosition newScrollPosition = (CollectionScrollPosition) property.getNewValue();
                // Reaching a position with no viewable elements ends the whole loop, not just this
                // entry, so later entries in the same batch are never examined.
                if (newScrollPosition.getViewableElements() == null) {
                    break;
                }
                final CollectionScrollPosition oldScrollPosition;
                synchronized (CollectionScrollPositionManager.this) {
                    oldScrollPosition = _scrollPosition;
                    _scrollPosition = newScrollPosition;
                }
                CollectionScrollPositionManager.this._scrollChangedSignal.dispatch(
                        new PropertyChange<>(CollectionScrollPositionManager.this, "scrollPosition", oldScrollPosition, newScrollPosition, 
                                new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
            }
        }
    };

    /**
     * An enum to represent the CollectionScrollPositionManager mode
     */
    public enum ScrollPositionManagerMode {
        /**
         * This mode is used for managing Collection navigation; the scroll position can be set
         * through this manager.
         */
        COLLECTION_FRAGMENT,

        /**
         * This mode is used for managing pinned elements. In this mode, the
         * manager only listens to the CollectionElement change signal and
         * setting the scroll position is unsupported.
         */
        PINNING
    }

    /**
     * Subscribes to chunk merges, then resolves the starting chunk and index, subscribes to that
     * chunk's added elements, and finally either starts listening (PINNING) or writes the position
     * back to the element and persists it. Example: if the saved name sits at viewable index 4 of
     * the second chunk, the position becomes left 4, right 4, focus 4 in that chunk.
     */
    public CollectionScrollPositionManager(final CollectionElement collectionElement, final Collection collection, 
                                           final ScrollPositionManagerMode managerMode, 
                                           final SignalFactory signalFactory, 
                                           final boolean isOpeningIndependentCollection) {
        this._collectionElement = collectionElement;
        this._managerMode = managerMode;
        _scrollChangedSignal = signalFactory.createSignal();
        final IChunkList chunks = collection.getChunks();
        chunks.getChunkMergedSignal().add(_chunkMergedHandler);
        ISignalingPagedChunk foundChunk = null;
        ArrayList<CollectionElement> foundChunkViewableElements = null;
        String elementName = null;
        // Only a CollectionScrollPosition stored on the element supplies a name to restore. A null
        // or any other type leaves the name null, so the search below is skipped.
        if (this._collectionElement.getScrollPosition() instanceof CollectionScrollPosition) {
            elementName = ((CollectionScrollPosition) this._collectionElement.getScrollPosition()).getFocusEntityName();
        }
        // Clear the stored scroll positions when the reading position is reset or the element has no collection
        if (managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT) {
            // A reset reading position, or an element with no collection, clears the stored
            // position of every element in every chunk before the starting point is chosen.
            if (Collection.ReadingPosition.RESET.equals(collection.getReadingPosition()) || 
                    this._collectionElement.getCollection() == null) {
                for (final ISignalingPagedChunk chunk : chunks.getChunks()) {
                    for (final CollectionElement ce : chunk.getElementsClone()) {
                        ce.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
                    }
                }
                // A nested collection that opens straight to content view, and is not being opened
                // independently, also drops the saved name, so it starts at the leading chunk's
                // first element.
                if (!collectionElement.isTopLevelCollection() && collection != null &&
                        collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW && !isOpeningIndependentCollection) {
                    elementName = null;
                }
            }
        }
        int foundIndex = 0;
        if (elementName != null) {
            // Stops at the first match, taking chunks in list order and elements in viewable
            // order; foundIndex is relative to that chunk's viewable snapshot.
            for (final ISignalingPagedChunk chunk : chunks.getChunks()) {
                final ArrayList<CollectionElement> viewableElements = new ArrayList<>(chunk.getViewableElements());
                for (int i = 0; i < viewableElements.size(); ++i) {
                    String name = viewableElements.get(i).getContentElement().getName();
                    if (elementName.equals(name)) {
                        foundIndex = i;
                        foundChunk = chunk;
                        foundChunkViewableElements = viewableElements;
                        break;
                    }
                }
                if (foundChunk != null) {
                    break;
                }
            }
        }
        // Fallback when there is no name or no match: index 0 of the leading chunk. The focus name
        // becomes the first viewable element's name, or keeps its prior value (null or the
        // unmatched name) if the chunk has no viewable elements.
        if (foundChunk == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Setting scroll position to beginning for content name %s and collection %s", elementName, collection.getId());
            foundChunk = collection.getLeadingChunk();
            foundChunkViewableElements = new ArrayList<>(foundChunk.getViewableElements());
            if (foundChunk.currentViewableSize() > 0) {
                elementName = foundChunk.getViewableElement(0).getContentElement().getName();
            }
            foundIndex = 0;
        }
        foundChunk.getElementsAddedSignal().add(_elementsAddedHandler);
        this._scrollPosition = new CollectionScrollPosition(foundIndex, foundIndex, foundIndex, elementName, foundChunk, foundChunkViewableElements);
        // If the chunk's viewable list grew after the snapshot was taken, the position is mapped
        // onto a fresh copy, so the stored list is never shorter than the chunk's current one.
        if (foundChunk.getViewableElements().size() > foundChunkViewableElements.size()) {
            this._scrollPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, foundChunk, 
                    new ArrayList<CollectionElement>(foundChunk.getViewableElements()));
        }
        if (this._managerMode == ScrollPositionManagerMode.PINNING) {
            this._collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
        } 
        else {
            this._collectionElement.setScrollPosition(_scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
            this._collectionElement.backgroundPersist();
        }
    }

    /**
     * Stores a caller-built position. A position built from a different viewable-list object than
     * the current one is first mapped onto the current list, unless forceSetPosition is set. It
     * writes back to the element and dispatches only when the index window changed or a force flag
     * is set.
     */
    public void setScrollPosition(final CollectionScrollPosition pos, final NavigationController.ScrollDescriptor sd, 
                                  final boolean forceDispatch, final boolean forceSetPosition) {
        if (this._managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }
        final CollectionScrollPosition oldPos;
        final boolean dispatchImpacted;
        CollectionScrollPosition newPos = pos;
        synchronized (this) {
            oldPos = this._scrollPosition;
            // Compares the list objects by reference, so an equal but separately built list still
            // counts as stale and triggers the remapping.
            if (!forceSetPosition && oldPos.getViewableElements() != newPos.getViewableElements()) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Attempted to set a scroll position using an old set of viewable elements.");
                newPos = getUpdatedScrollPositionWithFocusEntityName(newPos, oldPos.getChunk(), 
                        oldPos.getViewableElements());
            }
            // A new position whose window matches the old one (per equalsIntervalIndexWindow) is
            // still stored, but it is dispatched only when forceDispatch or forceSetPosition is
            // set.
            if (!oldPos.equals(newPos) || forceSetPosition) {
                if (!oldPos.equalsIntervalIndexWindow(newPos)) {
                    dispatchImpacted = true;
                } else {
                    dispatchImpacted = false;
                }
                this._scrollPosition = newPos;
            } else {
                dispatchImpacted = false;
            }
        }
        if (dispatchImpacted || forceDispatch || forceSetPosition) {
            // The element receives a null descriptor; the caller's descriptor goes only to this
            // manager's signal listeners.
            this._collectionElement.setScrollPosition(newPos, null, forceDispatch);
            this._scrollChangedSignal.dispatch(new PropertyChange<>(this, "scrollPosition", oldPos, this._scrollPosition, sd));
        }
    }

    /**
     * Synchronized so that callers see the position last swapped in under the monitor.
     */
    public synchronized CollectionScrollPosition getScrollPosition() {
        return this._scrollPosition;
    }

    /**
     * Scrolls to a named element in the current viewable snapshot and collapses the window onto
     * it. For example, a name at index 7 gives left 7, right 7, focus 7, with the chunk and list
     * kept. An unknown name is logged and leaves everything unchanged.
     */
    public void setScrollPosition(final String elementName, final NavigationController.ScrollDescriptor sd) {
        if (this._managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }
        CollectionScrollPosition oldPosition;
        CollectionScrollPosition oldScrollPosition;
        CollectionScrollPosition newScrollPosition;
        synchronized (this) {
            oldPosition = this._scrollPosition;
            final int foundPosition = oldPosition.getViewablePosition(elementName);
            if (foundPosition == -1) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to scroll to element. Element not found %s", elementName);
                return;
            }
            oldScrollPosition = this._scrollPosition;
            final int start = foundPosition;
            final int end = foundPosition;
            final int focus = foundPosition;
            final String entityName = elementName;
            final ISignalingPagedChunk chunk = oldScrollPosition.getChunk();
            final List<CollectionElement> viewableElements = oldScrollPosition.getViewableElements();
            this._scrollPosition = new CollectionScrollPosition(start, end, focus, entityName, chunk, viewableElements);
            newScrollPosition = this._scrollPosition;
        }
        // The position was just constructed, so it never equals the old reference; every
        // successful lookup writes back and dispatches, even when the index did not move.
        if (oldScrollPosition != newScrollPosition) {
            this._collectionElement.setScrollPosition(newScrollPosition, null, false);
            this._scrollChangedSignal.dispatch(new PropertyChange<>(this, "scrollPosition", oldPosition, newScrollPosition, sd));
        }
    }

    /**
     * Named elements go to the String overload, which ignores forceDispatch. Unnamed ones use the
     * element's own index in the current chunk and list and go through the full overload without
     * forcing. That overload then sees the same list object, so no remapping happens.
     */
    public void setScrollPosition(final CollectionElement chunkCollectionElement, 
                                  final NavigationController.ScrollDescriptor sd, 
                                  final boolean forceDispatch) {
        if (this._managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }
        final String elementName = chunkCollectionElement.getContentElement().getName();
        if (elementName == null) {
            final int index = chunkCollectionElement.getIndex();
            final CollectionScrollPosition newPos;
            synchronized (this) {
                final CollectionScrollPosition oldPosition = this._scrollPosition;
                final int start = index;
                final int end = index;
                final int focus = index;
                final String s = null;
                final ISignalingPagedChunk chunk = oldPosition.getChunk();
                final List<CollectionElement> viewableElements = oldPosition.getViewableElements();
                newPos = new CollectionScrollPosition(start, end, focus, s, chunk, viewableElements);
            }
            this.setScrollPosition(newPos, sd, forceDispatch, false);
        }
        else {
            this.setScrollPosition(elementName, sd);
        }
    }

    public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal() {
        return this._scrollChangedSignal;
    }

    /**
     * Moves the previous scroll position onto the new viewable elements, keeping the focused
     * element and the window around it. Resets to the start if the focused element can't be found.
     */
    protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(
            final CollectionScrollPosition previousPosition, final ISignalingPagedChunk newChunk, 
            final List<CollectionElement> newViewableElements) {
        // Example: previous left 3, focus 5, right 8 gives a window of 2 on the left and 3 on the
        // right. If the name is now at index 10, the result is left 8, focus 10, right 13. Only
        // the focus index is checked against the list bounds, so left or right may fall outside
        // it.
        CollectionScrollPosition newCollectionScrollPosition ;
        String contentElementName = previousPosition.getFocusEntityName();
        // With no focused name there is nothing to look up, so the result is index 0 in the new
        // chunk with no name.
        if (contentElementName == null) {

            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Previous scroll position did not contain a content element id. Resetting scroll position.");
            newCollectionScrollPosition = new CollectionScrollPosition(0, 0, 0, null, newChunk, newViewableElements);
        }
        else {
            final int focusIndex = this.getViewablePosition(contentElementName, newViewableElements);
            // A name that is not found (-1) also resets to index 0 and drops the name, so later
            // remappings stay at the start until something sets a name again.
            if (focusIndex < 0 || focusIndex >= newViewableElements.size()) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Viewable position is outside the bounds of the chunk. Resetting scroll position.");
                newCollectionScrollPosition = new CollectionScrollPosition(0, 0, 0, null, newChunk, newViewableElements);
            }
            else {
                final int leftWindow = previousPosition.getFocusIndex() - previousPosition.getLeftIndex();
                final int rightWindow = previousPosition.getRightIndex() - previousPosition.getFocusIndex();
                newCollectionScrollPosition = new CollectionScrollPosition(focusIndex - leftWindow, focusIndex + rightWindow, 
                        focusIndex, previousPosition.getFocusEntityName(), newChunk, newViewableElements);
            }
        }
        return newCollectionScrollPosition;
    }

    /**
     * Returns the index of the first element whose content name equals elementName, or -1 if none
     * does. Elements without a name never match.
     */
    protected int getViewablePosition(final String elementName, final List<CollectionElement> viewableElements) {
        // Linear scan. elementName must be non-null, since equals is called on it.
        int pos = 0;
        for (final CollectionElement element : viewableElements) {
            if (elementName.equals(element.getContentElement().getName())) {
                return pos;
            }
            ++pos;
        }
        return -1;
    }

    /**
     * The element's content is cast to Collection to reach the chunk list that the constructor
     * subscribed to. The elements-added handler is removed from whichever chunk the current
     * position references.
     */
    public synchronized void onDestroy() {
        final Collection collection = (Collection) this._collectionElement.getContentElement();
        collection.getChunks().getChunkMergedSignal().remove(this._chunkMergedHandler);
        this._scrollPosition.getChunk().getElementsAddedSignal().remove(this._elementsAddedHandler);
    }
}
