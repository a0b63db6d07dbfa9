/*
 * Checked exception for parsing failures. It logs its message or cause under the parsing category
 * as soon as it is constructed, so every instance is logged even if the catcher reports nothing.
 */
package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

public class EntityDeliveryServiceParserException extends Exception
{
    private static final long serialVersionUID = 1L;

    public EntityDeliveryServiceParserException(String detailMessage)
    {
        super(detailMessage);
        DpsLog.e(DpsLogCategory.PARSING, detailMessage);
    }

    public EntityDeliveryServiceParserException(Throwable throwable)
    {
        super(throwable);
        DpsLog.e(DpsLogCategory.PARSING, throwable);
    }
}
