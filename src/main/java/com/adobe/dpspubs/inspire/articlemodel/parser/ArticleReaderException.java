/*
 * Wraps article and manifest read failures in a checked exception that logs its message or cause
 * under the content-processing category as soon as it is built.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

public class ArticleReaderException extends Exception
{
	private static final long serialVersionUID = -857706129862830410L;
	
	public ArticleReaderException( String string )
	{
		super( string );
		DpsLog.e( DpsLogCategory.CONTENT_PROCESSING, string );
	}
	
	public ArticleReaderException( Throwable e )
	{
		super( e );
		DpsLog.e( DpsLogCategory.CONTENT_PROCESSING, e );
	}
}
