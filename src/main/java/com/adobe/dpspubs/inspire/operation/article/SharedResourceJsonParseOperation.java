/*
 * Reads the shared resource's downloaded manifest.json from its root folder and stores the parsed
 * ManifestJsonDescriptor on the SharedResource. It runs as an Operation that can be neither
 * cancelled nor paused. It does nothing if a manifest is already set, so running it twice does no
 * extra work.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonReader;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress>
{
    private final SharedResource _sharedResource;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;
    
    public SharedResourceJsonParseOperation(SharedResource sharedResource, FileUtils fileUtils, StreamFactory streamFactory, ManifestJsonReader manifestJsonReader)
    {
        super(true);
        
        _isCancelable = false;
        _isPausable = false;
        
        _sharedResource = sharedResource;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable
    {
        // Same test as the list step's needsToPerformOperation, repeated here so a direct run also
        // skips a parse that has already been done.
        if (_sharedResource.getManifestJson() == null)
        {
            String basePath = _sharedResource.getRoot().getAbsolutePath();
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
            
            // The file name must match the one SharedResourceJsonDownloadOperation saves under the
            // same root.
            File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            ManifestJsonDescriptor manifestJsonDescriptor =
                    _manifestJsonReader.readManifestJson(isManifestJson);
            
            // Once this is set, the manifest is non-null, so later runs and the list step that
            // submits this operation both skip the parse.
            _sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);
            
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
        }
    }

    @Override
    public String getThreadDescription()
    {
        // Labels the worker thread with the shared resource id.
        return _sharedResource.getId();
    }
}
