/*
 * Wraps one loadMore call on a paged chunk of elements as an operation, passing the option chosen
 * at construction and the _key field inherited from Operation; exceptions from loadMore escape
 * doWork.
 */
package com.adobe.dpspubs.inspire.operation.collection;

import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;

public class CollectionLoadMoreElementsOperation extends Operation<Void>
{
    private final ISignalingPagedChunk _elements;
    private final ISignalingPagedChunk.LoadMoreOption _option;

    public CollectionLoadMoreElementsOperation(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option)
    {
        super(true);
        _elements = elements;
        _option = option;
    }

    @Override
    protected void doWork() throws Throwable
    {
        _elements.loadMore(_key, _option);
    }
}
