package com.adobe.dpspubs.inspire.entitlement;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.NetworkInfo;

import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.auth.AuthenticationProvider;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.enums.AccessState;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.purchasing.Product;
import com.adobe.dpspubs.inspire.purchasing.PurchasingService;
import com.adobe.dpspubs.inspire.purchasing.Receipt;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.Signal.Handler;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.signal.SignalFactory.SignalImpl;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.NameValuePair;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EntitlementService implements AuthenticationProvider {

	@Inject
	AnalyticsTracker _analyticsTracker;

	// Register device lock object.
	private final Object _registerDeviceLock = new Object();

	@Inject
	BackgroundExecutor _backgroundExecutor;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	DirectEntitlementService _directEntitlementService;

	@Inject
	EntitlementParser _entitlementParser;

	@Inject
	EntityFactory _entityFactory;

	@Inject
	HttpUtils _httpUtils;

	@Inject
	PurchasingService _purchasingService;

	@Inject
	SettingsService _settingsService;

	// --------- persisted state ------------
	// NOTE: this state must be persisted to disk to survive app restarts.

	private String _deviceTicket;

	private String _deviceId;

	private String _associatedIntegrator;

	private String _associatedToken;

	private String _recommendedIntegrator;

	private String _integratorEndpoint;

	private String _createAccountUrl;

	private String _forgotPasswordUrl;

	private String _bundleId;

	private String _webAuthBaseUrl;

	private String _version;

	private final Map<String, Entitlement> _entitlements;

	private Boolean _logoutQueued;

	private Boolean _meteringEnabled;

	private String _meteringPeriod;

	private Long _nextMeteringPeriodStart;

	private Integer _remainingPreviews;

	private Boolean _shouldShowMeteringToast;

	private Set<String> _previewedArticles;

	private Set<String> _queuedArticles;

	private String _projectAccessTicket;

	private String _projectSignature;

	private String _projectSigningKeyId;

	private Long _projectAccessTicketDuration;

	private Long _projectAccessTicketTimestamp;

	private final Map<ImmutableSet<String>, List<Offer>> _offers;

	// --------------------------------------

	// whether or not there have been entitlements loaded from persisted storage
	// into memory
	private final AtomicBoolean _haveLoadedEntitlements;

	// saved a reference into memory for convenience
	private SharedPreferences _sharedPreferences;

	// reference to classic prefs for doing cleanup
	private SharedPreferences _classicPreferences;

	private Boolean _reregisterQueued;

	private final SignalImpl<PropertyChange<AuthenticationProvider>> _authenticationChangedSignal;

	private final SignalImpl<Boolean> _previewsDepletedSignal;

	private final SignalImpl<Set<String>> _offersChangedSignal;

	private final SignalImpl<List<String>> _entitlementsChangedSignal;

	NetworkUtils _networkUtils;

	private boolean _isAuthenticated;

	private final Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Handler<PropertyChange<NetworkUtils>>() {
		@Override
		public void onDispatch(PropertyChange<NetworkUtils> change) {
			NetworkInfo oldNetwork = (NetworkInfo) change.getOldValue();
			NetworkInfo newNetwork = (NetworkInfo) change.getNewValue();

			// Only attempt to register previewed articles when:
			// 1. we have queued article views - avoids service call when empty
			// 2. we were previously offline - there's no point attempting to
			// push previews to the service when we're offline or in between
			// network changes
			// 3. we're transitioning to an online state

			if (!getQueuedArticles().isEmpty() && (oldNetwork == null || !oldNetwork.isConnected())
					&& newNetwork != null && newNetwork.isConnected()) {
				_backgroundExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							registerQueuedArticles();
						} catch (IOException e) {
							DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Register article views failed");
						}
					}
				});
			}
		}
	};

	@Inject
	public EntitlementService(SignalFactory signalFactory, SharedPreferencesFactory sharedPreferencesFactory,
			NetworkUtils networkUtils) {
		_deviceTicket = null;
		_deviceId = null;
		_associatedIntegrator = null;
		_associatedToken = null;
		_recommendedIntegrator = null;
		_integratorEndpoint = null;
		_createAccountUrl = null;
		_forgotPasswordUrl = null;
		_bundleId = null;
		_webAuthBaseUrl = null;
		_version = null;
		_entitlements = new ConcurrentHashMap<String, Entitlement>();
		_logoutQueued = null;
		_meteringEnabled = null;
		_meteringPeriod = null;
		_nextMeteringPeriodStart = null;
		_remainingPreviews = null;
		_shouldShowMeteringToast = null;
		_previewedArticles = null;
		_queuedArticles = null;
		_projectAccessTicket = null;
		_projectSignature = null;
		_projectSigningKeyId = null;
		_projectAccessTicketDuration = null;
		_projectAccessTicketTimestamp = null;
		_offers = new ConcurrentHashMap<ImmutableSet<String>, List<Offer>>();
		_isAuthenticated = false;
		_haveLoadedEntitlements = new AtomicBoolean(false);
		_sharedPreferences = null;
		_classicPreferences = null;
		_reregisterQueued = null;
		_networkUtils = networkUtils;

		_authenticationChangedSignal = signalFactory.createSignal();
		_previewsDepletedSignal = signalFactory.createSignal();
		_offersChangedSignal = signalFactory.createSignal();
		_entitlementsChangedSignal = signalFactory.createSignal();

		// Current state lives in EntitlementPrefs2. EntitlementPrefs is read only for the older
		// ticket and is cleared after migration.
		_sharedPreferences = sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
		_classicPreferences = sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);

		_networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

		// Initial snapshot used by triggerAuthenticatedSignalIfChanged for change detection.
		_isAuthenticated = isAuthenticated();
	}

	/**
	 * Get the deviceAuthToken that can be passed in a header as auth token. If
	 * it needs to revalidate with the service it will do so and return the
	 * updated token
	 *
	 * @return device ticket or null
	 * @throws IOException
	 */
	public String getDeviceTicket() throws IOException {
		synchronized (_registerDeviceLock) {
			// The device is registered again if a reregister was queued, if the analytics device
			// id changed, or if no ticket is stored yet. Holding the lock keeps concurrent callers
			// from registering twice.
			if (isReregisterNeeded() || _getDeviceTicket() == null) {
				registerDevice();
			}
			// A logout that failed earlier is retried here, now that a ticket exists.
			if (isLogoutQueued()) {
				logout();
			}
			return _deviceTicket;
		}
	}

	/**
	 * All in memory entitlements
	 *
	 * @return Map of productId to list of Entitlements
	 */
	public Map<String, Entitlement> getEntitlements() {
		synchronized (_haveLoadedEntitlements) {
			// getAndSet inside the lock means only the first caller loads from the database. If
			// the load throws SQLException, the flag is still true and the load is not retried.
			if (!_haveLoadedEntitlements.getAndSet(true)) {
				try {
					for (Entitlement entitlement : Entitlement.getDao()) {
						_entitlements.put(entitlement.getProductId(), entitlement);
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
				}
			}
		}

		return _entitlements;
	}

	/**
	 * Finds an existing {@link Entitlement entitlement} in the {@link List list} of {@link String product ids}. An
	 * unexpired {@link Entitlement entitlement} (or any one, if expired entitlements are accepted) is preferred;
	 * otherwise the first non-entitlement ({@link Entitlement#isEntitlement() isEntitlement} returns false) is returned.
	 *
	 * @param productIds                product ids to find an {@link Entitlement entitlement} for. This must be non-null.
	 * @param acceptExpiredEntitlements indicates whether or not expired entitlements should be returned or not.
	 * @return the entitlement if an ACTIVE entitlement exists, the non-entitlement, or null
	 */
	public Entitlement getExistingEntitlement(List<String> productIds, boolean acceptExpiredEntitlements) {
		Entitlement existingNonEntitlement = null;
		// The copy drops duplicate ids and keeps the first-seen order. Each loop therefore returns
		// the first match in the caller's order.
		ImmutableSet<String> existingProductIds = ImmutableSet.copyOf(productIds);

		// Loop through the product ids checking to see if there's a valid
		// entitlement for a given product.  If an entitlement is available, use
		// it.
		for (String productId : existingProductIds) {
			Entitlement entitlement = getEntitlements().get(productId);
			if (entitlement == null) {
				continue;
			} else if (acceptExpiredEntitlements || !entitlement.isExpired()) {
				return entitlement;
			}
		}

		// Loop through the product ids again to see if there's a non
		// entitlement.  If a non entitlement is found for a product, use it.
		for (String productId : existingProductIds) {
			// This pass runs only when no usable entitlement was found. It returns the first
			// stored non-entitlement marker, or null if none exists.
			Entitlement entitlement = getEntitlements().get(productId);
			if (entitlement == null) {
				continue;
			} else if (!entitlement.isEntitlement()) {
				existingNonEntitlement = entitlement;
				break;
			}
		}

		return existingNonEntitlement;
	}

	/**
	 * Convenience alias for {@link #getExistingEntitlement(List, boolean)} that measures whether not network is
	 * available. If there is no {@link NetworkInfo network} then allow using an expired entitlement. If there's network
	 * then only allow fresh entitlements. If there's not an entitlement with a given product id then the
	 * {@link Entitlement non-entitlement} will be returned.
	 *
	 * @param productIds product ids to get entitlements for.
	 * @return an entitlement matching a given product id.
	 * @see #getExistingEntitlement(List, boolean)
	 */
	public Entitlement getExistingEntitlement(List<String> productIds) {
		// When offline, expired entitlements are accepted, so content that was already entitled
		// stays readable without the network.
		return getExistingEntitlement(productIds, !_networkUtils.isOnline());
	}

	/**
	 * Gets an untracked list of entitlements from the entitlement service for entitlements you have purchased but want
	 * to refresh to validate again
	 *
	 * @param productIds List of productIds used to find entitlements
	 * @throws IOException
	 */
	public void refreshEntitlements(List<String> productIds) throws IOException {
		// A null or empty list makes no network call and dispatches no signal.
		if (productIds == null || productIds.isEmpty()) {
			return;
		}

		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		for (String productId : productIds) {
			formBuilder.add("productId", productId);
		}

		Request request = _httpUtils
				.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId()
						+ "/applications/" + _settingsService.getProjectId() + "/entitlements")
				.post(formBuilder.build())
				.addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();

		ResponseBody body = response.body();
		try {
			if (response.isSuccessful()) {
				EntitlementDetailsResponse edr = _entitlementParser.parseEntitlementDetailsResponse(body.string(),
						response.header("x-es-signature"), response.header("x-es-signing-key-id"));

				// Applied before the entitlements loop, so the device ticket and association from
				// this response are current when the signal is dispatched.
				updateFromEntitlementResponse(edr);

				// update entitlements in memory
				List<String> updatedProductIds = new ArrayList<String>();

				// For each of the entitlement resonses that came back, create an entitlement object
				// and persist it in the DB.

				for (EntitlementDescriptor ed : edr.entitlements) {
					Entitlement entitlement = _entityFactory.createEntitlement(ed);
					getEntitlements().put(ed.productId, entitlement);
					entitlement.persist();

					updatedProductIds.add(ed.productId);
				}

				// Determine the set of products that do not correspond to those just
				// returned by the server.  These have to be invalidated.  If an existing
				// entitlement is within this list, then an entitlement changed signal
				// will be fired.

				List<String> removeProductIds = new ArrayList<String>(productIds);
				// removeAll drops every occurrence. What remains is each requested id that the
				// server did not return.
				removeProductIds.removeAll(updatedProductIds);
				for (String productId : removeProductIds) {
					Entitlement entitlement = getEntitlements().get(productId);

					// Besides invalidating the information, we have to raise the event
					if (entitlement != null && entitlement.isEntitlement()) {
						entitlement.unpersist();
						getEntitlements().remove(productId);
						updatedProductIds.add(productId);
					}

					// Set the new entitlement (implicitly empty)
					getEntitlements().put(productId, _entityFactory.createNonEntitlement());
				}

				if (!updatedProductIds.isEmpty()) {
					_entitlementsChangedSignal.dispatch(updatedProductIds);
				}
			} else {
				throw new IOException(body.string());
			}
		} finally {
			if (body != null) {
				try {
					body.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Removes all non-entitlements ({@link Entitlement entitlements} where {@link Entitlement#isEntitlement() isEntitlement} returns
	 * false) from memory.
	 */
	public void clearNonEntitlements() {
		// Iterator removal is used so entries can be dropped while walking the map.
		Iterator<Entry<String, Entitlement>> entIter = getEntitlements().entrySet().iterator();
		while (entIter.hasNext()) {
			Entry<String, Entitlement> entryEntitlement = entIter.next();
			Entitlement entryValue = entryEntitlement.getValue();
			if (!entryValue.isEntitlement()) {
				entIter.remove();
			}
		}
	}

	public Signal<List<String>> getEntitlementsChangedSignal() {
		return _entitlementsChangedSignal;
	}

	/**
	 * Get current associated token or null
	 *
	 * @return token or null
	 */
	public String getAssociatedToken() {
		// The lazy getters below all follow one rule: a null field means "not yet read". They fall
		// back to preferences on each call until a non-null value is found.
		if (_associatedToken == null) {
			_associatedToken = _sharedPreferences.getString("associatedToken", null);
		}
		return _associatedToken;
	}

	/**
	 * Get current create account Url
	 *
	 * @return url or null
	 */
	public String getCreateAccountUrl() {
		if (_createAccountUrl == null) {
			_createAccountUrl = _sharedPreferences.getString("createAccountUrl", null);
		}
		return _createAccountUrl;
	}

	/**
	 * Get current forgot password Url
	 *
	 * @return url or null
	 */
	public String getForgotPasswordUrl() {
		if (_forgotPasswordUrl == null) {
			_forgotPasswordUrl = _sharedPreferences.getString("forgotPasswordUrl", null);
		}
		return _forgotPasswordUrl;
	}

	/**
	 * Get current web authentication base url
	 *
	 * @return url or null
	 */
	public String getWebAuthenticationBaseURL() {
		if (_webAuthBaseUrl == null) {
			_webAuthBaseUrl = _sharedPreferences.getString("webAuthenticationBaseUrl", null);
		}
		return _webAuthBaseUrl;
	}

	public String getAuthVersion() {
		if (_version == null) {
			_version = _sharedPreferences.getString("authenticationVersion", null);
		}
		return _version;
	}

	public boolean isMeteringEnabled() {
		if (_meteringEnabled == null) {
			_meteringEnabled = _sharedPreferences.getBoolean("meteringEnabled", false);
		}
		return _meteringEnabled;
	}

	/**
	 * Registers an article with the entitlement service.
	 * <p/>
	 * Adds the article to {@link #getQueuedArticles()} if it has not been previously viewed (is not in
	 * {@link #getPreviewedArticles()}).
	 * <p/>
	 * Decreases the {@link #getRemainingPreviews()} count to indicate that an article has been viewed.
	 */
	public void registerArticleViewed(Article article) {
		// If the article is entitled, or was previously viewed, or has been
		// queued for viewing, then there's no reason to update the remaining
		// previews.
		if (!isMeteringEnabled() ||
				article.getAccessState() != AccessState.METERED ||
				article.isEntitled() ||
				getRemainingPreviews() == 0 ||
				getPreviewedArticles().contains(article.getId()) ||
				getQueuedArticles().contains(article.getId())) {
			return;
		}

		DpsLog.d(DpsLogCategory.METERING, "Registering metered article as viewed %s", article.getId());
		// Safe from going negative because the guard returned when the count was 0.
		// setRemainingPreviews rejects negative values.
		// Queued first: the depleted signal's handlers ask canPreview of the article being read.
		addQueuedArticle(article.getId());
		setRemainingPreviews(getRemainingPreviews() - 1);
		try {
			// Called synchronously. On failure the article stays queued, and the network-change
			// handler retries when connectivity returns.
			registerQueuedArticles();
		} catch (IOException e) {
			DpsLog.w(DpsLogCategory.METERING, e, "Register article views failed");
		}
	}

	/**
	 * Gets whether or not article is entitled to be previewed.
	 *
	 * @return true if metering is enabled, the article is metered and it was already previewed, is queued or previews
	 * remain, otherwise false.
	 */
	public boolean canPreview(Article article) {
		// only metered articles can be previewed, and only while metering is
		// enabled
		return isMeteringEnabled() &&
				article.getAccessState() == AccessState.METERED &&
				(getPreviewedArticles().contains(article.getId()) ||
						getQueuedArticles().contains(article.getId()) ||
						getRemainingPreviews() > 0);
	}

	public Signal<Boolean> getPreviewsDepletedSignal() {
		return _previewsDepletedSignal;
	}

	public String getMeteringPeriod() {
		if (_meteringPeriod == null) {
			_meteringPeriod = _sharedPreferences.getString("meteringPeriod", null);
		}
		return _meteringPeriod;
	}

	public boolean shouldShowMeteringToast() {
		// A one-shot flag. It returns true once, then clears itself until a new metering period
		// re-arms it.
		boolean toastShown = _shouldShowMeteringToast();
		if (toastShown) {
			setShouldShowMeteringToast(false);
		}
		return toastShown;
	}

	/**
	 * Fetches offers from the entitlement service for a set of product IDs
	 *
	 * @param element The element describing the offer to refresh
	 */
	public void refreshOffers(ContentElement<?> element) throws IOException {
		// If purchasing service is null then we shouldn't hit the entitlement
		// service offers endpoint.

		if (_purchasingService == null) {
			return;
		}

		// This set is also the cache key in _offers, so its equality does not depend on the order
		// of the element's ids.
		ImmutableSet<String> productIds = ImmutableSet.copyOf(element.getProductIds());
		if (productIds.isEmpty()) {
			return;
		}

		DpsLog.d(DpsLogCategory.OFFERS, "Refreshing offers for element %s", element.getId());

		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		for (String productId : productIds) {
			formBuilder.add("productId", productId);
		}
		Request request = _httpUtils
				.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
						+ _settingsService.getProjectId() + "/offers/products")
				.post(formBuilder.build())
				.addHeader("Authorization", "Bearer " + getDeviceTicket())
				.build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody body = response.body();
		try {
			if (response.isSuccessful()) {
				OffersResponse or = _entitlementParser.parseOffersResponse(body.byteStream());

				updateFromEntitlementResponse(or);

				if (!or.offers.isEmpty()) {
					List<String> productIdsToFetch = new ArrayList<String>();
					for (Offer offer : or.offers) {
						// Only free offers will not require a purchasing service
						// request.
						if (!offer.isFree) {
							productIdsToFetch.add(offer.id);
						}
					}
					if (!productIdsToFetch.isEmpty()) {
						List<Product> products = _purchasingService.getProducts(productIdsToFetch);
						if (products == null) {
							throw new IOException("Error retrieving products");
						}
						Iterator<Offer> offerIter = or.offers.iterator();
						while (offerIter.hasNext()) {
							Offer offer = offerIter.next();
							// Find the product that matches the productId.
							for (Product product : products) {
								if (offer.id.equals(product.id)) {
									offer.price = product.price;
									break;
								}
							}
							// A paid offer whose product the store did not return is dropped. It
							// cannot be shown without a price.
							if (offer.price == null) {
								offerIter.remove();
							}
						}
					}
				}

				List<Offer> existingOffers = _offers.get(productIds);
				// Listeners are signalled only when the offer list actually changed. An empty
				// result replaces a non-empty cached one.
				if (!or.offers.equals(existingOffers)) {
					if (!or.offers.isEmpty()) {
						DpsLog.d(DpsLogCategory.OFFERS, "New offers for %s:", Arrays.toString(productIds.toArray()));
						for (Offer offer : or.offers) {
							DpsLog.d(DpsLogCategory.OFFERS, "  %s", offer.toString());
						}
					} else {
						DpsLog.d(DpsLogCategory.OFFERS, "No offers for %s", Arrays.toString(productIds.toArray()));
					}

					_offers.put(productIds, or.offers);
					_offersChangedSignal.dispatch(productIds);
				}
			} else {
				throw new IOException(body.string());
			}
		} finally {
			if (body != null) {
				try {
					body.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Grabs existing offers. Without a purchasing service or product IDs a new empty collection is returned;
	 * otherwise the cached offers for the element, which are null if none have been fetched.
	 *
	 * @param element an element describing offers to find.
	 * @return a list of offers for a given element, or null if no offers have been fetched for it.
	 */
	public List<Offer> getExistingOffers(ContentElement<?> element) {
		// If we're not using purchasing service then we won't have offers to
		// display
		if (_purchasingService == null) {
			return new ArrayList<Offer>();
		}

		ImmutableSet<String> productIds = ImmutableSet.copyOf(element.getProductIds());
		if (productIds.isEmpty()) {
			return new ArrayList<Offer>();
		}

		// Returns null when this element's products have never been fetched, as distinct from an
		// empty list.
		return _offers.get(productIds);
	}

	public Signal<Set<String>> getOffersChangedSignal() {
		return _offersChangedSignal;
	}

	/**
	 * Adds the receipt to the entitlement service then updates local entitlement information to reflect the new data.
	 *
	 * @param receipt Receipt to add to entitlement service.
	 * @throws IOException thrown when validating with the entitlement service fails.
	 */
	public void addReceipt(Receipt receipt) throws IOException, EntitlementException {
		// If we don't have a purchasing service then we can't validate
		// receipts.

		if (_purchasingService == null) {
			return;
		}

		// Add the new receipt to the entitlement service.
		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		// One receipt per request. The server response replaces the device ticket and the
		// association.
		formBuilder.add("productId", receipt.productId);
		formBuilder.add("receipt", receipt.toString());
		Request request = _httpUtils
				.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
						+ _settingsService.getProjectId() + "/receipts")
				.post(formBuilder.build())
				.addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();

		ResponseBody body = response.body();
		try {
			if (response.isSuccessful()) {
				EntitlementResponse er = _entitlementParser.parseEntitlementResponse(body.byteStream());
				updateFromEntitlementResponse(er);
			} else if (response.code() == 400) {
				// 400 - Bad Request. Report it as an EntitlementException.
				ErrorResponse er = _entitlementParser.parseErrorResponse(body.byteStream());
				if (ErrorResponse.INVALID_PURCHASE.equals(er.errorCode)) {
					throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, er.errorMessage);
				} else if (ErrorResponse.PROJECT_CONFIGURATION.equals(er.errorCode)) {
					throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, er.errorMessage);
				} else {
					throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR,
							er.errorCode + ": " + er.errorMessage);
				}
			} else {
				// Throw an IOException for all other unsuccessful responses.
				throw new IOException(body.string());
			}
		} finally {
			if (body != null) {
				try {
					body.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	public void restorePurchases() throws IOException, EntitlementException {
		// If purchasing service is null then we can't restore receipts.

		if (_purchasingService == null) {
			return;
		}

		// Get all of the existing receipts.  These will be added to the
		// entitlement service (again).
		List<Receipt> existingReceipts = _purchasingService.getReceipts();
		if (existingReceipts == null) {
			return;
		}

		// Clear all non entitlements.  We will attempt to restore them (if
		// possible) using the list of receipts.
		clearNonEntitlements();

		List<String> productIdsToRefresh = new ArrayList<String>();
		for (Receipt receipt : existingReceipts) {
			Entitlement entitlement = getEntitlements().get(receipt.productId);
			// A product already entitled through a receipt is skipped, so its receipt is not
			// posted again.
			if (entitlement != null && entitlement.isEntitlement() && entitlement.getSources().contains("receipt")) {
				continue;
			}

			try {
				addReceipt(receipt);
				productIdsToRefresh.add(receipt.productId);
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't restore receipt for '%s'", receipt.productId, e);
				// Rethrowing stops the whole restore at the first failed receipt. Receipts added
				// before that point stay added.
				throw e;
			} catch (EntitlementException e) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't restore receipt for '%s': %s", receipt.productId,
						e.getErrorCode().name(), e);
				throw e;
			}
		}

		// The refresh is sent in batches of at most 100 ids. For example, 250 ids become requests
		// of 100, 100 and 50.
		List<List<String>> batchProductIdsToRefresh = Lists.partition(productIdsToRefresh, 100);

		for (List<String> partitionedProductIds : batchProductIdsToRefresh) {
			try {
				refreshEntitlements(partitionedProductIds);
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't refresh entitlements on restored receipt ids");
				throw e;
			}
		}
	}

	// Authentication Provider

	@Override
	public boolean isAuthenticationEnabled() {
		// no version is treated like version 2
		if (getAuthVersion() == null || getAuthVersion().equals("2")) {
			return getRecommendedIntegrator() != null && getIntegratorEndpoint() != null;
		} else if (getAuthVersion().equals("3")) {
			return getRecommendedIntegrator() != null && getWebAuthenticationBaseURL() != null;
		}

		return false;
	}

	@Override
	public boolean isAuthenticationUsingWebView() {
		return ("3".equals(getAuthVersion()));
	}

	@Override
	public boolean isAuthenticated() {
		// A queued logout counts as logged out even though the integrator is still stored.
		return getAssociatedIntegrator() != null && !isLogoutQueued();
	}

	@Override
	public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal() {
		return _authenticationChangedSignal;
	}

	@Override
	public boolean authenticate(String username, String password, String token) throws IOException,
			EntitlementException {
		// Either a token or both a username and a password are required.
		if (Strings.isNullOrEmpty(token) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
			throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS,
					"Empty username or password with empty token", false);
		}

		// Without a token, credentials are exchanged for one through the integrator endpoint
		// first.
		if (Strings.isNullOrEmpty(token)) {
			DirectEntitlementResponse authResponse = _directEntitlementService.getToken(getIntegratorEndpoint(),
					username, password, getBundleId());
			if (!HttpUtils.isHttpSuccessful(authResponse.httpResponseCode)
					|| Strings.isNullOrEmpty(authResponse.token)) {
				throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS,
						"Invalid username and/or password", false);
			}
			token = authResponse.token;
		}

		// The token is stored before the call. If the call fails, it remains stored.
		authenticateWithToken(token);
		return isAuthenticated();
	}

	public void authenticateWithToken(String authToken) throws IOException, EntitlementException {
		setAssociatedToken(authToken);
		authenticate(authToken);
	}

	public void queueReregisterDevice() {
		setReregisterQueued(true);
	}

	@Override
	public void logout() {
		if (isAuthenticated() || isLogoutQueued()) {
			try {
				synchronized (_registerDeviceLock) {
					// This uses _getDeviceTicket() rather than getDeviceTicket(). The latter calls
					// logout() again when a logout is queued.
					if (_getDeviceTicket() == null) {
						registerDevice();
					}
				}

				Request request = _httpUtils
						.createRequestBuilder()
						.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId()
								+ "/applications/" + _settingsService.getProjectId() + "/integrators/"
								+ getAssociatedIntegrator() + "/associations")
						.delete()
						.addHeader("Authorization", "Bearer " + _getDeviceTicket()).build();

				Response response = _httpUtils.getHttpClient().newCall(request).execute();
				ResponseBody body = response.body();
				try {
					if (response.isSuccessful()) {
						EntitlementResponse er = _entitlementParser.parseEntitlementResponse(body.byteStream());
						updateFromEntitlementResponse(er);
					} else {
						throw new IOException(body.string());
					}
				} finally {
					if (body != null) {
						try {
							body.close();
						} catch (IOException e) {
							// ignore
						}
					}
				}
			} catch (IOException e) {
				// On any network failure the logout is queued rather than lost. Queuing clears
				// integrator entitlements immediately and makes isAuthenticated() false.
				setLogoutQueued(true);
				DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Logout failed");
			}
		}
	}

	/**
	 * Gets content visibility information for a map of content ids to metadata. If the map is null or empty, or the
	 * app runs in preview mode, then the method will return null. Otherwise, a {@link ContentVisibilityResponse} is
	 * returned.
	 *
	 * @param restrictionMap map of content id to metadata for that content id.
	 * @return a {@link ContentVisibilityResponse} containing the visibility responses, or null.
	 * @throws IOException if the service call fails.
	 */
	public ContentVisibilityResponse getContentVisibility(Map<String, String> restrictionMap) throws IOException {
		// Null, empty or preview mode returns null without a network call.
		if (restrictionMap == null || restrictionMap.isEmpty() || _settingsService.isPreview()) {
			return null;
		}

		ObjectMapper mapper = new ObjectMapper();

		ObjectNode rootNode = mapper.createObjectNode();
		ObjectNode contentNode = rootNode.putObject("content");
		for (Entry<String, String> entity : restrictionMap.entrySet()) {
			ObjectNode entityIdNode = contentNode.putObject(entity.getKey());
			entityIdNode.put("metadata", entity.getValue());
		}

		RequestBody body = RequestBody.create(MediaType.parse("application/json"), rootNode.toString());

		Request request = _httpUtils
				.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
						+ _settingsService.getProjectId() + "/visibility")
				.post(body)
				.addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();

		ContentVisibilityResponse cvr = null;

		ResponseBody responseBody = response.body();

		try {
			if (response.isSuccessful()) {
				cvr = _entitlementParser.parseContentVisibility(responseBody.byteStream());
				updateFromEntitlementResponse(cvr);
			} else {
				throw new IOException(responseBody.string());
			}
		} finally {
			if (responseBody != null) {
				try {
					responseBody.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		return cvr;
	}

	/**
	 * Refresh integrator and metering information for this app / device combination
	 *
	 * @throws IOException
	 */
	public void refreshProjectInfo() throws IOException {
		DpsLog.d(DpsLogCategory.ENTITLEMENT, "Refreshing project info.");
		// authVersion=2&authVersion=3
		// Request integrators for both auth versions.
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		// Both authentication versions are requested in one query, so either kind of integrator
		// can be recommended.
		queryParams.add(new NameValuePair("authVersion", "2"));
		queryParams.add(new NameValuePair("authVersion", "3"));

		Request request = _httpUtils
				.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
						+ _settingsService.getProjectId() + "?" + _httpUtils.encodeUrlParameters(queryParams))
				.get()
				.addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();

		ResponseBody body = response.body();
		try {
			if (response.isSuccessful()) {
				ProjectInfoResponse pir = _entitlementParser.parseProjectInfoResponse(body.string(),
						response.header("x-es-signature"), response.header("x-es-signing-key-id"));
				// The access ticket, signature and key id come from response headers and body
				// verified together. They are stored as a set.
				setProjectAccessTicket(pir.accessTicket);
				setProjectSignature(pir.signature);
				setProjectSigningKeyId(pir.signingKeyId);
				setProjectAccessTicketDuration(pir.duration);
				setProjectAccessTicketTimestamp(pir.timeStamp);
				updateFromPreviewResponse(pir.metering);

				// The auth-enabled state is captured before the integrator settings change, so the
				// signal below fires only on a real transition.
				boolean getAuthEnabled = isAuthenticationEnabled();

				Integrator integrator = pir.integrators.get(pir.recommendedIntegrator);

				if (integrator != null &&
						!Strings.isNullOrEmpty(integrator.id) &&
						!Strings.isNullOrEmpty(integrator.version)) {
					// If version is 2, and serviceAuthUrl isn't empty.
					if (integrator.version.equals("2") &&
							!Strings.isNullOrEmpty(integrator.serviceAuthUrl)) {
						setIntegratorEndpoint(integrator.serviceAuthUrl);
						setCreateAccountUrl(integrator.createAccountUrl);
						setForgotPasswordUrl(integrator.forgotPasswordUrl);
					} else if (integrator.version.equals("3") &&
							!Strings.isNullOrEmpty(integrator.baseUrl)) {
						setWebAuthenticationBaseURL(integrator.baseUrl);
					} else {
						// The version is unusable or lacks its URL, so stale URLs are cleared. The
						// id, bundle and version are still set below.
						clearIntegratorInformation();
					}

					// Set the new recommended integrator.
					setRecommendedIntegrator(integrator.id);
					setBundleId(integrator.bundleId);
					setAuthVersion(integrator.version);
				} else {
					clearIntegratorInformation();
				}

				// Runs after setRecommendedIntegrator, because association matching compares
				// against the recommended integrator.
				updateFromEntitlementResponse(pir);

				if (getAuthEnabled != isAuthenticationEnabled()) {
					_authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this,
							"isAuthenticationEnabled", getAuthEnabled, isAuthenticationEnabled(), this));
				}
			} else {
				throw new IOException(body.string());
			}
		} finally {
			if (body != null) {
				try {
					body.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Returns current project access ticket or null.
	 *
	 * @return current project access ticket or null
	 */
	public String getProjectAccessTicket() {
		if (_projectAccessTicket == null) {
			_projectAccessTicket = _sharedPreferences.getString("projectAccessTicket", null);
		}
		return _projectAccessTicket;
	}

	/**
	 * Returns current project signature or null.
	 *
	 * @return current project signature or null
	 */
	public String getProjectSignature() {
		if (_projectSignature == null) {
			_projectSignature = _sharedPreferences.getString("projectSignature", null);
		}
		return _projectSignature;
	}

	/**
	 * Returns current signing key id or null.
	 *
	 * @return current signing key id or null
	 */
	public String getProjectSigningKeyId() {
		if (_projectSigningKeyId == null) {
			_projectSigningKeyId = _sharedPreferences.getString("projectSigningKeyId", null);
		}
		return _projectSigningKeyId;
	}

	/**
	 * Gets whether or not the project access ticket is expired.
	 *
	 * @return true if expired, otherwise false;
	 */
	public boolean isProjectAccessTicketExpired() {
		// Both values come from preferences and default to 0 when unset. For example, a timestamp
		// of 1000 and a duration of 500 at now=1600 give 600 > 500, which is expired. With both
		// unset, any current time counts as expired.
		return System.currentTimeMillis() - getProjectAccessTicketTimestamp() > getProjectAccessTicketDuration();
	}

	// --------------------------------------------------------------------------
	// Private Methods

	/**
	 * Synchronized method that returns the device ID and verifies that it has one before returning it. It is
	 * synchronized via the _registerDeviceLock guard object.
	 *
	 * @return the device ID
	 * @throws IOException
	 */
	private String getDeviceId() throws IOException {
		synchronized (_registerDeviceLock) {
			if (isReregisterNeeded() || _getDeviceId() == null) {
				registerDevice();
			}
			return _deviceId;
		}
	}

	// Gets the device ID without acquiring a lock on _registerDeviceLock and
	// without actually registering the device
	private String _getDeviceId() {
		if (_deviceId == null) {
			_deviceId = _sharedPreferences.getString("deviceId", null);
		}
		return _deviceId;
	}

	private String _getDeviceTicket() {
		if (_deviceTicket == null) {
			_deviceTicket = _sharedPreferences.getString("deviceTicket", null);
		}
		return _deviceTicket;
	}

	private String getAssociatedIntegrator() {
		if (_associatedIntegrator == null) {
			_associatedIntegrator = _sharedPreferences.getString("associatedIntegrator", null);
		}
		return _associatedIntegrator;
	}

	private String getIntegratorEndpoint() {
		if (_integratorEndpoint == null) {
			_integratorEndpoint = _sharedPreferences.getString("integratorEndpoint", null);
		}
		return _integratorEndpoint;
	}

	private String getRecommendedIntegrator() {
		if (_recommendedIntegrator == null) {
			_recommendedIntegrator = _sharedPreferences.getString("recommendedIntegrator", null);
		}
		return _recommendedIntegrator;
	}

	public String getBundleId() {
		if (_bundleId == null) {
			_bundleId = _sharedPreferences.getString("bundleId", null);
		}
		// With no stored bundle id, the application id is used.
		return (_bundleId != null) ? _bundleId : _deviceUtils.getApplicationId();
	}

	private long getNextMeteringPeriodStart() {
		if (_nextMeteringPeriodStart == null) {
			_nextMeteringPeriodStart = _sharedPreferences.getLong("nextMeteringPeriodStart", 0);
		}
		return _nextMeteringPeriodStart;
	}

	private boolean _shouldShowMeteringToast() {
		if (_shouldShowMeteringToast == null) {
			_shouldShowMeteringToast = _sharedPreferences.getBoolean("shouldShowMeteringToast", true);
		}
		return _shouldShowMeteringToast;
	}

	private int getRemainingPreviews() {
		if (_remainingPreviews == null) {
			_remainingPreviews = _sharedPreferences.getInt("remainingPreviews", 0);
		}
		return _remainingPreviews;
	}

	private Set<String> getPreviewedArticles() {
		if (_previewedArticles == null) {
			Set<String> previewedArticleIds = _sharedPreferences.getStringSet("previewedArticles", null);
			if (previewedArticleIds != null) {
				_previewedArticles = ImmutableSet.copyOf(previewedArticleIds);
			} else {
				_previewedArticles = ImmutableSet.of();
			}
		}
		return _previewedArticles;
	}

	private Set<String> getQueuedArticles() {
		if (_queuedArticles == null) {
			Set<String> queuedArticleIds = _sharedPreferences.getStringSet("queuedArticles", null);
			if (queuedArticleIds != null) {
				_queuedArticles = Sets.newConcurrentHashSet(queuedArticleIds);
			} else {
				_queuedArticles = Sets.newConcurrentHashSet();
			}
		}
		return _queuedArticles;
	}

	private long getProjectAccessTicketDuration() {
		if (_projectAccessTicketDuration == null) {
			_projectAccessTicketDuration = _sharedPreferences.getLong("projectAccessTicketDuration", 0);
		}
		return _projectAccessTicketDuration;
	}

	private long getProjectAccessTicketTimestamp() {
		if (_projectAccessTicketTimestamp == null) {
			_projectAccessTicketTimestamp = _sharedPreferences.getLong("projectAccessTicketTimestamp", 0);
		}
		return _projectAccessTicketTimestamp;
	}

	private void setDeviceTicket(String newTicket) {
		// A value equal to the stored one is a no-op. Otherwise null or empty is rejected, so a
		// stored ticket is never cleared this way.
		if (!Objects.equal(_getDeviceTicket(), newTicket)) {
			if (Strings.isNullOrEmpty(newTicket)) {
				throw new IllegalArgumentException("Ticket must be non-null and non-empty");
			}

			_deviceTicket = newTicket;
			Editor editor = _sharedPreferences.edit();
			editor.putString("deviceTicket", _deviceTicket);
			editor.apply();
		}
	}

	private void setDeviceId(String newDeviceId) {
		if (!Objects.equal(_getDeviceId(), newDeviceId)) {
			if (Strings.isNullOrEmpty(newDeviceId)) {
				throw new IllegalArgumentException("Device id must be non-null and non-empty");
			}

			_deviceId = newDeviceId;
			Editor editor = _sharedPreferences.edit();
			editor.putString("deviceId", _deviceId);
			editor.apply();
		}
	}

	private void setAssociatedIntegrator(String newAssociatedIntegrator) {
		if (!Objects.equal(getAssociatedIntegrator(), newAssociatedIntegrator)) {
			_associatedIntegrator = newAssociatedIntegrator;
			Editor editor = _sharedPreferences.edit();
			editor.putString("associatedIntegrator", _associatedIntegrator);
			editor.apply();

			// Losing the association drops integrator-granted entitlements and re-fetches
			// integrator info. A failed fetch is only logged.
			if (_associatedIntegrator == null) {
				clearIntegratorEntitlements();
				try {
					refreshProjectInfo();
				} catch (IOException e) {
					DpsLog.i(DpsLogCategory.ENTITLEMENT,
							"Could not refresh integrators after clearing associatedIntegrator. ");
				}
			}
			triggerAuthenticatedSignalIfChanged();
		}
	}

	private void setAssociatedToken(String authToken) {
		if (!Objects.equal(getAssociatedToken(), authToken)) {
			// Dispatched before the field changes, so the old value is still available.
			// getAssociatedToken() above has already loaded it from preferences.
			_authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this,
					"authTokenChanged", _associatedToken, authToken, this));
			_associatedToken = authToken;
			Editor editor = _sharedPreferences.edit();
			editor.putString("associatedToken", _associatedToken);
			editor.apply();
		}
	}

	private void setRecommendedIntegrator(String newRecommendedIntegrator) {
		if (!Objects.equal(getRecommendedIntegrator(), newRecommendedIntegrator)) {
			_recommendedIntegrator = newRecommendedIntegrator;
			Editor editor = _sharedPreferences.edit();
			editor.putString("recommendedIntegrator", _recommendedIntegrator);
			editor.apply();
		}
	}

	private void setIntegratorEndpoint(String newIntegratorEndpoint) {
		if (!Objects.equal(getIntegratorEndpoint(), newIntegratorEndpoint)) {
			_integratorEndpoint = newIntegratorEndpoint;
			Editor editor = _sharedPreferences.edit();
			editor.putString("integratorEndpoint", _integratorEndpoint);
			editor.apply();
		}
	}

	private void setBundleId(String newBundleId) {
		if (!Objects.equal(getBundleId(), newBundleId)) {
			_bundleId = newBundleId;
			Editor editor = _sharedPreferences.edit();
			editor.putString("bundleId", _bundleId);
			editor.apply();
		}
	}

	private void setCreateAccountUrl(String newCreateAccountUrl) {
		if (!Objects.equal(getCreateAccountUrl(), newCreateAccountUrl)) {
			_createAccountUrl = newCreateAccountUrl;
			Editor editor = _sharedPreferences.edit();
			editor.putString("createAccountUrl", _createAccountUrl);
			editor.apply();
		}
	}

	private void setForgotPasswordUrl(String newForgotPasswordUrl) {
		if (!Objects.equal(getForgotPasswordUrl(), newForgotPasswordUrl)) {
			_forgotPasswordUrl = newForgotPasswordUrl;
			Editor editor = _sharedPreferences.edit();
			editor.putString("forgotPasswordUrl", _forgotPasswordUrl);
			editor.apply();
		}
	}

	private void setWebAuthenticationBaseURL(String newWebAuthenticationBaseURL) {
		if (!Objects.equal(getWebAuthenticationBaseURL(), newWebAuthenticationBaseURL)) {
			_webAuthBaseUrl = newWebAuthenticationBaseURL;
			Editor editor = _sharedPreferences.edit();
			editor.putString("webAuthenticationBaseUrl", _webAuthBaseUrl);
			editor.apply();
		}
	}

	private void setAuthVersion(String version) {
		if (!Objects.equal(getAuthVersion(), version)) {
			_version = version;
			Editor editor = _sharedPreferences.edit();
			editor.putString("authenticationVersion", _version);
			editor.apply();
		}
	}

	private void setMeteringEnabled(boolean meteringEnabled) {
		if (meteringEnabled != isMeteringEnabled()) {
			_meteringEnabled = meteringEnabled;
			Editor editor = _sharedPreferences.edit();
			editor.putBoolean("meteringEnabled", _meteringEnabled);
			editor.apply();
		}
	}

	private void setMeteringPeriod(String meteringPeriod) {
		if (!Objects.equal(getMeteringPeriod(), meteringPeriod)) {
			_meteringPeriod = meteringPeriod;
			Editor editor = _sharedPreferences.edit();
			editor.putString("meteringPeriod", _meteringPeriod);
			editor.apply();
		}
	}

	private void setNextMeteringPeriodStart(long nextPeriodStart) {
		if (nextPeriodStart != getNextMeteringPeriodStart()) {
			_nextMeteringPeriodStart = nextPeriodStart;
			Editor editor = _sharedPreferences.edit();
			editor.putLong("nextMeteringPeriodStart", _nextMeteringPeriodStart);
			editor.apply();
			// A new metering period re-arms the one-shot toast.
			setShouldShowMeteringToast(true);
		}
	}

	private void setShouldShowMeteringToast(boolean shouldShowMeteringToast) {
		if (shouldShowMeteringToast != _shouldShowMeteringToast()) {
			_shouldShowMeteringToast = shouldShowMeteringToast;
			Editor editor = _sharedPreferences.edit();
			editor.putBoolean("shouldShowMeteringToast", _shouldShowMeteringToast);
			editor.apply();
		}
	}

	private void setRemainingPreviews(int remainingPreviews) {
		if (remainingPreviews != getRemainingPreviews()) {
			if (remainingPreviews < 0) {
				throw new IllegalArgumentException("Remaining previews must be non-negative");
			}

			// Computed before the field is overwritten, so it compares the old count with the new
			// one. The signal fires only when the count moves onto or off zero. For example, 1 → 0
			// dispatches true, 0 → 3 dispatches false, and 3 → 2 dispatches nothing.
			boolean signal = _remainingPreviews == 0 || remainingPreviews == 0;
			_remainingPreviews = remainingPreviews;
			Editor editor = _sharedPreferences.edit();
			editor.putInt("remainingPreviews", _remainingPreviews);
			editor.apply();

			if (signal) {
				_previewsDepletedSignal.dispatch(_remainingPreviews == 0);
			}
		}
	}

	private void setPreviewedArticles(Set<String> articleIds) {
		// A null argument never equals the stored set, so it always reaches the exception.
		if (!getPreviewedArticles().equals(articleIds)) {
			if (articleIds == null) {
				throw new IllegalArgumentException("articleIds must be non-null");
			}

			_previewedArticles = articleIds;
			Editor editor = _sharedPreferences.edit();
			editor.putStringSet("previewedArticles", _previewedArticles);
			editor.apply();
		}
	}

	private void setProjectAccessTicket(String projectAccessTicket) {
		if (!Objects.equal(getProjectAccessTicket(), projectAccessTicket)) {
			_projectAccessTicket = projectAccessTicket;
			Editor editor = _sharedPreferences.edit();
			editor.putString("projectAccessTicket", _projectAccessTicket);
			editor.apply();
		}
	}

	private void setProjectSignature(String projectSignature) {
		if (!Objects.equal(getProjectSignature(), projectSignature)) {
			_projectSignature = projectSignature;
			Editor editor = _sharedPreferences.edit();
			editor.putString("projectSignature", _projectSignature);
			editor.apply();
		}
	}

	private void setProjectSigningKeyId(String projectSigningKeyId) {
		if (!Objects.equal(getProjectSigningKeyId(), projectSigningKeyId)) {
			_projectSigningKeyId = projectSigningKeyId;
			Editor editor = _sharedPreferences.edit();
			editor.putString("projectSigningKeyId", _projectSigningKeyId);
			editor.apply();
		}
	}

	private void setProjectAccessTicketDuration(long projectAccessTicketDuration) {
		if (projectAccessTicketDuration != getProjectAccessTicketDuration()) {
			_projectAccessTicketDuration = projectAccessTicketDuration;
			Editor editor = _sharedPreferences.edit();
			editor.putLong("projectAccessTicketDuration", _projectAccessTicketDuration);
			editor.apply();
		}
	}

	private void setProjectAccessTicketTimestamp(long projectAccessTicketTimestamp) {
		if (projectAccessTicketTimestamp != getProjectAccessTicketTimestamp()) {
			_projectAccessTicketTimestamp = projectAccessTicketTimestamp;
			Editor editor = _sharedPreferences.edit();
			editor.putLong("projectAccessTicketTimestamp", _projectAccessTicketTimestamp);
			editor.apply();
		}
	}

	private void addQueuedArticle(String articleId) {
		// Set.add returns false for a duplicate id, so the preferences write is skipped.
		if (getQueuedArticles().add(articleId)) {
			Editor editor = _sharedPreferences.edit();
			editor.putStringSet("queuedArticles", _queuedArticles);
			editor.apply();
		}
	}

	private void clearQueuedArticles() {
		if (!getQueuedArticles().isEmpty()) {
			getQueuedArticles().clear();
			Editor editor = _sharedPreferences.edit();
			editor.putStringSet("queuedArticles", _queuedArticles);
			editor.apply();
		}
	}

	private void removeQueuedArticles(Set<String> articleIds) {
		if (getQueuedArticles().removeAll(articleIds)) {
			Editor editor = _sharedPreferences.edit();
			editor.putStringSet("queuedArticles", _queuedArticles);
			editor.apply();
		}
	}

	// ------------------------------------

	private void registerDevice() throws IOException {

		// The analytics device id is sent as userClientId and recorded on success. A later change
		// to it forces re-registration.
		String deviceId = _analyticsTracker.getDeviceId();

		String previousDeviceTicket = _getDeviceTicket();
		String classicTicket = null;

		// fall back to the ticket stored by the classic preferences
		if (previousDeviceTicket == null) {
			// Fallback to the ticket in the older preferences file. Only in that case is projectId
			// sent, and only then is the old file cleared after success.
			previousDeviceTicket = _classicPreferences.getString("entitlementTicket", null);
			classicTicket = previousDeviceTicket;
		}

		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		formBuilder.add("store", "android");
		formBuilder.add("deviceSegment", _settingsService.getSegmentName());
		formBuilder.add("userClientId", deviceId);
		if (classicTicket != null) {
			formBuilder.add("projectId", _settingsService.getProjectId());
		}

		Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices")
				.post(formBuilder.build());

		if (!Strings.isNullOrEmpty(previousDeviceTicket)) {
			requestBuilder.addHeader("Authorization", "Bearer " + previousDeviceTicket);
		}

		Response response = _httpUtils.getHttpClient().newCall(requestBuilder.build()).execute();

		ResponseBody body = response.body();
		try {
			if (response.isSuccessful()) {
				RegisterDeviceResponse rdr = _entitlementParser.parseRegisterDeviceResponse(body.byteStream());
				setDeviceTicket(rdr.deviceTicket);
				setDeviceId(rdr.deviceId);
				// Recording the id used for this registration keeps userClientIdHasChanged() false
				// until the analytics id changes again.
				setUserClientId(deviceId);
				if (isReregisterQueued()) {
					setReregisterQueued(false);
				}
				if (classicTicket != null) {
					// Register succeeded so clean up the old preferences file
					clearOldEntitlementPreferences();
				}
			} else {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "Device registration failed with a %s", response.code());
				throw new IOException(body.string());
			}
		} finally {
			if (body != null) {
				try {
					body.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	private void updateFromEntitlementResponse(EntitlementResponse entitlementResponse) {
		setDeviceTicket(entitlementResponse.deviceTicket);
		String recommendedIntegrator = getRecommendedIntegrator();
		// An association counts only if it matches the recommended integrator. Otherwise the token
		// and integrator are cleared, and any queued logout is considered done.
		for (EntitlementResponse.AssociatedDevice associatedDevice : entitlementResponse.associatedDevices) {
			if (associatedDevice.id.equals(recommendedIntegrator)) {
				setAssociatedToken(associatedDevice.authToken);
				setAssociatedIntegrator(associatedDevice.id);
				return;
			}
		}
		setAssociatedToken(null);
		setAssociatedIntegrator(null);
		setLogoutQueued(false);
	}

	private void updateFromPreviewResponse(ArticlePreviewResponse previewResponse) {
		setMeteringEnabled(previewResponse.enabled);
		setMeteringPeriod(previewResponse.period);
		setPreviewedArticles(previewResponse.consumedPreviews);
		setNextMeteringPeriodStart(previewResponse.nextPeriodStart);

		// only set remaining previews if there are no queued articles; the
		// locally decremented count is kept while article views are still
		// waiting to be registered.
		if (getQueuedArticles().isEmpty()) {
			// While views are still queued, the server count does not include them yet. Taking it
			// would restore previews the user already spent offline. For example, the server says
			// 3, one view is queued, and the local count stays at 2.
			setRemainingPreviews(previewResponse.remainingPreviews);
		}

		if (!isMeteringEnabled()) {
			// With metering off, queued views would never be registered, so the queue is dropped.
			clearQueuedArticles();
		}
	}

	private boolean isReregisterQueued() {
		// Lazy initializer
		if (_reregisterQueued == null) {
			_reregisterQueued = _sharedPreferences.getBoolean("reregisterQueued", false);
		}
		return _reregisterQueued;
	}

	private void setReregisterQueued(boolean reregisterQueued) {
		if (reregisterQueued != isReregisterQueued()) {
			_reregisterQueued = reregisterQueued;
			Editor editor = _sharedPreferences.edit();
			editor.putBoolean("reregisterQueued", _reregisterQueued);
			editor.apply();
		}
	}

	private boolean isReregisterNeeded() {
		return isReregisterQueued() || userClientIdHasChanged();
	}

	private boolean userClientIdHasChanged() {
		String deviceId = _analyticsTracker.getDeviceId();
		String previousDeviceId = _sharedPreferences.getString("userClientId", null);
		// A missing stored id differs from any non-null analytics id, so the first call after
		// install re-registers.
		return !Objects.equal(deviceId, previousDeviceId);
	}

	private void setUserClientId(String deviceId) {
		Editor editor = _sharedPreferences.edit();
		editor.putString("userClientId", deviceId);
		editor.apply();
	}

	private void clearOldEntitlementPreferences() {
		// Clear the old preferences file that held the classic ticket
		_classicPreferences.edit().clear().apply();
	}

	private void clearIntegratorInformation() {
		setRecommendedIntegrator(null);
		setIntegratorEndpoint(null);
		setBundleId(null);
		setCreateAccountUrl(null);
		setForgotPasswordUrl(null);
		setAuthVersion(null);
		setWebAuthenticationBaseURL(null);
	}

	public void refreshAuthToken() throws IOException {
		if (getAssociatedIntegrator() != null) {
			Request request = _httpUtils
					.createRequestBuilder()
					.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId()
							+ "/applications/" + _settingsService.getProjectId() + "/integrators/"
							+ getAssociatedIntegrator() + "/errors")
					.post(RequestBody.create(MediaType.parse("application/json"), ""))
					.addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

			Response response = _httpUtils.getHttpClient().newCall(request).execute();
			ResponseBody body = response.body();
			try {
				if (response.isSuccessful()) {
					EntitlementResponse er = _entitlementParser.parseEntitlementResponse(body.byteStream());
					updateFromEntitlementResponse(er);
				} else {
					throw new IOException(body.string());
				}
			} finally {
				if (body != null) {
					try {
						body.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
	}

	/**
	 * Authenticate against the service.
	 *
	 * @param authToken
	 * @throws IOException
	 * @throws EntitlementException
	 */
	private void authenticate(String authToken) throws IOException, EntitlementException {
		if (Strings.isNullOrEmpty(authToken)) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "authToken was null or empty");
		}
		String recommendedIntegrator = getRecommendedIntegrator();
		if (recommendedIntegrator == null) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "recommended integrator is null");
		}

		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		formBuilder.add("authToken", authToken);
		formBuilder.add("bundleId", getBundleId());
		formBuilder.add("bundleVersion", _deviceUtils.getMarketingVersion());

		Request request = _httpUtils
				.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId()
						+ "/applications/" + _settingsService.getProjectId() + "/integrators/"
						+ recommendedIntegrator + "/authTokens")
				.post(formBuilder.build())
				.addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();

		ResponseBody responseBody = response.body();
		int statusCode = response.code();
		try {
			if (response.isSuccessful()) {
				// Markers are cleared before the new association is applied, so entitlements are
				// looked up again under the new account.
				clearNonEntitlements();

				EntitlementResponse er = _entitlementParser.parseEntitlementResponse(responseBody.byteStream());
				updateFromEntitlementResponse(er);
			} else {
				// 401 and 400 map to credential and response errors. 502–504 map to network
				// unavailable. Other codes above 500 map to unknown. 500 itself, and codes below
				// 400 that are not successful, become IOException.
				if (statusCode == 401) {
					// wrong credentials
					throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, responseBody.string(), false);
				} else if (statusCode == 400) {
					throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, responseBody.string(), false);
				} else if (statusCode == 502 || statusCode == 503 || statusCode == 504) {
					throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, responseBody.string(),
							false);
				} else if (statusCode > 500) {
					// something bad happened on the service
					throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, responseBody.string(), false);
				} else {
					throw new IOException(responseBody.string());
				}
			}
		} finally {
			if (responseBody != null) {
				try {
					responseBody.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Attempts to register all queued articles with the entitlement service. If the article viewed registration
	 * fails then an IOException is thrown. Otherwise, any queued articles that exist at the beginning of the call are
	 * removed, and the service's response is processed.
	 */
	private void registerQueuedArticles() throws IOException {
		if (getQueuedArticles().isEmpty()) {
			return;
		}

		// Snapshot of the queue. Articles added concurrently are not sent, so they are not removed
		// afterwards either.
		Set<String> articleIds = ImmutableSet.copyOf(getQueuedArticles());

		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		for (String articleId : articleIds) {
			formBuilder.add("contentId", articleId);
		}

		Request request = _httpUtils
				.createRequestBuilder()
				.url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId()
						+ "/applications/" + _settingsService.getProjectId() + "/previews")
				.post(formBuilder.build())
				.addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

		Response response = _httpUtils.getHttpClient().newCall(request).execute();

		ResponseBody body = response.body();
		try {
			if (response.isSuccessful()) {
				ArticlePreviewResponse apr = _entitlementParser.parseArticlePreviewResponse(body.byteStream());
				// The order matters here. Account state is applied first. Then only the ids that
				// were sent are dequeued. Finally the preview response is applied, and by then the
				// queue is usually empty, so the server's remaining-previews count is accepted.
				// Ids queued while the request was in flight stay queued, and the local count is
				// kept for them.
				updateFromEntitlementResponse(apr);
				// The previewed ids are taken before the sent ones leave the queue, so that
				// canPreview() never finds a just-read article in neither list.
				setPreviewedArticles(apr.consumedPreviews);
				removeQueuedArticles(articleIds);
				updateFromPreviewResponse(apr);
			} else {
				throw new IOException(body.string());
			}
		} finally {
			if (body != null) {
				try {
					body.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	private boolean isLogoutQueued() {
		if (_logoutQueued == null) {
			_logoutQueued = _sharedPreferences.getBoolean("logoutQueued", false);
		}
		return _logoutQueued;
	}

	private void setLogoutQueued(boolean logoutQueued) {
		if (logoutQueued != isLogoutQueued()) {
			_logoutQueued = logoutQueued;
			Editor editor = _sharedPreferences.edit();
			editor.putBoolean("logoutQueued", _logoutQueued);
			editor.apply();

			// Integrator entitlements are dropped as soon as a logout is queued, without waiting
			// for the server.
			if (_logoutQueued) {
				clearIntegratorEntitlements();
			}

			triggerAuthenticatedSignalIfChanged();
		}
	}

	/**
	 * Removes all integrator entitlements.
	 *
	 * @see #clearNonEntitlements()
	 */
	private void clearIntegratorEntitlements() {
		// clear all of the previously set entitlements
		List<String> changedEntitlements = new ArrayList<String>();
		Iterator<Entry<String, Entitlement>> entIter = getEntitlements().entrySet().iterator();
		while (entIter.hasNext()) {
			Entry<String, Entitlement> entry = entIter.next();
			Entitlement entitlement = entry.getValue();
			if (entitlement.isEntitlement()) {
				List<String> sources = entitlement.getSources();
				// if the entitlement has one source and that source is "integrator" then unpersist and remove
				// the entitlement from the entitlements list
				if (sources.size() == 1
						&& "integrator".equals(sources.get(0))) {
					entitlement.unpersist();
					entIter.remove();

					changedEntitlements.add(entitlement.getProductId());
				}
				// otherwise remove the integrator source from the entitlement
				else if (sources.remove("integrator")) {
					// if the source was removed, update the entitlement
					entitlement.setSources(sources);
					entitlement.persist();

					changedEntitlements.add(entitlement.getProductId());
				}
			}
		}

		if (!changedEntitlements.isEmpty()) {
			_entitlementsChangedSignal.dispatch(changedEntitlements);
		}
	}

	private void triggerAuthenticatedSignalIfChanged() {
		// Compared against the snapshot taken in the constructor and at each change, so each
		// transition is signalled once.
		if (_isAuthenticated != isAuthenticated()) {
			_isAuthenticated = isAuthenticated();
			_authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated",
					!isAuthenticated(), isAuthenticated(), this));
		}
	}

}
