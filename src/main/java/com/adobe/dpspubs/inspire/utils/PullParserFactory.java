package com.adobe.dpspubs.inspire.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {
	private XmlPullParserFactory _factory = null;

	/**
	 * Private constructor, can only access internally
	 * to prevent instantiation.
	 */
	private PullParserFactory() {
		try {
			_factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static PullParserFactory _instance = null;
	/**
	 * Synchronized so concurrent first calls create exactly one instance.
	 */
	public static synchronized PullParserFactory getInstance() {
		if (_instance == null) {
			_instance = new PullParserFactory();
		}
		
		return _instance;
	}
	
    public XmlPullParser buildParser() {
		XmlPullParser parser = null;
		try {
			try {
				// The platform parser is preferred; an AssertionError from it falls back to the
				// factory.
				parser = Xml.newPullParser();
			} catch(AssertionError e) {
				// parser stays null; the factory is used below instead
			}
			
			if (parser == null) {
				// the constructor guarantees the factory is not null
				parser = _factory.newPullParser();
			}
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
		
		return parser;
	}
}
