/*
 * Presents the chunks of a wrapped chunk list as FilteredPagedChunk wrappers built with a shared
 * visibility map, keeping them in a list plus two id-keyed maps that change together. The wrapper
 * set is filled lazily: the first call that needs it takes a one-time snapshot of the wrapped
 * list, and afterwards the wrapped list's added and removed signals keep it in step. Each signal
 * from the wrapped list is re-dispatched on this object's own signal, with the wrappers in place
 * of the original chunks. Loads and merges go to the wrapped list, and results are mapped back to
 * wrappers by chunk id.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.collectionview.controller.LoadAtTarget;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilteredCollectionChunks implements IChunkList
{

    public FilteredCollectionChunks(IChunkList chunks, Map<String, Boolean> visibilityMap, SignalFactory signalFactory)
    {
        _unfilteredList = chunks;
        _visibilityMap = visibilityMap;
        _signalFactory = signalFactory;
        _chunkMergedSignal = signalFactory.<PropertyChange<IChunkList>>createSignal();
        _chunkAddedSignal = signalFactory.createSignal();
        _chunkRemovedSignal = signalFactory.createSignal();
        // The handler fields are already set here, because field initialisers run before the
        // constructor body even though they appear later in the class.
        _unfilteredList.getChunkMergedSignal().add(_chunkMergedHandler);
        _unfilteredList.getChunkAddedSignal().add(_chunkAddedHandler);
        _unfilteredList.getChunkRemovedSignal().add(_chunkRemovedHandler);

    }

    /**
     * Wrappers keyed by chunk id; every lookup in this class goes through this map.
     */
    private Map<Integer, FilteredPagedChunk> _filteredChunkIdMap = new HashMap<Integer, FilteredPagedChunk>();
    /**
     * Original chunks by id, added and removed alongside the wrapper map.
     */
    private Map<Integer, ISignalingPagedChunk> _unfilteredChunkIdMap = new HashMap<Integer, ISignalingPagedChunk>();
    /**
     * Doubles as the monitor that guards all three collections and the filtered flag.
     */
    private ArrayList<ISignalingPagedChunk> _filteredChunks = new ArrayList<ISignalingPagedChunk>();
    /**
     * Becomes true once, when the snapshot of the wrapped list has been taken.
     */
    private boolean _hasFiltered = false;

    private void filterChunks()
    {
        synchronized(_filteredChunks)
        {
            if (!_hasFiltered)
            {
                // Set before the loop because addNewChunk calls back into filterChunks; the
                // monitor is reentrant, so the nested call sees true and returns instead of
                // recursing without end.
                _hasFiltered = true;
                List<ISignalingPagedChunk> chunkList = _unfilteredList.getChunks();
                for (final ISignalingPagedChunk chunk : chunkList)
                {
                    addNewChunk(chunk);
                }
            }
        }
    }

    private ISignalingPagedChunk addNewChunk(final ISignalingPagedChunk chunk)
    {
        synchronized(_filteredChunks)
        {
            // Takes the snapshot first, so a chunk that arrives by signal before any read is not
            // wrapped again by a later snapshot.
            filterChunks();
            ISignalingPagedChunk ret;
            // A chunk whose id is already known is not wrapped twice; a warning is logged and the
            // existing wrapper is returned, so callers still get a wrapper back.
            if (!_filteredChunkIdMap.containsKey(chunk.getId()))
            {
                final FilteredPagedChunk newChunk = new FilteredPagedChunk(chunk, _visibilityMap, _signalFactory);
                ret = newChunk;
                _filteredChunks.add(ret);
                _filteredChunkIdMap.put(newChunk.getId(), (FilteredPagedChunk)ret);
                _unfilteredChunkIdMap.put(chunk.getId(), chunk);
                
            }
            else
            {
                DpsLog.w(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to re-add a chunk in a FilteredCollection: %d", chunk.getId());
                ret =  _filteredChunkIdMap.get(chunk.getId());
            }
            return ret;
        }
        
 
    }
    
    /**
     * Returns the removed wrapper, or null after an error log when the id is unknown.
     */
    private ISignalingPagedChunk removeChunk(final ISignalingPagedChunk chunk)
    {
        synchronized(_filteredChunks)
        {
            filterChunks();
            ISignalingPagedChunk ret;
            if (_filteredChunkIdMap.containsKey(chunk.getId()))
            {
                final FilteredPagedChunk newChunk = _filteredChunkIdMap.get(chunk.getId());
                ret = newChunk;
                _filteredChunks.remove(newChunk);
                _filteredChunkIdMap.remove(chunk.getId());
                _unfilteredChunkIdMap.remove(chunk.getId());
            }
            else
            {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to remove a non-existent chunk in a FilteredCollection: %d", chunk.getId());
                ret = null;
            }
            return ret;
        }        
    }

    /**
     * Returns the live list, so callers must hold the _filteredChunks monitor while they use it.
     */
    private ArrayList<ISignalingPagedChunk> getChunksInternal()
    {
        filterChunks();
        return _filteredChunks;
    }

    @Override
    public List<ISignalingPagedChunk> getChunks()
    {
        // Copies the list so callers cannot change it. The copy is taken under the lock, after
        // the initial filtering.
        synchronized(_filteredChunks)
        {
            return new ArrayList<ISignalingPagedChunk>(getChunksInternal());
        }
    }

    /**
     * Returns the first wrapper in list order that has no previous page, or null when the list is
     * empty or every chunk has one.
     */
    @Override
    public ISignalingPagedChunk getLeadingChunk()
    {
        synchronized(_filteredChunks)
        {
            for(ISignalingPagedChunk chunk: getChunksInternal())
            {
                if (chunk.getPrevPage() != null)
                    continue;
    
                return chunk;
            }
            return null;
        }
    }

    /**
     * The load itself runs on the wrapped list, and any exception it throws propagates; the loaded
     * chunk is then mapped to its wrapper by id, giving null with an error log when none exists.
     */
    @Override
    public ISignalingPagedChunk loadAt(final LoadAtTarget loadAtTarget) throws Throwable
    {
        final ISignalingPagedChunk chunk = _unfilteredList.loadAt(loadAtTarget);
        filterChunks();
        ISignalingPagedChunk ret;
        if (_filteredChunkIdMap.containsKey(chunk.getId()))
        {
            ret  = _filteredChunkIdMap.get(chunk.getId());
        }
        else
        {
            DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
            ret = null;
        }
        return ret;
    }

    @Override
    public void mergeChunkIfOverlapped(final PagedChunkUpdater chunkUpdater)
    {
        final ISignalingPagedChunk chunk = chunkUpdater.thisChunk;
        try
        {
            // Only chunks this list has wrapped are merged; unknown ids are logged and ignored.
            if (!_filteredChunkIdMap.containsKey(chunk.getId()))
            {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());                
            }
            else
            {
                // Reloads the stored chunk by its id turned into a string key (id 42 becomes "42")
                // and hands it to the wrapped list in a fresh updater that keeps the caller's load
                // option. A database failure is logged and swallowed.
                final PagedChunk unfilteredChunk = PagedChunk.getDao().queryForId(chunk.getId() + "");
                PagedChunkUpdater unfilteredChunkUpdater = new PagedChunkUpdater(unfilteredChunk, chunkUpdater.loadOption);
                _unfilteredList.mergeChunkIfOverlapped(unfilteredChunkUpdater);
            }
        }
        catch(SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Could not find unfiltered version of PagedChunk");
        }
    }

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal()
    {
        return _chunkMergedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal()
    {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal()
    {
        return _chunkRemovedSignal;
    }

    @Override
    public void handleUpdate(PagedChunkUpdater updater)
    {
        DpsLog.e(DpsLogCategory.CHUNKS, "FilteredCollectionChunks.handleUpdate is called but not implemented");
    }
    
    private Signal.Handler<ISignalingPagedChunk> _chunkAddedHandler = new Signal.Handler<ISignalingPagedChunk>() 
	{
        @Override
        public void onDispatch(final ISignalingPagedChunk data)
        {
            // Ids already present, for instance from the snapshot, are not announced a second
            // time.
            if (!_filteredChunkIdMap.containsKey(data.getId()))
                _chunkAddedSignal.dispatch(addNewChunk(data));
        }
    };
    private Signal.Handler<ISignalingPagedChunk> _chunkRemovedHandler = new Signal.Handler<ISignalingPagedChunk>() 
   	{
        @Override
        public void onDispatch(final ISignalingPagedChunk data)
        {
            // Only known ids are removed, so the dispatched value is the wrapper that was just
            // taken out.
            if (_filteredChunkIdMap.containsKey(data.getId()))
                _chunkRemovedSignal.dispatch(removeChunk(data));
        }
    };
    
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>()
	{
		@Override
		public void onDispatch(final PropertyChange<IChunkList> data)
		{
			// The event's old and new values are chunks of the wrapped list; each is swapped for
			// its wrapper, which is null with an error log if it is not known here, and the event
			// is re-sent with this list as its source.
			final ISignalingPagedChunk removedChunk = (ISignalingPagedChunk) data.getOldValue();
			final ISignalingPagedChunk updatedChunk = (ISignalingPagedChunk) data.getNewValue();
			final FilteredPagedChunk oldValue = getChunk(removedChunk);
			final FilteredPagedChunk newValue = getChunk(updatedChunk);
			_chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(
					FilteredCollectionChunks.this, "chunkMerge",
					oldValue, newValue, FilteredCollectionChunks.this));
		}
	};
    
    private final IChunkList _unfilteredList;
    private final Map<String, Boolean> _visibilityMap;
    private final SignalFactory _signalFactory;
    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;
    
    /**
     * Id lookup used by the merge handler; logs an error and returns null for unknown ids.
     */
    private FilteredPagedChunk getChunk(ISignalingPagedChunk chunk){
        final FilteredPagedChunk oldValue;
        if (_filteredChunkIdMap.containsKey(chunk.getId()))
        {
            oldValue = _filteredChunkIdMap.get(chunk.getId());
        }
        else
        {
            DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
            oldValue = null;
        }
		return oldValue;
    }

}
