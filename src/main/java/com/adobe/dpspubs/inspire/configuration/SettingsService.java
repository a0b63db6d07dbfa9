package com.adobe.dpspubs.inspire.configuration;

import android.content.Context;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.model.enums.Marketplace;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.BackdoorUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the app settings loaded once from LocalSettingsReader and resolves endpoints through
 * ConfigurationService. isPreview and isPushEnabled are computed on first call and then cached for
 * the life of this singleton.
 */
@Singleton
public class SettingsService {

	/**********
	 * Fields *
	 **********/
	private LocalSettingsReader _localSettingsReader;
	private ConfigurationService _configurationService;
	private NetworkUtils _networkUtils;
	private Map<String, Object> _settings;
	private HttpUtils _httpUtils;
	private PreferencesService _preferencesService;
	
	// Threading
	private BackgroundExecutor _backgroundExecutor;
	
	// Cached values for speed
	private Boolean _isPreview = null;
	private Boolean _isPushEnabled = null;

	// Fetches the endpoints once the device is online, then stops listening for network changes
	private final Runnable _refreshEndpointsRunnable = new Runnable() {
		@Override
		public void run() {
			if (_networkUtils.isOnline()) {
				try {
					// Each network change can queue another run; the handler is removed only after
					// a fetch succeeds, so a failed fetch keeps it listening.
					_configurationService.getEndpoints(getConfigurationServiceUrl());
					_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
				} catch (IOException e) {
					// Do nothing
				}
			}
		}
	};

