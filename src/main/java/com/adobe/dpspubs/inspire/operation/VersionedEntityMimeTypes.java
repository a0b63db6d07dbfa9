/*
 * Maps a model entity to the versioned media type string used for it, as a singleton injectable
 * service. getMimeType tests the entity against each model class in a fixed order and returns the
 * constant for the first match, so an object matching two checked types gets the earlier one.
 * Collections choose between the search and view types through isSearch. Unmatched entities,
 * including null, are logged as an error and yield null, so callers must handle a null result.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Banner;
import com.adobe.dpspubs.inspire.model.CardTemplate;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.model.Layout;
import com.adobe.dpspubs.inspire.model.Publication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A singleton class to vend versioned entity mimetypes.
 */
@Singleton
public class VersionedEntityMimeTypes {

	/**
	 * Each value carries the entity format version in its version parameter; for example, views,
	 * articles and searches use version=2.
	 */
	public static String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
	public static String VIEW = "application/vnd.adobe.view+json; version=2";
	public static String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
	public static String LAYOUT = "application/vnd.adobe.layout+json; version=1";
	public static String ARTICLE = "application/vnd.adobe.article+json; version=2";
	public static String PRODUCT_IDS ="application/vnd.adobe.productids+json; version=1";
	public static String BANNER = "application/vnd.adobe.banner+json; version=1";
	public static String DYNAMIC_BANNER = "application/vnd.adobe.dynamicbanner+json; version=1";
	public static String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
	public static String SEARCH = "application/vnd.adobe.search+json; version=2";
	public static String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";

	@Inject
	public VersionedEntityMimeTypes() {
	}

	public String getMimeType(Entity entity) {
		String mimeType = null;
		if (entity instanceof Publication) {
			mimeType = PUBLICATION;
		}
		else if (entity instanceof Collection) {
			// A collection flagged as search maps to SEARCH; every other collection maps to VIEW.
			if (((Collection)entity).isSearch()) {
				mimeType = SEARCH;
			} else {
				mimeType = VIEW;
			}
		}
		else if (entity instanceof Layout) {
			mimeType = LAYOUT;
		}
		else if (entity instanceof Article) {
			mimeType = ARTICLE;
		}
		else if (entity instanceof Banner) {
			mimeType = BANNER;
		}
		else if (entity instanceof DynamicBanner) {
			mimeType = DYNAMIC_BANNER;
		}
		else if (entity instanceof CardTemplate) {
			mimeType = CARD_TEMPLATE;
		}
		else {
				// Reached for null and for any entity type not tested above; mimeType is still
				// null here and is returned as is.
				DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found");
		}
		return mimeType;
	}
}
