/*
 * Keeps the ordered list of paged chunks that hold one collection's loaded elements. It loads them
 * lazily from the database, fetches new ones over HTTP or from the local cache, and merges
 * neighbours whose sort values overlap. New chunks enter through createPagedChunk or loadAt, and
 * both end in addChunkSorted, which orders the list by each chunk's first sort value and fires the
 * added signal. mergeChunkIfOverlapped finds a chunk's neighbours, stitches an overlapping one
 * into it and records the absorbed chunk in the PagedChunkUpdater. handleUpdate then signals the
 * merge, drops the absorbed chunk from the list and deletes it from the database. List changes are
 * made under _chunksLock, and only the collection id survives serialization.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.collectionview.controller.LoadAt;
import com.adobe.dpspubs.inspire.collectionview.controller.LoadAtTarget;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.enums.EntityType;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ElementsDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.ExceptionUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Implements IChunkList over a LinkedList of chunks. The private writeObject, readObject and
 * readResolve replace default serialization, so only the collection id is written.
 */
public class CollectionChunks implements IChunkList, Serializable {

	private static final long serialVersionUID = 1L;

    /**
     * Static, unlike the other injected fields, because the signal field initializers below call
     * it while an instance is being built. It must be injected before any instance is constructed,
     * or those initializers fail with a NullPointerException.
     */
    @Inject
    static SignalFactory _signalFactory;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    CollectionDependencyHelper _helper;
    @Inject
    EntityDeliveryServiceParser _entityParser;
    @Inject
    SettingsService _settingsService;
    @Inject
    HttpUtils _httpUtils;
    @Inject 
    DatabaseUtils _databaseUtils;
    @Inject
    ExceptionUtils _exceptionUtils;
    
	/**
	 * The one piece of state written by writeObject; getCollection uses it to reload the
	 * collection by primary key.
	 */
	private String  _collectionId = null;

    // DO NOT access directly, get lazily via CollectionChunks.getCollection()
    // This field is persisted through collectionId
	private Collection _collection = null;

	/**
	 * Chunks ordered by the sort value of each chunk's first element. The list is filled from the
	 * database on first access and changed only while _chunksLock is held.
	 */
	private final LinkedList<ISignalingPagedChunk> _chunks = new LinkedList<ISignalingPagedChunk>();
	/**
	 * Guards _chunks and the load flag. getChunksInternal takes it before PagedChunk.DATABASE_LOCK
	 * and, through getCollection, before Collection.DATABASE_LOCK, so code that takes these locks
	 * together keeps that order.
	 */
	private final Object _chunksLock = new Object();

