/*
 * Creates SettingsFragment instances and fills their ten injected fields for Dagger's object
 * graph. The linker first calls attach, which requests one binding for each field type, keyed by
 * that type's fully qualified name. getDependencies then reports those bindings as
 * member-injection dependencies, so the graph can check and link them. get and injectMembers only
 * work after that, because they call each stored binding's get() to assign the fragment's
 * package-private fields.
 */
package com.adobe.dpspubs.inspire.library.settings;

import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.push.PushService;
import com.adobe.dpspubs.inspire.utils.AlertUtils;
import com.adobe.dpspubs.inspire.utils.BackdoorUtils;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsFragment$$InjectAdapter
        extends Binding<SettingsFragment>
        implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
    /**
     * One binding for each injected field of SettingsFragment. Each stays null until attach runs,
     * so calling get or injectMembers before attach throws a NullPointerException.
     */
    private Binding<SettingsService> _settingsService;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackdoorUtils> _backdoorUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<PushService> _pushService;
    private Binding<AlertUtils> _alertUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;

    public SettingsFragment$$InjectAdapter() {
        // The first key is used when the fragment itself is requested, and the members/ key when
        // only its fields are injected. The false flag marks the binding as not a singleton, so
        // each get() builds a new fragment. The class argument records which type required this
        // binding.
        super("com.adobe.dpspubs.inspire.library.settings.SettingsFragment", "members/com.adobe.dpspubs.inspire.library.settings.SettingsFragment", false, com.adobe.dpspubs.inspire.library.settings.SettingsFragment.class);
    }
    @Override
    public void attach(Linker linker) {
        // Each request names SettingsFragment as the requester and passes this adapter's class
        // loader for the linker to load bindings with. Every field that injectMembers reads must
        // be requested here, or its binding stays null.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", com.adobe.dpspubs.inspire.library.settings.SettingsFragment.class, getClass().getClassLoader());
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.StorageUtils", com.adobe.dpspubs.inspire.library.settings.SettingsFragment.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", com.adobe.dpspubs.inspire.library.settings.SettingsFragment.class, getClass().getClassLoader());
        _backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.BackdoorUtils", com.adobe.dpspubs.inspire.library.settings.SettingsFragment.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", com.adobe.dpspubs.inspire.library.settings.SettingsFragment.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", com.adobe.dpspubs.inspire.library.settings.SettingsFragment.class, getClass().getClassLoader());
        _pushService = (Binding<PushService>) linker.requestBinding("com.adobe.dpspubs.inspire.push.PushService", com.adobe.dpspubs.inspire.library.settings.SettingsFragment.class, getClass().getClassLoader());
        _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.AlertUtils", com.adobe.dpspubs.inspire.library.settings.SettingsFragment.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", com.adobe.dpspubs.inspire.library.settings.SettingsFragment.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FontUtils", com.adobe.dpspubs.inspire.library.settings.SettingsFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Nothing goes into getBindings because the fragment is built with its no-argument
        // constructor. All ten fields are member dependencies, so the graph must link each one
        // before injectMembers can run.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backdoorUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(_alertUtils);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
    }

    @Override
    public com.adobe.dpspubs.inspire.library.settings.SettingsFragment get() {
        // Builds a new fragment on every call, which matches the non-singleton flag in the
        // constructor. Its fields are then set through injectMembers before it is returned.
        com.adobe.dpspubs.inspire.library.settings.SettingsFragment result = new com.adobe.dpspubs.inspire.library.settings.SettingsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(com.adobe.dpspubs.inspire.library.settings.SettingsFragment object) {
        // Each get() asks the linked binding for an instance. Whether that instance is shared with
        // other objects depends on how that binding is scoped, not on this adapter. No field here
        // depends on another, so the assignment order carries no meaning.
        object._settingsService = _settingsService.get();
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
        object._backdoorUtils = _backdoorUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._deviceUtils = _deviceUtils.get();
        object._pushService = _pushService.get();
        object._alertUtils = _alertUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();
    }
}
