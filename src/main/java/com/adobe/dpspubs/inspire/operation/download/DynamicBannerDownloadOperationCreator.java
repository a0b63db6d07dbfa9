/*
 * Creates a banner's update-and-download operation list on demand. The constructor captures the
 * collection, element, banner, factory and a removal handler. Each create() call builds a new
 * operation from the factory and attaches the handler to that operation's removed signal before
 * returning it. The banner name is read once, at construction, and is what the logging method
 * returns.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationCreator;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.signal.Signal;

public class DynamicBannerDownloadOperationCreator implements OperationCreator
{
  private final Collection _collection;
  private final CollectionElement _collectionElement;
  private final DynamicBanner _banner;
  private final String _bannerName;
  private final Signal.Handler<Operation> _removedHandler;
  private final OperationFactory _operationFactory;

  public DynamicBannerDownloadOperationCreator(Collection collection,
      CollectionElement collectionElement,
      DynamicBanner banner,
      Signal.Handler<Operation> removedHandler,
      OperationFactory operationFactory)
  {
    _collection = collection;
    _collectionElement = collectionElement;
    _banner = banner;
    // Cached once, so logging needs no later call on the banner.
    _bannerName = banner.getName();
    _removedHandler = removedHandler;
    _operationFactory = operationFactory;
  }

  @Override
  public Operation create()
  {
    final Operation op = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, _collectionElement, _banner, false);
    // Added to every created operation, so repeated create() calls register the same handler on
    // several operations.
    op.getRemovedSignal().add(_removedHandler);
    return op;
  }

  @Override
  public String getStringForLogging()
  {
    return _bannerName;
  }
}
