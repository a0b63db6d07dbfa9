/*
 * Maps font names from a bundled JSON manifest to Typeface objects loaded from app assets.
 * getFontFace builds the name-to-file map lazily on its first call with a non-null name. It then
 * looks up the lower-cased font name and loads the file through getTypefaceFromCache. That method
 * keeps a single static cache of loaded typefaces shared by all instances. A null name, or one
 * missing from the manifest, yields the sans-serif default.
 */
package com.adobe.dpspubs.inspire.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FontUtils {
	private static String FONT_MANIFEST_PATH = "fonts/font-manifest.json";
	private static String FONT_FOLDER = "fonts/";

	/* Font mapping keys */
	private static String FILE_NAME_KEY = "fileName";
	private static String FONTS_KEY = "fonts";

	private static Typeface DEFAULT_TYPEFACE = Typeface.SANS_SERIF;

	/**
	 * Static and keyed by asset path, so a typeface loaded once is reused by every instance;
	 * Hashtable synchronizes each get and put.
	 */
	private static Hashtable<String, Typeface> _fontCache = new Hashtable<String, Typeface>();
	private boolean _initialized = false;
	private Map<String, String> _fontMapping;

	@Inject
	public FontUtils() {
		_initialized = false;
		_fontMapping = new HashMap<String, String>();
	}

	/**
	 * When asset loading throws, null is returned and nothing is cached, so the next call for the
	 * same name tries again.
	 */
	public static Typeface getTypefaceFromCache(String name, Context context) {
		Typeface tf = _fontCache.get(name);
		if (tf == null) {
			tf = null;
			try {
				tf = Typeface.createFromAsset(context.getAssets(), name);
			} catch (Exception e) {
				return tf;
			}
			_fontCache.put(name, tf);
		}
		return tf;
	}

	public Typeface getFontFace(String fontName) {
		Typeface typeFace = DEFAULT_TYPEFACE;

		if (fontName == null) return typeFace;

		// The flag is set after buildFontMap returns, including when it only logged an
		// IOException. A missing manifest is therefore not read again, and later lookups return
		// the default.
		if (!_initialized) {
			buildFontMap();
			_initialized = true;
		}

		// Manifest keys are stored lower-cased, so a key "Serif-Bold" matches
		// getFontFace("SERIF-BOLD").
		String fontFilename = _fontMapping.get(fontName.toLowerCase());
		if (fontFilename != null) {
			typeFace = FontUtils.getTypefaceFromCache(fontFilename, MainApplication.getAppContext());
		}

		return typeFace;
	}

	private void buildFontMap() {
		try {
			// Get the font manifest file
			InputStream is = MainApplication.getAppContext().getAssets().open(FONT_MANIFEST_PATH);
			ObjectMapper mapper = new ObjectMapper();
			// The manifest is expected to look like {"fonts": {"<name>": {"fileName": "..."}}}.
			JsonNode root = mapper.readTree(is).get(FONTS_KEY);
			Iterator<Map.Entry<String, JsonNode>> iter = root.fields();
			while (iter.hasNext()) {
				Map.Entry<String, JsonNode> entry = iter.next();
				String fontKey = entry.getKey();
				JsonNode fontNode = entry.getValue();
				// File names are relative to the fonts/ asset folder, so a fileName of "A.otf"
				// becomes "fonts/A.otf".
				String fileName = FONT_FOLDER + fontNode.path(FILE_NAME_KEY).textValue();
				_fontMapping.put(fontKey.toLowerCase(), fileName);
			}
		} catch (IOException e) {
			DpsLog.i(DpsLogCategory.SETTINGS, "Something went wrong when reading the fontManifest file: %s", e.getStackTrace());
		}

	}
}
