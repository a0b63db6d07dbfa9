/*
 * Works out what a collection view should open from the Intent that launched it, then turns that
 * request into a CollectionElement. getLoadAtFromIntent builds a LoadAt, and getNavToFromIntent
 * turns a deep link into a navto path; getCollectionElementFromLoadAt then resolves the LoadAt. It
 * either reads a stored element from the database or builds in-memory collections from descriptors
 * with random UUID ids through EntityFactory. The sideloading and PhoneGap paths also replace the
 * app-wide publication in MainApplication. Search hrefs are built from that same current
 * publication, so a publication must already be set before a search load.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils.DirectoryType;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.model.vo.PublicationDescriptor;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.utils.DownloadAndParseArticlesJsonOperation;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One injected instance is shared; apart from the injected collaborators it keeps no fields, so
 * each call carries its own state in locals and in the LoadAt passed in.
 */
@Singleton
public class CollectionViewUtils {
	
	@Inject EntityFactory _entityFactory;
	@Inject HttpUtils _httpUtils;
	@Inject SettingsService _settingsService;
	/**
	 * Supplies the download-and-parse operation that getLoadAtFromIntent runs for a PhoneGap
	 * server extra.
	 */
	@Inject OperationFactory _operationFactory;
	/**
	 * Static, so this one injected value is shared by every instance; only
	 * getSideloadedArticlesFromFile uses it, to classify directories.
	 */
	@Inject static ArticleViewUtils _articleViewUtils;
	@Inject public CollectionViewUtils() {}
	
	/**
	 * Extras are checked in a fixed order: phonegapServer, then sideload_dir, then a serialized
	 * load_at, then query. The first one present wins. With no extras, or none of these keys, the
	 * top-level-content request is returned, so the result is never null.
	 */
	public LoadAt getLoadAtFromIntent(Intent intent) {
		LoadAt result = null;
        Bundle extras = intent.getExtras();
        if (null != extras) {
        	Object sideloadedDir = extras.get("sideload_dir");
        	Object phonegapServer = extras.get("phonegapServer");
        	 if (null != phonegapServer) { // phonegap server takes first priority
        		 DownloadAndParseArticlesJsonOperation operation = _operationFactory.createDownloadAndParseArticlesJsonOperation();
        		 // The article list is downloaded and parsed inside this call, before the LoadAt
        		 // exists, so the caller waits for it; the extra must hold a String.
        		 ArrayList<ArticleDescriptor> articles = operation.execute((String)phonegapServer);
        		 result = new LoadAt(LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER, (String)phonegapServer, articles);
             } else if (null != sideloadedDir) { // then priority goes to sideloading
             	ArrayList<String> dirList = new ArrayList<String>();
             	// A single directory extra is wrapped in a one-item list, because the sideloading
             	// load path reads a list of directories.
             	dirList.add((String)sideloadedDir);
             	result = new LoadAt(LoadAt.Type.LOAD_VIA_SIDELOADING, dirList);
             } else if (extras.containsKey("load_at")) {
             	result = (LoadAt)extras.getSerializable("load_at");
             } else if (extras.containsKey("query")) {
             	String query = intent.getStringExtra("query");
             	// The null is cast to LoadAt.Target so the compiler picks the constructor that
             	// takes a search string and a target.
             	result = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH, query, (LoadAt.Target) null);
             }
       }