	/**
	 * Every network change sends the endpoint fetch to the background executor, so the fetch never
	 * blocks the thread that dispatches the signal.
	 */
	private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
		@Override
		public void onDispatch(PropertyChange<NetworkUtils> data) {
			_backgroundExecutor.execute(_refreshEndpointsRunnable);
		}
	};

	/***************
	 * Constructor *
	 ***************/
	@Inject
	public SettingsService(
			LocalSettingsReader localSettingsReader, 
			BackgroundExecutor backgroundExecutor,
			NetworkUtils networkUtils, 
			BackdoorUtils backdoorUtils, 
			ConfigurationService configurationService, 
			HttpUtils httpUtils, 
			PreferencesService preferencesService) {
		// Save reference to various services
		_localSettingsReader = localSettingsReader;
		_configurationService = configurationService;
		_networkUtils = networkUtils;
		_backgroundExecutor = backgroundExecutor;
		_httpUtils = httpUtils;
		_preferencesService = preferencesService;

		// Load settings
		_settings = _localSettingsReader.getSettings();
		
		// Start listening for network changes
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

		// Start Endpoint refresh in a background thread
		_backgroundExecutor.execute(_refreshEndpointsRunnable);

		// Tell HttpUtils whether unpublished content is shown
		_httpUtils.setIsPreview(this.isPreview());
	}
	
	/**
	 * Returns null when the key is absent. A value that is not a String throws ClassCastException.
	 */
	public String getString(String path) {
		return (String)_settings.get(path);
	}

	/**
	 * Returns null when the key is missing or the text is not a valid int, for example "12x" or
	 * "99999999999".
	 */
	public Integer getInteger(String path) {
		String value = this.getString(path);
		Integer ret = null;
		if (value != null) {
			ret = Ints.tryParse(value);
		}
		return ret;
	}

	public Long getLong(String path) {
		String value = this.getString(path);
		Long ret = null;
		if (value != null) {
			ret = Longs.tryParse(value);
		}
		return ret;
	}

	/**
	 * Only "true" or "false", in any letter case, give a value. Any other text, such as "yes" or
	 * "1", gives null.
	 */
	public Boolean getBoolean(String path) {
		String value = this.getString(path);
		Boolean ret = null;
		if (value != null) {
			if ("true".equalsIgnoreCase(value)) {
				ret = true;
			} else if ("false".equalsIgnoreCase(value)) {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * In preflight the project id comes from stored preferences rather than the bundled settings.
	 */
	public String getProjectId() {
		if(MainApplication.isPreflight()) {
			return _preferencesService.getString("PreflightPublication");
		} else {
			return this.getString("ProjectId");
		}
	}
	
	public String getConfigurationServiceUrl() {
		return this.getString("Endpoints/ConfigurationService");
	}
	
	/**
	 * This may call getEndpoints, which declares IOException, so avoid it on the UI thread.
	 * Preview reads "preview_edge" and other modes read "edge".
	 */
	public String getDeliveryEndpoint() throws IOException {
		if (isPreview()) {
			return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("preview_edge");
		} else {
			return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("edge");
		}
	}
	
	/**
	 * Reads only the cached endpoints, so no network call is made. Returns null when the chosen
	 * key has no cached value.
	 */
	public String getCachedDeliveryEndpoint() {
		if (isPreview()) {
			return this._configurationService.getCachedEndpoints().get("preview_edge");
		} else {
			return this._configurationService.getCachedEndpoints().get("edge");
		}
	}
	
	public String getEntitlementEndpoint() throws IOException {
		return this._configurationService.getEndpoints(getConfigurationServiceUrl()).get("entitlement");
	}
	
	public String getLoggingEndpoint() throws IOException { 
		return this._configurationService.getEndpoints(getConfigurationServiceUrl()).get("logging");
	}
	
	public String getAuthEndpoint() throws IOException { 
		return this._configurationService.getEndpoints(getConfigurationServiceUrl()).get("amas");
	}
	
	
	/**
	 * Throws NullPointerException when the configuration URL setting is missing. Any URL
	 * containing "stage" or "jupiter", in any letter case, counts as non-production.
	 */
	public boolean isProduction() {
		String configUrl = this.getConfigurationServiceUrl().toLowerCase();
		return !configUrl.contains("stage") && !configUrl.contains("jupiter");
	}
	
	public String getPublicationHref() {
		return "/publication/" + getProjectId() + "?deviceSegment=" + getSegmentName();
	}

	
	public String createDeliveryUrl(String relativePath) throws IOException {
		if (relativePath == null || relativePath.isEmpty()) {
			throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
		}

		String endpoint = this.getDeliveryEndpoint();
		
		if ( endpoint != null )
			return endpoint + relativePath;
		else
			throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
	}
	

	/**
	 * This method can be used if only knowledge of the cached config endpoint is needed as it
	 * does not require network access.
	 *
	 * Use this method only when the currently cached delivery endpoint is needed, otherwise use
	 * {@link #createDeliveryUrl(String relativePath)}.
	 *
	 * @param relativePath
	 * @return the endpoint to use in constructing a delivery URL from the current cached config.
	 * 			or null if the config has never been successfully loaded.
	 */
	public String createDeliveryUrlOnUiThread(String relativePath) {
		if (relativePath == null || relativePath.isEmpty()) {
			throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
		}

		String endpoint = this.getCachedDeliveryEndpoint();
		return endpoint == null ? null : endpoint + relativePath;
	}

	
	/**
	 * Any ":" counts as a scheme and the path is returned unchanged. A bare filename keeps
	 * currentPath up to and including its last "/". For example, "a/b/c.html" and "d.png" give
	 * "a/b/d.png". With no "/", lastIndexOf returns -1, so only the filename is returned.
	 */
	public String createDeliveryUrl(String currentPath, String relativePath) throws IOException {
		String url = relativePath;
		if (relativePath.contains(":")) {
			// This is already a well-formed URL
			return url;
		} else if (relativePath.startsWith("/")) {
			// This is a relative to the root URL.
			return this.createDeliveryUrl(url);
		} else {
			// This is just a relative URL (filename). Use the base URL.
			String baseDirectory = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
			return baseDirectory + relativePath;
		}
	}

	/**
	 * A missing Marketplace setting throws NullPointerException, which is caught here, so it maps
	 * to NONE like any value other than "GooglePlay".
	 */
	public Marketplace getMarketplace() {
		try {
			if (this.getString("Marketplace").equals("GooglePlay")) {
				return Marketplace.GOOGLE;
			} else {
				return Marketplace.NONE;
			}
		} catch (Throwable t) {
			return Marketplace.NONE;
		}
	}
	
	/**
	 * Preflight always forces preview. A missing or unparsable setting means false.
	 */
	public boolean isPreview() {
		if (_isPreview == null) {
			if (MainApplication.isPreflight()) {
				_isPreview = true;
			} else {
				_isPreview = this.getBoolean("ShowUnpublishedContent");
				if (_isPreview == null) {
					_isPreview = false;
				}
			}
		}
		return _isPreview;
	}
	
	/**
	 * The result is cached after the first call, so later changes to the setting or resources are
	 * not seen. The placeholder resource values count as unset.
	 */
	public boolean isPushEnabled() {
		if (_isPushEnabled == null) {
			Context context = MainApplication.getAppContext();
			Boolean override = this.getBoolean("PushEnabled");
			// Push needs the local setting enabled and real values for the sender and app ids
			String senderId = context.getString(R.string.gcm_defaultSenderId);
			String googleId = context.getString(R.string.google_app_id);

			//noinspection ConstantConditions - we do actually expect these to exist in resources
			_isPushEnabled = (override != null && override) 
					&& !Strings.isNullOrEmpty(senderId) 
					&& !senderId.equals("PUT_GCM_SENDER_ID_HERE")
					&& !Strings.isNullOrEmpty(googleId)
					&& !googleId.equals("PUT_GOOGLE_APP_ID_HERE");
		}
		return _isPushEnabled;
	}
	
	public String getSegmentName() {
		return MainApplication.isTablet() ? "tablet_android" : "phone_android";
	}
}
