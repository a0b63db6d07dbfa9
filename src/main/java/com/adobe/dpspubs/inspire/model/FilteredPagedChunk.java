/*
 * Presents a view of another paged chunk that keeps only elements whose entity id is not hidden by
 * the visibility map, together with the subset that are viewable. The filtered lists are filled
 * lazily: the first call that reads elements runs filterChunk, which copies every element the
 * wrapped chunk holds at that time. After that, pages the wrapped chunk announces are filtered by
 * the handler, added at the front or back, and re-announced on this object's own signal. Paging,
 * completeness, ids and operations all go straight to the wrapped chunk. Wherever both lists are
 * locked, _filteredElements is taken first.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.ModificationKey;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FilteredPagedChunk implements ISignalingPagedChunk {

    /**
     * Set once, under both list locks, by the first filterChunk call; until then the lists stay
     * empty and the handler discards what it adds.
     */
    private boolean _hasFiltered = false;

    /**
     * Filtered elements in the wrapped chunk's order; also the outer lock whenever both lists are
     * locked.
     */
    private LinkedList<CollectionElement> _filteredElements = new LinkedList<CollectionElement>();

    /**
     * Subset of _filteredElements whose isViewable() was true when added, in the same relative
     * order.
     */
    private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<CollectionElement>();

    private final ISignalingPagedChunk _unfilteredChunk;
    /**
     * May be null, which keeps every element; an entity id absent from the map is kept too, and
     * only an id mapped to false is dropped.
     */
    private final Map<String, Boolean> _visibilityMap;
    /**
     * Own signal, so listeners receive data whose source is this object and whose list holds only
     * kept elements.
     */
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;

    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            // Same lock order as filterChunk, so a concurrent filter pass cannot run between the
            // add and the check below.
            synchronized (_filteredElements) {
                synchronized (_filteredViewableElements) {
                    ChunkElementsAddedData filteredData = addElements(data);
                    // Before the lazy filter pass the lists stay empty; that pass copies every
                    // wrapped element, including these.
                    if (!_hasFiltered) {
                        _filteredElements.clear();
                        _filteredViewableElements.clear();
                    }
                    // Listeners are told about the filtered pages even before the first pass, and
                    // they are called while both list locks are held.
                    _elementsAddedSignal.dispatch(filteredData);
                }
            }
        }
    };

    /**
     * Subscribes to the wrapped chunk at once; pages added before the first query are reported to
     * listeners by the handler and stored only by the lazy filter pass.
     */
    public FilteredPagedChunk(ISignalingPagedChunk chunk, Map<String, Boolean> visibilityMap, SignalFactory signalFactory) {
        _unfilteredChunk = chunk;
        _visibilityMap = visibilityMap;
        _elementsAddedSignal = signalFactory.createSignal();
        chunk.getElementsAddedSignal().add(_elementsAddedHandler);
    }

    /**
     * Runs at most once; each reading method calls it first so the lists reflect the wrapped chunk
     * before they are read.
     */
    private void filterChunk() {
        synchronized (_filteredElements) {
            synchronized (_filteredViewableElements) {
                if (!_hasFiltered) {
                    _hasFiltered = true;

                    // The snapshot comes from the wrapped chunk's getElements(); later additions
                    // arrive through the handler instead.
                    addElementsToBack(_unfilteredChunk.getElements());
                }
            }
        }
    }

    /**
     * Any location other than FRONT is treated as the back. The returned data names this object as
     * its source.
     */
    private ChunkElementsAddedData addElements(ChunkElementsAddedData addedData) {

        List<CollectionElement> filteredElements;

        if (addedData.locationAdded == ChunkElementsAddedData.LocationAdded.FRONT) {
            filteredElements = addElementsToFront(addedData.elementsAdded);
        } else {
            filteredElements = addElementsToBack(addedData.elementsAdded); 
        }

        // same location as the provided data object, but with the filtered elements list
        return new ChunkElementsAddedData(this, filteredElements, addedData.locationAdded);
    }

    private List<CollectionElement> addElementsToFront(List<CollectionElement> elements) {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
        
        // iterate in reverse order b/c moving elements from front to
        // back of list in order to prepend them to a collection
        // in order to maintain their original order, they need to
        // be processed in reverse order
        for (int i = elements.size() - 1; i >= 0; i--) {
            CollectionElement element = elements.get(i);
            String entityId = element.getContentElement().getEntityId();
            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId)) {
                // Example: the lists hold [x] and elements are [a, b, c]; c gives [c, x], then b
                // gives [b, c, x], then a gives [a, b, c, x], and the returned list likewise ends
                // as [a, b, c].
                filteredElements.add(0, element);
                _filteredElements.add(0, element);
                if (element.isViewable()) {
                    _filteredViewableElements.add(0, element);
                }
            }
        }
        return filteredElements;
    }

    private List<CollectionElement> addElementsToBack(List<CollectionElement> elements) {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
        for (CollectionElement element : elements) {
            String entityId = element.getContentElement().getEntityId();
            // Same keep rule as the front path: the map is null, the id is missing, or it maps to
            // true. Example: with {a: false, b: true}, elements a, b, c leave b and c.
            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId)) {
                filteredElements.add(element);
                _filteredElements.add(element);
                if (element.isViewable()) {
                    _filteredViewableElements.add(element);
                }
            }
        }
        return filteredElements;
    }

    @Override
    public boolean isEmpty() {
        // Answers for the wrapped chunk, so this can be false while every element is filtered out.
        return _unfilteredChunk.isEmpty();
    }

    @Override
    public boolean isComplete() {
        return _unfilteredChunk.isComplete();
    }

    @Override
    public int totalSize() {
        filterChunk();

        int size;
        if (isComplete()) {
            // if the chunk is complete (no more pages to load) then we know
            // that the total possible can only be what we have in _filteredElements
            synchronized (_filteredElements) {
                size = _filteredElements.size();
            }
        } else {
            // if this chunk or list isn't complete we can only report the back-end
            // total size, not what our size is or could be
            size = _unfilteredChunk.totalSize();
        }

        return size;
    }

    @Override
    public int pageSize() {
        return _unfilteredChunk.pageSize();
    }

    @Override
    public int currentSize() {
        filterChunk();

        synchronized (_filteredElements) {
            return _filteredElements.size();
        }
    }

    @Override
    public int currentViewableSize() {
        filterChunk();

        synchronized (_filteredViewableElements) {
            return _filteredViewableElements.size();
        }
    }

    @Override
    public void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException {
        // Only forwards the request; pages the wrapped chunk then announces reach this object
        // through the handler.
        _unfilteredChunk.loadMore(key, option);
    }

    @Override
    public int getId() {
        return _unfilteredChunk.getId();
    }

    @Override
    public CollectionElement getViewableElement(int index) {
        filterChunk();

        // The index is into the filtered viewable list, not the wrapped chunk; an index outside it
        // throws IndexOutOfBoundsException.
        return _filteredViewableElements.get(index);
    }

    @Override
    public LinkedList<CollectionElement> getElements() {
        filterChunk();

        synchronized (_filteredElements) {
            // Returns a new list, so callers can iterate or change it without holding the lock.
            return new LinkedList<CollectionElement>(_filteredElements);
        }
    }

    @Override
    public List<CollectionElement> getElementsClone() {
        // make a copy always
        return getElements();
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
        filterChunk();

        synchronized (_filteredViewableElements) {
            return new LinkedList<CollectionElement>(_filteredViewableElements);
        }
    }

    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
        return _elementsAddedSignal;
    }

    @Override
    public String getPrevPage() {
        return _unfilteredChunk.getPrevPage();
    }

    @Override
    public String getNextPage() {
        return _unfilteredChunk.getNextPage();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _unfilteredChunk.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _unfilteredChunk.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _unfilteredChunk.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _unfilteredChunk.validateKey(key);
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + ":" + hashCode() + ", unfilteredChunk=" + _unfilteredChunk + "]";
    }

}
