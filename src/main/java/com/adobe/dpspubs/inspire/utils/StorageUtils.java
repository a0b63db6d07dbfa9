package com.adobe.dpspubs.inspire.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used to keep track of mounted secondary storage devices, including emulated storage.
 * 
 */
@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Retrieves the list of all external storage locations.
	 * 
	 */
	public List<StorageLocation> getLocations()
	{
		// Holding the instance lock means a caller never sees the list half-built by
		// refreshLocations, which clears and refills it under the same lock.
		synchronized (this)
		{
			if (_locations == null)
			{
				// The first call fills the list lazily. The list returned afterwards is the same
				// live instance that every later refresh clears and refills.
				refreshLocations();
			}

			return _locations;
		}
	}

	/**
	 * Retrieves the storage location with the provided volume ID, if the volume is attached.
	 * 
	 */
	public StorageLocation getLocation(final String volumeId)
	{
		synchronized (this)
		{
			// Java locks are reentrant, so calling getLocations while already holding the lock
			// doesn't deadlock. Entries are compared with Objects.equal, so a null volumeId
			// matches an entry whose ID is also null.
			for (StorageLocation location : getLocations())
			{
				if (Objects.equal(location.getVolumeId(), volumeId))
				{
					return location;
				}
			}

			return null;
		}
	}

	/**
	 * Retrieves a list of external storage directories for use by third party
	 * applications. Note that a directory may not always be available; for a
	 * non-primary user or a non-writable directory, the entry will be null.
	 *
	 * @param type    the type of directory subfolder to retrieve
	 * @return a List of directories
	 *
	 */
	public List<File> getExternalStorageDirs(final String type)
	{
		// When type is null, the "files" subfolder is used. This mirrors the layout
		// Android/data/<applicationId>/<type>.
		String subFolderName = type != null ? type : "files";

		List<String> storageStrs = new ArrayList<String>();
		List<File> dirs = new ArrayList<File>();

		// enumerate secondary storage paths
		String secondaryStoragesStr = _deviceUtils.getEnv("SECONDARY_STORAGE");
		// Separators go in a list of their own. Splitting on File.pathSeparator (":" on Android)
		// turns "/a:/b" into two paths, "/a" and "/b".
		if (!Strings.isNullOrEmpty(secondaryStoragesStr))
		{
			// several devices may be combined with path separators
			storageStrs.addAll(Arrays.asList(secondaryStoragesStr.split(File.pathSeparator)));
		}

		// another common field we can get
		String externalStorage2Str = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
		if (!Strings.isNullOrEmpty(externalStorage2Str))
		{
			storageStrs.add(externalStorage2Str);
		}

		for (String storageStr : storageStrs)
		{
			// The app-specific directory is built on each volume, and ensureDirExists is called
			// before the write check so a directory missing on first use can still be accepted.
			File f = _fileUtils.buildPath(_fileUtils.createFile(storageStr), "Android", "data", _deviceUtils.getApplicationId(), subFolderName);
			f = _fileUtils.ensureDirExists(f);

			// require that the directory be writable and the user be the primary user
			if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(f)) {
				dirs.add(f);
			} else {
				dirs.add(null);
			}
		}

		return dirs;
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
	{
		// Only the selected-ID key fires the signal. Capacity changes made by
		// setSelectedLocationCapacity write to the same preferences file but are ignored here. A
		// null key would throw at this line.
		if (key.equals("selectedStorageId"))
		{
			_storageChangedSignal.dispatch(null);
		}
	}

	/**
	 * Retrieves a list of all possible directories where the Android Universal Image Loader
	 * might have cached local album art bitmap files. Includes directories for internal,
	 * external, and worse-case scenarios.
	 */
	public List<File> getAndroidUniversalImageLoaderCacheDirectories()
	{
		List<File> dirs = new ArrayList<File>();

		// internal location
		File cacheDir = MainApplication.getAppContext().getCacheDir();
		// Candidates are added in order of preference: internal, external, the env-derived
		// volumes, then the fixed path. Duplicates are not removed.
		if (cacheDir != null)
		{
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal cache directory: %s", cacheDir.toString());
			dirs.add(new File(cacheDir, "uil-images"));
		}

		// external location
		cacheDir = MainApplication.getAppContext().getExternalCacheDir();
		if (cacheDir != null)
		{
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal storage cache directory: %s", cacheDir.toString());
			dirs.add(new File(cacheDir, "uil-images"));
		}
		
		// (fallback) external cache dir locations
		List<File> extDirs = getExternalStorageDirs("cache");
		for (File dir : extDirs) {
			// Null entries from getExternalStorageDirs mark unwritable or non-primary-user
			// volumes, so they are skipped.
			if (dir != null && dir.exists() && dir.isDirectory()) {
				DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] external cache directory: %s", dir.toString());
				dirs.add(new File(dir, "uil-images"));
			}
		}

		// (last resort) hard-coded application cache path
		File hardCodedDir = new File(String.format("/data/data/%s/cache/", _deviceUtils.getApplicationId()));
		if (hardCodedDir != null && hardCodedDir.exists() && hardCodedDir.isDirectory()) {
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] worse-case-scenario directory: %s", hardCodedDir.toString());
			dirs.add(new File(hardCodedDir, "uil-images"));
		}
		
		return dirs;
	}
	
	/**
	 * Sets the volume ID of the selected storage location.
	 * 
	 */
	public void setSelectedLocationVolumeId(final String value)
	{
		// Unchanged values skip the preferences write. When _selectedId is null, though, the value
		// is always written, even if the stored value is the same.
		if ((_selectedId == null) || !_selectedId.equals(value))
		{
			_selectedId = value;
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			if (value != null)
			{
				editor.putString("selectedStorageId", value);
			}
			else
			{
				editor.remove("selectedStorageId");
			}
			// apply() commits asynchronously. The change listener then dispatches the
			// storage-changed signal for this key.
			editor.apply();
		}
	}

	/**
	 * Retrieves the volume ID of the selected storage location.
	 * 
	 * @note this method may return the volume ID of a location that may not necessarily be connected at this instant.
	 */
	public String getSelectedLocationVolumeId()
	{
		if (_selectedId == null)
		{
			// When nothing has been stored, the ID defaults to "internal", which may match no
			// enumerated location.
			_selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
		}

		return _selectedId;
	}

	/**
	 * Stores the cached capacity of the selected location, 
	 * to be returned if it is currently disconnected. 
	 * 
	 * @param newValue	New capacity value, in bytes.
	 */
	public void setSelectedLocationCapacity(Long newValue)
	{
		// Same change-check rule as setSelectedLocationVolumeId. A null value removes the stored
		// key.
		if ((_selectedCapacity == null) || !_selectedCapacity.equals(newValue))
		{
			_selectedCapacity = newValue;
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			if (newValue != null) {
				editor.putLong("selectedStorageCapacity", newValue);
			} else {
				editor.remove("selectedStorageCapacity");
			}
			editor.apply();
		}
	}
	
	/**
	 * Returns the last capacity of the selected location,
	 * as cached by {@link #setSelectedLocationCapacity(Long)}.
	 */
	public long getSelectedLocationCapacity()
	{
		if (_selectedCapacity == null) {
			// The default is 0 bytes when no capacity has ever been cached.
			_selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0);
		}
		
		// Unboxing here would throw if _selectedCapacity could be null. After the load above it
		// never is.
		return _selectedCapacity;
	}

	/**
	 * Dispatched when storage location list changes.
	 * 
	 */
	public Signal<Void> getStorageChangedSignal()
	{
		return _storageChangedSignal;
	}

	@Inject
	public StorageUtils(final SharedPreferencesFactory sharedPreferencesFactory, final BackgroundExecutor backgroundExecutor, final SignalFactory signalFactory, final ActivityLifecycleService activityLifecycleService)
	{
		// Storage broadcasts are only listened to between resume and pause, so mount changes while
		// paused are picked up at the next resume.
		activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
		activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);

		_sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
		// The listener is registered on the preferences instance held in a field.
		// SharedPreferences keeps listeners weakly, so the instance must stay referenced.
		_sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		_storageChangedSignal = signalFactory.createSignal();
	}

	private List<StorageLocation> _locations = null;
	private String _selectedId = null;
	private Long _selectedCapacity = null;
	private SharedPreferences _sharedPreferences = null;

	// dependencies
	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	FileUtils _fileUtils;

	@Inject
	StorageLocationFactory _storageLocationFactory;

	// event handlers
	private BroadcastReceiver _storageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
			// Each mount or unmount rebuilds the list and dispatches the storage-changed signal.
			refreshLocations();
		}
	};
	
	private void monitorStorage(Context context)
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addDataScheme("file");
		context.registerReceiver(_storageReceiver, filter);
		// A refresh runs on every resume as well, because broadcasts sent while the receiver was
		// unregistered are lost.
		refreshLocations();
	}

	private void stopMonitoringStorage(Context context)
	{
		try
		{
			// Unregistering a receiver that isn't registered throws IllegalArgumentException, for
			// example on a pause without a matching resume. It is ignored on purpose.
			context.unregisterReceiver(_storageReceiver);
		}
		catch (IllegalArgumentException e)
		{
		}
	}
	
	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity data)
		{
			monitorStorage(data);
		}
	};

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() 
	{
		@Override
		public void onDispatch(Activity data)
		{
			stopMonitoringStorage(data);
		}
	};

	private void refreshLocations() 
	{
		synchronized (this)
		{
			if (_locations == null)
			{
				// The same list instance is reused, so references handed out by getLocations see
				// the new contents.
				_locations = new ArrayList<StorageLocation>();
			}

			_locations.clear();

			// always include default (internal) storage
			File internalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
			if (internalFilesDir != null)
			{
				// The "internal" entry is really getExternalFilesDir(null). It is skipped when
				// that directory is unavailable.
				StorageLocation internalLocation = _storageLocationFactory.createStorageLocation(internalFilesDir);
				if (internalLocation != null)
				{
					_locations.add(internalLocation);
				}
			}

			// include all secondary external directories
			List<File> externalFilesDirs = getExternalStorageDirs(null);
			for (File externalDir : externalFilesDirs)
			{
				if (externalDir != null)
				{
					StorageLocation location = _storageLocationFactory.createStorageLocation(externalDir);
					// The factory may return null for a directory. Such entries are dropped.
					if (location != null)
					{
						_locations.add(location);
					}
				}
			}

			// include the selected location, if necessary
			String selectedVolumeId = getSelectedLocationVolumeId();
			// A selected volume that isn't mounted is still listed, built from its ID and the
			// cached capacity, so the selection stays visible while disconnected.
			if (getLocation(selectedVolumeId) == null)
			{
				_locations.add(_storageLocationFactory.createStorageLocation(selectedVolumeId, getSelectedLocationCapacity()));
			}

			// The signal is dispatched while the lock is held, so handlers that call back into
			// this class run under it.
			_storageChangedSignal.dispatch(null);
		}
	}

	private final SignalFactory.SignalImpl<Void> _storageChangedSignal;
}
