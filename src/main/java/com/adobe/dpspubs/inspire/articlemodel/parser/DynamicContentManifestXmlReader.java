package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.vo.DynamicContentManifestDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DynamicContentManifestXmlReader
{
	@Inject
	public DynamicContentManifestXmlReader()
	{
		super();
	}

	/**
	 * Parse a Dynamic Content Manifest XML file.
	 * This method ALWAYS closes the InputStream in the case of successful or unsuccessful completion!
	 * @param inManifestXml The input stream
	 * @return A manifest descriptor.
	 * @throws ArticleReaderException if the manifest cannot be read.
	 */
	public DynamicContentManifestDescriptor readManifestXml( InputStream inManifestXml ) throws ArticleReaderException
	{
		DynamicContentManifestDescriptor manifest = null;
		try
		{
			// The stream is closed here in finally, whether or not the parser also closes it.
			manifest = DynamicContentManifestXmlSaxParser.parseManifestToInternalModel( inManifestXml );
		}
		catch ( ArticleReaderException e )
		{
			DpsLog.e( DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest!" );
			// Rethrown unchanged so it is not wrapped a second time; any other failure is wrapped
			// and logged.
			throw e;
		}
		catch ( Exception e )
		{
			DpsLog.e( DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest" );
			throw new ArticleReaderException(e);
		}
		finally
		{
			if ( inManifestXml != null )
			{
				try
				{
					inManifestXml.close();
				}
				catch ( Exception ignored )
				{
				}
			}
		}
		
		return manifest;
	}
}
