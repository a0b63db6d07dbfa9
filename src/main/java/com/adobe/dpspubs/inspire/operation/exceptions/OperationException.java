/*
 * Viewer exception for operation failures that carries only an error code and a message, with no
 * cause.
 */
package com.adobe.dpspubs.inspire.operation.exceptions;

import com.adobe.dpspubs.inspire.ViewerException;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;

public class OperationException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public OperationException(ViewerExceptionCode errorCode, String msg) {
        super(errorCode, msg);
    }

}
