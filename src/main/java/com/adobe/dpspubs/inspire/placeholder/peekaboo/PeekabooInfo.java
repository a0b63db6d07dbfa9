/*
 * A mutable record with public fields that ties an entity's view controller, collection size,
 * download progress, running operation, window location and lifecycle state together. It has no
 * behaviour of its own. The two timing fields are boxed Long values that start at zero and can
 * also be set to null.
 */
package com.adobe.dpspubs.inspire.placeholder.peekaboo;

import com.adobe.dpspubs.inspire.collectionview.controller.AbstractEntityViewController;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

public class PeekabooInfo
{
	public AbstractEntityViewController viewController = null;
	public int currentCollectionSize = 0;
 	public boolean downloaded = false;
 	public Long downloadStartTime = 0l;
 	public Long downloadDuration = 0l;
 	public Operation<OperationProgress> operation = null;
 	public WindowLocation location = null;
 	public IContentLifecycle.LifecycleState state = null;
}
