/*
 * Viewer exception for distribution request failures that keeps the request URL and response code
 * and appends both to the message.
 */
package com.adobe.dpspubs.inspire.operation.exceptions;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.ViewerException;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException {
    private static final long serialVersionUID = 1L;
    private final URL _url;
    private final int _responseCode;
    
    public DistributionException(ViewerExceptionCode code, String msg, Throwable e, URL url, int responseCode) {
        // No separator is added. For example, msg "Failed. " with a null url and 404 gives
        // "Failed. URL: Unknown, ResponseCode: 404".
        super(code, msg + "URL: " + (url == null ? "Unknown" : url) + ", ResponseCode: " + responseCode, e);
        _url = url;
        _responseCode = responseCode;
    }
    
    public URL getUrl() {
        return _url;
    }
    
    public int getResponseCode() {
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage() {
        // Three codes get specific strings; every other code falls back to the issue-list update
        // error.
        switch(getErrorCode()) {
            case NOT_FOUND:
                return MainApplication.getResourceString(R.string.content_not_found);
            case BAD_RESPONSE:
                return MainApplication.getResourceString(R.string.download_failed);
            case INVALID_TICKET:
                return MainApplication.getResourceString(R.string.update_error_invalid_ticket);
            default:
                return MainApplication.getResourceString(R.string.update_error_issue_list);
        }
    }
}
