/*
 * Builds the settings screen from a preference XML resource, removes rows the current
 * configuration does not allow, and connects click and change listeners to services injected from
 * the application graph in the constructor. onCreate looks up each preference by its
 * string-resource key and drops the privacy, analytics and push rows when they are disabled. It
 * removes the storage, metered-download, endpoint and publication rows from the general group in
 * every case, and drops that group if it ends up empty. onStart applies chrome styling once.
 * onActivityCreated and a Signal handler both call refreshUi, which sets the storage row's summary
 * and enabled state.
 */
package com.adobe.dpspubs.inspire.library.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.chrome.prefs.ChromeCheckBoxPreference;
import com.adobe.dpspubs.inspire.chrome.prefs.ChromeListPreference;
import com.adobe.dpspubs.inspire.chrome.prefs.ChromePreference;
import com.adobe.dpspubs.inspire.chrome.prefs.ChromePreferenceCategory;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.push.PushService;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.AlertUtils;
import com.adobe.dpspubs.inspire.utils.BackdoorUtils;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.StorageLocation;
import com.adobe.dpspubs.inspire.utils.StorageUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SettingsFragment extends PreferenceFragment
{
	/**
	 * Filled by the constructor's inject call before onCreate runs, so every lifecycle method
	 * below can use these fields.
	 */
	@Inject SettingsService _settingsService;
	@Inject StorageUtils _storageUtils;
	@Inject FileUtils _fileUtils;
	@Inject BackdoorUtils _backdoorUtils;
	@Inject AnalyticsTracker _analyticsTracker;
	@Inject DeviceUtils _deviceUtils;
	@Inject PushService _pushService;
	@Inject AlertUtils _alertUtils;
	@Inject ChromeCustomization _chromeCustomization;
	@Inject FontUtils _fontUtils;

	/**
	 * These preference fields are set in onCreate by findPreference. A row removed from its group
	 * keeps its reference here, so styling registration and refreshUi can still call it.
	 */
	private PreferenceScreen _mainPreferenceScreen = null;

	private ChromePreferenceCategory _generalPreferenceGroup = null;
	private ChromeCheckBoxPreference _analyticsEnabledPreference = null;
	private ChromeCheckBoxPreference _pushEnabledPreference = null;
	private ChromeCheckBoxPreference _meteredDownloadPreference = null;
	private Preference _storageLocationPreference = null;
	private ChromePreference _privacyPolicyPreference = null;

	private ChromePreferenceCategory _aboutPreferenceGroup = null;
	private ChromePreference _versionPreference = null;
	private ChromePreference _buildPreference = null;
	
	/**
	 * Divider height for the preference list, passed to ListView.setDividerHeight in onStart, so
	 * it is in pixels.
	 */
	private int DIVIDER_HEIGHT = 2;

	private ChromePreference _acknowledgementPreference = null;

	private ChromeListPreference _configServiceListPreference = null;
	private ChromeListPreference _publicationIdListPreference = null;

	private AlertDialog _clearDataDialog = null;

	public SettingsFragment() {
		// Injection happens in the constructor, so the fields are ready even when the framework
		// recreates the fragment through this no-argument constructor.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Refreshes the storage row whenever the signal it is attached to dispatches. The Void payload
	 * is ignored.
	 */
	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			refreshUi();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any findPreference call, since every lookup below searches the hierarchy
		// this resource inflates.
		addPreferencesFromResource(R.xml.preferences);

		_backdoorUtils.loadBackdoorFile();

		// Each lookup uses a key string from resources and casts the result to the expected type.
		// A key missing from the XML gives null, and later calls on that row throw a
		// NullPointerException; a row of a different class throws ClassCastException.
		_mainPreferenceScreen = (PreferenceScreen)findPreference(getResources().getString(R.string.pref_screen_main));

		_generalPreferenceGroup = (ChromePreferenceCategory)findPreference(getResources().getString(R.string.pref_category_general));
		_meteredDownloadPreference = (ChromeCheckBoxPreference)findPreference(getResources().getString(R.string.pref_metered_download));
		_analyticsEnabledPreference = (ChromeCheckBoxPreference)findPreference(getResources().getString(R.string.pref_track_usage));
		_pushEnabledPreference = (ChromeCheckBoxPreference)findPreference(getResources().getString(R.string.pref_push_notification));
		_storageLocationPreference = findPreference(getResources().getString(R.string.pref_storage_location));
		_privacyPolicyPreference = (ChromePreference)findPreference(getResources().getString(R.string.pref_privacy_policy));

		_acknowledgementPreference = (ChromePreference)findPreference(getResources().getString(R.string.pref_acknowledgement));

		_aboutPreferenceGroup = (ChromePreferenceCategory)findPreference(getResources().getString(R.string.pref_category_about));
		_versionPreference = (ChromePreference)findPreference(getResources().getString(R.string.pref_version));
		_buildPreference = (ChromePreference)findPreference(getResources().getString(R.string.pref_build));

		// A missing or empty PrivacyPolicyUrl removes the row. Otherwise the URL is read again at
		// click time rather than captured now.
		if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl"))) {
			_generalPreferenceGroup.removePreference(_privacyPolicyPreference);
		} else {
			_privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// The click is reported to analytics, with the in-device browser as
					// destination, before the browser is started.
					_analyticsTracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
					startActivity(intent);
					// Returning true tells the framework the click was handled.
					return true;
				}
			});
		}

		_acknowledgementPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), AcknowledgementActivity.class);
				startActivity(intent);
				return true;
			}
		});

		// In preview mode the analytics row is removed. Otherwise its check state mirrors the
		// tracker's current opt-in.
		if (_settingsService.isPreview()) {
			_generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
		}
		else {
			_analyticsEnabledPreference.setChecked(_analyticsTracker.isOptedIn());
			_analyticsEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Only a Boolean value is forwarded to the tracker. Returning true in every
					// case lets the checkbox store its new state.
					if (newValue instanceof Boolean) {
						_analyticsTracker.setPrivacyStatus((Boolean)newValue);
					}
					return true;
				}
			});
		}

		// The push row is kept only when preview is false and push is enabled. Any other
		// combination, such as preview true with push enabled, removes it.
		if (_settingsService.isPreview() || !_settingsService.isPushEnabled()) {
			_generalPreferenceGroup.removePreference(_pushEnabledPreference);
		}
		else {
			_pushEnabledPreference.setChecked(_pushService.isUserOptedIn());
			_pushEnabledPreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							if (newValue instanceof Boolean) {
								_pushService.setUserPushOptIn((Boolean) newValue);
							}
							return true;
						}
					});
		}

		// These two rows, and the endpoint and publication lists below, are removed in every
		// configuration. Their references stay set and are still passed to registerViews and used
		// by refreshUi.
		_generalPreferenceGroup.removePreference(_storageLocationPreference);
		_generalPreferenceGroup.removePreference(_meteredDownloadPreference);

		String version = _deviceUtils.getMarketingVersion();
		String build = _deviceUtils.getClientVersion();

		_versionPreference.setSummary(version);
		_buildPreference.setSummary(build);

		_configServiceListPreference = (ChromeListPreference)findPreference(getResources().getString(R.string.pref_service_endpoint));
		_publicationIdListPreference = (ChromeListPreference)findPreference(getResources().getString(R.string.pref_publication_id));
		_generalPreferenceGroup.removePreference(_configServiceListPreference);
		_generalPreferenceGroup.removePreference(_publicationIdListPreference);

		// Drops the whole general category when pruning left it with no rows. For example, preview
		// mode with no PrivacyPolicyUrl removes the privacy, analytics and push rows, and the
		// group is then removed if the XML put nothing else in it.
		if (_generalPreferenceGroup.getPreferenceCount() == 0) _mainPreferenceScreen.removePreference(_generalPreferenceGroup);

		// Removed rows are registered too, so the chrome customization also holds references to
		// rows that are not on screen.
		_chromeCustomization.registerViews(ChromeViewType.SETTINGS,
			_privacyPolicyPreference,
			_acknowledgementPreference,
			_versionPreference,
			_buildPreference,
			_meteredDownloadPreference,
			_analyticsEnabledPreference,
			_pushEnabledPreference,
			_configServiceListPreference,
			_publicationIdListPreference,
			_generalPreferenceGroup,
			_aboutPreferenceGroup
		);
	}
	
	/**
	 * Guards onStart so the view is registered and styled only once per fragment instance, even
	 * though onStart runs each time the fragment becomes visible again.
	 */
	private boolean _alreadyCustomized = false;
	
	@Override
	public void onStart() {
		super.onStart();
		if (!_alreadyCustomized) {
			// getView is non-null here because onStart follows view creation. The list is the one
			// PreferenceFragment places under android.R.id.list.
			_chromeCustomization.registerGenericView(ChromeViewType.SETTINGS, this.getView());
			ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
			// Dividers are recolored only when the settings style has a primary color; otherwise
			// the default dividers stay.
			if (ccsd != null && ccsd.primaryColor != null) {
				ListView preferenceList = (ListView) this.getView().findViewById(android.R.id.list);
				preferenceList.setDivider(new ColorDrawable(ccsd.primaryColor));
				preferenceList.setDividerHeight(DIVIDER_HEIGHT);
				preferenceList.setFooterDividersEnabled(true);
			}
			// Set even when no color was applied, so a style that appears later is not applied to
			// this instance.
			_alreadyCustomized = true;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first refresh happens once the activity exists. Before that, refreshUi would skip
		// its work because isAdded is false.
		refreshUi();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,	Preference preference) {
		// The tag check prevents a second selector dialog if the row is tapped again while one is
		// showing. executePendingTransactions commits the show at once, so a quick second tap
		// already finds the tag.
		if (preference == _storageLocationPreference) {
			if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null) {
				StorageSelectorFragment fragment = new StorageSelectorFragment();
				fragment.show(getFragmentManager(), "storageSelectorFragmentTag");
				getFragmentManager().executePendingTransactions();
			}
		}
		// Returning false lets the framework continue its default handling of the click.
		return false;
	}

	private void refreshUi() {
		// isAdded guards dispatches that arrive while the fragment is detached, when getResources
		// below would throw IllegalStateException.
		if (isAdded()) {
			// If no location matches the selected volume id, the row is left unchanged.
			StorageLocation selectedLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());

			if (selectedLocation != null) {

				if (selectedLocation.isInternal())
				{
					_storageLocationPreference.setSummary(R.string.storage_location_description_internal);
				}
				else 
				{
					if (selectedLocation.canWrite()) {
						// The readable-size result for the total bytes is computed twice, and its
						// first and second parts are passed as the format arguments.
						_storageLocationPreference.setSummary(String.format(getResources().getString(R.string.storage_location_external),
								_fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).first,
								_fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).second));
					} else {
						_storageLocationPreference.setSummary(R.string.storage_location_description_removed);
					}
				}

				List<File> viableDirs = _storageUtils.getExternalStorageDirs(null);
		
				// Null entries are removed so the size check below counts only real directories.
				viableDirs.removeAll(Collections.singleton(null));
		
				// The row is enabled when at least one external directory exists or the selected
				// location is not internal. For example, internal storage selected with no
				// directories gives false, while a removed external location keeps the row
				// enabled.
				_storageLocationPreference.setEnabled((viableDirs.size() > 0 || !selectedLocation.isInternal()) ? true : false);
			}
		}
	}
}
