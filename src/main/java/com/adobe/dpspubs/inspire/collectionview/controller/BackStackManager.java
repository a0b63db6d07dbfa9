/*
 * Keeps a history of collection elements with their article scroll positions, as a
 * last-in-first-out stack of at most 27 entries. Every method synchronizes on the manager, so
 * pushes, pops and clears from different threads are serialized on the shared _backStacks.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import com.adobe.dpspubs.inspire.model.ScrollPosition;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

import java.util.Stack;

public class BackStackManager
{
	private Stack<BackStackEntry> _backStacks = new Stack<BackStackEntry>();

	public synchronized void pushToBackStack(CollectionElement element, ScrollPosition articlePosition)
	{
		// Index 0 is the bottom of the stack, so the oldest entry is dropped. For example, with 27
		// entries one is removed and the push brings the count back to 27.
		if (_backStacks.size() > 26) _backStacks.remove(0);

		BackStackEntry entry = new BackStackEntry(element, articlePosition);
		_backStacks.push(entry);
	}

	public synchronized BackStackEntry popFromBackStack()
	{
		// An empty stack returns null instead of letting Stack.pop throw EmptyStackException, so
		// callers must check for null.
		if (!_backStacks.empty())
		{
			return _backStacks.pop();
		}

		return null;
	}

	public synchronized void clear()
	{
		_backStacks.clear();
	}

	public static class BackStackEntry
	{
		private final CollectionElement _element;
		private final ScrollPosition _articlePosition;

		public BackStackEntry(CollectionElement element, ScrollPosition articlePosition)
		{
			_element = element;
			_articlePosition = articlePosition;
		}

		public CollectionElement getElement()
		{
			return _element;
		}

		public ScrollPosition getArticlePosition(){
			return _articlePosition;
		}
	}
}
