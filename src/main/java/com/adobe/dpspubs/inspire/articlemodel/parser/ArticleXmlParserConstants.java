package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.adobe.dpspubs.inspire.utils.Version;

final class ArticleXmlParserConstants
{
	/**
	 * Fallback target viewer version when none is specified.
	 */
	final static Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
