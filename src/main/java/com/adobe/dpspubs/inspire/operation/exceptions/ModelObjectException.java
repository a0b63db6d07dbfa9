/*
 * Viewer exception for model object failures, which only has a localized user message for the
 * empty search-collection result.
 */
package com.adobe.dpspubs.inspire.operation.exceptions;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.ViewerException;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;

public class ModelObjectException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public ModelObjectException(ViewerExceptionCode errorCode, String msg, Throwable t) {
        super(errorCode, msg, t);
    }
    
    @Override
    public String getUserFacingErrorMessage() {
        // Any code other than SEARCH_COLLECTION_NO_RESULTS returns a fixed English string, not a
        // resource string.
        switch (getErrorCode()) {
            case SEARCH_COLLECTION_NO_RESULTS:
                return MainApplication.getResourceString(R.string.no_results_found);
            default:
                return "Unknown Model Object Exception";
        }
    }
}