	/**
	 * Set to true by the first getChunksInternal call, before the query runs. The database is
	 * therefore queried at most once per instance, even when that query fails.
	 */
	private final AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);

	/**
	 * Fired from handleUpdate with the absorbed chunk as the old value and the surviving chunk as
	 * the new value.
	 */
	private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal = _signalFactory.createSignal();
    /**
     * Fired by addChunkSorted; removals are reported on the signal below by removeChunk.
     */
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal = _signalFactory.createSignal();

    /**
     * Requires a non-null collection, since its id is read at once.
     */
    public CollectionChunks(Collection collection) {
    	// only collectionId is serialized; _collection is reloaded lazily after deserialization
    	_collection = collection;
		_collectionId = collection.getId();
    }

	/**
	 * create, store, and sort internal chunks
	 */
    public PagedChunk createPagedChunk(ElementsDescriptor desc) {
    	// The factory builds the chunk with this list as its owner. addChunkSorted then places it
    	// by first sort value and fires the added signal, so callers get back a chunk that is
    	// already listed.
    	PagedChunk chunk = _entityFactory.createSignalingChunk(this, desc);
    	addChunkSorted(chunk);
    	return chunk;
    }

	/**
	 * create, store, and sort internal chunks
	 */
    public PagedChunk createPagedChunk(List<CollectionElement> elements) {
    	// Same path as the descriptor overload, but the chunk is built from elements the caller
    	// already has.
    	PagedChunk chunk = _entityFactory.createSignalingChunk(this, elements);
    	addChunkSorted(chunk);
    	return chunk;
    }

    /**
     * Returns the live internal list rather than a copy, loading it from the database on the first
     * call.
     */
    private LinkedList<ISignalingPagedChunk> getChunksInternal() {
        synchronized (_chunksLock) {
            // getAndSet returns the old value, so only the first caller under the lock runs the
            // query.
            if (!_hasLoadedChunks.getAndSet(true)) {
                Collection collection = getCollection();
                synchronized(PagedChunk.DATABASE_LOCK) {
                    try {
                        // Loads every persisted chunk whose collectionId matches this collection,
                        // ordered by id. Each chunk is then reinserted through addChunkSorted, so
                        // the list ends up ordered by sort value rather than by id, and each
                        // insert fires the added signal while this method still holds _chunksLock.
                        List<PagedChunk> chunks = PagedChunk.getDao().queryBuilder().orderBy("id", true).where().eq("collectionId", collection).query();
                        if (chunks != null) {
                            for(PagedChunk chunk : chunks) {
                                addChunkSorted(chunk, _chunks);
                            }
                        }
                    } catch (SQLException e) {
                        // On failure the list keeps whatever was added before the error. Because
                        // the flag is already set, no later call retries.
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: %s", _collectionId);
                    }
                }
            }
        }
		return _chunks;
    }

	@Override
    public List<ISignalingPagedChunk> getChunks() {
		LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        // Returns a snapshot, so callers can iterate over or change their copy without touching
        // the internal list.
        return new ArrayList<ISignalingPagedChunk>(chunks);
    }

	@Override
	public ISignalingPagedChunk getLeadingChunk() {
		synchronized (_chunksLock) {
			// Re-entering _chunksLock inside getChunksInternal is allowed because Java monitors
			// are reentrant.
			Iterator<ISignalingPagedChunk> iterator = getChunksInternal().iterator();
			while (iterator.hasNext()) {
				ISignalingPagedChunk chunk = iterator.next();
				// A chunk with no previous-page link starts the collection. The first such chunk
				// in sorted order is returned, or null when none has been loaded from the start.
				if (chunk.getPrevPage() == null) {
					return chunk;
				}
			}
			return null;
		}
	}

    public Collection getCollection() {
        // Loads the collection by id on first use, under Collection.DATABASE_LOCK. The second null
        // check stops two threads that both passed the first check from querying twice.
        if (_collection == null) {
            synchronized(Collection.DATABASE_LOCK) {
                if (_collection == null) {
                    try {
                        _collection = Collection.getDao().queryForId(_collectionId);
                    } catch (SQLException e) {
                        // On failure _collection stays null, so this call returns null and a later
                        // call tries the query again.
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection: %s", _collectionId);
                    }
                }
            }
        }
        return _collection;
    }

    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable {
        // The target's type picks one of three load strategies; a type that none of the branches
        // handles returns null.
        ISignalingPagedChunk chunk = null;
        if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAtTarget.type) {
            // FindElement first reuses a loaded chunk that already holds an element of the
            // target's kind and name, which avoids a network call.
            chunk = findChunk(loadAtTarget.target);
            if (chunk == null) {
                // create pagedChunk in database for targetElement
                String findElementTemplate = getCollection().getFindElementHref();
                // Without a findElementHref template there is no URL to request, so the target
                // cannot be located remotely.
                if (findElementTemplate == null) {
                    throw new IllegalArgumentException("findElementHref is not provided in Collection " + _collectionId);
                }
                // Fills the template's entityType and entityName placeholders from the target's
                // type name and name.
                Map<String, String> vars = new HashMap<>();
                vars.put("entityType", loadAtTarget.target.type.name);
                vars.put("entityName", loadAtTarget.target.name);
                String findElementPath = _httpUtils.expandTemplates(findElementTemplate, vars);
                // A null descriptor leaves chunk null, and that null is returned.
                ElementsDescriptor elementsDescriptor = loadAt(findElementPath);
                if (elementsDescriptor != null) {
                    chunk = createPagedChunk(elementsDescriptor);
                }
            }
        } else if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtTarget.type) {
            // GetEntity fetches only the target entity, using the current segment name in the
            // href, and wraps it in a one-element chunk.
            EntityType type = EntityType.parse(loadAtTarget.target.type.name);
            String entityPath = _httpUtils.createGetEntityHref(type, loadAtTarget.target.name, _settingsService.getSegmentName());
            EntityDescriptor entityDescriptor = getEntity(entityPath, loadAtTarget);
            if (entityDescriptor != null) {
                chunk = createPagedChunk(entityDescriptor);
            }
        } else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtTarget.type) {
            // The cache path throws NOT_FOUND when no stored content matches, instead of returning
            // null.
            chunk = loadFromLocalCache(loadAtTarget);
        }
        return chunk;
    }

    /**
     * Performs a blocking GET for one page of elements and parses the response into an
     * ElementsDescriptor.
     */
    private ElementsDescriptor loadAt(String elementPath) throws DistributionException {
        ElementsDescriptor elementsDescriptor = null;
        InputStream inputStream = null;

        Request request = null;
        try {
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via FindElement around element \"%s\"", elementPath);
            // The settings service turns the relative path into a full delivery URL.
            Request.Builder builder = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(elementPath));
            // builder is typed as Request.Builder, so for any non-null builder the instanceof test
            // holds and the New Relic wrapper builds the request. The same applies to the client
            // two lines below.
            request = !(builder instanceof Request.Builder) ? builder.build() : OkHttp2Instrumentation.build(builder);
            OkHttpClient httpClient = _httpUtils.getHttpClient();
            Call call = !(httpClient instanceof OkHttpClient) ? httpClient.newCall(request) : OkHttp2Instrumentation.newCall(httpClient, request);
            // execute blocks the calling thread until the response arrives.
            Response response = call.execute();
            ResponseBody body = response.body();
            try {
                String reason = "Http request failed";
                // Only a 2xx response is parsed. A 404 maps to NOT_FOUND and any other status to
                // BAD_RESPONSE, each carrying the URL and the status code.
                if (response.isSuccessful()) {
                    inputStream = body.byteStream();
                    elementsDescriptor = _entityParser.parseElements(inputStream);
                } else if (response.code() == 404) {
                    throw new DistributionException(ViewerExceptionCode.NOT_FOUND, reason, new IOException(), request != null ? request.url() : null, response.code());
                } else {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, reason, new IOException(), request != null ? request.url() : null, response.code());
                }
            } finally {
                // The body is closed in every outcome, including parse and status failures. A
                // failure while closing is ignored so it cannot replace the result or the
                // exception already in flight.
                if (body != null) {
                    try {
                        body.close();
                    } catch (IOException ignored) {
                        // nothing to do...
                    }
                }
            }
        } catch (IOException e) {
            // Network failures are translated by ExceptionUtils into the exception type this
            // method declares.
            throw _exceptionUtils.convertIOException(e);
        } catch (EntityDeliveryServiceParserException e) {
            // Parse errors carry -1 as the status because the HTTP exchange itself succeeded.
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, request.url(), -1);
        }
        return elementsDescriptor;
    }

    /** adjust chunks */
	@Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdater) {
        // loadOption tells which side to check: PREV checks only the preceding neighbour, NEXT
        // only the following one, and INIT both.
        ISignalingPagedChunk.LoadMoreOption loadOption = chunkUpdater.loadOption;
        ISignalingPagedChunk chunk = chunkUpdater.thisChunk;
        ISignalingPagedChunk prevChunk = null;
        ISignalingPagedChunk currChunk = null;
        ISignalingPagedChunk nextChunk = null;

        synchronized (_chunksLock) {
            ListIterator<ISignalingPagedChunk> it;
            boolean inList = false;
            // Finds chunk and records the chunks on either side of it. If chunk is absent,
            // prevChunk and currChunk end on the last two entries and nextChunk stays null.
            for (it = _chunks.listIterator(); it.hasNext();) {
                prevChunk = currChunk;
                currChunk = it.next();
                if (currChunk == chunk) {
                    inList = true;
                    if (it.hasNext()) {
                        nextChunk = it.next();
                    }
                    break;
                }
            }
            // work on existing chunk or newly inserted chunk
            if (ISignalingPagedChunk.LoadMoreOption.INIT == loadOption) {
                if (inList) {
                    // A re-initialised chunk may have a new first sort value. It is removed,
                    // reinserted in order (firing the added signal again) and its neighbours are
                    // looked up again.
                    _chunks.remove(chunk);
                    addChunkSorted(chunk);
                    // find the nextChunk to work with
                    currChunk = null;
                    for (it = _chunks.listIterator(); it.hasNext();) {
                        prevChunk = currChunk;
                        currChunk = it.next();
                        if (currChunk == chunk) {
                            if (it.hasNext()) {
                                nextChunk = it.next();
                            } else {
                                // Reset because the first pass may have found a different
                                // following neighbour.
                                nextChunk = null;
                            }
                            break;
                        }
                    }
                } else {
                    // find the first chunk whose first element sorts after the new chunk's first element
                    String firstSortValueInNewChunk = chunk.getElements().getFirst().getSortValue();
                    currChunk = null;
                    for (it = _chunks.listIterator(); it.hasNext();) {
                        prevChunk = currChunk;
                        currChunk = it.next();
                        String firstSortValueInCurrentChunk = currChunk.getElements().getFirst().getSortValue();
                        // String compareTo is lexicographic. With existing first values "a" and
                        // "d" and a new chunk starting at "b", the loop stops on "d": it becomes
                        // nextChunk, and "a" becomes prevChunk.
                        if (firstSortValueInCurrentChunk.compareTo(firstSortValueInNewChunk) > 0) {
                            nextChunk = currChunk;
                            break;
                        }
                    }
                    // When no later chunk is found, the last chunk becomes the preceding
                    // neighbour, or null when the list is empty.
                    if (nextChunk == null) {
                        prevChunk = currChunk;
                    }
                }
            }
            // check whether previousChunk needs to be merged
            if(prevChunk != null && (ISignalingPagedChunk.LoadMoreOption.PREV == loadOption || ISignalingPagedChunk.LoadMoreOption.INIT == loadOption)) {
                    // Overlap means the neighbour's last value is at or past this chunk's first. A
                    // neighbour ending at "c" overlaps a chunk starting at "c"; one ending at "b"
                    // does not.
                    String lastSortValueInPrevChunk = prevChunk.getElements().getLast().getSortValue();
                    String firstSortValueInCurrentChunk = chunk.getElements().getFirst().getSortValue();
                    // check whether there is overlap between previous and current chunks
                    if (lastSortValueInPrevChunk != null && lastSortValueInPrevChunk.compareTo(firstSortValueInCurrentChunk) >= 0) {
                        // The current chunk absorbs the preceding neighbour. The neighbour is
                        // recorded in chunkUpdater.prevChunkMerged only if an exact stitch element
                        // is found.
                        mergePreviousChunkIntoNextChunk((PagedChunk) prevChunk, (PagedChunk) chunk, chunkUpdater);
                    }
                }
            // check whether nextChunk needs to be merged
            if (nextChunk != null && (ISignalingPagedChunk.LoadMoreOption.NEXT == loadOption || ISignalingPagedChunk.LoadMoreOption.INIT == loadOption)) {
                String firstSortValueInNextChunk = nextChunk.getElements().getFirst().getSortValue();
                String lastSortValueInCurrentChunk = chunk.getElements().getLast().getSortValue();
                // check whether there is overlap between current chunk and next chunk
                if (firstSortValueInNextChunk != null && firstSortValueInNextChunk.compareTo(lastSortValueInCurrentChunk) <= 0) {
                    mergeNextChunkIntoPreviousChunk((PagedChunk) nextChunk, (PagedChunk) chunk, chunkUpdater);
                }
            }
        }
    }

    @Override // handle pagedChunk update emitted from mergeChunkIfOverlapped
    public void handleUpdate(PagedChunkUpdater updater) {
        // For INIT the chunk is inserted in sorted order; addChunkSorted ignores it when it is
        // already in the list.
        if (ISignalingPagedChunk.LoadMoreOption.INIT == updater.loadOption) {
    		addChunkSorted(updater.thisChunk);
        }
        if (updater.prevChunkMerged != null) {
            // The merge signal goes out before the absorbed chunk is removed, so listeners see
            // both chunks while both are still listed. removeChunk then fires the removed signal.
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", updater.prevChunkMerged, updater.thisChunk, this));
        	removeChunk(updater.prevChunkMerged);
            // The database row is deleted after the chunk leaves the in-memory list. A failure
            // here is only logged, and the chunk stays out of the list.
            try {
                ((PagedChunk) updater.prevChunkMerged).unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", updater.prevChunkMerged.getId());
            }
        }
        // Same sequence for a following neighbour. An INIT update can set both fields, in which
        // case both neighbours are discarded.
        if (updater.nextChunkMerged != null) {
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", updater.nextChunkMerged, updater.thisChunk, this));
        	removeChunk(updater.nextChunkMerged);
            try {
                ((PagedChunk) updater.nextChunkMerged).unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", updater.nextChunkMerged.getId());
            }
        }
    }

    /**
     * Stitch an existing paged chunk (previous chunk) onto the front of the next chunk. The previous chunk's final element
     * is matched in the next chunk's elements. If a match is found then all elements up to and including the match point
     * in the next chunk's list are deleted and all the previous chunk's elements are spliced into the next chunk's list at
     * the left. After the deletion and splicing the index of all the elements is recalculated and the next chunk inherits
     * the previous chunk's prevPage link.
     *
     * @param previousChunk
     * @param nextChunk
     * @param status
     */
    private void mergePreviousChunkIntoNextChunk(PagedChunk previousChunk, PagedChunk nextChunk, PagedChunkUpdater status) {
        DpsLog.d(DpsLogCategory.CHUNKS, "mergePreviousChunkIntoNextChunk - previousChunk:%s, nextChunk:%s", previousChunk, nextChunk);
        synchronized (_chunksLock) {
            boolean stitchElementFound = false;
            // The stitch point is the element in this chunk whose sort value exactly equals the
            // neighbour's last one. A value that overlaps without an exact match leaves both
            // chunks untouched and the updater unset.
            String sortValueToMatch = previousChunk.getElements().getLast().getSortValue();
            LinkedList<CollectionElement> nextElementList = nextChunk.getElements();
            ListIterator<CollectionElement> nextElementsIt = nextElementList.listIterator();

            while (nextElementsIt.hasNext()) {
                CollectionElement element = nextElementsIt.next();
                if (element.getSortValue().compareTo(sortValueToMatch) == 0) {
                    stitchElementFound = true;
                    break;
                }

            }
            if (!stitchElementFound) {
                return;
            }

            List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
            // The iterator sits just after the match, so walking backwards removes the match and
            // everything before it. Example: previous [a,b,c], next [b,c,d,e]; c and b are
            // removed, leaving [d,e].
            while (nextElementsIt.hasPrevious()) {
                CollectionElement element = nextElementsIt.previous();
                overlappedElementList.add(element);
                nextElementsIt.remove();
            }
            // The removed duplicates are deleted from the database, since the neighbour's copies
            // replace them.
            _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

            // Splice the previous pages elements into the left of the next elements list and re-generate sort position
            LinkedList<CollectionElement> previousElementList = previousChunk.getElements();
            // Walking the neighbour's list from its end and adding each element to the front keeps
            // their order: adding c, then b, then a gives [a,b,c,d,e].
            Iterator<CollectionElement> prevElementsIt = previousElementList.descendingIterator();
            while (prevElementsIt.hasNext()) {
                CollectionElement element = prevElementsIt.next();
                nextElementList.addFirst(element);
            }
            int index = 0;
            // Every element is renumbered from 0 and reassigned to the surviving chunk, so indexes
            // stay contiguous after the splice.
            for (CollectionElement element : nextElementList) {
                element.setChunkId(nextChunk.getId());
                element.setIndex(index);
                index++;
            }
            nextChunk.updateViewableElementsList();
            // next chunk left inherit left chunk's page-link
            nextChunk.setPrevPage(previousChunk.getPrevPage());
            // left chunk will be removed so we flag it with 'deprecated' pageLinks
            previousChunk.setPrevPage("deprecated");
            previousChunk.setNextPage("deprecated");
            // All merged elements, including the ones taken from the neighbour, are written back
            // with their new chunk id and index.
            _databaseUtils.persistCollectionElementsInBatch(nextElementList);
        }
        // Set outside the lock and only after a completed merge; handleUpdate reads it to discard
        // the absorbed chunk.
        status.prevChunkMerged = previousChunk;
    }

    /**
     * Stitch the next chunk onto the end of the previous chunk. The next chunk's first element is matched in the previous
     * chunk's elements. If a match is found then all elements from the match point on are deleted from the previous chunk
     * and all the next chunk's elements are appended to it.
     *
     * @param nextChunk
     * @param previousChunk
     * @param status
     */
    private void mergeNextChunkIntoPreviousChunk(PagedChunk nextChunk, PagedChunk previousChunk, PagedChunkUpdater status) {
        DpsLog.d(DpsLogCategory.CHUNKS, "mergeNextChunkIntoPreviousChunk - nextChunk:%s, previousChunk:%s", nextChunk, previousChunk);
        synchronized (_chunksLock) {
            boolean stitchElementFound = false;
            // Looks for the neighbour's first sort value within this chunk; without an exact match
            // the method returns and nothing is recorded.
            String sortValueToMatch = nextChunk.getElements().getFirst().getSortValue();
            LinkedList<CollectionElement> prevElementList = previousChunk.getElements();
            ListIterator<CollectionElement> prevElementsIt = prevElementList.listIterator();

            while (prevElementsIt.hasNext()) {
                CollectionElement element = prevElementsIt.next();
                if (element.getSortValue().compareTo(sortValueToMatch) == 0) {
                    stitchElementFound = true;
                    break;
                }
            }
            if (!stitchElementFound) {
                return;
            }

            List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
            prevElementsIt.previous(); // step back one so the stitch element is removed as well
            // Removes the match and every element after it. Example: previous [a,b,c,d], next
            // [c,d,e]; c and d are removed, leaving [a,b], then c, d and e are appended to give
            // [a,b,c,d,e].
            while (prevElementsIt.hasNext()) {
                CollectionElement element = prevElementsIt.next();
                overlappedElementList.add(element);
                prevElementsIt.remove();
            }
            // Deleted from the database because the neighbour's copies of these elements take
            // their place.
            _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

            // Append the next chunk's elements to the right of the previous elements list and re-generate sort position
            LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
            Iterator<CollectionElement> nextElementsIt = nextElementsList.iterator();
            while (nextElementsIt.hasNext()) {
                CollectionElement element = nextElementsIt.next();
                prevElementList.addLast(element);
            }
            int index = 0;
            // Renumbers the joined list from 0 under the surviving chunk's id before it is
            // persisted.
            for (CollectionElement element : prevElementList) {
                element.setChunkId(previousChunk.getId());
                element.setIndex(index);
                index++;
            }
            previousChunk.updateViewableElementsList();
            // previous chunk inherit nextPage from the right-hand (obsolete) chunk
            previousChunk.setNextPage(nextChunk.getNextPage());
            // next chunk will be removed so we flag it with 'deprecated' pageLinks
            nextChunk.setPrevPage("deprecated");
            nextChunk.setNextPage("deprecated");
            _databaseUtils.persistCollectionElementsInBatch(prevElementList);
        }
        // Recorded only after a completed merge, for handleUpdate to remove and unpersist the
        // absorbed chunk.
        status.nextChunkMerged = nextChunk;
    }

    private void removeChunk(ISignalingPagedChunk chunk) {
        synchronized (_chunksLock) {
            _chunks.remove(chunk);
        }
        // Dispatched after this method releases the lock, so listeners called from here do not run
        // while it holds _chunksLock.
        _chunkRemovedSignal.dispatch(chunk);
    }

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
        return _chunkMergedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
        return _chunkRemovedSignal;
    }

    /**
	 * Serialization
	 * @param out
	 * @throws IOException
	 */
    private void writeObject(ObjectOutputStream out) throws IOException {
    	// Writes the version as a long ahead of the id; readObject must read the same two values
    	// in the same order.
    	out.writeLong(serialVersionUID);
        out.writeObject(_collectionId);
    }

	/**
	 * Deserialization
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	// The stored version is read and discarded, not checked.
    	in.readLong();
        // Field initializers and the constructor of this class do not run during deserialization,
        // so the list, lock and signals of this copy are null. Only _collectionId is set, and
        // readResolve replaces this copy with another object.
        _collectionId = (String) in.readObject();
        // _collection will be lazily initialized via getCollection()
    }

    /**
     * Only the collection id is read back, so the collection's own chunk list stands in for the
     * deserialized copy.
     */
    private Object readResolve() throws ObjectStreamException {
        // getCollection loads the collection by the restored id. If that lookup fails it returns
        // null, and this call throws a NullPointerException.
        return getCollection().getChunks();
    }

	private void addChunkSorted(ISignalingPagedChunk newChunk) {
		// Triggers the lazy database load first, so the new chunk is placed among every persisted
		// chunk.
		addChunkSorted(newChunk, getChunksInternal());
	}

	private void addChunkSorted(ISignalingPagedChunk newChunk, LinkedList<ISignalingPagedChunk> chunks) {
		synchronized (_chunksLock) {
			// A chunk that is already listed returns at once, without firing the added signal.
			if (chunks.contains(newChunk)) {
				return;
			}
			if (chunks.isEmpty()) {
				DpsLog.d(DpsLogCategory.CHUNKS, "Internal chunks are empty. Adding chunk %s", newChunk);
				chunks.add(newChunk);
			} else {
                // i counts the chunks whose first value sorts before the new one and becomes the
                // insertion index.
                int i = 0;
                boolean added = false;

                LinkedList<CollectionElement> newChunkElements = newChunk.getElements();
                // A new chunk with no elements skips the scan, so i stays 0 and the chunk is
                // inserted at the front.
                if (!newChunkElements.isEmpty()) {
                    String newSortValue = newChunkElements.getFirst().getSortValue();
                    for (ISignalingPagedChunk chunk : chunks) {

                        LinkedList<CollectionElement> elements = chunk.getElements();
                        // Chunks without elements are passed over and do not advance i.
                        if (!elements.isEmpty()) {
                            String currentSortValue = elements.getFirst().getSortValue();
                            // With first values "a" and "c" and a new chunk starting at "b": "a"
                            // sorts lower, so i becomes 1; then "c" sorts higher, and the chunk is
                            // inserted at index 1.
                            int val = currentSortValue.compareTo(newSortValue);
                            if (val > 0) {
                                DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk at chunk index %d. %s", i, newChunk);
                                chunks.add(i, newChunk);
                                added = true;
                                break;
                            } else if (val < 0) {
                                i++;
                            } else if (val == 0) {
                                // The same first value and the same size are taken to mean this
                                // chunk is already present, so nothing is inserted. The same first
                                // value with a different size keeps scanning without advancing i.
                                if (newChunk.getElements().size() == chunk.getElements().size()) {
                                    DpsLog.w(DpsLogCategory.CHUNKS, "Chunk is already added. %s", newChunk);
                                    added = true;
                                    break;
                                }
                            }
                        }
                    }
                }
				// Reached when no listed chunk sorts higher; the chunk goes in at i, after every
				// chunk counted as lower.
				if (!added) {
					DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk to the end of the chunk list. %s", newChunk);
					chunks.add(i, newChunk);
				}
			}
		}
		// Outside this method's lock, but callers that already hold _chunksLock, such as
		// getChunksInternal and mergeChunkIfOverlapped, notify listeners with it still held.
		_chunkAddedSignal.dispatch(newChunk);
	}

    /**
     * return a chunk containing element identified by target
     */
    private ISignalingPagedChunk findChunk(LoadAt.Target target) {
    	// Scans every element of every chunk under the lock. An article target matches only
    	// Article content and a view target only Collection content, by exact name, and the first
    	// matching chunk in sorted order is returned.
    	synchronized(_chunksLock) {
    	    for (ISignalingPagedChunk chunk : getChunksInternal()) {
                for (CollectionElement element : chunk.getElements()) {
                    ContentElement<?> content = element.getContentElement();
                    if ((target.type == LoadAt.TargetType.ARTICLE && content instanceof Article) || (target.type == LoadAt.TargetType.VIEW && content instanceof Collection)) {
                        if (content.getName() != null && content.getName().equals(target.name)) {
                            return chunk;
                        }
                    }
                }
            }
    	}
        return null;
    }

    private EntityDescriptor getEntity(String entityPath, LoadAtTarget entityTarget) throws Throwable {
        EntityDescriptor entityDescriptor = null;
        InputStream inputStream = null;

        Request request = null;
        try {
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via GetEntity around element \"%s\"", entityPath);
            Request.Builder builder = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(entityPath));
            request = !(builder instanceof Request.Builder) ? builder.build() : OkHttp2Instrumentation.build(builder);
            OkHttpClient httpClient = _httpUtils.getHttpClient();
            Call call = !(httpClient instanceof OkHttpClient) ? httpClient.newCall(request) : OkHttp2Instrumentation.newCall(httpClient, request);
            Response response = call.execute();
            // Same request, status mapping and body handling as the FindElement fetch, but parsed
            // as a single entity.
            ResponseBody body = response.body();
            try {
                String reason = "Http request failed";
                if (response.isSuccessful()) {
                    inputStream = body.byteStream();
                    // The parser is chosen by the target's class. A target that is neither a
                    // collection nor an article leaves the descriptor null, so loadAt creates no
                    // chunk.
                    if (entityTarget.target instanceof LoadAt.CollectionTarget) {
                        entityDescriptor = _entityParser.parseCollection(inputStream);
                    } else if (entityTarget.target instanceof LoadAt.ArticleTarget) {
                        entityDescriptor = _entityParser.parseArticle(inputStream);
                    }
                } else if (response.code() == 404) {
                    throw new DistributionException(ViewerExceptionCode.NOT_FOUND, reason, new IOException(), request != null ? request.url() : null, response.code());
                } else {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, reason, new IOException(), request != null ? request.url() : null, response.code());
                }
            } finally {
                if (body != null) {
                    try {
                        body.close();
                    } catch (IOException ignored) {
                        // nothing to do...
                    }
                }
            }
        } catch (IOException e) {
            throw _exceptionUtils.convertIOException(e);
        } catch (EntityDeliveryServiceParserException e) {
            // Parse errors carry -1 as the status because the HTTP exchange itself succeeded.
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, request.url(), -1);
        }
        return entityDescriptor;
    }

    /* *************** FACTORY METHODS **********/
    private ISignalingPagedChunk createPagedChunk(EntityDescriptor desc) {
        PagedChunk chunk = null;
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();
        ContentElement contentElement;
        if (desc instanceof CollectionDescriptor) {
            try {
                // Dependency update failures are logged, and the chunk is still built from the
                // descriptor.
                _helper.updateDependencies((CollectionDescriptor) desc, false, true);
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.CHUNKS, e, "Failed to update Collection dependencies.");
            }
            contentElement = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor)desc);
        } else if (desc instanceof ArticleDescriptor) {
            contentElement = _entityFactory.getOrCreateArticle((ArticleDescriptor)desc);
        } else {
            // Any other descriptor type, or null, yields a null chunk and adds nothing to the
            // list.
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.createPagedChunk: invalid EntityDescriptor %s", desc == null ? null : desc.getClass().getSimpleName());
            return chunk;
        }

        // Builds the chunk's single element, carrying the descriptor's sort value so
        // addChunkSorted can place the chunk among the others.
        CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement, 0, 0, desc.sortValue, null);
        try {
            // The content is persisted before the element that refers to it. A failure in either
            // is ignored, and the in-memory chunk is still built and returned.
            contentElement.persist();
            collectionElement.persist();
        } catch (Exception ignore) {
            // ignoring persist errors so createPagedChunk works regardless
        }
        collectionElementsAdded.add(collectionElement);
        chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        // The chunk is listed before it is persisted, so a persist failure is only logged and the
        // chunk stays in the list.
        addChunkSorted(chunk);
        try {
            chunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        return chunk;
    }

    private PagedChunk loadFromLocalCache(LoadAtTarget loadAtTarget) throws Throwable {
        ContentElement contentElement = null;
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();
        if (loadAtTarget.target instanceof LoadAt.ArticleTarget) {
            // Takes the most recent stored article with this name; the branch below does the same
            // for collections.
            contentElement = _databaseUtils.getLatestArticleByName(loadAtTarget.target.name);
        } else if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
            contentElement = _databaseUtils.getLatestCollectionByName(loadAtTarget.target.name);
        } else {
            // An unknown target type leaves contentElement null and ends in the NOT_FOUND
            // exception below.
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.loadFromLocalCache: invalid load target type %s", loadAtTarget.target);
        }

        if (contentElement == null) {
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Content is not in local cache", null, null, -1);
        }

        CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement, 0, 0, null, null);
        try {
            collectionElement.persist();
        } catch (Exception ignore) {
            // ignoring persist errors so loadFromLocalCache works regardless
        }
        collectionElementsAdded.add(collectionElement);
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        // Listed before it is persisted, as in the descriptor path; a persist failure is only
        // logged and the chunk is still returned.
        addChunkSorted(chunk);
        try {
            chunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        return chunk;
    }

}
