package com.adobe.dpspubs.inspire.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {
	/**
	 * Used to parse and format XML date strings of the format
	 * "yyyy-MM-dd'T'HH:mm:ssZ" (e.g., 2012-02-11T23:36:21-0800).
	 */
	
	private static final DateFormat _dateParser = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
		
		// Converts a trailing "Z" to "GMT" and removes the colon from offsets like "-05:00" so the
		// 'Z' pattern letter accepts them.
		@Override
		public java.util.Date parse(String source, ParsePosition pos) {
			// The standard Java SimpleDateFormat class fails to parse ISO 8601
			// time zones like "-05:00" and "Z", so do some minor fix-ups
			// first.
			return source.endsWith("Z") ? super.parse(source.substring(0,
					source.length() - 1) + "GMT", pos) :
					
					// Also strip the colon from something like "-05:00"
					super.parse(source.replaceFirst(":(?=[0-9]{2}$)", ""), pos);
		}
	};

	/**
	 * Creates a properly-configured pull parser for the provided XML input
	 * stream.
	 */
	
	protected static XmlPullParser createParser(InputStream in)
			throws XmlPullParserException {
		
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		
		// Namespace processing is turned off, so tag names are read exactly as written, prefixes
		// included.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);
		
		return parser;
	}

	/**
	 * Moves to the next tag from the provided text tag and returns its text.
	 * Afterwards, the parser will be positioned at the beginning of the next
	 * XML tag.
	 * 
	 * If no text tag is present before the next XML tag, this method will
	 * position the parser at the next XML tag and return null instead of the
	 * text node's value.
	 */
	
	protected static String readXmlText(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		
		String text = null;
		
		if (parser.next() == XmlPullParser.TEXT) {
			text = parser.getText();
			
			parser.nextTag();
		}
		
		return text;
	}

	/**
	 * Like {@link #readXmlText(XmlPullParser)} except that it returns an empty
	 * string instead of null if no text was available.
	 */
	
	protected static String readXmlTextNoFail(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		
		String result = readXmlText(parser);
		
		if (result == null) {
			result = "";
		}
		
		return result;
	}

	/**
	 * Assuming the parser is at the start of a tag, moves forward until this
	 * element and all of its children have been completely skipped.
	 */
	
	protected static void skipTag(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		
		// Starts at 1 for the tag already open; the loop ends at its matching END_TAG.
		int depth = 1;
		
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.START_TAG:
					depth += 1;
					break;
				
				case XmlPullParser.END_TAG:
					depth -= 1;
					break;
			}
		}
	}

	/**
	 * {@link SimpleDateFormat} is not thread-safe, so synchronize access each
	 * time we need to use the shared global instance.
	 */
	
	public static Date parseDateString(String dateString)
			throws ParseException {
		
		if (dateString == null || dateString.isEmpty()) {
			return null;
		}
		
		// Date parsing is synchronized because the formatter is shared by all callers.
		synchronized (_dateParser) {
			return _dateParser.parse(dateString);
		}
	}
}
