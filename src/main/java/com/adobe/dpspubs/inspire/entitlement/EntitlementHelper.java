/*
 * Sends HTTP requests signed with project access-ticket headers taken from EntitlementService, and
 * retries once when the server rejects them. performSearchHttpRequest builds the request, and
 * addProjectAccessTicketHeaders refreshes the ticket if needed and attaches it. After the call,
 * shouldRetryWithNewProjectAccessTicket checks for a 401 or 403 response and closes its body. On a
 * retry, the headers are rebuilt with a forced refresh and the request is sent again. The ticket,
 * signature and key id live in the shared EntitlementService, so a refresh here also changes what
 * other users of that service see.
 */
package com.adobe.dpspubs.inspire.entitlement;

import android.util.Base64;

import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

/**
 * The fields are set by the generated inject adapter after construction, not through a
 * constructor.
 */
@Singleton
public class EntitlementHelper {

    /* Attributes
    --------------------------------------------------------------*/
    @Inject
    EntitlementService _entitlementService;
    @Inject
    HttpUtils _httpUtils;

    /* Public functions
    --------------------------------------------------------------*/
    public Response performSearchHttpRequest(String url, String mimeType) throws IOException, DistributionException {

        //Build the request. Add required headers.
        Request.Builder newRequest = _httpUtils.createRequestBuilder();
        // false keeps the cached ticket unless it is missing or expired. Refresh failures surface
        // here as IOException or DistributionException.
        addProjectAccessTicketHeaders(newRequest, false);
        Request request = newRequest.url(url).build();
        // addMimeType returns a request, and that returned request is the one sent, so the result
        // must be reassigned.
        request = _httpUtils.addMimeType(request, mimeType);


        /*  Make the request
            It's possible for the request to fail if it fails authorization.
            In that case, we'll synchronously fetch new project access tokens and try the request one more time.  */
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        // Only one retry is made, and the first response's body is already closed by the check,
        // which frees its connection.
        if (shouldRetryWithNewProjectAccessTicket(url, response)) {

            //Try to synchronously fetch a new project access ticket
            newRequest = _httpUtils.createRequestBuilder();
            // The refresh is forced because the server rejected the ticket even though it may not
            // look expired locally.
            addProjectAccessTicketHeaders(newRequest, true);
            request = newRequest.url(url).build();
            request = _httpUtils.addMimeType(request, mimeType);
            response = _httpUtils.getHttpClient().newCall(request).execute();
            // A second 401 or 403 is only logged. The failed response is still returned, and the
            // caller must check its status and close it.
            if (responseIsAuthorizationFailure(response)) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed authorization twice. Response code was %d. Retrying. url=%s",
                        response.code(), url);
            }
        }

        //The response either succeeded or failed at this point
        return response;
    }



    /* Private methods
    --------------------------------------------------------------*/
    private void addProjectAccessTicketHeaders(Request.Builder requestBuilder, boolean forceRefresh) throws IOException, DistributionException {
        //Fetch the project access ticket if needed
        if (forceRefresh
                || _entitlementService.getProjectAccessTicket() == null
                || _entitlementService.isProjectAccessTicketExpired()) {
            // The refresh runs synchronously on the calling thread and blocks until ticket info is
            // fetched.
            _entitlementService.refreshProjectInfo();

            //If we couldn't fetch a ticket, fail the request
            if (_entitlementService.getProjectAccessTicket() == null) {
                // This is thrown only when the ticket is still null. A forced refresh that leaves
                // the old non-null ticket in place passes through and reuses it.
                throw new DistributionException(
                        ViewerExceptionCode.ENTITLEMENT_ERROR,
                        "Couldn't fetch project access ticket", null, null, -1);
            }
        }

        //Set header params
        String signature = _entitlementService.getProjectSignature();
        String signingKeyId = _entitlementService.getProjectSigningKeyId();
        String accessTicket = _entitlementService.getProjectAccessTicket();
        requestBuilder.addHeader("x-es-signature", signature);
        requestBuilder.addHeader("x-es-signing-key-id", signingKeyId);
        // Only the ticket is Base64 encoded, from its UTF-8 bytes; NO_WRAP keeps line breaks out
        // of the header value. For example, "ab" becomes "YWI=". The signature and key id are sent
        // as they are.
        requestBuilder.addHeader("x-es-ticket", Base64.encodeToString(accessTicket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    private boolean shouldRetryWithNewProjectAccessTicket(String url, Response response) {
        boolean result = responseIsAuthorizationFailure(response);
        if (result) {
            DpsLog.w(DpsLogCategory.ENTITLEMENT, "Response code was %d. Retrying. url=%s",
                    response.code(), url);

            //Close response before retrying
            ResponseBody responseBody = response.body();
            // The body can be null, and a failure to close it is ignored so that the retry still
            // goes ahead.
            if (responseBody != null) {
                try {
                    responseBody.close();
                } catch (IOException ignored) {}
            }
        }
        return result;
    }

    private boolean responseIsAuthorizationFailure(Response response) {
        // Only 401 and 403 count as failures. A 500 or 404 returns false here, so it is not
        // retried and goes straight back to the caller.
        return  response.isSuccessful() == false &&
                (response.code() == HTTP_UNAUTHORIZED ||
                        response.code() == HTTP_FORBIDDEN);
    }
}
