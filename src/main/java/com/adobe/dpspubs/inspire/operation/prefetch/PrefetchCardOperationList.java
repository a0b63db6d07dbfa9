/*
 * Prefetches one card as an OperationList of three stages. Stage 1 refreshes the card's collection
 * when it is a shell. Stage 2 refreshes offers. Stage 3 updates or downloads the visible child
 * article, or refreshes a shell child. Each stage's needsToPerformOperation decides whether its
 * submitOperation runs, and stages pass state through fields, so later stages assume the checks
 * run in array order. When the list completes, triggerCompletion requests a shared-resource update
 * check for the matching collection.
 */
package com.adobe.dpspubs.inspire.operation.prefetch;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Card;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.OperationTaskType;
import com.adobe.dpspubs.inspire.operation.exceptions.OperationException;
import com.adobe.dpspubs.inspire.operation.update.CollectionSharedResourceUpdateCheckOperationCreator;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;

import java.io.FileNotFoundException;

import static com.adobe.dpspubs.inspire.debug.log.DpsLogCategory.PREFETCH;

public class PrefetchCardOperationList extends OperationList
{
    private final Card _card;
    private final OperationFactory _operationFactory;
    /**
     * The identity hash is taken once and prefixes every log line, so lines from one list can be
     * grouped.
     */
    private final int _hashCode;
    /**
     * Written by stage 1's check and read by stage 2. It stays false if stage 1's check has not
     * run, and stage 2 then falls back to its CONTENT_VIEW test.
     */
    private boolean _isShellCollection = false;
    /**
     * Written by stage 3's check and read by its submitOperation. A null value means there is no
     * visible child.
     */
    private CollectionElement _visibleChildCollectionElement = null;
    /**
     * Written in stage 1's check and used only in log text, so later stages log null if stage 1
     * was not checked first.
     */
    private String _cardElementName = null;

    public PrefetchCardOperationList(Card card, OperationFactory operationFactory)
    {
        _card = card;
        _operationFactory = operationFactory;
        _hashCode = hashCode();
    }

    @Override
    protected OperationListItem[] getItems()
    {
        OperationListItem refreshShellCollection = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                boolean result = false;

                ContentElement element = _card.getContentElement();
                _cardElementName = element.getName();

                // Only a Collection can trigger this stage. Any other element type leaves result
                // false.
                if (element instanceof Collection)
                {
                    _isShellCollection = (element.isShell());

                    if (_isShellCollection == false)
                    {
                        DpsLog.v(PREFETCH, "%d(%s) Stage 1: Element is not a shell. Not refreshing.", _hashCode, _cardElementName);
                    }

                    result = _isShellCollection;
                }
                else
                {
                    DpsLog.v(PREFETCH, "%d(%s) Stage 1: Element is not a Collection. Element is a %s. Not refreshing.", _hashCode, _cardElementName, element.getClass().getSimpleName());
                }

                return result;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
            {
                DpsLog.v(PREFETCH, "%d(%s) Stage 1: Refreshing shell Collection \"%s\"", _hashCode, _cardElementName, _cardElementName);
                // The card's element is read again here, so the element refreshed is the one the
                // card holds at submit time.
                return _card.getContentElement().refresh();
            }
        };

        OperationListItem refreshCollectionOffers = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                boolean result = true;

