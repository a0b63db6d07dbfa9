package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;

import java.util.List;

/**
 * Payload describing elements added to a chunk. The list reference is stored as passed, not
 * copied.
 */
public class ChunkElementsAddedData
{
	public static enum LocationAdded
	{
		/**
		 * Tells whether the elements went to the start or the end of the chunk.
		 */
		FRONT,BACK;		
	}
	
	public final ISignalingPagedChunk chunk;
	public final List<CollectionElement> elementsAdded;
	public final LocationAdded locationAdded;
	
	/**
	 * Constructor
	 * 
	 * @param chunk
	 *            SignalingPagedChunk that elements were added to
	 * @param elementsAdded
	 *            List<CollectionElement>
	 * @param locationAdded
	 *            Where in the chunk the elements were added
	 */
	public ChunkElementsAddedData(ISignalingPagedChunk chunk,
										List<CollectionElement> elementsAdded,
										LocationAdded locationAdded)
	{
		this.chunk = chunk;
		this.elementsAdded = elementsAdded;
		this.locationAdded = locationAdded;
	}
}
