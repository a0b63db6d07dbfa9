package com.adobe.dpspubs.inspire.signal.collection;

import com.adobe.dpspubs.inspire.model.ChunkElementsAddedData;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.OperationOwner;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.ModificationKey;

import java.util.LinkedList;
import java.util.List;

/**
 * Interface does some basic paging and attaches to elements added to the chunk.
 */
public interface ISignalingPagedChunk extends OperationOwner {
    /**
     * INIT is the first load; PREV and NEXT page backward or forward from the elements already
     * loaded.
     */
    enum LoadMoreOption {
        INIT, PREV, NEXT
    }

    /**
     * @return unique ID for this chunk
     */
    int getId();

    /**
     * Indicates that no more data is available.
     * @return
     */
    boolean isComplete();

    /**
     * Attempts to load more elements, in the direction given by the option.
     */
    void loadMore(ModificationKey key, LoadMoreOption options) throws DistributionException;

    /**
     * Returns the internal list, so changes to it change the chunk; use getElementsClone for a
     * copy.
     */
    LinkedList<CollectionElement> getElements();
    LinkedList<CollectionElement> getViewableElements();

    /**
     * A copy of the elements, safe to walk while the chunk changes.
     */
    List<CollectionElement> getElementsClone();

    /**
     * returns the size of the page (count for all viewable elements)
     * @return
     */
    int pageSize();

    /**
     * returns the totalCount for entries (not viewable)
     * @return
     */
    int totalSize();

    /**
     * current number of viewable items
     * @return
     */
    int currentViewableSize();

    /**
     * current number items loaded
     * @return
     */
    int currentSize();

    /**
     * Token or address of the following page; its meaning is set by the implementation.
     */
    String getNextPage();

    String getPrevPage();

    /** indicates that elements were added to the chunk */
    Signal<ChunkElementsAddedData> getElementsAddedSignal();

    /**
     * True when no elements are loaded.
     */
    boolean isEmpty();

    /**
     * Location indexes the viewable elements, not all loaded elements.
     */
    CollectionElement getViewableElement(int location);
}
