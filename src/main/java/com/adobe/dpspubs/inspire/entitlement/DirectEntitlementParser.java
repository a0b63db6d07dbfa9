/*
 * Builds the XML credentials body for a sign-in request and reads the XML sign-in reply into a
 * DirectEntitlementResponse. The service calls createCredentialsPayload before posting and
 * parseSignInResponse on a successful reply. Parsing relies on createParser, readXmlTextNoFail and
 * skipTag from BaseXmlParser.
 */
package com.adobe.dpspubs.inspire.entitlement;

import com.adobe.dpspubs.inspire.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class DirectEntitlementParser extends BaseXmlParser
{
	@Inject
	DirectEntitlementParser()
	{
	}

	public String createCredentialsPayload(final String username, final String password)
	{
		String payload;

		final Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();
		// Null becomes an empty string and markup characters are escaped, so a username such as
		// a&b is written as a&amp;b and cannot break the element structure.
		final String escapedUsername = xmlEscaper.escape(username == null ? "" : username);
		final String escapedPassword = xmlEscaper.escape(password == null ? "" : password);
		
		// A null Locale applies no localization to the format.
		payload = String.format((Locale) null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", escapedUsername, escapedPassword);
		return payload;
	}

	@SuppressWarnings( { "boxing" })
	public DirectEntitlementResponse parseSignInResponse(final InputStream in) throws IOException
	{
		final DirectEntitlementResponse result = new DirectEntitlementResponse();

		if (in != null)
		{

			try
			{
				final XmlPullParser parser = createParser(in);

				// Reads events until an END_TAG is returned, acting only on start tags.
				while (parser.next() != XmlPullParser.END_TAG)
				{
					if (parser.getEventType() == XmlPullParser.START_TAG)
					{
						final String tagName = parser.getName();

						if (tagName.equals("result"))
						{
							// A missing or non-numeric httpResponseCode attribute makes parseInt
							// throw NumberFormatException, which is not wrapped in IOException.
							result.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
							result.errorCode = parser.getAttributeValue(null, "errorCode");
						}
						else if (tagName.equals("authToken"))
						{
							result.token = readXmlTextNoFail(parser);
						}
						else
						{
	                		// Not an element tag we're interested in, just skip it
	                		skipTag(parser);
						}      
					}
				}
			}
			catch (final XmlPullParserException e)
			{
				// Parser errors are rethrown as IOException, so callers handle one checked
				// exception type.
				throw new IOException(e);
			}

		}
		
		// A null stream yields the defaults: code -1, no token and no error code.
		return result;
	}
}
