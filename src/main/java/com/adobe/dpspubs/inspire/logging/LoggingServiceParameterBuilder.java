/*
 * Fluent helper that collects LoggingService event fields through chained setters and passes them
 * all to the service's detailed logClientEvent when send is called. Each setter stores a value and
 * returns this. send writes a debug line and forwards the current values without resetting them,
 * so the same builder can be sent again. Fields never set go out as null, except the message,
 * which defaults to an empty string.
 */
package com.adobe.dpspubs.inspire.logging;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

public class LoggingServiceParameterBuilder
{
    /**
     * This is the service that send forwards to. It is set once by the constructor.
     */
    private LoggingService _service;

    private String _entityId;
    private LoggingService.ClientEvent _event;
    private LoggingService.ClientEventErrorType _errorType;
    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected = null;
    private String _responseSizeActual = null;
    /**
     * The empty-string default is not null, so getKeyValuePairsString still writes "message=" when
     * no message is set.
     */
    private String _message = "";
    private LoggingService.ClientEventUnderlyingReason _reason;
    private LoggingService.ClientEventPayload _payload;

    public LoggingServiceParameterBuilder(LoggingService service)
    {
        _service = service;
    }

    public LoggingServiceParameterBuilder setEntityId(String entityId)
    {
        _entityId = entityId;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event)
    {
        _event = event;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType)
    {
        _errorType = errorType;
        return this;
    }

    public LoggingServiceParameterBuilder setMessage(String message)
    {
        _message = message;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason)
    {
        _reason = reason;
        return this;
    }

    public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload)
    {
        _payload = payload;
        return this;
    }

    /**
     * The debug line concatenates the values, so a null field appears as the text "null". The
     * payload prints with Object's default toString.
     */
    public void send()
    {
        DpsLog.d(DpsLogCategory.LOGGING, "entityId: " + _entityId +
            " _event: " + _event +
            " _errorType: " + _errorType +
            " _integratorId: " + _integratorId +
            " _articleId: " + _articleId +
            " _responseSizeExpected: " + _responseSizeExpected +
            " _responseSizeActual: " + _responseSizeActual +
            "_message: " + _message +
            " _reason: " + _reason +
            " _payload: " + _payload);

        // Arguments are passed in the order the detailed overload declares. Swapping two String
        // arguments would compile but mislabel the values.
        _service.logClientEvent(_entityId,
                _event,
                _errorType,
                _integratorId,
                _articleId,
                _responseSizeExpected,
                _responseSizeActual,
                _message,
                _reason,
                _payload);
    }
}
