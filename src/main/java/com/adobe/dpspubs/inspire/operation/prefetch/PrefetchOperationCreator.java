/*
 * Builds the prefetch operation for one card. At create time, it checks whether the card's current
 * content element is an Article or a Collection. If it is, the factory builds a
 * PrefetchCardOperationList. Any other element type is logged and gets a null result. The card
 * name is read once, in the constructor, and is used for every log line and for
 * getStringForLogging.
 */
package com.adobe.dpspubs.inspire.operation.prefetch;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Card;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationCreator;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;

import static com.adobe.dpspubs.inspire.debug.log.DpsLogCategory.PREFETCH;

public class PrefetchOperationCreator implements OperationCreator
{
    private final OperationFactory _operationFactory;
    private final Card _card;
    private final String _cardName;

    public PrefetchOperationCreator(OperationFactory operationFactory, Card card)
    {
        _operationFactory = operationFactory;

        _card = card;

        // The name is fixed at construction. create reads the element again, so its type check
        // uses the current element, while the logs keep the old name.
        _cardName = _card.getContentElement().getName();
    }

    @Override
    public Operation create()
    {
        OperationList prefetchList;

        ContentElement contentElement = _card.getContentElement();

        // Only Articles and Collections are prefetched
        if (contentElement instanceof Article || contentElement instanceof Collection)
        {
            DpsLog.v(PREFETCH, "Building operation to prefetch card \"%s\"", _cardName);
            prefetchList = _operationFactory.createPrefetchCardOperationsList(_card);
        }
        else
        {
            DpsLog.v(PREFETCH, "Not prefetching content for %s card \"%s\"", contentElement.getClass().getSimpleName(), _cardName);
            // A null return means no prefetch operation exists for this card, so callers must
            // accept null from create.
            prefetchList = null;
        }

        return prefetchList;
    }

    @Override
    public String getStringForLogging()
    {
        return _cardName;
    }
}
