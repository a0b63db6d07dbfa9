package com.adobe.dpspubs.inspire.browseview.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.adobe.dpspubs.inspire.model.ContentElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces {{field}} and {{field|filter|format}} tokens in template text with values from a
 * ContentElement.
 */
public class ReplacementTokenParser
{
	/**
	 * Group 1 is the field name. Groups 3 and 4 are the filter and its format, which may only
	 * appear together after pipes, e.g. "{{publishedDate|date|time}}".
	 */
	private static Pattern pattern = Pattern.compile("\\{\\{([^|}]*)(\\|([^|]+)\\|([^}]+))?\\}\\}");


	/**
	 * Replaces all the tokens in the input text with values from the given content.
	 * A simple example token would be "{{title}}" which will be substituted with the content's title.
	 *
	 * @param input	The input text containing tokens.
	 * @param content The content whose fields should be set for the cell.
	 * @param context Context to get to Android calendar information.
	 * @return The input text with tokens replaced with values from the given content.
	 */
	public static String parseTokenString(String input, ContentElement content, Context context) {
		if (input == null)
			return "";

		Matcher m = pattern.matcher(input);

		String result = "";
		int lastParsedPosition = 0;
		while (m.find())
		{
			// Text between tokens is copied as-is.
			result += input.substring(lastParsedPosition, m.start());
			lastParsedPosition = m.end();

			String fieldName = m.group(1);

			String filter = m.group(3);
			String filterFormat = m.group(4);

			if (filter == null || filter.isEmpty())
			{
				// A publishedDate token with no filter is formatted as a date, not through
				// getContentField.
				if (!fieldName.equals("publishedDate"))
				{
					String replacementValue = getContentField(content, fieldName);
					if (replacementValue != null)
						result += replacementValue;
					else
						result += m.group();
					continue;
				}
				else
					filter = "date";
			}

			// With any filter other than "date", processFunction returns null, and string
			// concatenation then appends "null".
			String processedData = processFunction(content, filter, filterFormat, context);
			result += processedData;
		}

		result += input.substring(lastParsedPosition);
		return result;
	}

	private static String processFunction(ContentElement content, String functionName, String format, Context context)
	{
		String result = null;
		if (functionName.toLowerCase().equals("date"))
		{
			long dateInMillis = content.getPublished().getTime();
			long currentMillis = System.currentTimeMillis();
			if (format != null)
			{
				// Format names are matched without regard to case, and an unrecognised name falls
				// back to the numeric date.
				switch (format.toLowerCase())
				{
					case "date-long":
						result = DateUtils.formatDateTime(context, dateInMillis, DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_SHOW_YEAR);
						break;

					case "time":
						result = DateUtils.formatDateTime(context, dateInMillis, DateUtils.FORMAT_SHOW_TIME);
						break;

					case "mmmm":
						result = DateUtils.formatDateTime(context, dateInMillis, DateUtils.FORMAT_NO_YEAR |
								DateUtils.FORMAT_NO_MONTH_DAY);
						break;

					case "natural-span":
						// The relative span is measured from the current time at minute
						// granularity.
						result = DateUtils.getRelativeTimeSpanString(dateInMillis, currentMillis, DateUtils.MINUTE_IN_MILLIS).toString();
						break;
						// Add more sub-filters as required
					case "default":
					default:
						result = DateUtils.formatDateTime(context, dateInMillis, DateUtils.FORMAT_NUMERIC_DATE |
								DateUtils.FORMAT_SHOW_YEAR |
								DateUtils.FORMAT_SHOW_DATE);
				}
			}
			else
				result = DateUtils.formatDateTime(context, dateInMillis, DateUtils.FORMAT_NUMERIC_DATE |
						DateUtils.FORMAT_SHOW_YEAR |
						DateUtils.FORMAT_SHOW_DATE);
		}
		// Add more filter code as required

		return result;
	}


		/**
		 * Returns value of the field from ContentElement.
		 *
		 * @param content 	content object.
		 * @param fieldName	Field Name from ContentElement object
		 * @return The field value, or null for an unknown field name.
		 */
		private static String getContentField(ContentElement content, String fieldName) {
		String ret = null;

		switch (fieldName)
		{
			case "title":
				ret = noNull(content.getTitle());
				break;
			case "shortTitle":
				ret = noNull(content.getShortTitle());
				break;
			case "abstract":
				ret = noNull(content.getAbstract());
				break;
			case "shortAbstract":
				ret = noNull(content.getShortAbstract());
				break;
			case "department":
				ret = noNull(content.getDepartment());
				break;
			case "category":
				ret = noNull(content.getCategory());
				break;
			// This case is reachable only through direct calls, because parseTokenString routes
			// publishedDate to the date filter.
			case "publishedDate":
				ret = content.getPublished().toString();
				break;
			case "author":
				ret = noNull(content.getAuthor());
				break;
			case "_thumbnail":
				ret = noNull(content.getDynamicThumbnailHref().getDefaultHref());
				break;
			case "version":
				ret = noNull(content.getVersion());
				break;
		}

		return ret;
	}

	/**
	 * Missing values become empty strings, so known fields are never left in the output as raw
	 * tokens.
	 */
	private static String noNull(String string) {
		return (string == null ? "" : string);
	}
}