                // A shell collection always gets its offers refreshed. A non-shell one needs a
                // Collection that opens to CONTENT_VIEW. For example, a non-shell Article card
                // yields false.
                if (!_isShellCollection)
                {
                    ContentElement element = _card.getContentElement();
                    result =  (element instanceof Collection && ((Collection) element).getOpenTo() == Collection.OpenTo.CONTENT_VIEW);

                    if (result == false)
                    {
                        DpsLog.v(PREFETCH, "%d(%s) Stage 2: Not refreshing offers. We only refresh offers on shell Collections or Collections that open to content.", _hashCode, _cardElementName);
                    }
                }
                return result;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
            {
                ContentElement element = _card.getContentElement();

                DpsLog.v(PREFETCH, "%d(%s) Stage 2: Refreshing shell Collection offers \"%s\"", _hashCode, _cardElementName, element.getName());
                // refreshOffers is called on whatever element the card holds now, not on a cached
                // one.
                return element.refreshOffers();
            }
        };

        OperationListItem prefetchVisibleChildElement = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                ContentElement cardContentElement = _card.getContentElement();

                // If the card opens to content view, then we are always using the first child as
                // our first visible display option.
                if (cardContentElement instanceof Collection)
                {
                    Collection collection = (Collection)cardContentElement;
                    if  (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW)
                    {
                        // The leading chunk may be null or empty, and then there is no visible
                        // child and the stage is skipped. Otherwise the child is the element at
                        // viewable index 0.
                        ISignalingPagedChunk leadingChunk = collection.getLeadingChunk();
                        _visibleChildCollectionElement = (leadingChunk != null && !leadingChunk.isEmpty() ? leadingChunk.getViewableElement(0) : null);
                    }
                    else
                    {
                        // A Collection that does not open to content is shown through the card's
                        // own collection element.
                        _visibleChildCollectionElement = _card.getCollectionElement();
                    }
                }
                else
                {
                    _visibleChildCollectionElement = _card.getCollectionElement();
                }

                boolean result = false;

                if (_visibleChildCollectionElement != null)
                {
                    ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();

                    // If not shell, make sure article's dynamic content files are updated, downloaded and parsed.
                    if (visibleChildContentElement instanceof Article)
                    {
                        Article article = (Article)visibleChildContentElement;

                        // If the article is a shell, then we will not download manifest (we can't)
                        // and we will be forced to launch the operations below.
                        result = !(!article.isShell() && article.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML) && article.getManifest() != null);

                        // Keep evaluating if we don't have to prefetch
                        if (!result)
                        {
                            for (DynamicContentSharedResource dynamicContentSharedResource : article.getSharedResources())
                            {
                                // Each resource is checked at its latest version. The first one
                                // missing its manifest JSON or its JSON download sets result to
                                // true and ends the loop.
                                SharedResource sharedResource = dynamicContentSharedResource.getSharedResource().getLatest();
                                if (sharedResource.getManifestJson() == null || !sharedResource.isDownloaded(SharedResource.DownloadPart.JSON))
                                {
                                    result = true;
                                    break;
                                }
                            }
                            if (!result)
                            {
                                DpsLog.v(PREFETCH, "%d(%s) Stage 3: Article is updated and the manifest(s) are downloaded and parsed. Doing nothing. \"%s\"", _hashCode, _cardElementName, article.getName());
                            }
                        }
                    }
                    // If shell, it needs to be refreshed
                    else if (visibleChildContentElement.isShell())
                    {
                        result = true;
                    }
                    else
                    {
                        // Non-shell collections and other non-Article types end here with result
                        // false.
                        DpsLog.v(PREFETCH, "%d(%s) Stage 3: Not downloading anything for initial visible %s \"%s\". We only process Articles or shell Collections in this stage.", _hashCode, _cardElementName, visibleChildContentElement.getClass().getSimpleName(), visibleChildContentElement.getName());
                    }
                }
                else
                {
                    DpsLog.v(PREFETCH, "%d(%s) Stage 3: We do not have a visible collection element. Doing nothing.", _hashCode, _cardElementName);
                }

                return result;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
            {
                Operation operation;
                // This relies on the field set by needsToPerformOperation, which returns true only
                // when that field is non-null.
                ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();
                if (visibleChildContentElement instanceof Article)
                {
                    Article article = (Article) _visibleChildCollectionElement.getContentElement();
                    DpsLog.v(PREFETCH, "%d(%s) Stage 3: Updating, downloading manifest(s), and/or parsing manifest(s) for article \"%s\"", _hashCode, _cardElementName, article.getName());
                    operation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_visibleChildCollectionElement.getCollection(), _visibleChildCollectionElement, article, true);
                }
                else
                {
                    DpsLog.v(PREFETCH, "%d(%s) Stage 3: Refreshing first item in the Collection. It is a shell \"%s\".", _hashCode, _cardElementName, visibleChildContentElement.getName());
                    // needsToPerformOperation returns true for a non-Article only when it is a
                    // shell, so this branch refreshes a shell child.
                    operation = visibleChildContentElement.refresh();
                }
                // Only this stage resumes its operation before returning it. Stages 1 and 2 return
                // theirs as given.
                operation.resume();
                return operation;
            }
        };

        // Array order fixes the stage order, and the shared fields depend on that order.
        return new OperationListItem[] {
                refreshShellCollection,
                refreshCollectionOffers,
                prefetchVisibleChildElement
        };
    }

    @Override
    protected void triggerCompletion() throws OperationException
    {
        // The superclass runs first, so getState reflects the list's final outcome.
        super.triggerCompletion();

        // Any state other than COMPLETED skips the update check.
        if (getState() == OperationState.COMPLETED)
        {
            // If we fetched from the content or our sibling, then we should run our shared resource check
            ContentElement cardContentElement = _card.getContentElement();
            Collection collection;
            // This is the same CONTENT_VIEW rule as stage 3: a card that opens to content uses its
            // own collection, and otherwise the parent collection of the card's element is used.
            if (cardContentElement instanceof Collection && ((Collection)cardContentElement).getOpenTo() == Collection.OpenTo.CONTENT_VIEW)
            {
                collection = (Collection) cardContentElement;
            }
            else
            {
                collection = _card.getCollectionElement().getCollection();
            }

            if (collection != null)
            {
                // The request is keyed by task type and collection, and the creator builds the
                // check operation for that collection.
                _operationManager.requestOperation(OperationTaskType.COLLECTION_SHARED_RESOURCE_UPDATE_CHECK, collection, new CollectionSharedResourceUpdateCheckOperationCreator(collection, _operationFactory), false);
            }
        }
    }
}
