/*
 * Serves the Cordova plugin actions that let web content in an article, overlay or card view read
 * content entities, their images, collection pages, entitlement state and its own position. The
 * action name selects a branch of execute; the context and content-location branches reply at
 * once, while the other branches run on the background executor, since they block on database,
 * network or image downloads. Entity lookups go through the two getEntity overloads, and every
 * reply is built from the JSON helpers, which turn model objects into nested JSONObjects via
 * parse. Entitlement refreshes share one rate-limit history across calls on the same plugin
 * instance.
 */
package com.adobe.dpspubs.inspire.extensibility.context;

import android.net.Uri;
import android.support.v4.util.CircularArray;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.extensibility.CQMCordovaPlugin;
import com.adobe.dpspubs.inspire.glide.DpsGlideUrl;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Banner;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.DynamicSizedImageHref;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.IChunkList;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.enums.EntityType;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dpspubs.inspire.operation.exceptions.OperationException;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.webview.IDpsWebViewSetting;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMContext extends CQMCordovaPlugin {
	/**
	 * Injected services stay null until initialize injects them from the application graph, so
	 * execute must only run after initialize.
	 */
	@Inject
	SettingsService _settingsService;
	@Inject
	DatabaseUtils _databaseUtils;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	EntitlementService _entitlementService;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	DeviceUtils _deviceUtils;

	/**
	 * Numeric error codes handed to callbackContext.error, so the web side receives the bare
	 * integer, for example 61 when an entity lookup yields nothing.
	 */
	private static final int UNKNOWN_ERROR = 0;
	private static final int INVALID_ARGUMENT_ERROR = 10;
	private static final int ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR = 11;
	private static final int NETWORK_ERROR = 20;
	private static final int NETWORK_RATE_LIMIT_EXCEEDED = 21;
	private static final int ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR = 40;
	private static final int ENTITY_IMAGE_NETWORK_ERROR = 41;
	private static final int ENTITY_IMAGE_NOT_FOUND_ERROR = 50;
	private static final int ENTITY_NOT_FOUND_ERROR = 61;
	private static final int WRONG_ENTITY_TYPE_ERROR = 71;
	private static final int NO_MORE_ENTITY_PAGES_ERROR = 72;
	private static final int ENTITY_PAGE_OUT_OF_DATE_ERROR = 73;

	/**
	 * Action names compared against the action string in execute; any other name makes execute
	 * return false.
	 */
	private static final String GET_INFO = "getInfo";
	private static final String GET_BACKGROUND_IMAGE = "getBackgroundImage";
	private static final String GET_THUMBNAIL_IMAGE = "getThumbnailImage";
	private static final String GET_SOCIAL_SHARING_IMAGE = "getSocialSharingImage";
	private static final String GET_ENTITY = "getEntity";
	private static final String GET_CHILDREN = "getChildren";
	private static final String GET_NEXT_PAGE = "getNextPage";
	private static final String GET_CONTENT_LOCATION = "getContentLocation";
	private static final String GET_ENTITLEMENT_INFO = "getEntitlementInfo";

	//Rate limit for entitlement refreshes:
	//at most QUOTA_COUNT refreshes within QUOTA_MS milliseconds
	private static final int QUOTA_COUNT = 25;
	private static final int QUOTA_MS = 60000;
	/**
	 * Request times of allowed refreshes, newest at the front and oldest at the back; created
	 * lazily on the first quota check and kept for the life of this instance.
	 */
	private CircularArray<Long> _timestampStorage = null;

	@Override
	public void initialize(CordovaInterface cordova, final CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Fills the injected fields; every action depends on them.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Stays true for every known action, even when the reply is sent later from the executor;
		// only an unknown action sets it to false.
		boolean result = true;
		if (GET_INFO.equals(action)) {
			JSONObject r = new JSONObject();

			IDpsWebViewSetting.WebViewType webViewType = _dpsWebViewContext.getWebViewType();
			String contextType;
			if (webViewType == IDpsWebViewSetting.WebViewType.ARTICLE) {
				contextType = "article";
			} else if (webViewType == IDpsWebViewSetting.WebViewType.OVERLAY) {
				contextType = "overlay";
			} else if (webViewType == IDpsWebViewSetting.WebViewType.CARD) {
				contextType = "card";
			} else {
				contextType = "unknown";
				DpsLog.d(DpsLogCategory.WEBVIEW, "Unknown context type");
			}
			r.put("type", contextType);

			// The entity is the content element shown in this web view, the collection is the one
			// it belongs to.
			r.put("entity", entityToJSON(_dpsWebViewContext.getContentElement()));
			r.put("collection", entityToJSON(_dpsWebViewContext.getCollectionContext().getCollection()));

			// Neighbours come from the viewable elements around the focus index; for example with
			// focus 2 and three elements there is no next entity (3 > 3 fails) and the previous
			// one is element 1.
			CollectionScrollPosition position = _dpsWebViewContext.getCollectionContext().getScrollPositionManager().getScrollPosition();
			int focus = position.getFocusIndex();
			List<CollectionElement> elements = position.getViewableElements();
			ContentElement nextEntity = null, previousEntity = null;
			if (elements != null) {
				if (elements.size() > focus + 1) {
					nextEntity = elements.get(focus + 1).getContentElement();
				}
				if (focus > 0) {
					previousEntity = elements.get(focus - 1).getContentElement();
				}
			}

			// entityToJSON returns null for a missing neighbour, and org.json put with a null
			// value removes the key, so a missing neighbour leaves the key out rather than sending
			// JSON null.
			r.put("nextEntity", entityToJSON(nextEntity));
			r.put("previousEntity", entityToJSON(previousEntity));

			callbackContext.success(r);
		} else if (GET_THUMBNAIL_IMAGE.equals(action)) {
			// Arguments are width, height and entity id, in that order; the work runs off the
			// calling thread because getImage blocks until the download finishes.
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String entityId = args.getString(2);
						int width = args.getInt(0);
						int height = args.getInt(1);
						ContentElement contentElement = getEntity(entityId);
						if (contentElement != null) {
							// A null file is reported as a network error when offline and as
							// image-not-found when online.
							File result = getImage(contentElement.getDynamicThumbnailHref(), contentElement, width, height);
							if (result != null) {
								callbackContext.success(Uri.fromFile(result).toString());
							} else if (!_networkUtils.isOnline()) {
								callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
							} else {
								callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
							}
						} else {
							callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
						}
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		} else if (GET_BACKGROUND_IMAGE.equals(action)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String entityId = args.getString(2);
						int width = args.getInt(0);
						int height = args.getInt(1);
						ContentElement contentElement = getEntity(entityId);
						// Background images exist only on collections, so any other entity, and a
						// null one, gets the type-not-supported error.
						if (!(contentElement instanceof Collection)) {
							callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
						} else {
							if (contentElement != null) {
								File result = getImage(((Collection) contentElement).getDynamicBackgroundHref(), contentElement, width, height);
								if (result != null) {
									callbackContext.success(Uri.fromFile(result).toString());
								} else if (!_networkUtils.isOnline()) {
									callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
								} else {
									callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
								}
							} else {
								callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
							}
						}
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		} else if (GET_SOCIAL_SHARING_IMAGE.equals(action)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String entityId = args.getString(2);
						int width = args.getInt(0);
						int height = args.getInt(1);
						ContentElement contentElement = getEntity(entityId);
						// A non-collection, including a null entity, gets only this error; the
						// not-found branch below never runs.
						if (!(contentElement instanceof Collection)) {
							callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
						} else if (contentElement != null) {
							File result = getImage(contentElement.getDynamicSocialSharingImageHref(), contentElement, width, height);
							if (result != null) {
								callbackContext.success(Uri.fromFile(result).toString());
							} else if (!_networkUtils.isOnline()) {
								callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
							} else {
								callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
							}
						} else {
							callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
						}
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		} else if (GET_ENTITY.equals(action)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String entityName = args.getString(0);
						// The type string is lower-cased before parsing; arguments are entity
						// name, type and a flag asking for the newest published page.
						EntityType type = EntityType.parse(args.getString(1).toLowerCase());
						boolean retrieveLatestPage = args.getBoolean(2);

						// The type is checked before the name, so a bad type with an empty name
						// still reports the wrong-type error.
						if (type != EntityType.ARTICLE && type != EntityType.BANNER && type != EntityType.DYNAMIC_BANNER && type != EntityType.VIEW) {
							callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
						} else if (Strings.isNullOrEmpty(entityName)) {
							// if the entityName is null or empty, return error
							callbackContext.error(INVALID_ARGUMENT_ERROR);
						} else {
							ContentElement contentElement = getEntity(type, entityName, retrieveLatestPage);
							if (contentElement != null) {
								callbackContext.success(entityToJSON(contentElement));
							} else {
								callbackContext.error(ENTITY_NOT_FOUND_ERROR);
							}
						}
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		} else if (GET_CHILDREN.equals(action)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The id, version and visibility hash match the id, version and
						// visibilityHash fields that getCollectionMetadata emits for a filtered
						// collection.
						String id = args.getString(0);
						String version = args.getString(1);
						String visibilityHash = args.getString(2);

						FilteredCollection fc = getFilteredCollection(id, version, visibilityHash);

						UnversionedReference<FilteredCollection> unversionedReference = _databaseUtils.getUnversionedReference(id);

						//If the page is outOfDate.
						if (unversionedReference.getCurrent() != fc) {
							callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
						} else {
							if (fc != null) {
								IChunkList chunks = fc.getChunks();

								if (chunks != null) {
									JSONObject r = collectionChunksToJSON(chunks);
									// The parent fields let the caller ask for the next page of
									// the same collection version.
									r.put("parentId", id);
									r.put("parentVersion", version);
									r.put("parentVisibilityHash", visibilityHash);

									callbackContext.success(r);
								} else {
									callbackContext.error(UNKNOWN_ERROR);
								}
							} else {
								callbackContext.error(ENTITY_NOT_FOUND_ERROR);
							}
						}

					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		} else if (GET_NEXT_PAGE.equals(action)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String id = args.getString(0);
						String version = args.getString(1);
						String visibilityHash = args.getString(2);
						FilteredCollection fc = getFilteredCollection(id, version, visibilityHash);

						UnversionedReference<FilteredCollection> unversionedReference = _databaseUtils.getUnversionedReference(id);
						//If the page is outOfDate.
						if (unversionedReference.getCurrent() != fc) {
							callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
						} else {
							IChunkList chunks = fc.getChunks();

							if (chunks != null) {
								ISignalingPagedChunk signalingPagedChunk = chunks.getLeadingChunk();
								if (signalingPagedChunk != null) {
									// A complete leading chunk is returned as it stands; an
									// incomplete one first loads the next page and blocks until
									// the operation finishes, so the reply includes the new
									// elements.
									if (!signalingPagedChunk.isComplete()) {
										final CollectionLoadMoreElementsOperation collectionLoadMoreElementsOperation = fc.loadMoreElements(signalingPagedChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
										collectionLoadMoreElementsOperation.waitForCompletion();
									}
								} else {
									callbackContext.error(UNKNOWN_ERROR);
									DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Should never happen as collection at this point should never be a shell");
								}
								JSONObject r = collectionChunksToJSON(chunks);
								callbackContext.success(r);

							} else {
								callbackContext.error(ENTITY_NOT_FOUND_ERROR);
							}
						}

					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					} catch (InterruptedException e) {
						DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
						callbackContext.error(UNKNOWN_ERROR);
					} catch (OperationException e) {
						DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		} else if (GET_ENTITLEMENT_INFO.equals(action)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						//Map<Entity to ProductIds>.
						Map<String, List<String>> entityToProductIdMap = new HashMap<>();
						//ProductId that does not have matching EntitlementRecord
						Set<String> productIdsToRefreshEntitlement = new LinkedHashSet<>();

						//Array of EntityType and EntityName
						//EntityInfo0: {EntityType, EntityName}.
						//EntityInfo1: {EntityType, EntityName}.
						JSONArray entityInfoArray = args.getJSONArray(0);

						for (int i = 0; i < entityInfoArray.length(); ++i) {
							JSONArray entityInfo = entityInfoArray.getJSONArray(i);

							String entityType = entityInfo.getString(0);
							String entityName = entityInfo.getString(1);

							// Only entries typed collection are considered, and unknown collection
							// names are skipped, so such entities are absent from the reply.
							if (entityType.toLowerCase().equals("collection")) {
								Collection collection = _databaseUtils.getLatestCollectionByName(entityName);
								if (collection != null) {
									entityToProductIdMap.put(entityName, collection.getProductIds());
								}
							}
						}

						//Mapping that is going to be returned at the end.
						//Mapping of Entity to Boolean.
						Map<String, Boolean> entityToEntitlementInfoMap;

						if (_networkUtils.isOnline()) {

							//If there is an existing entitlement record for the productIds,
							//check if that productId is entitled by the user.
							//If the entitlement record does not exist for that productId, add the productId to the
							//productIdsToRefreshEntitlement set.
							entityToEntitlementInfoMap = checkForExistingEntitlements(entityToProductIdMap, productIdsToRefreshEntitlement);

							//Refresh entitlement service if productIdsToRefreshEntitlement is not empty.
							if (!productIdsToRefreshEntitlement.isEmpty()) {
								//Quota exceeded.
								if (isQuotaExceeded()) {
									callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
									return;
								}
								_entitlementService.refreshEntitlements(new ArrayList<String>(productIdsToRefreshEntitlement));

								//Check if the identifier now has entitlement record in database.
								//Add boolean to the mapping to be returned at the end.
								entityToEntitlementInfoMap = checkForExistingEntitlements(entityToProductIdMap, null);
							}
						} else {
							// Offline, no refresh is attempted and every entity without a stored
							// record reports false.
							entityToEntitlementInfoMap = checkForExistingEntitlements(entityToProductIdMap, null);
						}

						callbackContext.success(entitlementInfoMapToJson(entityToEntitlementInfoMap));

					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					} catch (IOException e) {
						// An IOException can only come from the refresh, so it is reported as a
						// network error.
						callbackContext.error(NETWORK_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
					}
				}
			});
		} else if (GET_CONTENT_LOCATION.equals(action)) {
			JSONObject r = new JSONObject();
			IDpsWebViewSetting.WebViewType webViewType = _dpsWebViewContext.getWebViewType();
			int focusIndex = 0;
			int totalCount = 0;

			// For an overlay, the page number is the smallest tile index among the overlay's tiles
			// and the total is the article's tile count; for example tiles with indices 4 and 2
			// out of 6 give pageNumber 2 and totalPageCount 6.
			if (webViewType == IDpsWebViewSetting.WebViewType.OVERLAY) {
				DynamicContentContext contentContext = _dpsWebViewContext.getContentContext();
				Overlay overlay = _dpsWebViewContext.getData();

				if (contentContext == null || overlay == null) {
					// When either piece is missing, the reply still succeeds with page 0 of 0.
					DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "IOverlayView is not implemented on DpsWebViewContext(WebViewType.OVERLAY)");
				} else {
					totalCount = ((Article) contentContext.getDynamicContent()).getTiles().size();
					List<Tile> tiles = overlay.tiles;

					int smallestIndex = Integer.MAX_VALUE;
					for (Tile tile : tiles) {
						if (tile.index < smallestIndex) {
							smallestIndex = tile.index;
						}
					}
					// An overlay with no tiles leaves this at Integer.MAX_VALUE.
					focusIndex = smallestIndex;
				}
			} else if (webViewType == IDpsWebViewSetting.WebViewType.ARTICLE || webViewType == IDpsWebViewSetting.WebViewType.CARD) {
				focusIndex = 0;
				totalCount = 1;
			} else {
				// Returns true here because the action was handled, even though it ended in an
				// error.
				callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
				return result;
			}

			r.put("pageNumber", focusIndex);
			r.put("totalPageCount", totalCount);

			callbackContext.success(r);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Works in two modes. With a set, entities whose products have no stored entitlement are
	 * omitted from the result and their product ids are added to the set; with null, those
	 * entities are recorded as false. For example, A with a granting record and B with none give
	 * {A: true} plus B's ids in the set, or {A: true, B: false} with null.
	 */
	private Map<String, Boolean> checkForExistingEntitlements(Map<String, List<String>> entityToProductIdMap, Set<String> productIdsToRefreshEntitlement) {
		HashMap<String, Boolean> resultEntityToIsEntitledMap = new HashMap<>();

		for (Map.Entry<String, List<String>> entry : entityToProductIdMap.entrySet()) {
			String entity = entry.getKey();
			List<String> productIds = entry.getValue();
			Entitlement entitlement = _entitlementService.getExistingEntitlement(productIds);

			if (entitlement != null && entitlement.isEntitlement()) {
				resultEntityToIsEntitledMap.put(entity, true);
			} else if (entitlement != null && !entitlement.isEntitlement()) {
				resultEntityToIsEntitledMap.put(entity, false);
			} else {
				if (productIdsToRefreshEntitlement != null) {
					// The set is a LinkedHashSet, so product ids shared by several entities are
					// requested once, in first-seen order.
					for (String productId : productIds) {
						productIdsToRefreshEntitlement.add(productId);
					}
				} else {
					resultEntityToIsEntitledMap.put(entity, false);
				}
			}
		}
		return resultEntityToIsEntitledMap;
	}

	/**
	 * Builds the stored key as FilteredCollection, the versioned href and the visibility hash
	 * joined by four colons, and looks that key up directly; no network request is made.
	 */
	private FilteredCollection getFilteredCollection(String entityId, String version, String visibilityHash) {
		String versionedHref = _entityFactory.generateVersionedHref(entityId, version);
		String fcId = "FilteredCollection::::" + versionedHref + "::::" + visibilityHash;
		return _databaseUtils.getFilteredCollection(fcId);
	}

	/**
	 * Looks up the newest stored entity by name, or creates a placeholder through the factory when
	 * none exists. If that entity is still a shell (for banners, not functional) or the caller
	 * asked for the latest page, it waits for the unversioned reference's update check, takes the
	 * latest version and calls update(false). Returns null when the result is still a shell, when
	 * the type is unsupported, or when the wait is interrupted or the operation fails. It blocks,
	 * so it is only called from executor tasks.
	 */
	private ContentElement<?> getEntity(EntityType type, String entityName, boolean retrieveLatestPage) {
		try {
			String entityId = _entityFactory.generateEntityId(type, entityName);
			if (type == EntityType.ARTICLE) {
				Article contentElement = _databaseUtils.getLatestArticleByName(entityName);
				if (contentElement == null) {
					contentElement = _entityFactory.getOrCreateArticle(entityName);
				}
				if (contentElement.isShell() || retrieveLatestPage) {
					UnversionedReference<Article> ref = _entityFactory.getOrCreateUnversionedReference(entityId, contentElement);
					ref.checkForUpdate().waitForCompletion();
					contentElement = ref.getLatest();
					ref.update(false);
				}
				if (!contentElement.isShell()) {
					return contentElement;
				}
			} else if (type == EntityType.VIEW) {
				UnversionedReference<FilteredCollection> ref;
				Collection c = _databaseUtils.getLatestCollectionByName(entityName);

				// A collection name with no stored collection starts from a new filtered
				// collection; a known name expects the reference to exist already, so it is
				// fetched with no content and a missing reference ends the lookup.
				if (c == null) {
					FilteredCollection contentElement = _entityFactory.getOrCreateFilteredCollection(entityName);
					ref = _entityFactory.getOrCreateUnversionedReference(entityId, contentElement);
				} else {
					ref = _entityFactory.getOrCreateUnversionedReference(entityId, null);
					if (ref == null) {
						DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
						return null;
					}
				}
				if (retrieveLatestPage || ref.getLatest().isShell()) {
					ref.checkForUpdate().waitForCompletion();
					ref.update(false);
				}

				if (!ref.getLatest().isShell()) {
					return ref.getLatest();
				}
			} else if (type == EntityType.BANNER) {
				Banner contentElement = _databaseUtils.getLatestBannerByName(entityName);
				if (contentElement == null) {
					contentElement = _entityFactory.getOrCreateBanner(entityName);
				}

				if (!contentElement.isFunctional() || retrieveLatestPage) {
					UnversionedReference<Banner> ref = _entityFactory.getOrCreateUnversionedReference(entityId, contentElement);
					ref.checkForUpdate().waitForCompletion();
					contentElement = ref.getLatest();
					ref.update(false);
				}

				if (contentElement.isFunctional()) {
					return contentElement;
				}
			} else if (type == EntityType.DYNAMIC_BANNER) {
				DynamicBanner contentElement = _databaseUtils.getLatestDynamicBannerByName(entityName);
				if (contentElement == null) {
					contentElement = _entityFactory.getOrCreateDynamicBanner(entityName);
				}
				if (contentElement.isShell() || retrieveLatestPage) {
					UnversionedReference<DynamicBanner> ref = _entityFactory.getOrCreateUnversionedReference(entityId, contentElement);
					ref.checkForUpdate().waitForCompletion();
					contentElement = ref.getLatest();
					ref.update(false);
				}
				if (!contentElement.isShell()) {
					return contentElement;
				}
			} else {
				DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Failed to get Entity: %s of Entity type: %s", entityName, type);
			}
		} catch (InterruptedException e) {
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
		} catch (OperationException e) {
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
		}
		return null;
	}

	/**
	 * Searches by entity id in articles, then collections, then dynamic banners, taking the newest
	 * published row of each table. A collection is re-resolved by name through the view path, so
	 * the caller receives the filtered collection and the lookup may block on an update when it is
	 * still a shell. Banners are not searched, and SQL errors yield null.
	 */
	private ContentElement getEntity(String entityId) {
		try {
			Article contentElement = Article.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
			if (contentElement != null) {
				return contentElement;
			}
			Collection c = Collection.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
			if (c != null) {
				return getEntity(EntityType.VIEW, c.getName(), false);
			}
			DynamicBanner dynamicBanner = DynamicBanner.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
			if (dynamicBanner != null) {
				return dynamicBanner;
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e, "Failed to get Entity: %s", entityId);
		}
		return null;
	}

	/**
	 * Builds two delivery URLs relative to the entity's own href: one for the requested size
	 * scaled by the device's image size percent, and the default one. Both go to Glide, which
	 * downloads into its cache and returns the file. The get call blocks until the download ends,
	 * and any failure, or a null href, yields null.
	 */
	private File getImage(DynamicSizedImageHref href, ContentElement<?> contentElement, int width, int height) {
		File result = null;
		if (href != null) {
			try {
				String downSampledImageUrl = _settingsService.createDeliveryUrl(contentElement.getSelfHref(), href.getHrefForSize(width, height, _deviceUtils.getImageSizePercent()));
				String originalImageUrl = _settingsService.createDeliveryUrl(contentElement.getSelfHref(), href.getDefaultHref());

				FutureTarget<File> futureTarget = Glide.with(MainApplication.getAppContext()).load(new DpsGlideUrl(contentElement, downSampledImageUrl, originalImageUrl)).downloadOnly(width, height);
				result = futureTarget.get();
			} catch (ExecutionException e) {
			} catch (InterruptedException e) {
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * Every non-null entity gets its id; type, metadata and rootPath are added only for the four
	 * handled classes, checked in this order, so any other class yields just the id. Articles and
	 * dynamic banners also expose their local root folder as a file URI.
	 */
	private JSONObject entityToJSON(ContentElement<?> entity) throws JSONException {
		JSONObject result = null;
		if (entity != null) {
			result = new JSONObject();
			result.put("id", entity.getEntityId());

			if (entity instanceof Article) {
				result.put("type", "article");
				result.put("metadata", getArticleMetadata((Article) entity));
				result.put("rootPath", Uri.fromFile(((Article) entity).getRoot()).toString());
			} else if (entity instanceof Collection) {
				result.put("type", "collection");
				result.put("metadata", getCollectionMetadata((Collection) entity));
			} else if (entity instanceof Banner) {
				result.put("type", "banner");
				result.put("metadata", getBannerMetadata((Banner) entity));
			} else if (entity instanceof DynamicBanner) {
				result.put("type", "dynamicBanner");
				result.put("metadata", getDynamicBannerMetadata((DynamicBanner) entity));
				result.put("rootPath", Uri.fromFile(((DynamicBanner) entity).getRoot()).toString());
			}
		}
		return result;
	}

	/**
	 * Only the leading chunk is serialised: hasNextPage is true when it has a next page, and each
	 * element becomes an entity object through parse.
	 */
	private JSONObject collectionChunksToJSON(IChunkList chunkList) throws JSONException {
		JSONObject result = null;
		if (chunkList != null) {
			result = new JSONObject();
			ISignalingPagedChunk signalingPagedChunk = chunkList.getLeadingChunk();
			result.put("hasNextPage", signalingPagedChunk.getNextPage() != null);
			LinkedList<CollectionElement> list = chunkList.getLeadingChunk().getElements();
			result.put("entities", parse(list));
		}
		return result;
	}

	private JSONObject getCollectionMetadata(Collection metadata) throws JSONException {
		JSONObject result = null;
		if (metadata != null) {
			result = new JSONObject();
			addContentElementMetadata(result, metadata);
			result.put("isIssue", metadata.isIssue());
			// Pinnable collections are reported as allowDownload, and horizontal navigation as
			// lateralNavigation.
			result.put("allowDownload", metadata.isPinnable());
			result.put("openTo", parse(metadata.getOpenTo()));
			result.put("readingPosition", parse(metadata.getReadingPosition()));
			result.put("lateralNavigation", metadata.isHorizontalNavigationEnabled());
			result.put("productIds", parse(metadata.getProductIds()));

			if (metadata instanceof FilteredCollection) {
				// Only filtered collections carry a visibility hash, which callers need for
				// getChildren and getNextPage.
				result.put("visibilityHash", ((FilteredCollection) metadata).getFilteredCollectionData().getVisibilityHash());
			}
		}

		return result;
	}

	private JSONObject getArticleMetadata(Article metadata) throws JSONException {
		JSONObject result = null;
		if (metadata != null) {
			result = new JSONObject();
			addDynamicContentMetadata(result, metadata);
			result.put("articleText", parse(metadata.getArticleText()));
			result.put("hideFromBrowsePage", metadata.hideFromBrowsePage());
		}
		return result;
	}

	private JSONObject getBannerMetadata(Banner metadata) throws JSONException {
		JSONObject result = null;
		if (metadata != null) {
			result = new JSONObject();
			addContentElementMetadata(result, metadata);
			result.put("tapAction", parse(metadata.getTapAction()));
		}
		return result;
	}

	private JSONObject getDynamicBannerMetadata(DynamicBanner metadata) throws JSONException {
		JSONObject result = null;
		if (metadata != null) {
			result = new JSONObject();
			addDynamicContentMetadata(result, metadata);
		}
		return result;
	}

	/**
	 * Adds the shared content-element fields first, then the author and ad fields common to
	 * articles and dynamic banners.
	 */
	private void addDynamicContentMetadata(JSONObject result, DynamicContent metadata) throws JSONException {
		addContentElementMetadata(result, metadata);
		result.put("author", parse(metadata.getAuthor()));
		result.put("authorUrl", parse(metadata.getAuthorUrl()));
		result.put("accessState", parse(metadata.getAccessState()));
		result.put("isAd", metadata.isAd());
		result.put("adType", parse(metadata.getAdType()));
		result.put("adCategory", parse(metadata.getAdCategory()));
		result.put("advertiser", parse(metadata.getAdvertiser()));
	}

	/**
	 * Each value goes through parse, so a missing value becomes JSON null and the key is kept,
	 * unlike a null passed straight to put.
	 */
	private void addContentElementMetadata(JSONObject result, ContentElement<?> metadata) throws JSONException {
		result.put("department", parse(metadata.getDepartment()));
		result.put("importance", parse(metadata.getImportance()));
		result.put("keywords", parse(metadata.getKeywords()));
		result.put("title", parse(metadata.getTitle()));
		result.put("shortTitle", parse(metadata.getShortTitle()));
		result.put("shortAbstract", parse(metadata.getShortAbstract()));
		result.put("availabilityDate", dateToJson(metadata.getAvailabilityDate()));
		result.put("socialShareUrl", parse(metadata.getSocialSharingUrl()));
		result.put("category", parse(metadata.getCategory()));
		result.put("abstract", parse(metadata.getAbstract()));
		result.put("published", dateToJson(metadata.getPublished()));
		result.put("modified", dateToJson(metadata.getModified()));
		result.put("created", dateToJson(metadata.getCreated()));
		result.put("version", parse(metadata.getVersion()));
		result.put("entityName", parse(metadata.getName()));
		result.put("url", parse(metadata.getUrl()));
	}

	/**
	 * parse has no branch for dates, so the Date object is returned unchanged.
	 */
	private Object dateToJson(Date date) throws JSONException {
		return parse(date);
	}

	private JSONArray entitlementInfoMapToJson(Map<String, Boolean> map) throws JSONException {
		JSONArray resultJSONArray = new JSONArray();
		// One object per entity, with entityName and isEntitled; HashMap order means the array
		// order is not fixed.
		for (Map.Entry<String, Boolean> entry : map.entrySet()) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("entityName", entry.getKey());
			jsonObject.put("isEntitled", entry.getValue());
			resultJSONArray.put(jsonObject);
		}
		return resultJSONArray;
	}

	/**
	 * Converts recursively: null becomes JSONObject.NULL, enums their string, lists a JSONArray of
	 * converted items, a collection element its entity JSON, and anything else is returned as is.
	 */
	private Object parse(Object obj) throws JSONException {
		if (obj == null) {
			return JSONObject.NULL;
		} else if (obj instanceof Enum) {
			return obj.toString();
		} else if (obj instanceof List<?>) {
			JSONArray result = new JSONArray();
			List<?> list = (List<?>) obj;
			for (Object o : list) {
				result.put(parse(o));
			}
			return result;
		} else if (obj instanceof CollectionElement) {
			return entityToJSON(((CollectionElement) obj).getContentElement());
		}
		return obj;
	}

	/**
	 * Sliding-window limit of 25 refreshes per 60000 ms. While fewer than 25 times are stored, the
	 * current time is added and the call is allowed. With 25 stored, the oldest is compared: if it
	 * is under 60000 ms old the call is refused and nothing is recorded; otherwise it is dropped
	 * and the current time added, keeping the size at 25. For example, the 26th call 30000 ms
	 * after the first is refused, while one at 61000 ms is allowed.
	 */
	private boolean isQuotaExceeded() {
		Date today = new Date();
		long currentTime = today.getTime();

		if (_timestampStorage == null) {
			_timestampStorage = new CircularArray<>();
		} else if (_timestampStorage.size() >= QUOTA_COUNT) {
			long temp = _timestampStorage.getLast().longValue();

			if (currentTime - temp < QUOTA_MS) {
				return true;
			} else {
				_timestampStorage.popLast();
			}
		}
		_timestampStorage.addFirst(currentTime);
		return false;
	}
}
