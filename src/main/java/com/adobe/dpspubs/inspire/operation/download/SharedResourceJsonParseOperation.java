/*
 * Reads the shared resource's downloaded manifest.json from its root folder and stores the parsed
 * descriptor on the resource. doWork parses only when no manifest is set yet. The operation can be
 * neither canceled nor paused.
 */
package com.adobe.dpspubs.inspire.operation.download;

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
	private final ManifestJsonReader _manifestJsonReader;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final SharedResource _sharedResource;
	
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
		// All work is skipped if a manifest is already set, so running this twice parses the file
		// only once.
		if(_sharedResource.getManifestJson() == null)
		{		
			String basePath = _sharedResource.getRoot().getAbsolutePath();
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
		
			// The path is the root, the platform separator and manifest.json, which matches the
			// name the JSON download writes.
			File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
			InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
			ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
				
			// This operation's key and the operation itself are passed along with the descriptor.
			_sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);		
		
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
		}
	}	
	
	@Override
	public String getThreadDescription()
	{
		// The resource id names the thread for this operation.
		return _sharedResource.getId();
	}
}
