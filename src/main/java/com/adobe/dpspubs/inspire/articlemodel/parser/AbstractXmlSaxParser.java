package com.adobe.dpspubs.inspire.articlemodel.parser;

import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.adobe.dpspubs.inspire.utils.UriUtils;
import com.adobe.dpspubs.inspire.utils.Version;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Shared SAX plumbing for the article parsers: a reusable character buffer, tag skipping, and
 * lenient attribute conversions.
 */
abstract class AbstractXmlSaxParser
{
	/**
	 * Safely close a stream.
	 */
	static void close( InputStream in )
	{
		// Null is accepted so callers can close from a finally block without checking; any failure
		// on close is swallowed.
		if ( in != null )
		{
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Subclasses see only elements outside skipped subtrees, through onBeginElement and
	 * onEndElement, with the text collected since the last start tag.
	 */
	protected abstract static class BaseHandler extends DefaultHandler
	{
		@Override
		public void startDocument()
		{
			_charData = new CharBuffer();
		}
		
		@Override
		public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
		{
			// Inside a skipped subtree, only the nesting depth is tracked so the matching end tag
			// can be found.
			if ( _skippedTagDepth > 0 )
			{
				++_skippedTagDepth;
			}
			else
			{
				// Text is reset at each element start, so a parent's end event sees only the text
				// after its last child's start tag.
				_charData.clear();
				onBeginElement( localName, attributes );
			}
		}
		
		@Override
		public void characters( char[] ch, int start, int length )
		{
			// A chunk made only of CR, LF, tab and space is dropped whole; a chunk with any other
			// character is appended unchanged, surrounding whitespace included.
			if ( length > 0 && _skippedTagDepth == 0 )
			{
				//	SAX parser gives us whitespace-only characters, which we do not care about,
				//	prevents appending whitespace-only strings into CharBuffer
				int i = start;
				int end = start + length;
				for ( ;i < end; ++i )
				{
					switch ( ch[ i ] )
					{
					case '\r':
					case '\n':
					case '\t':
					case ' ':
						continue;
						
					default:
						//not a whitespace character
						break;
					}
					
					// Reached on the first non-whitespace character; i < end then marks the chunk
					// as worth keeping.
					break;
				}

				if (i < end)
				{
					_charData.append( ch, start, length );
				}
			}
		}
		
		@Override
		public void endElement( String uri, String localName, String qName ) throws SAXException
		{
			// The decrement also consumes the end tag of the element that called skipTag, since
			// skipTag raised the depth at its start.
			if ( _skippedTagDepth > 0 )
			{
				--_skippedTagDepth;
			}
			else
			{
				// The buffer is turned into a String here, so handlers may keep the text after the
				// buffer is reused.
				onEndElement( localName, _charData.toString() );
			}
		}
		
		@Override
		public void endDocument()
		{
			_charData.clear();
			_charData = null;
		}
				
		protected abstract void onBeginElement( final String name, final Attributes attributes ) throws SAXException;
		protected abstract void onEndElement( final String name, final CharSequence charData ) throws SAXException;
		
		/**
		 * Safely parse a Version from a string representation, or if the string is null, to another Version object.
		 */
		protected static Version safeParseVersion( String version, Version defaultVersion )
		{
			return (version != null) ? Version.fromString(version) : defaultVersion;
		}
		
		/**
		 * Convert a CharSequence representation of a boolean into a native boolean value.
		 * This method safely handles null inputs.
		 */
		protected static boolean convertToBoolean( CharSequence value )
		{
			return convertToBoolean( value, false );
		}
		
		/**
		 * Convert a CharSequence representation of a boolean into a native boolean value.
		 * This method safely handles null inputs.
		 */
		protected static boolean convertToBoolean( CharSequence value, boolean defaultValue )
		{
			// Only the exact lowercase "true" gives true; "TRUE", "1" or "yes" give false rather
			// than the default.
			return (value != null) ? "true".contentEquals(value) : defaultValue;
		}

		/**
		 * Convert a CharSequence representation of an integer into a native int value.
		 * This method handles a null input gracefully by returning 0.
		 */
		protected static int convertToInt( CharSequence value )
		{
			return convertToInt( value, 0 );
		}
		
		/**
		 * Convert a CharSequence representation of an integer into a native int value.
		 * This method handles a null input gracefully and will return the specified fallback value in that case.
		 */
		protected static int convertToInt( CharSequence value, int nullValue )
		{
			// Lenient parse: digits are read up to the first non-digit, so "12px" gives 12 and
			// "abc" gives 0. An empty string throws instead. Large values overflow silently.
			if ( value != null )
			{
				int result = 0;
				int vlen = value.length();
				if ( vlen <= 0 )
				{
					throw new NumberFormatException( "Bad integer" );
				}
				
				// A lone "-" yields 0.
				boolean isNegative = (value.charAt(0) == '-');
				for ( int i = isNegative ? 1 : 0; i < vlen; ++i )
				{
					char c = value.charAt( i );
					if ( c < '0' || c > '9' )
					{
						break;
					}
					
					result *= 10;
					result += (c - '0');
				}
				
				return (isNegative ? -result : result);
			}
			
			return nullValue;
		}
		
		/**
		 * Convert a CharSequence representation of a float into a native float value.
		 * This method handles a null input gracefully and will return 0.0f in that case.
		 */
		protected static float convertToFloat( CharSequence value )
		{
			return convertToFloat( value, 0.0f );
		}
		
		/**
		 * Convert a CharSequence representation of a float into a native float value.
		 * This method handles a null input gracefully and will return the specified fallback value in that case.
		 */
		protected static float convertToFloat( CharSequence value, float nullValue )
		{
			// Unlike convertToInt, malformed text throws NumberFormatException.
			return (value != null) ? Float.parseFloat( value.toString() ) : nullValue;
		}
		
		/**
		 * Resolve a relative uri relative to a root base uri.
		 */
		protected static Uri resolveAssetUri( Uri baseUri, String assetPath )
		{
			return UriUtils.resolveUri( baseUri, assetPath );
		}
		
		/**
		 * Extract the rectangular area from a set of attributes, assuming x, y, width, and height values exist.
		 */
		protected static Rect parseRectangleAttributes( Attributes attributes )
		{
			// Missing attributes count as 0, so an absent width yields an empty rectangle at (x,
			// y).
			final int x = convertToInt( attributes.getValue("x") );
			final int y = convertToInt( attributes.getValue("y") );
			final int width = convertToInt( attributes.getValue("width") );
			final int height = convertToInt( attributes.getValue("height") );
			// Android Rect takes right and bottom edges, so x=10, width=5 gives right=15.
			return new Rect( x, y, x + width, y + height );
		}
		
		/**
		 * Interpret a hexadecimal color string into an RGB value, keeping the alpha of the default color.
		 * Strings may be of the form:  "ff00ff", "0xff00ff".  Parsing stops at the first non-hex character.
		 * @param colorValue The color string.
		 * @param defaultColor Supplies the alpha, and is returned when colorValue is null.
		 * @return The parsed color with the alpha of defaultColor.  If the colorValue is null, the defaultColor is returned.
		 */
		static int convertColor( CharSequence colorValue, final int defaultColor )
		{
			if ( colorValue != null )
			{
				int result = 0;
				int vlen = colorValue.length();
				int i = 0;

				// The length check needs more than two characters, so "0x" on its own is read as
				// hex "0" followed by a stop at 'x'.
				if ( vlen > 2 && colorValue.charAt( 0 ) == '0' )
				{
					//	check for 0x...
					char c1 = colorValue.charAt( 1 );
					if ( c1 == 'x' || c1 == 'X' )
					{
						i += 2;
					}
				}
				
				// Only RGB is taken from the string; the alpha always comes from defaultColor, so
				// "ff00ff80" still keeps the default alpha.
				final int oldAlpha = Color.alpha(defaultColor);

				for ( ;i < vlen; ++i )
				{
					char c = colorValue.charAt( i );
					if ( c >= '0' && c <= '9' )
					{
						result = (result * 16) + (c - '0');
					}
					else if ( c >= 'a' && c <= 'f' )
					{
						result = (result * 16) + (c - 'a') + 10;
					}
					else if ( c >= 'A' && c <= 'F' )
					{
						result = (result * 16) + (c - 'A') + 10;
					}
					else
					{
						break;
					}
				}
				
				// The red, green and blue bytes come from the low 24 bits, so an 8-digit value
				// loses its top byte. Example: "0x336699" with default alpha 255 gives 0xFF336699.
				result = Color.argb(oldAlpha, Color.red(result), Color.green(result), Color.blue(result));
				
				return result;
			}
			
			return defaultColor;
		}

		/**
		 * Applies the specified alpha string (0.0-1.0) to an existing color.
		 * @param alphaValue The alpha string.
		 * @param colorValue The existing color.
		 * @return A transparency-adjusted color, or the existing color if the alpha string cannot be parsed.
		 */
		static int applyAlphaToColor( CharSequence alphaValue, final int colorValue )
		{
			if ( alphaValue != null )
			{
				try
				{
					// Scale the floating-point value, then clamp it into [0,255].
					int alpha = (int)(Float.parseFloat( alphaValue.toString() ) * 255.0f);
					// Example: "0.5" gives 127 after truncation. Values outside 0.0-1.0 clamp to 0
					// or 255.
					alpha = Math.max( Math.min( alpha, 255 ), 0 );
					return Color.argb( alpha, Color.red( colorValue ), Color.green( colorValue ), Color.blue( colorValue ) );
				}
				catch ( NumberFormatException ignored )
				{
				}
			}
			
			return colorValue;
		}
		
		/**
		 * Call this method from your subclass onBeginElement() method to exclude processing the contents of the given tag.
		 */
		protected void skipTag( final String tag )
		{
			// The tag name is not stored; skipping relies only on depth counting, so the caller's
			// own end tag never reaches onEndElement.
			++_skippedTagDepth;
		}

		protected int _skippedTagDepth = 0;

		/**
		 * NOTE: do NOT make this CharSequence into a StringBuilder or other malloc-per-SAX-event object!
		 * The buffer is reused across SAX events.
		 */
		protected CharBuffer _charData;
	}
	
	/**
	 * Growable char array that keeps its capacity between elements so SAX text can be collected
	 * without allocating a new buffer per event.
	 */
	protected final static class CharBuffer implements CharSequence
	{
		void clear()
		{
			//	NOTE: this does NOT free the underlying buffer, because the goal here is for re-use to avoid
			//	unneeded reallocations.
			_size = 0;
		}
		
		void append( final char[] ch, final int start, final int nchars )
		{
			if ( nchars > 0 )
			{
				final int newsize = _size + nchars;
				if ( _data == null || _data.length < newsize )
				{
					final char[] oldData = _data;
					// Doubling the needed size keeps reallocation rare: appending 10 chars to 0
					// allocates 20.
					_data = new char[ newsize * 2 ];
					if ( oldData != null && _size > 0 )
					{
						System.arraycopy( oldData, 0, _data, 0, _size );
					}
				}
				
				System.arraycopy( ch, start, _data, _size, nchars );
				_size += nchars;
			}
		}
		
		@Override
		public String toString()
		{
			// Never touches _data when empty, which may still be null before the first append.
			return (_size == 0) ? "" : new String( _data, 0, _size );
		}
		
		@Override
		public int length()
		{
			return _size;
		}
		
		@Override
		public char charAt( int index )
		{
			if ( index < 0 || index >= _size )
			{
				throw new IndexOutOfBoundsException();
			}

			return _data[ index ];
		}
		
		@Override
		public CharSequence subSequence( int start, int end )
		{
			if ( start < 0 || end < 0 || start > end || start > _size || end > _size )
			{
				throw new IndexOutOfBoundsException();
			}
			
			return (_data != null) ? new String( _data, start, end - start ) : "";
		}
		
		private int _size = 0;
		private char[] _data;
	}
}
