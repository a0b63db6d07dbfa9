/*
 * Describes a scroll position inside a collection: a left/right index window, a focus index, and
 * the name of the focused entity. A full-state instance also carries the paged chunk and the list
 * of viewable elements, which getViewablePosition searches by entity name. The name-only
 * constructor records just a target entity and leaves the indices at zero and the chunk and list
 * null. Equality and hashing use only the indices and the name. Custom serialization keeps only
 * the name, so a deserialized instance has zero indices and no chunk or list.
 */
package com.adobe.dpspubs.inspire.model;

import android.annotation.SuppressLint;

import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class CollectionScrollPosition extends ScrollPosition {

	private static final long serialVersionUID = 304L;

	private int _leftIndex, _focusIndex, _rightIndex;
	private String _focusEntityName;

	private ISignalingPagedChunk _chunk;
	private List<CollectionElement> _viewableElements;

	/**
	 * This is the constructor to use if you know the "full state" of this object.
	 */
	public CollectionScrollPosition(int leftIndex, int rightIndex, int focusIndex, String focusEntityName,
			ISignalingPagedChunk chunk, List<CollectionElement> viewableElements) {
		_leftIndex = 0;
		_focusIndex = 0;
		_rightIndex = 0;
		_focusEntityName = null;

		// The full-state constructor rejects a null chunk or list, so any instance with a non-null
		// list was built here.
		if (chunk == null) {
			throw new IllegalArgumentException("Chunk must not be null. If we don't know the full position, use the other constructor.");
		}
		if (viewableElements == null) {
			throw new IllegalArgumentException("Viewable elements must not be null. If we don't know the full position, use the other constructor.");
		}
		
		_leftIndex = leftIndex;
		_rightIndex = rightIndex;
		_focusIndex = focusIndex;
		_focusEntityName = focusEntityName;
		_chunk = chunk; 
		_viewableElements = viewableElements;
	}

	/**
	 * This constructor should be used if you don't know the "full state" of this
	 * object, you are really just setting a target entity.
	 */
	public CollectionScrollPosition(String focusEntityName) {
		_leftIndex = 0;
		_focusIndex = 0;
		_rightIndex = 0;
		_focusEntityName = focusEntityName;

		_chunk = null;
		_viewableElements = null;
	}

	public int getLeftIndex() {
		return _leftIndex;
	}

	public int getRightIndex() {
		return _rightIndex;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	public String getFocusEntityName() {
		return _focusEntityName;
	}

	public ISignalingPagedChunk getChunk() {
		return _chunk;
	}

	public List<CollectionElement> getViewableElements() {
		return _viewableElements;
	}
	
	/**
	 * Returns the index at which the entity with the given name can be found in
	 * the collection of viewable elements, or -1 if it is not there.
	 */
	public int getViewablePosition(String name) {
		int result = -1;

		if (name != null && _viewableElements != null) {
			int index = 0;
			// Skipped if this instance was built with the name-only constructor or deserialized,
			// since _viewableElements is then null.
			for (CollectionElement elm : _viewableElements) {
				// Compares against each element's content-element name and stops at the first
				// match; with names [a, b, b], looking up "b" returns 1.
				if (name.equals(elm.getContentElement().getName())) {
					result = index;
					break;
				}
				index++;
			}
		}
		
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}  

		// Anything that is not a CollectionScrollPosition, including null, leaves otherPos null
		// and makes the result false.
		final CollectionScrollPosition otherPos = (other instanceof CollectionScrollPosition) ? (CollectionScrollPosition)other : null;
		// Chunk and viewable elements are ignored, so a full-state instance equals a deserialized
		// one only when all three indices are zero and the names match. Two null names count as
		// equal through ==.
		boolean result = otherPos != null && 
				otherPos._leftIndex == this._leftIndex && otherPos._rightIndex == this._rightIndex && 
				otherPos._focusIndex == this._focusIndex && 
				(otherPos._focusEntityName == this._focusEntityName || 
				 (this._focusEntityName != null && this._focusEntityName.equals(otherPos._focusEntityName)));
		return result;
	}
	
	@Override
	public boolean equalsIntervalIndexWindow(ScrollPosition other) {
		boolean result = false;
		if (other instanceof CollectionScrollPosition) {
			CollectionScrollPosition otherPos = (CollectionScrollPosition)other;
			// Unlike equals, the focus index is not compared, so positions showing the same window
			// with different focus match here.
			result = _leftIndex == otherPos._leftIndex && _rightIndex == otherPos._rightIndex && 
					(otherPos._focusEntityName == _focusEntityName ||
					(_focusEntityName != null && _focusEntityName.equals(otherPos._focusEntityName)));
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Uses only the name, which equals also requires to match, so equal objects hash alike;
		// every null-named instance hashes to -1.
		return _focusEntityName == null ? -1 : _focusEntityName.hashCode();
	}
	
	//
	//	CUSTOM SERIALIZATION
	//
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The leading long is read back and discarded in readObject, so the two methods must keep
		// this order.
		out.writeLong(serialVersionUID);
		// writeUTF cannot take null, so a null name is written as an empty string.
		out.writeUTF(_focusEntityName == null ? "" : _focusEntityName);
	}
	
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {

		in.readLong();
		_focusEntityName = in.readUTF();

		// Maps the empty string back to null, so both a null name and an empty name deserialize as
		// null.
		if (Strings.isNullOrEmpty(_focusEntityName)) {
			_focusEntityName = null;
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString()
	{
		return String.format("%s: Left: %d, Right: %d, Focus: %d, Focus entity name: %s",
					this.getClass().getSimpleName(),
					_leftIndex,
					_rightIndex,
					_focusIndex,
					_focusEntityName);
	}
}
