/*
 * Decides for each content element whether extensibility is on. The EnableExtensibility preference
 * wins whenever it holds a value. Only when it is unset does a DynamicContent element fall back to
 * its trusted flag, while any other element gets false. The result is logged with the element's
 * entity id.
 */
package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicContent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExtensibilityUtils
{
    @Inject PreferencesService _preferencesService;
    
    @Inject public ExtensibilityUtils()
    {
    }
    
    public boolean isExtensibilityEnabled(ContentElement element)
    {
        Boolean isExtensibilityEnabled = _preferencesService.getBoolean("EnableExtensibility");
        if(isExtensibilityEnabled == null)
        {
            if (element instanceof DynamicContent)
            {
                final DynamicContent dynamicContent = (DynamicContent) element;
                isExtensibilityEnabled = dynamicContent.isTrusted();
            }
            else
            {
                isExtensibilityEnabled = false;
            }
        }
        
        DpsLog.v(DpsLogCategory.PLUGIN, "%s isExtensibilityEnabled=%b", element.getEntityId(), isExtensibilityEnabled);
        return isExtensibilityEnabled;
    }
}