		if (null == result) {
	        // -1 means no element id; getCollectionElementFromLoadAt reads it as "open the current
	        // publication's top-level content".
	        result = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, -1);
		} 
		
		return result;
	}
	
	public String getNavToFromIntent(Intent intent) {
		String navTo = null;
	    Uri uri = (intent == null) ? null : intent.getData();
        if (uri != null) {
        	String scheme = uri.getScheme();

        	// Custom scheme form: dps.<name>://<any>?entityRef=publication/<project>/article/<id>&viewRef=publication/<project>/view/<id>
        	// (a hierarchical URI: getQueryParameter throws on an opaque one such as dps.<name>:?entityRef=...)
        	if ((scheme != null) && scheme.startsWith("dps.") && uri.isHierarchical()) {
        		String collectionId = null;
        		String articleId = null;
        		String entityRef =  intent.getData().getQueryParameter("entityRef");
        		String viewRef =  intent.getData().getQueryParameter("viewRef");
        		if (entityRef != null) {
	        		// Empty segments are dropped, so a leading slash or a doubled slash does not
	        		// change the count. Exactly four segments are needed, and the project segment
	        		// must equal the configured project id.
	        		List<String> urlParams = Splitter.on('/').omitEmptyStrings().splitToList(entityRef);
	        		if (urlParams.size() == 4) {
	        			if (urlParams.get(0).equals("publication") &&
	    					urlParams.get(1).equals(_settingsService.getProjectId()) &&
	    					urlParams.get(2).equals("article")) {
	        				// Only the text before the first ';' is kept as the id. Because empty
	        				// segments were already dropped, the last segment is non-empty, so
	        				// get(0) always exists.
	        				final List<String> paramParts = Splitter.on(';').splitToList(urlParams.get(3));
		        			articleId = paramParts.get(0);
	        			}
	        		}
        		}
        		
        		if (viewRef != null) {
	        		List<String> urlParams = Splitter.on('/').omitEmptyStrings().splitToList(viewRef);
	        		if (urlParams.size() == 4) {
	        			if (urlParams.get(0).equals("publication") &&
	    					urlParams.get(1).equals(_settingsService.getProjectId()) &&
	    					urlParams.get(2).equals("view")) {
	        				final List<String> paramParts = Splitter.on(';').splitToList(urlParams.get(3));
		        			collectionId = paramParts.get(0);
	        			}
	        		}
        		}
        		                                
        		if (!Strings.isNullOrEmpty(collectionId) || !Strings.isNullOrEmpty(articleId)) {
        			navTo = "navto:/";
        			if (!Strings.isNullOrEmpty(collectionId)) {
        				navTo = navTo + "/collection/" + collectionId;
        			}
        			
        			if (!Strings.isNullOrEmpty(articleId)) {
        				navTo = navTo + "/article/" + articleId;
        			}
        		}
        	}
		}
        return navTo;
	}
	
	/**
	 * Dispatches on the LoadAt type. Database-backed types look the element up by id. The other
	 * types build a root element with no parent, wrapping a freshly made collection. Returns null
	 * when a lookup fails, when a sideload or PhoneGap load yields no articles, or when the type
	 * and id do not fit any branch.
	 */
	public CollectionElement getCollectionElementFromLoadAt(LoadAt loadAt) {
		CollectionElement collectionElement = null;

		LoadAt.Type loadType = loadAt.getType();
		
        if (loadType == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
        	// An id of -1 skips the database and goes straight to the publication's top-level
        	// content.
        	if (loadAt.getCollectionElementId().intValue() != -1) {
				// All queries on the CollectionElement DAO go through DATABASE_LOCK, so this read
				// does not interleave with other users of that lock.
				synchronized (CollectionElement.DATABASE_LOCK) {
	        		try {
						collectionElement = CollectionElement.getDao().queryForId(loadAt.getCollectionElementId());
						if (collectionElement != null) {
							DpsLog.d(DpsLogCategory.DATABASE, "topLevelContent loatAt.getElementId() == (%s) id(%s) ", loadAt.getCollectionElementId(), collectionElement.getId());
						}
					} catch (SQLException e) {
	        			DpsLog.e(DpsLogCategory.DATABASE, e, "Invalid CollectionElementId requested: %s", loadAt.getCollectionElementId());
					}
				}
	        }
	        
	        // If that failed, grab the top level collection element
	        if (collectionElement == null) {
	        	// Used both when no id was given and when the id did not resolve, whether the row
	        	// was missing or the query threw.
	        	Publication publication = MainApplication.getPublication().getCurrent();
	        	collectionElement = publication.getTopLevelContent();
	
	        	if (collectionElement != null) {
	        		// Writes the resolved id back into the caller's LoadAt, so later resolutions
	        		// of the same LoadAt go straight to the database path.
	        		loadAt.setCollectionElementId(collectionElement.getId());
	        	}
	        }
        } else {
        	int intElementId = loadAt.getCollectionElementId();
        	ArrayList<String> sideloadedDirs = loadAt.getSideloadDirs();
        	String phonegapServer = loadAt.getPhonegapServer();
			// The three element-id types need a real id. With -1 none of the later branches match
			// these types either, so control falls to the final error log.
			if (((loadType == LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT) ||
				(loadType == LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT) ||
				(loadType == LoadAt.Type.LOAD_VIA_FIND_ELEMENT)) &&				
				 (intElementId != -1)) {
				
				try {
					synchronized (CollectionElement.DATABASE_LOCK) {
					    collectionElement = CollectionElement.getDao().queryForId(intElementId);
					}
					if(collectionElement == null) {
						DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get collectionElement %d", intElementId);
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Invalid CollectionElementId requested: %s",intElementId);
				}  
				
			} else if ((loadType == LoadAt.Type.LOAD_VIA_GET_ENTITY) || (loadType == LoadAt.Type.LOAD_VIA_LOCAL_CACHE)) {
				// Gives a root element whose collection is empty and not a search; the list is
				// still set, so the collection has an empty element list rather than none.
				Collection collection = createDummyCollection(false);
				
				ArrayList<CollectionElement> elements = new ArrayList<CollectionElement>();
				collection.setSideloadedCollectionElements(elements);
				
				collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
			
			} else if (loadType == LoadAt.Type.LOAD_VIA_SEARCH) {
				// Builds two levels: a root element, then the search dummy collection, then one
				// element holding a new shell search collection for the query.
				Collection collection = createDummyCollection(true);
				
				// The search collection becomes the single element of the dummy collection
				Collection searchCollection = createSearchCollection(loadAt.getSearchString());
				
				ArrayList<CollectionElement> elements = new ArrayList<CollectionElement>();
				CollectionElement newElement = _entityFactory.createCollectionElementForSideloading(collection, searchCollection, 0, 0);
				elements.add(newElement);
				collection.setSideloadedCollectionElements(elements);
				
				collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
				
			} else if (loadType == LoadAt.Type.LOAD_VIA_SEARCH_RESULT) {
				// Unlike LOAD_VIA_SEARCH, the returned element has the dummy collection as its
				// parent and the search collection as its child. Both search forms use the same
				// href for the same keyword.
				Collection collection = createDummyCollection(true);
				
				// This is the real search collection
				Collection searchCollection = getSearchCollection(loadAt.getSearchString());
		
				collectionElement = _entityFactory.createCollectionElementForSideloading(collection, searchCollection, 0, 0);
				
				if (loadAt.getChildTarget() != null) {
					// When a child target is given, the element's scroll position is preset to
					// that target's name, so the view opens at that entry.
					collectionElement.setScrollPosition(new CollectionScrollPosition(loadAt.getChildTarget().name), new NavigationController.ScrollDescriptor(this, false), false);
				}
				
			} else if ((loadType == LoadAt.Type.LOAD_VIA_SIDELOADING) && (sideloadedDirs != null)) {

				ArrayList<String> sideloadedDirObject = loadAt.getSideloadDirs();
				
				// The list comes back sorted by article URI; it is null only for a null input,
				// which the enclosing check already rules out.
				List<SideloadedArticle> sideloadedArticles = getSideloadingArticlesFromExtras(sideloadedDirObject);
				
				if((sideloadedArticles != null) && (!sideloadedArticles.isEmpty())) {

					/**************************************
					 * DEFINE the scaffolding
					 **************************************/

					// Create the CollectionDescriptor
					CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
					collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
					// A fresh random id also serves as the collection's href and name, so no two
					// sideloading sessions share a collection id.
					collectionDescriptor.entityId = UUID.randomUUID().toString();
					collectionDescriptor.selfHref = collectionDescriptor.entityId;
					collectionDescriptor.name = collectionDescriptor.entityId;
					collectionDescriptor.isSideloaded = true;

					// Create a shell publication descriptor
					PublicationDescriptor projectDescriptor = new PublicationDescriptor();
					projectDescriptor.links = new HashMap<String, LinkDescriptor>();
					LinkDescriptor selfLink = new LinkDescriptor();
					selfLink.name = "self";
					selfLink.href = _settingsService.getPublicationHref();

					LinkDescriptor latestVersionLink = new LinkDescriptor();
					latestVersionLink.name = "latestVersion";
					latestVersionLink.href = _settingsService.getPublicationHref();

					projectDescriptor.links.put(selfLink.name, selfLink);
					projectDescriptor.isShell = false;

					// A special entry for topLevelContent
					projectDescriptor.topLevelContent = new HashMap<>();
					// The wrapper collection is registered as the publication's top-level content
					// under the key "topLevelContent".
					projectDescriptor.topLevelContent.put("topLevelContent", collectionDescriptor);
					
					projectDescriptor.name = _settingsService.getProjectId();
					projectDescriptor.publicationId = _settingsService.getProjectId();
					// The entity id is the project id prefixed with "urn:", for example "p1"
					// becomes "urn:p1". The next lines use it as the key of the publication
					// reference.
					projectDescriptor.entityId = ("urn:" + _settingsService.getProjectId());
					projectDescriptor.selfHref = _settingsService.getPublicationHref();

					/**************************************
					 * CREATE the scaffolding.
					 **************************************/
					Publication project = _entityFactory.getOrCreatePublication(projectDescriptor);
					UnversionedReference<Publication> projectRef = _entityFactory.getOrCreateUnversionedReference(projectDescriptor.entityId, project);
					// Replaces the app-wide current publication. From here on,
					// MainApplication.getPublication(), and with it createSearchHref, sees this
					// built publication.
					MainApplication.setPublication(projectRef);
					
					Collection collection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);

					// Now construct the article objects (the directories where content resides)
					ArrayList<CollectionElement> elements = new ArrayList<CollectionElement>();
					
					// The loop index is passed as the last argument, so each element gets its
					// position in URI-sorted order.
					for(int i = 0; i < sideloadedArticles.size(); i++) {
						SideloadedArticle item = sideloadedArticles.get(i);
	
						// Create the article descriptor
						ArticleDescriptor articleDescriptor = new ArticleDescriptor();
						// The article root is the sideloaded directory itself; its last path
						// segment becomes both the name and the title.
						articleDescriptor.root = new File(item.uri.getPath());
						articleDescriptor.entityId = UUID.randomUUID().toString();
						articleDescriptor.selfHref = articleDescriptor.entityId;
						articleDescriptor.isLegacyFolioFormat = item.isLegacyFolioFormat;
						articleDescriptor.isSideloaded = true;
						articleDescriptor.name = articleDescriptor.root.getName();
						articleDescriptor.title = articleDescriptor.name;
						articleDescriptor.links = new HashMap<String, LinkDescriptor>();
						LinkDescriptor linkDescriptor = new LinkDescriptor();
						// Every sideloaded article gets the same relative link names,
						// "manifest.xml" and "Article.xml", whatever its format.
						linkDescriptor.href = "manifest.xml";
						articleDescriptor.links.put("articleFolio", linkDescriptor);
	
						LinkDescriptor resourceLinkDescriptor = new LinkDescriptor();
						resourceLinkDescriptor.href = "Article.xml";
						articleDescriptor.links.put("contentUrl", resourceLinkDescriptor);
	
						Article article = _entityFactory.getOrCreateArticle(articleDescriptor);
						elements.add(_entityFactory.createCollectionElementForSideloading( collection, article, 0, i));
					}
					collection.setSideloadedCollectionElements(elements);
					collectionElement = _entityFactory.createCollectionElementForSideloading( null /*parentCollection*/, collection, 0, 0);
				} else {
					DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get article list from the activity extras or from the model.");
				}
            
			} else if (loadType == LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER) {
				// These descriptors were downloaded and parsed when the LoadAt was made. An empty
				// or null list leaves the result null, and nothing is logged.
				ArrayList<ArticleDescriptor> articles = loadAt.getArticleDescriptors();
				if ((articles != null) && (!articles.isEmpty())) {

					/**************************************
					 * DEFINE the scaffolding
					 **************************************/

					// Create the CollectionDescriptor
					CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
					collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
					collectionDescriptor.entityId = UUID.randomUUID().toString();
					collectionDescriptor.selfHref = collectionDescriptor.entityId;
					collectionDescriptor.name = collectionDescriptor.entityId;
					collectionDescriptor.isSideloaded = true;

					// Create a shell publication descriptor
					PublicationDescriptor projectDescriptor = new PublicationDescriptor();
					projectDescriptor.links = new HashMap<String, LinkDescriptor>();
					LinkDescriptor selfLink = new LinkDescriptor();
					selfLink.name = "self";
					selfLink.href = _settingsService.getPublicationHref();

					LinkDescriptor latestVersionLink = new LinkDescriptor();
					latestVersionLink.name = "latestVersion";
					latestVersionLink.href = _settingsService.getPublicationHref();

					projectDescriptor.links.put(selfLink.name, selfLink);
					projectDescriptor.isShell = false;

					// A special entry for topLevelContent
					projectDescriptor.topLevelContent = new HashMap<>();
					projectDescriptor.topLevelContent.put("topLevelContent", collectionDescriptor);
					
					projectDescriptor.name = _settingsService.getProjectId();
					projectDescriptor.publicationId = _settingsService.getProjectId();
					projectDescriptor.entityId = ("urn:" + _settingsService.getProjectId());
					projectDescriptor.selfHref = _settingsService.getPublicationHref();

					/**************************************
					 * CREATE the scaffolding.
					 **************************************/
					Publication project = _entityFactory.getOrCreatePublication(projectDescriptor);
					UnversionedReference<Publication> projectRef = _entityFactory.getOrCreateUnversionedReference(projectDescriptor.entityId, project);
					MainApplication.setPublication(projectRef);
					
					Collection collection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);

					// Now construct the article objects
					ArrayList<CollectionElement> elements = new ArrayList<CollectionElement>();
					
					for(int i = 0; i < articles.size(); i++) {
						
						ArticleDescriptor article = articles.get(i);
						
						// These flags are set on the descriptor objects held by the LoadAt itself,
						// so the caller's copies change too.
						article.isLegacyFolioFormat = false;
						article.isSideloaded = true;
						// the descriptors were parsed when the LoadAt was created
						article.isParsed = true;
						article.isTrustedContent = true;
						article.isServedFromPhoneGap = true;
						
						// Any links parsed from the server are replaced by a single contentUrl
						// link.
						article.links = new HashMap<String, LinkDescriptor>();
						LinkDescriptor linkDescriptor = new LinkDescriptor();
						linkDescriptor.href = "http://" + phonegapServer + "/" + article.name + "/";
						article.links.put("contentUrl", linkDescriptor);
	
						Article articleEntity = _entityFactory.getOrCreateArticle(article);
						elements.add(_entityFactory.createCollectionElementForSideloading( collection, articleEntity, 0, i));
					}
					collection.setSideloadedCollectionElements(elements);
					collectionElement = _entityFactory.createCollectionElementForSideloading( null /*parentCollection*/, collection, 0, 0);
				} 
            
        	} else {
	        	// Reached for an unknown type, for an element-id type with id -1, or for
	        	// sideloading with no directory list.
	        	DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "CollectionFragment.getCollectionElementIntent: invalid LoadAt parameters");
        	}
        }
        
        return collectionElement;
	}
	
	/**
	 * Returns null when the LoadAt has no publication id, when no row matches, or when the query
	 * throws. Otherwise it returns a reference keyed by the stored publication's entity id.
	 */
	public UnversionedReference<Publication> getPublicationFromLoadAt(LoadAt loadAt) {
		UnversionedReference<Publication> result = null;
		Publication publication = null;
		
		String publicationId = loadAt.getPublicationId();
		if (publicationId != null) {
			// Reads go through Publication.DATABASE_LOCK, like all other Publication DAO access.
			synchronized (Publication.DATABASE_LOCK) {
				try {
					publication = Publication.getDao().queryForId(publicationId);
				} catch (SQLException e) {
					// publication remains null
				}
		    }
		}
		
		if (publication != null) {
			result = _entityFactory.getOrCreateUnversionedReference(publication.getEntityId(), publication);
		}
		
		return result;
	}
	
	/**
	 * Returns null when no top-level id is stored, when no row matches, or when the query throws.
	 */
	public CollectionElement getTopLevelCollectionElementFromLoadAt(LoadAt loadAt) {
		Integer topLevelCollectionElementId = loadAt.getTopLevelCollectionElementId();
		CollectionElement result = null;
		
		if (topLevelCollectionElementId != null) {
			synchronized (CollectionElement.DATABASE_LOCK) {
				try {
					result = CollectionElement.getDao().queryForId(topLevelCollectionElementId);
				} catch (SQLException e) {
					// result remains null
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Each call uses a fresh random id as the entity id, href and name. The collection is marked
	 * sideloaded and opens to the content view; isSearch marks the search wrapper.
	 */
	private Collection createDummyCollection(boolean isSearch) {
		CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
		collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
		collectionDescriptor.entityId = UUID.randomUUID().toString();
		collectionDescriptor.selfHref = collectionDescriptor.entityId;
		collectionDescriptor.name = collectionDescriptor.entityId;
		collectionDescriptor.isSideloaded = true;
		collectionDescriptor.isSearch = isSearch;
		
		return _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);	
	}
	
	/**
	 * Builds a shell search collection through createSearch. Its id is random, but its href comes
	 * from the keyword.
	 */
	private Collection createSearchCollection(String keyword) {
		CollectionDescriptor searchCollectionDescriptor = new CollectionDescriptor();
		searchCollectionDescriptor.isShell = true;
		searchCollectionDescriptor.entityId = UUID.randomUUID().toString();
		searchCollectionDescriptor.selfHref = createSearchHref(keyword);
		searchCollectionDescriptor.name = searchCollectionDescriptor.entityId;
		searchCollectionDescriptor.isSearch = true;
		searchCollectionDescriptor.searchKeyword = keyword;
	
		return _entityFactory.createSearch(searchCollectionDescriptor);
	}
	
	/**
	 * Sets no entity id, only the keyword-derived href and the search fields, and goes through
	 * getOrCreateFilteredCollection rather than createSearch.
	 */
	private Collection getSearchCollection(String keyword) {
		CollectionDescriptor searchCollectionDescriptor = new CollectionDescriptor();
		searchCollectionDescriptor.selfHref = createSearchHref(keyword);
		searchCollectionDescriptor.isSearch = true;
		searchCollectionDescriptor.searchKeyword = keyword;
	
		return _entityFactory.getOrCreateFilteredCollection(searchCollectionDescriptor);
	}
	
	private String createSearchHref(String query) {
		String searchHref = null;
		
		// Needs a current publication; this reads whichever one MainApplication holds at call
		// time.
		Publication publication = MainApplication.getPublication().getCurrent();

		searchHref = publication.getSearchHref();
		
		Map<String, String> args = new HashMap<String, String>();
		// The publication's search template gets two values. For example, keyword "sun" supplies
		// query=sun and embed=all.
		args.put("query", query);
		args.put("embed", "all");
		searchHref = _httpUtils.expandTemplates(searchHref, args);
		
		return searchHref;
	}
	
	//TODO: Do this in background? move into Utils?
	private List<SideloadedArticle> getSideloadingArticlesFromExtras(Object extras) {
		List<SideloadedArticle> sideloadedArticles = null;
		if (extras == null) {
			DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Sideload directory was null");
		} else {
			sideloadedArticles = new ArrayList<SideloadedArticle>();
				
			// Either a list of paths or a single path
			if (extras instanceof ArrayList<?>) {
				// Each element is turned into a path through toString, so any element type is
				// accepted.
				for (Object path : (ArrayList<?>)extras) {
					File file = new File(path.toString()); 
					sideloadedArticles.addAll(getSideloadedArticlesFromFile(file));
				}
			} else {
				File file = new File(extras.toString()); 
				sideloadedArticles.addAll(getSideloadedArticlesFromFile(file));
			}
			
			// Sorting by URI gives a stable article order whatever order the file listing
			// returned.
			Collections.sort(sideloadedArticles);
		}
		
		return sideloadedArticles;
	}

	/**
	 * Common file system handling for sideloading
	 */
	private List<SideloadedArticle> getSideloadedArticlesFromFile(File file) {
		ArrayList<SideloadedArticle> sideloadedArticles = new ArrayList<SideloadedArticle>();
		// A path that is itself an article gives exactly one entry; a collection directory gives
		// one entry per article directly inside it.
		DirectoryType directoryType = _articleViewUtils.getSideloadedDirectoryType(file);
		switch (directoryType) {
			case FOLIO_ARTICLE:
			case JUPITER_ARTICLE: {
				Uri articleRoot = Uri.fromFile(file);
				// The legacy flag is true only for a folio article; a Jupiter article gives false.
				sideloadedArticles.add(new SideloadedArticle(articleRoot, directoryType == DirectoryType.FOLIO_ARTICLE));
				break;
			}
			case ARTICLE_COLLECTION:{
				// If this is an article collection then find any jupiter or folio
				// articles and add them to the list
				File[] contents = file.listFiles();
				// listFiles returns null when the path is not a directory or cannot be read, and
				// that case gives an empty list.
				if (contents != null) {
					for (File article : contents) {
						// Only one level is searched; a nested collection or any other type inside
						// falls to the default case and is skipped.
						DirectoryType subDirectoryType = _articleViewUtils.getSideloadedDirectoryType(article);
						switch (subDirectoryType) {
							case FOLIO_ARTICLE: {
								sideloadedArticles.add(new SideloadedArticle(Uri.fromFile(article), true));
								break;
							}
							case JUPITER_ARTICLE: {
								sideloadedArticles.add(new SideloadedArticle(Uri.fromFile(article), false));
								break;
							}
							default: {
								// ignored
								break;
							}
						}
					}
				}
				break;
			} default: {
				// ignored
				break;
			}
		}
		return sideloadedArticles;
	}

	/**
	 * Holds one sideloaded article directory as a file URI, together with whether it is in the
	 * legacy folio format.
	 */
	private final class SideloadedArticle implements Comparable<SideloadedArticle>{
		public final Uri uri;
		public final boolean isLegacyFolioFormat;
		public SideloadedArticle(Uri uri, boolean isLegacyFolioFormat) {
			this.uri = uri;
			this.isLegacyFolioFormat = isLegacyFolioFormat;
		}
		/**
		 * Ordering follows Uri.compareTo on the URIs alone, so the format flag plays no part in
		 * the sort.
		 */
		public int compareTo(SideloadedArticle another) { return uri.compareTo(another.uri); }
	}
}
