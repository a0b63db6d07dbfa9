/*
 * Checked exception that carries a ViewerExceptionCode and a temporary flag, which callers use to
 * decide whether to retry. Subclasses can supply user-facing text by overriding
 * getUserFacingErrorMessage.
 */
package com.adobe.dpspubs.inspire;

/**
 * Base of the viewer's checked exceptions: an error code, and whether the error is temporary
 * (worth retrying later).
 */
public class ViewerException extends Exception {
    private static final long serialVersionUID = 1L;

    public final boolean temporary;
    private final ViewerExceptionCode _errorCode;

    public ViewerException(ViewerExceptionCode errorCode, String msg) {
        // Defaults to a permanent error.
        this(errorCode, msg, false);
    }

    public ViewerException(ViewerExceptionCode errorCode, String msg, boolean isTemporary) {
        super(msg);
        _errorCode = errorCode;
        temporary = isTemporary;
    }

    public ViewerException(ViewerExceptionCode errorCode, String msg, Throwable cause) {
        super(msg, cause);
        _errorCode = errorCode;
        // An exception that wraps a cause is always recorded as permanent.
        temporary = false;
    }

    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }

    /**
     * Localized text for the user, or null when this kind of error has none.
     */
    public String getUserFacingErrorMessage() {
        return null;
    }
}
