/*
 * Supplies an ImageCardView with its dependencies through the Dagger 1 runtime. attach first looks
 * up one binding per injected field by its type-name key from the Linker. getDependencies then
 * reports all of them as members-injection dependencies so the graph can link them. injectMembers
 * finally copies an instance from each binding into the view and hands off to the CardView members
 * binding. attach must run before either of the other methods, since every binding field stays
 * null until then.
 */
package com.adobe.dpspubs.inspire.browseview.view;

import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.analytics.BannerEvents;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationManager;
import com.adobe.dpspubs.inspire.operation.download.ApplicationDownloadManager;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Acts both as the graph's binding for ImageCardView and as its members injector, so it can fill
 * an existing view but not construct one.
 */
public final class ImageCardView$$InjectAdapter extends Binding<ImageCardView> implements MembersInjector<ImageCardView> {
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<FontUtils> _fontUtils;
  private Binding<OperationManager> _operationManager;
  private Binding<ApplicationDownloadManager> _downloadManager;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<OperationFactory> _operationFactory;
  /**
   * Members binding for the CardView superclass, used to inject the fields declared there after
   * this class's own fields.
   */
  private Binding<CardView> supertype;

  public ImageCardView$$InjectAdapter() {
    // A null provide key and a "members/" key register this only for members injection; false
    // marks it as not a singleton, and the class is passed as the requester.
    super(null, "members/com.adobe.dpspubs.inspire.browseview.view.ImageCardView", false, ImageCardView.class);
  }
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key is the bare fully qualified type name with no qualifier, so any binding of that
    // type in the graph satisfies it; ImageCardView.class is recorded as the requester and the
    // class loader is used to find adapters.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", ImageCardView.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", ImageCardView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", ImageCardView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", ImageCardView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.CollectionEvents", ImageCardView.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.ArticleEvents", ImageCardView.class, getClass().getClassLoader());
    _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.BannerEvents", ImageCardView.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FontUtils", ImageCardView.class, getClass().getClassLoader());
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationManager", ImageCardView.class, getClass().getClassLoader());
    _downloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.download.ApplicationDownloadManager", ImageCardView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", ImageCardView.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", ImageCardView.class, getClass().getClassLoader());
    // The "members/" prefix asks for CardView's members injector rather than a provider; false
    // lets CardView have no injected fields, and true marks the request as coming from a library.
    supertype = (Binding<CardView>) linker.requestBinding("members/com.adobe.dpspubs.inspire.browseview.view.CardView", ImageCardView.class, getClass().getClassLoader(), false, true);
  }
  /**
   * Only the injectMembers set is filled, because this binding never builds an ImageCardView
   * itself and so needs nothing through get() of its own.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(ImageCardView object) {
    // The fields are assigned directly rather than reflectively, so they must be visible from this
    // package.
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._fontUtils = _fontUtils.get();
    object._operationManager = _operationManager.get();
    object._downloadManager = _downloadManager.get();
    object._deviceUtils = _deviceUtils.get();
    object._operationFactory = _operationFactory.get();
    // Superclass fields are filled last, after every ImageCardView field has been set.
    supertype.injectMembers(object);
  }
}
