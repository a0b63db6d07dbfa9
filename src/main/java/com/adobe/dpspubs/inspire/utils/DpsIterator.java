/*
 * Walks a list from an initial index and then outward, alternating one step below and one step
 * above, with the TraversalType choosing which side goes first. next returns the current item and
 * then computes the following index from two counters that hold the nearest index reached on each
 * side. hasNext and getIndexOfNextItem read that index, with -1 marking the end. When a step runs
 * past either end, it wraps around or, without wrapping, is taken on the opposite side. Iteration
 * stops once the outward step count equals the number of items outside the initial range.
 */
package com.adobe.dpspubs.inspire.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Class used to iterate through a list of items in a certain
 * direction. Method getIndexOfNextItem() gives the index of
 * the next item in the list during iteration.
 *
 */
public class DpsIterator<T> implements Iterator<T>
{
    public enum TraversalType
    {
        OUTWARD_HIGH_INDEX_FIRST,
        OUTWARD_LOW_INDEX_FIRST
    }
    
    /**
     * Items from the first to the last initial index are returned in ascending order before the
     * outward steps begin; the public constructor sets both to the same index.
     */
    private final int _firstInitialIndex;
    private final int _lastInitialIndex;
    private final TraversalType _traversalType;
    private final boolean _wrapsAround;
    private final List<T> _list;
    private int _currentIndex = 0;
    /**
     * The backward and forward counters hold the lowest and highest indices reached so far; they
     * start at the two ends of the initial range.
     */
    private int _backwardCounter = 0;
    private int _forwardCounter = 0;
    /**
     * Counts outward steps; its parity picks the side of the next step.
     */
    private int _numIterations = 0;

    private DpsIterator(List<T> list, int firstInitialIndex, int lastInitialIndex,
        TraversalType traversalType, boolean wrapsAround)
    {
        if (list == null)
        {
            throw new IllegalArgumentException("List must not be null");
        }
        // An empty list skips the index checks, and hasNext is then false at once because no index
        // is below a size of zero.
        if (!list.isEmpty())
        {
            if (firstInitialIndex < 0 || firstInitialIndex >= list.size())
            {
                throw new IllegalArgumentException("First index " + firstInitialIndex + " is not contained within the list size " + list.size());
            }
            if (lastInitialIndex < 0 || lastInitialIndex >= list.size())
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " is not contained within the list size " + list.size());
            }
            if (lastInitialIndex < firstInitialIndex)
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " must be greater than or equal to first index " + firstInitialIndex);
            }
        }
        _firstInitialIndex = firstInitialIndex;
        _lastInitialIndex = lastInitialIndex;
        _list = list;
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }

    public DpsIterator(List<T> list, int initialIndex, TraversalType traversalType, boolean wrapsAround)
    {
         this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }

    @Override
    public boolean hasNext()
    {
        return (_currentIndex >= 0 && _currentIndex < _list.size());
    }

    /**
     * Callers must check hasNext first; once the index is -1 the list lookup fails.
     */
    @Override
    public T next()
    {
        T nextItem = _list.get(_currentIndex);
        // Inside the initial range the walk just moves up by one; the outward phase begins once
        // the last initial index has been returned.
        if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex)
        {
            _currentIndex++;
        }
        else
        {
            switch (_traversalType)
            {
                case OUTWARD_LOW_INDEX_FIRST:
                case OUTWARD_HIGH_INDEX_FIRST:
                    // Stops once the outward steps have covered every item outside the initial
                    // range, so a wrapping traversal cannot cycle forever.
                    _currentIndex = (_numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1) ? -1 : getNextIndex());
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }
        
        return nextItem;
    }

    private int getNextIndex()
    {
        int nextIndex;
        switch (_traversalType)
        {
            case OUTWARD_LOW_INDEX_FIRST:
                // Example with size 5, initial 2, low first: next returns 2, 1, 3, 0, 4. The step
                // count then reaches 4, which is 5 minus 1, and the index becomes -1. High first
                // gives 2, 3, 1, 4, 0.
                nextIndex = (_numIterations++ % 2 == 0 ? --_backwardCounter : ++_forwardCounter);
                break;
            case OUTWARD_HIGH_INDEX_FIRST:
                nextIndex = (_numIterations++ % 2 == 0 ? ++_forwardCounter : --_backwardCounter);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }
        if (nextIndex < 0)
        {
            // Example with size 5, initial 0, low first: with wrapping the step to -1 becomes 4,
            // giving 0, 4, 1, 3, 2. Without wrapping the forward counter advances instead, giving
            // 0, 1, 2, 3, 4.
            nextIndex = (_wrapsAround ? nextIndex + _list.size() : ++_forwardCounter);
        }
        else if (nextIndex >= _list.size())
        {
            // Mirror case above the list: wrapping takes the index modulo the size, otherwise the
            // backward counter steps down.
            nextIndex = (_wrapsAround ? nextIndex % _list.size() : --_backwardCounter);
        }
        
        return nextIndex;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    /**
     * Peeks without advancing, and returns -1 once iteration is finished.
     */
    public int getIndexOfNextItem()
    {
        return (hasNext() ? _currentIndex : -1);
    }
}
