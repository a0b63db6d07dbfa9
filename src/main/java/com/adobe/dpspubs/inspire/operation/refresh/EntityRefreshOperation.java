/*
 * Downloads the current JSON for one entity from the delivery service and folds it back into the
 * local model. doWork picks the refresh URL and MIME type, then sends the request through the
 * entitlement helper for search collections or directly over OkHttp for everything else. It
 * rejects unsuccessful or wrongly typed responses and parses the body into a descriptor.
 * Subclasses act on that descriptor through processDependencies, after which the entity is either
 * updated in place or replaced by a newly created entity that the unversioned reference marks as
 * latest.
 */
package com.adobe.dpspubs.inspire.operation.refresh;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementHelper;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.PerformanceLogger;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;

import javax.inject.Inject;

public class EntityRefreshOperation extends Operation<OperationProgress>
{
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject LoggingService _loggingService;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;
    @Inject EntitlementHelper _entitlementHelper;

    /**
     * The entity being refreshed; every URL, log line and model update in doWork is derived from
     * it.
     */
    private final Entity<?> _entity;

    public EntityRefreshOperation(Entity<?> entity)
    {
        super(true);

        _entity = entity;
    }

    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Started: %s", DpsLog.getName(_entity));

        // The start and end timestamps use the same category and the same label (entity id plus
        // id), so the logger can pair them; keep both blocks in step if either changes.
        if (MainApplication.isPerformance())
        {
            if (_entity instanceof Publication)
            {
                PerformanceLogger.startTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
            else
            {
                PerformanceLogger.startTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
        }

        // get refresh url
        String refreshUrl = _entity.getSelfHref();

        // get url with refresh data
        final String latestHref = _entity.getLatestVersionHref();
        // Collections with a latest-version link refresh from it; every other entity, and any
        // collection without that link, falls back to its self link.
        if (_entity instanceof Collection && latestHref != null)
        {
            // if it's a collection and latest version url is available
            // use it for refresh
            refreshUrl = latestHref;
        }

        // The same MIME type is sent with the request and later used to check the response's
        // content type, so both must agree.
        String refreshMime = _versionedMimeTypes.getMimeType(_entity);
        // This delivery URL is also the one a DistributionException reports when the response is
        // rejected.
        String url = _settingsService.createDeliveryUrl(refreshUrl);
        final Response httpResponse;
        // Search collections go through the entitlement helper, which runs the request itself; all
        // other entities use a plain synchronous OkHttp call built here.
        if ((_entity instanceof Collection) && (((Collection)_entity).isSearch()))
        {
            httpResponse = _entitlementHelper.performSearchHttpRequest(url, refreshMime);
        }
        else
        {
            Request.Builder builder = _httpUtils.createRequestBuilder().url(url);
            // The request and call are built through the instrumentation wrappers so they can be
            // monitored, and the MIME type is applied to the finished request.
            final Request httpRequest = _httpUtils.addMimeType( OkHttp2Instrumentation.build((builder)), refreshMime);
            OkHttpClient http = _httpUtils.getHttpClient();
            Call call = OkHttp2Instrumentation.newCall((http), httpRequest);
            // execute blocks this operation's thread until the response arrives, and an
            // IOException from it propagates out of doWork.
            httpResponse = call.execute();
        }

        // The body is taken before the try block so the finally below can close it even when
        // validation throws.
        final ResponseBody responseBody = httpResponse.body();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Response: %s", DpsLog.getName(_entity));


        if (MainApplication.isPerformance())
        {
            if (_entity instanceof Publication)
            {
                PerformanceLogger.endTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
            else
            {
                PerformanceLogger.endTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
        }

        try
        {
            // A non-2xx status or a content type that does not match refreshMime counts as a
            // failure. For example, a 404 is logged as an UpdateError with httpStatusCode "404"
            // and then raised as a BAD_RESPONSE DistributionException carrying the URL and code.
            if(!httpResponse.isSuccessful() || !_httpUtils.isContentTypeValid(httpResponse, refreshMime))
            {
                final String errorMessage = "Invalid EDS response: " + httpResponse.toString();

                final LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                clientEventPayload.httpStatusCode = Integer.toString(httpResponse.code());
                clientEventPayload.message = errorMessage;

                _loggingService.createLogBuilder()
                    .setEntityId(_entity.getId())
                    .setClientEvent(LoggingService.ClientEvent.UpdateError)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                    .setPayload(clientEventPayload)
                    .send();

                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                                                errorMessage,
                                                null,
                                                new URL(url),
                                                httpResponse.code());
            }

            // Parsing is left to the entity, so each entity type reads its own descriptor class
            // from the stream.
            final EntityDescriptor desc = _entity.jsonToDescriptor(responseBody.byteStream());

            DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Parsed: %s", DpsLog.getName(_entity));

            // A null descriptor leaves the model untouched, and the method still logs completion.
            if (desc != null)
            {
                // Called before any model change, so a subclass that throws here aborts the
                // refresh with nothing updated or persisted.
                processDependencies(desc);

                // When the descriptor matches the current entity, the existing object is updated
                // with the new data and saved.
                if (_entity.isSame(desc))
                {
                    // Just update the entity data
                   _entity.updateWith(_key, this, desc, false);
                   _entity.persist();
                }
                else if (desc instanceof CollectionDescriptor && !_entityFactory.hasFilteredCollection((CollectionDescriptor)desc)
                        || !_entityFactory.hasEntity(desc))
                {
                    // Reached when Java's grouping of the condition above holds, (a collection
                    // descriptor with no filtered collection) or (no entity known for the
                    // descriptor); otherwise the existing entity is left as it is.
                    Entity entity = _entityFactory.getOrCreateEntity(desc);
                    entity.persist();

                    // update latest version in UnversionedReference
                    UnversionedReference<Entity> entityRef;
                    // Only the DAO lookup is serialized on the shared database lock; setLatest
                    // below runs outside it.
                    synchronized (UnversionedReference.DATABASE_LOCK)
                    {
                        entityRef = UnversionedReference.getDao().queryForId(_entity.getEntityId());
                    }
                    // If no unversioned reference exists for this entity id, the new entity is
                    // persisted but nothing is marked as its latest version.
                    if (entityRef != null)
                    {
                        entityRef.setLatest(entity);
                    }
                }
            }
        }
        finally
        {
            // Close failures are swallowed so they cannot mask an exception from the try block or
            // fail an otherwise finished refresh.
            if (responseBody != null)
            {
                try
                {
                    responseBody.close();
                }
                catch(IOException e) {}
            }
        }

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Done: %s", DpsLog.getName(_entity));
    }

    @Override
    public String getThreadDescription()
    {
        return _entity.toString();
    }

    /**
     * Hook for subclasses, called with the parsed descriptor before the entity is updated; the
     * base version does nothing.
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {

    }

}
