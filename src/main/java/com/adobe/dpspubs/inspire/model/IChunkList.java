/*
 * Declares a list of paged chunks with a leading chunk and signals for chunks added, merged and
 * removed. Updates and overlap merges are driven by a PagedChunkUpdater, and loadAt returns a
 * chunk for a target and may throw any Throwable.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.collectionview.controller.LoadAtTarget;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;

import java.util.List;

public interface IChunkList {

    ISignalingPagedChunk getLeadingChunk();

    List<ISignalingPagedChunk> getChunks();

    Signal<ISignalingPagedChunk> getChunkAddedSignal();
    Signal<PropertyChange<IChunkList>> getChunkMergedSignal();
    Signal<ISignalingPagedChunk> getChunkRemovedSignal();

    void handleUpdate(PagedChunkUpdater updater);
    void mergeChunkIfOverlapped(PagedChunkUpdater updater);

    ISignalingPagedChunk loadAt(LoadAtTarget target) throws Throwable;

}
