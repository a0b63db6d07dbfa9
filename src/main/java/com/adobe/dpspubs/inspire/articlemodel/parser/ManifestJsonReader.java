/*
 * Reads an article manifest JSON stream by delegating to the injected ManifestJsonParser. Any
 * exception from parsing is logged and rethrown as an ArticleReaderException. The stream is then
 * closed, and a failure to close is ignored.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an article manifest JSON file and provides a way to access the
 * information contained within its schema.
 */
@Singleton
public class ManifestJsonReader
{
    @Inject
    ManifestJsonParser _manifestJsonParser;

    @Inject
    public ManifestJsonReader()
    {
    }
    
    public ManifestJsonDescriptor readManifestJson(InputStream inManifestJson) throws ArticleReaderException
    {
        try {
            return _manifestJsonParser.parse(inManifestJson);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article manifest json");
            throw new ArticleReaderException(e);
        } finally {
            // Without the null check, close would throw a NullPointerException inside finally and
            // hide the exception that is already on its way out.
            if (inManifestJson != null) {
                try {
                    inManifestJson.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
