/*
 * Completes a collection descriptor by resolving its element list, its layout and, if asked, its
 * content visibility, then for a top-level collection makes sure the first viewable item is
 * loaded. updateDependencies starts up to three tasks on the background executor and blocks on a
 * countdown latch until all of them finish. The tasks share only atomic references for the parsed
 * elements, the visibility answer and the failure to report, and the caller reads these only after
 * the latch opens. A failure is thrown before any result is copied onto the descriptor, so on
 * error the elements and visibility fields keep their old values.
 */
package com.adobe.dpspubs.inspire.operation.helpers;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.ContentVisibilityResponse;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.model.Layout;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ContentDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ElementsDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LayoutDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes;
import com.adobe.dpspubs.inspire.operation.exceptions.OperationException;
import com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CollectionDependencyHelper {
    @Inject
    public CollectionDependencyHelper() {
    }

    @Inject
    EntityFactory _entityFactory;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SettingsService _settingsService;

    /**
     * Blocks the calling thread until every started task ends; when several tasks fail, only the
     * failure recorded last is thrown.
     */
    public void updateDependencies(final CollectionDescriptor desc, boolean isTopLevelCollection, boolean shouldCheckForContentVisibility) throws Exception {
        boolean shouldCheckForElementsAndLayout = true;
        // When both elements and layout are already embedded, no network fetch is needed and the
        // layout is stored synchronously; desc.links must then hold a "layout" entry, whose href
        // becomes the layout's own address.
        if (desc.elements != null && desc.layout != null) {
            desc.isShell = false;
            shouldCheckForElementsAndLayout = false;
            // The layout gets a new link map holding only its self link, so the layout entity is
            // keyed by the collection's layout href.
            desc.layout.links = new HashMap<String, LinkDescriptor>();
            final LinkDescriptor selfLink = new LinkDescriptor();
            selfLink.name = "self";
            selfLink.href = desc.links.get("layout").href;
            desc.layout.links.put("self", selfLink);
            desc.layout.selfHref = selfLink.href;
            // The layout is marked as complete only when card templates came with the collection;
            // otherwise it keeps its previous shell state.
            if (desc.cardTemplates != null) {
                desc.layout.cardTemplates = desc.cardTemplates;
                desc.layout.isShell = false;
            }
            Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
            layout.persist();
        }

        // One task for the visibility check, two for elements and layout
        final CountDownLatch latch = new CountDownLatch((shouldCheckForContentVisibility ? 1 : 0) + (shouldCheckForElementsAndLayout ? 2 : 0));
        final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<ElementsDescriptor>();
        final AtomicReference<ContentVisibilityResponse> contentVisibilityResponse = new AtomicReference<ContentVisibilityResponse>();
        // Each failing task overwrites this reference rather than adding to it.
        final AtomicReference<Exception> exception = new AtomicReference<Exception>();
        if (shouldCheckForElementsAndLayout) {
            // Checked before any task is queued, so throwing here leaves no task running against
            // the latch.
            if (desc.links == null) {
                throw new Exception("No links in Collection descriptor.");
            }
            final LinkDescriptor elementsLink = desc.links.get("elements");
            final LinkDescriptor layoutLink = desc.links.get("layout");
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Response response;
                        DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);

                        // With no elements link the task does nothing but count down, and
                        // desc.elements is left unchanged.
                        if (elementsLink != null) {
                            String deliveryUrl = _settingsService.createDeliveryUrl(elementsLink.href);
                            Request request = _httpUtils.createRequestBuilder().url(deliveryUrl).addHeader("Accept", VersionedEntityMimeTypes.VIEW_ELEMENTS).build();
                            response = _httpUtils.getHttpClient().newCall(request).execute();
                            try {
                                DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);

                                // Success needs both a 2xx status and a content type matching the
                                // versioned elements type; anything else is recorded with the
                                // status code, for example "Invalid Server Response: 404".
                                if ((response.isSuccessful())  && _httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.VIEW_ELEMENTS)) {
                                    elementsDesc.set(_entityParser.parseElements(response.body().byteStream()));
                                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
                                }
                                else {
                                    exception.set(new Exception("Elements update failed", new Exception("Invalid Server Response: " + response.code())));
                                }
                            } finally {
                                // The body is closed in every case, including a parse failure, so
                                // the HTTP connection is released.
                                if (response != null && response.body() != null) {
                                    try {
                                        response.body().close();
                                    } catch (IOException e) {
                                        // failures while closing the body are ignored
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        exception.set(new Exception("Elements update failed", e));
                    } catch (EntityDeliveryServiceParserException e) {
                        exception.set(new Exception("Elements update failed", e));
                    } finally {
                        // Counting down in finally releases the latch even when an unchecked
                        // exception escapes run, so the caller never waits forever on this task.
                        latch.countDown();
                    }
                }
            });
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Layout layout;
                        if (layoutLink != null) {
                            // This local desc hides the collection descriptor; inside this block
                            // it is the layout built from the link.
                            LayoutDescriptor desc = _entityParser.linkToLayoutDescriptor(layoutLink);
                            layout = _entityFactory.getOrCreateLayout(desc);
                            try {
                                // A failed save is recorded but does not stop the refresh below.
                                layout.persist();
                            } catch (SQLException e) {
                                exception.set(e);
                            }
                            // Only a shell layout is fetched, and the task waits for the refresh
                            // to finish; any final state other than COMPLETED counts as a failure.
                            if (layout.isShell()) {
                                try {
                                    EntityRefreshOperation op = layout.refresh();
                                    op.waitForCompletion();
                                    if (!op.getState().equals(OperationState.COMPLETED)) {
                                        exception.set(new Exception("Failed to update Layout"));
                                    }
                                } catch (InterruptedException e) {
                                    exception.set(new Exception("Layout update was interrupted", e));
                                } catch (OperationException e) {
                                    exception.set(new Exception("Layout update didn't start correctly", e));
                                }
                            }
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        if (shouldCheckForContentVisibility) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check: %s", desc.name);

                    try {
                        // The result is null when the collection has no restricted map, in which
                        // case desc.contentVisibilityResponse is left as it was.
                        contentVisibilityResponse.set(checkRestrictedContentVisibility(desc));
                    } catch (IOException e) {
                        exception.set(new Exception("Check content visibility failed", e));
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        // An interrupt here propagates to the caller through the throws clause.
        latch.await();
        // Checked before results are applied, so a failure in one task discards the others'
        // results, though a layout may already have been persisted.
        if (exception.get() != null)
            throw exception.get();
        if (elementsDesc.get() != null)
            desc.elements = elementsDesc.get();
        if (contentVisibilityResponse.get() != null) {
            desc.contentVisibilityResponse = contentVisibilityResponse.get();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check Done: %s", desc.name);
        }
        // Runs only after desc.elements has been set, because it searches that list.
        if (isTopLevelCollection)
            updateTLCDependencies(desc);
    }

    public ContentVisibilityResponse checkRestrictedContentVisibility(CollectionDescriptor desc) throws IOException {
        // Returns null without contacting the entitlement service when there is no restricted map.
        return (desc.restrictedCollectionMap != null ? _entitlementService.getContentVisibility(desc.restrictedCollectionMap) : null);
    }

    /**
     * Throws when the collection has no article or collection among its elements; a first viewable
     * entity that is already loaded is left alone, and only a shell is refreshed synchronously.
     */
    private void updateTLCDependencies(CollectionDescriptor desc) throws Exception {
        ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);
        if (cd == null)
            throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");

        Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);
        if (firstViewableEntity != null && firstViewableEntity.isShell()) {
            // The refresh hangs a collection's new version on its reference, so that must exist first.
            if (cd instanceof CollectionDescriptor) {
                _entityFactory.getOrCreateUnversionedReference(firstViewableEntity.getEntityId(), firstViewableEntity);
            }
            try {
                EntityRefreshOperation op = firstViewableEntity.refresh();
                op.waitForCompletion();
                // A refresh that ends in any state other than COMPLETED fails the whole update.
                if (!op.getState().equals(OperationState.COMPLETED)) {
                    throw new Exception("Failed to update first top level entity");
                }
            } catch (InterruptedException e) {
                throw new Exception("Entity update was interrupted", e);
            } catch (OperationException e) {
                throw new Exception("Entity update didn't start correctly", e);
            }
        }
    }
    /**
     * Returns the first element in list order that is a collection or an article, for example the
     * article in [other, article, collection]; returns null for a null descriptor or when nothing
     * matches.
     */
    private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor) {
        if (elementsDescriptor != null) {
            for (ContentDescriptor descriptor : elementsDescriptor.elements) {
                if (descriptor instanceof CollectionDescriptor || descriptor instanceof ArticleDescriptor) {
                    return descriptor;
                }
            }
        }
        return null;
    }
}
