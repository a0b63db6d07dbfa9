/*
 * Carries the outcome of one load-more step on a paged chunk: the chunk itself, any neighbouring
 * chunks merged into it, the elements added and the chosen load option. The constructor sets the
 * merge and element fields to null, meaning nothing merged or added until the caller fills them
 * in.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;

import java.util.List;

public class PagedChunkUpdater {

    public ISignalingPagedChunk thisChunk;
    public ISignalingPagedChunk nextChunkMerged;
    public ISignalingPagedChunk prevChunkMerged;

    public List<CollectionElement> elementsAdded;

    public ISignalingPagedChunk.LoadMoreOption loadOption;

    public PagedChunkUpdater(ISignalingPagedChunk currentChunk, ISignalingPagedChunk.LoadMoreOption loadOption){
        this.loadOption = loadOption;
        this.thisChunk = currentChunk;
        this.prevChunkMerged = null;
        this.nextChunkMerged = null;
        this.elementsAdded = null;
    }
}
