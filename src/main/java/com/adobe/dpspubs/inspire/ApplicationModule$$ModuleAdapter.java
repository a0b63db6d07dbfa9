/*
 * Registers the provider methods of ApplicationModule with a Dagger 1 object graph through plain
 * calls instead of reflection. The adapter tells the graph which types it may inject, which
 * classes get static injection, and that the module includes no other modules and is complete and
 * a library. getBindings then gives the graph one Provider per provide method, keyed by the fully
 * qualified type name. Each nested adapter passes get() on to the matching ApplicationModule
 * method; the three whose methods take parameters first get their dependency bindings from the
 * Linker in attach and report them in getDependencies. Nine of the fourteen bindings are flagged
 * singleton and the other five call the module on every request.
 */
package com.adobe.dpspubs.inspire;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;
import com.adobe.dpspubs.inspire.auth.AuthenticationProvider;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewUtils;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinNotificationService;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.content.overlays.AnimatorSetFactory;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Banner;
import com.adobe.dpspubs.inspire.model.CardMatrix;
import com.adobe.dpspubs.inspire.model.CardTemplate;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionChunks;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DistilledCardTemplate;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.FilteredCollectionData;
import com.adobe.dpspubs.inspire.model.Layout;
import com.adobe.dpspubs.inspire.model.PagedChunk;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.ArticleSharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.DynamicBannerSharedResource;
import com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.preflight.MasterAccount;
import com.adobe.dpspubs.inspire.model.preflight.PreflightPublication;
import com.adobe.dpspubs.inspire.pdf.MuPdfLibrary;
import com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper;
import com.adobe.dpspubs.inspire.preflightview.PreflightModel;
import com.adobe.dpspubs.inspire.proofing.ProofingService;
import com.adobe.dpspubs.inspire.purchasing.PurchasingService;
import com.adobe.dpspubs.inspire.signal.collection.SignalingArrayList;
import com.adobe.dpspubs.inspire.signal.collection.SignalingHashMap;
import com.adobe.dpspubs.inspire.utils.PdfUtils;
import com.adobe.dpspubs.inspire.utils.UriUtils;
import com.adobe.reader.ARApp;
import com.fasterxml.jackson.core.JsonFactory;
import com.squareup.okhttp.OkHttpClient;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.ModuleAdapter} for {@link com.adobe.dpspubs.inspire.ApplicationModule}.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * Entry-point keys for this module: Dagger 1 builds a members-injection key as "members/" plus
   * the binary class name. ObjectGraph.inject and get accept only types registered this way, so a
   * new activity, view or operation that must be injected needs its key added here. Otherwise the
   * graph throws when asked to inject it. Nested classes use the dollar-sign binary name, as the
   * OverlayActionTasks entries show.
   */
  private static final String[] INJECTS = {
      "members/com.adobe.dpspubs.inspire.library.settings.AcknowledgementActivity",
      "members/com.adobe.dpspubs.inspire.utils.ActivityLifecycleService",
      "members/com.adobe.dpspubs.inspire.utils.AlertUtils",
      "members/com.adobe.dpspubs.inspire.utils.AmasParser",
      "members/com.adobe.dpspubs.inspire.analytics.AnalyticsAppEvents",
      "members/com.adobe.dpspubs.inspire.analytics.AnalyticsTracker",
      "members/com.adobe.dpspubs.inspire.operation.download.ApplicationDownloadManager",
      "members/com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper",
      "members/com.adobe.dpspubs.inspire.model.Article",
      "members/com.adobe.dpspubs.inspire.model.joins.ArticleSharedResource",
      "members/com.adobe.dpspubs.inspire.analytics.ArticleEvents",
      "members/com.adobe.dpspubs.inspire.utils.ArticlesJsonParser",
      "members/com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewController",
      "members/com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils",
      "members/com.adobe.dpspubs.inspire.articlemodel.parser.ArticleXmlReader",
      "members/com.adobe.dpspubs.inspire.content.AssetView",
      "members/com.adobe.dpspubs.inspire.auth.AuthenticationHandler",
      "members/com.adobe.dpspubs.inspire.auth.AuthenticationHandlerFactory",
      "members/com.adobe.dpspubs.inspire.auth.AuthProgressDialogFactory",
      "members/com.adobe.dpspubs.inspire.utils.BackdoorUtils",
      "members/com.adobe.dpspubs.inspire.content.overlays.BackgroundAudioService",
      "members/com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor",
      "members/com.adobe.dpspubs.inspire.model.Banner",
      "members/com.adobe.dpspubs.inspire.analytics.BannerEvents",
      "members/com.adobe.dpspubs.inspire.content.overlays.binding.BindingsFactory",
      "members/com.adobe.dpspubs.inspire.image.BitmapFactory",
      "members/com.adobe.dpspubs.inspire.image.BitmapPool",
      "members/com.adobe.dpspubs.inspire.utils.BitmapUtils",
      "members/com.adobe.dpspubs.inspire.browseview.view.BrowseView",
      "members/com.adobe.dpspubs.inspire.collectionview.controller.BrowseViewController",
      "members/com.adobe.dpspubs.inspire.content.overlays.ButtonOverlayView",
      "members/com.adobe.dpspubs.inspire.model.CardTemplate",
      "members/com.adobe.dpspubs.inspire.chrome.ChromeCustomization",
      "members/com.adobe.dpspubs.inspire.operation.pinning.ClearPinFlagsOperation",
      "members/com.adobe.dpspubs.inspire.model.Collection",
      "members/com.adobe.dpspubs.inspire.collectionview.CollectionActivity",
      "members/com.adobe.dpspubs.inspire.model.CollectionChunks",
      "members/com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper",
      "members/com.adobe.dpspubs.inspire.operation.download.CollectionDownloadManager",
      "members/com.adobe.dpspubs.inspire.collectionview.view.CollectionDrawerLayout",
      "members/com.adobe.dpspubs.inspire.model.joins.CollectionElement",
      "members/com.adobe.dpspubs.inspire.operation.collection.CollectionElementsDownloadOperationBucket",
      "members/com.adobe.dpspubs.inspire.analytics.CollectionEvents",
      "members/com.adobe.dpspubs.inspire.collectionview.CollectionFragment",
      "members/com.adobe.dpspubs.inspire.operation.collection.CollectionLoadElementsOperation",
      "members/com.adobe.dpspubs.inspire.operation.collection.CollectionLoadMoreElementsOperation",
      "members/com.adobe.dpspubs.inspire.operation.update.CollectionUpdateCheckOperation",
      "members/com.adobe.dpspubs.inspire.operation.update.CollectionVisibilityCheckOperation",
      "members/com.adobe.dpspubs.inspire.operation.purge.CollectionPurgeOperation",
      "members/com.adobe.dpspubs.inspire.operation.refresh.CollectionRefreshOperation",
      "members/com.adobe.dpspubs.inspire.operation.update.CollectionSharedResourceUpdateCheckOperation",
      "members/com.adobe.dpspubs.inspire.operation.update.CollectionSharedResourceUpdateCheckOperationBucket",
      "members/com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewController",
      "members/com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewUtils",
      "members/com.adobe.dpspubs.inspire.model.ContentElement",
      "members/com.adobe.dpspubs.inspire.content.ContentFactory",
      "members/com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegateFactory",
      "members/com.adobe.dpspubs.inspire.extensibility.application.CQMApplication",
      "members/com.adobe.dpspubs.inspire.extensibility.context.CQMContext",
      "members/com.adobe.dpspubs.inspire.extensibility.user.CQMUser",
      "members/com.adobe.dpspubs.inspire.content.overlays.CrossfadeOverlayView",
      "members/com.adobe.dpspubs.inspire.content.CrossfadeView",
      "members/com.adobe.dpspubs.inspire.content.overlays.CustomVideoControls",
      "members/com.adobe.dpspubs.inspire.content.overlays.CustomVideoView",
      "members/com.adobe.dpspubs.inspire.utils.DatabaseUtils",
      "members/com.adobe.dpspubs.inspire.utils.DeviceUtils",
      "members/com.adobe.dpspubs.inspire.utils.DownloadAndParseArticlesJsonOperation",
      "members/com.adobe.dpspubs.inspire.glide.DpsContentElementFetcher",
      "members/com.adobe.dpspubs.inspire.webview.DpsCordovaWebViewFactory",
      "members/com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager",
      "members/com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadRunnable",
      "members/com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadRunnableFactory",
      "members/com.adobe.dpspubs.inspire.push.DpsGcmListenerService",
      "members/com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector",
      "members/com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureListener",
      "members/com.adobe.dpspubs.inspire.glide.DpsOkHttpFetcher",
      "members/com.adobe.dpspubs.inspire.webview.DpsPluginJSInterceptor",
      "members/com.adobe.dpspubs.inspire.glide.DpsSafeKeyGenerator",
      "members/com.adobe.dpspubs.inspire.webview.DpsSystemWebView",
      "members/com.adobe.dpspubs.inspire.webview.DpsSystemWebViewClient",
      "members/com.adobe.dpspubs.inspire.webview.DpsWebViewGestureListener",
      "members/com.adobe.dpspubs.inspire.webview.DpsWebViewJavascriptInterface",
      "members/com.adobe.dpspubs.inspire.collectionview.drawer.DrawerItemHolder",
      "members/com.adobe.dpspubs.inspire.collectionview.drawer.DrawerView",
      "members/com.adobe.dpspubs.inspire.model.DynamicBanner",
      "members/com.adobe.dpspubs.inspire.model.joins.DynamicBannerSharedResource",
      "members/com.adobe.dpspubs.inspire.model.DynamicContent",
      "members/com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperation",
      "members/com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperationBucket",
      "members/com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperationList",
      "members/com.adobe.dpspubs.inspire.articlemodel.parser.DynamicContentManifestXmlReader",
      "members/com.adobe.dpspubs.inspire.operation.purge.DynamicContentPurgeOperation",
      "members/com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource",
      "members/com.adobe.dpspubs.inspire.operation.download.DynamicContentUpdateAndDownloadOperationList",
      "members/com.adobe.dpspubs.inspire.operation.download.DynamicContentUpdateOperationList",
      "members/com.adobe.dpspubs.inspire.entitlement.Entitlement",
      "members/com.adobe.dpspubs.inspire.entitlement.EntitlementParser",
      "members/com.adobe.dpspubs.inspire.entitlement.EntitlementService",
      "members/com.adobe.dpspubs.inspire.model.Entity",
      "members/com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser",
      "members/com.adobe.dpspubs.inspire.model.factory.EntityFactory",
      "members/com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation",
      "members/com.adobe.dpspubs.inspire.operation.update.EntityUpdateCheckOperation",
      "members/com.adobe.dpspubs.inspire.utils.ExtensibilityUtils",
      "members/com.adobe.dpspubs.inspire.utils.ExternalIntentHandler",
      "members/com.adobe.dpspubs.inspire.utils.FileUtils",
      "members/com.adobe.dpspubs.inspire.model.FilteredCollection",
      "members/com.adobe.dpspubs.inspire.collectionview.controller.FixedLayoutArticleContentViewController",
      "members/com.adobe.dpspubs.inspire.utils.ExceptionUtils",
      "members/com.adobe.dpspubs.inspire.model.FilteredCollectionData",
      "members/com.adobe.dpspubs.inspire.articlemodel.parser.FolioXmlReader",
      "members/com.adobe.dpspubs.inspire.utils.FontUtils",
      "members/com.adobe.dpspubs.inspire.content.overlays.FullscreenCustomVideoControls",
      "members/com.adobe.dpspubs.inspire.content.overlays.FullscreenVideoActivity",
      "members/com.adobe.dpspubs.inspire.collectionview.controller.HtmlArticleContentViewController",
      "members/com.adobe.dpspubs.inspire.content.HtmlAssetView",
      "members/com.adobe.dpspubs.inspire.browseview.view.HtmlCardView",
      "members/com.adobe.dpspubs.inspire.browseview.view.HtmlCardWebView",
      "members/com.adobe.dpspubs.inspire.utils.HttpUtils",
      "members/com.adobe.dpspubs.inspire.browseview.view.ImageCardView",
      "members/com.adobe.dpspubs.inspire.content.overlays.ImageOverlayView",
      "members/com.adobe.dpspubs.inspire.content.overlays.ImagePanOverlayView",
      "members/com.adobe.dpspubs.inspire.content.overlays.ImageSequenceOverlayView",
      "members/com.adobe.dpspubs.inspire.InAppBrowserActivity",
      "members/com.adobe.dpspubs.inspire.webview.InAppBrowserClient",
      "members/com.adobe.dpspubs.inspire.webview.InAppBrowserFragment",
      "members/com.adobe.dpspubs.inspire.collectionview.view.InvalidateLifecycleButton",
      "members/com.adobe.dpspubs.inspire.webview.JavascriptEventToViewerGesture",
      "members/com.adobe.dpspubs.inspire.webview.JupiterHtmlContract",
      "members/com.adobe.dpspubs.inspire.model.Layout",
      "members/com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate",
      "members/com.adobe.dpspubs.inspire.operation.refresh.LayoutRefreshOperation",
      "members/com.adobe.dpspubs.inspire.logging.LoggingService",
      "members/com.adobe.dpspubs.inspire.operation.download.ManifestJsonDownloadOperation",
      "members/com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonReader",
      "members/com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonParser",
      "members/com.adobe.dpspubs.inspire.operation.download.ManifestJsonParseOperation",
      "members/com.adobe.dpspubs.inspire.operation.download.ManifestXmlDownloadOperation",
      "members/com.adobe.dpspubs.inspire.operation.download.ManifestXmlParseOperation",
      "members/com.adobe.dpspubs.inspire.model.preflight.MasterAccount",
      "members/com.adobe.dpspubs.inspire.content.MediaPlaybackManager",
      "members/com.adobe.dpspubs.inspire.utils.MediaUtils",
      "members/com.adobe.dpspubs.inspire.content.MemoryManager",
      "members/com.adobe.dpspubs.inspire.collectionview.paywall.MeteringDwellManager",
      "members/com.adobe.dpspubs.inspire.persistence.ModelObjectCache",
      "members/com.adobe.dpspubs.inspire.content.overlays.MultiStateOverlayView",
      "members/com.adobe.dpspubs.inspire.auth.NativeAuthenticationFragment",
      "members/com.adobe.dpspubs.inspire.collectionview.controller.NavigationController",
      "members/com.adobe.dpspubs.inspire.utils.concurrent.NetworkExecutor",
      "members/com.adobe.dpspubs.inspire.utils.NetworkUtils",
      "members/com.adobe.dpspubs.inspire.utils.NotificationHelper",
      "members/com.adobe.dpspubs.inspire.operation.OperationFactory",
      "members/com.adobe.dpspubs.inspire.operation.OperationManager",
      "members/com.adobe.dpspubs.inspire.collectionview.view.OperationProgressBar",
      "members/com.adobe.dpspubs.inspire.collectionview.view.OperationProgressWheel",
      "members/com.adobe.dpspubs.inspire.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
      "members/com.adobe.dpspubs.inspire.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
      "members/com.adobe.dpspubs.inspire.content.overlays.binding.OverlayBindingActionService",
      "members/com.adobe.dpspubs.inspire.analytics.OverlayTracker",
      "members/com.adobe.dpspubs.inspire.model.PagedChunk",
      "members/com.adobe.dpspubs.inspire.collectionview.paywall.PaywallDialogFragment",
      "members/com.adobe.dpspubs.inspire.content.PdfAssetView",
      "members/com.adobe.dpspubs.inspire.collectionview.controller.PdfFitWidthArticleContentViewController",
      "members/com.adobe.dpspubs.inspire.pdf.PdfManager",
      "members/com.adobe.dpspubs.inspire.placeholder.peekaboo.PeekabooManager",
      "members/com.adobe.dpspubs.inspire.persistence.PersistenceManager",
      "members/com.adobe.dpspubs.inspire.operation.PersistenceUtils",
      "members/com.adobe.dpspubs.inspire.operation.pinning.PinCollectionArticlesOperation",
      "members/com.adobe.dpspubs.inspire.operation.pinning.PinCollectionBrowsePageOperation",
      "members/com.adobe.dpspubs.inspire.operation.pinning.PinCollectionPagedChunksOperation",
      "members/com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment",
      "members/com.adobe.dpspubs.inspire.operation.pinning.PinCollectionDynamicBannersOperationList",
      "members/com.adobe.dpspubs.inspire.operation.pinning.PinCollectionOperationList",
      "members/com.adobe.dpspubs.inspire.collectionview.pinning.PinManager",
      "members/com.adobe.dpspubs.inspire.collectionview.pinning.PinNotificationService",
      "members/com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils",
      "members/com.adobe.dpspubs.inspire.utils.PreferencesService",
      "members/com.adobe.dpspubs.inspire.operation.prefetch.PrefetchCardOperationList",
      "members/com.adobe.dpspubs.inspire.preflightview.PreflightLoginActivity",
      "members/com.adobe.dpspubs.inspire.preflightview.PreflightDrawerActivity",
      "members/com.adobe.dpspubs.inspire.preflightview.PreflightModel",
      "members/com.adobe.dpspubs.inspire.preflightview.PreflightProfileActivity",
      "members/com.adobe.dpspubs.inspire.preflightview.PreflightProjectsAdapter",
      "members/com.adobe.dpspubs.inspire.preflightview.PreflightProjectsFragment",
      "members/com.adobe.dpspubs.inspire.model.preflight.PreflightPublication",
      "members/com.adobe.dpspubs.inspire.proofing.ProofingService",
      "members/com.adobe.dpspubs.inspire.proofing.ProofingUtils",
      "members/com.adobe.dpspubs.inspire.model.Publication",
      "members/com.adobe.dpspubs.inspire.operation.update.PublicationUpdateCheckOperation",
      "members/com.adobe.dpspubs.inspire.operation.PurchaseOperation",
      "members/com.adobe.dpspubs.inspire.operation.purge.PurgeManager",
      "members/com.adobe.dpspubs.inspire.push.PushService",
      "members/com.adobe.dpspubs.inspire.operation.RefreshEntitlementsOperation",
      "members/com.adobe.dpspubs.inspire.operation.RefreshOffersOperation",
      "members/com.adobe.dpspubs.inspire.operation.download.RefreshProductIdsOperation",
      "members/com.adobe.dpspubs.inspire.push.RegistrationIntentService",
      "members/com.adobe.dpspubs.inspire.content.RendererFactory",
      "members/com.adobe.dpspubs.inspire.content.overlays.ScrollableFrameOverlayView",
      "members/com.adobe.dpspubs.inspire.utils.factories.ScrollerFactory",
      "members/com.adobe.dpspubs.inspire.content.ScrollView2D",
      "members/com.adobe.dpspubs.inspire.placeholder.SdcardBrowserFragment",
      "members/com.adobe.dpspubs.inspire.analytics.SearchEvents",
      "members/com.adobe.dpspubs.inspire.operation.refresh.SearchRefreshOperation",
      "members/com.adobe.dpspubs.inspire.operation.pinning.SetPinInProgressOperation",
      "members/com.adobe.dpspubs.inspire.operation.pinning.SetPinnedOperation",
      "members/com.adobe.dpspubs.inspire.operation.pinning.SetPinnedWithErrorOperation",
      "members/com.adobe.dpspubs.inspire.operation.download.SetSharedResourcesOperation",
      "members/com.adobe.dpspubs.inspire.library.settings.SettingsActivity",
      "members/com.adobe.dpspubs.inspire.library.settings.SettingsFragment",
      "members/com.adobe.dpspubs.inspire.configuration.SettingsService",
      "members/com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory",
      "members/com.adobe.dpspubs.inspire.model.SharedResource",
      "members/com.adobe.dpspubs.inspire.operation.download.SharedResourceJsonDownloadOperation",
      "members/com.adobe.dpspubs.inspire.operation.download.SharedResourceJsonParseOperation",
      "members/com.adobe.dpspubs.inspire.operation.download.SharedResourceDownloadOperation",
      "members/com.adobe.dpspubs.inspire.operation.download.SharedResourceDownloadOperationList",
      "members/com.adobe.dpspubs.inspire.operation.download.SharedResourcesDownloadOperationBucket",
      "members/com.adobe.dpspubs.inspire.operation.download.SharedResourcesDownloadOperationList",
      "members/com.adobe.dpspubs.inspire.operation.purge.SharedResourcePurgeOperation",
      "members/com.adobe.dpspubs.inspire.operation.update.SharedResourceUpdateCheckOperation",
      "members/com.adobe.dpspubs.inspire.utils.SharedResourceUtils",
      "members/com.adobe.dpspubs.inspire.signal.SignalFactory",
      "members/com.adobe.dpspubs.inspire.operation.SignInOperation",
      "members/com.adobe.dpspubs.inspire.operation.SignOutOperation",
      "members/com.adobe.dpspubs.inspire.socialshare.SocialShareService",
      "members/com.adobe.dpspubs.inspire.collectionview.view.SplashScreenView",
      "members/com.adobe.dpspubs.inspire.utils.StorageLocation",
      "members/com.adobe.dpspubs.inspire.utils.StorageLocationFactory",
      "members/com.adobe.dpspubs.inspire.library.settings.StorageSelectorFragment",
      "members/com.adobe.dpspubs.inspire.utils.StorageUtils",
      "members/com.adobe.dpspubs.inspire.content.overlays.SlideshowAnimator",
      "members/com.adobe.dpspubs.inspire.utils.factories.StreamFactory",
      "members/com.adobe.dpspubs.inspire.placeholder.TestDpsDownloadTaskFragment",
      "members/com.adobe.dpspubs.inspire.placeholder.TestSettingsFragment",
      "members/com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils",
      "members/com.adobe.dpspubs.inspire.utils.TimeUtils",
      "members/com.adobe.dpspubs.inspire.operation.pinning.UnpinCollectionOperation",
      "members/com.adobe.dpspubs.inspire.model.joins.UnversionedReference",
      "members/com.adobe.dpspubs.inspire.operation.purge.UpdateAccessedTimeOperation",
      "members/com.adobe.dpspubs.inspire.browseview.view.UpdatePill",
      "members/com.adobe.dpspubs.inspire.persistence.UpgradeHelper",
      "members/com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes",
      "members/com.adobe.dpspubs.inspire.analytics.VideoOverlayTracker",
      "members/com.adobe.dpspubs.inspire.content.overlays.VideoOverlayView",
      "members/com.adobe.dpspubs.inspire.collectionview.model.VideoOverlayViewModel",
      "members/com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory",
      "members/com.adobe.dpspubs.inspire.utils.factories.ViewFactory",
      "members/com.adobe.dpspubs.inspire.utils.ViewUtils",
      "members/com.adobe.dpspubs.inspire.auth.WebViewAuthenticationFragment",
      "members/com.adobe.dpspubs.inspire.content.overlays.web.WebOverlayView",
      "members/com.adobe.dpspubs.inspire.web.WebViewUtils",
  };

  /**
   * Classes whose static fields the graph fills only when injectStatics() is called on it;
   * ordinary instance injection never touches them. Code that reads one of these statics before
   * that call sees the field's default value.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {
      ARApp.class,
      Article.class,
      ArticleSharedResource.class,
      Banner.class,
      CardMatrix.class,
      CardTemplate.class,
      Collection.class,
      CollectionChunks.class,
      CollectionElement.class,
      CollectionViewUtils.class,
      ContentElement.class,
      DistilledCardTemplate.class,
      DynamicBanner.class,
      DynamicBannerSharedResource.class,
      Entitlement.class,
      FilteredCollectionData.class,
      Layout.class,
      LayoutCardTemplate.class,
      MasterAccount.class,
      MuPdfLibrary.class,
      PagedChunk.class,
      PdfUtils.class,
      PinNotificationService.class,
      PreflightPublication.class,
      PreflightModel.class,
      ProofingService.class,
      Publication.class,
      SharedResource.class,
      SignalingHashMap.class,
      SignalingArrayList.class,
      UnversionedReference.class,
      UriUtils.class,
  };

  /**
   * Empty, so this module brings in no other modules. Dependencies that its providers request but
   * do not contribute themselves must be resolved elsewhere in the graph.
   */
  private static final Class<?>[] INCLUDES = {
  };

  public ApplicationModule$$ModuleAdapter() {
    // The arguments, in order, are: the module class, the entry points, the static-injection
    // classes, and overrides=false, so these bindings may not replace another binding with the
    // same key. Next come no includes, complete=true, so the linker reports any dependency it
    // cannot satisfy, and library=true, so bindings that nothing uses are not reported as errors.
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  public ApplicationModule newModule() {
    // Provides an ApplicationModule built with its no-argument constructor, for when the graph has
    // to create the module itself instead of being handed an instance.
    return new ApplicationModule();
  }

  @Override
  public void getBindings(BindingsGroup map, ApplicationModule module) {
    // Each key string must match the text other bindings pass to Linker.requestBinding, as the
    // ApplicationOpenHelper adapter's request for android.content.Context shows. Every adapter
    // receives this same module instance, so any state ApplicationModule holds is shared by all of
    // its providers.
    map.contributeProvidesBinding("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    // A separate key from android.app.Application: a request for one does not resolve to the
    // other, even if both methods return the same object.
    map.contributeProvidesBinding("com.adobe.dpspubs.inspire.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    // The ApplicationOpenHelper adapter asks for this key, so removing or renaming it breaks that
    // provider when the graph links.
    map.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Makes the graph itself injectable through whatever provideGraph returns. It is not a
    // singleton, so the module method runs on each request.
    map.contributeProvidesBinding("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // Registered under the ApplicationOpenHelper type name; its provider depends on the Context
    // binding registered just above.
    map.contributeProvidesBinding("com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.contributeProvidesBinding("com.adobe.dpspubs.inspire.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics", new ProvideReferralMetricsProvidesAdapter(module));
    // Flagged singleton in its adapter, so every consumer of ScheduledExecutorService shares the
    // first executor the module returns.
    map.contributeProvidesBinding("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
    map.contributeProvidesBinding("com.squareup.okhttp.OkHttpClient", new ProvideHttpClientProvidesAdapter(module));
    // Its provider needs an EntitlementService, which this method does not register. That key has
    // to be resolved from elsewhere in the graph.
    map.contributeProvidesBinding("com.adobe.dpspubs.inspire.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    map.contributeProvidesBinding("com.fasterxml.jackson.core.JsonFactory", new ProvideJsonFactoryProvidesAdapter(module));
    // Its provider needs a SettingsService, which is also not registered here and must come from
    // elsewhere in the graph.
    map.contributeProvidesBinding("com.adobe.dpspubs.inspire.purchasing.PurchasingService", new ProvidePurchasingServiceProvidesAdapter(module));
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application> implements Provider<Application> {
    /**
     * The module instance shared with every other adapter; get() calls provideApplication on it.
     */
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // The arguments are the key, singleton=false, and the module class and method name that
      // Dagger 1 uses to identify this binding in diagnostics.
      super("android.app.Application", false, "com.adobe.dpspubs.inspire.ApplicationModule", "provideApplication");
      this.module = module;
      // Marks the binding as a library binding, so the graph does not report it as unused when
      // nothing injects Application.
      setLibrary(true);
    }

    @Override
    public Application get() {
      // Not a singleton, so each request calls provideApplication again. Whether callers receive
      // the same object depends only on what that method returns.
      return module.provideApplication();
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends ProvidesBinding<MainApplication> implements Provider<MainApplication> {
    /**
     * Module instance that get() calls provideMainApplication on.
     */
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // The key is the MainApplication type name, with singleton=false, so nothing is cached at
      // this level.
      super("com.adobe.dpspubs.inspire.MainApplication", false, "com.adobe.dpspubs.inspire.ApplicationModule", "provideMainApplication");
      this.module = module;
      // Library flag, so an unused MainApplication binding raises no complaint.
      setLibrary(true);
    }

    @Override
    public MainApplication get() {
      // Runs provideMainApplication on every request, because this binding is not cached.
      return module.provideMainApplication();
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    /**
     * Module instance that get() calls provideContext on.
     */
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // Non-singleton Context binding. The ApplicationOpenHelper provider reads it once, because
      // that provider is itself a singleton.
      super("android.content.Context", false, "com.adobe.dpspubs.inspire.ApplicationModule", "provideContext");
      this.module = module;
      // Library flag, so this binding is not reported as unused even if Context is injected
      // nowhere else.
      setLibrary(true);
    }

    @Override
    public Context get() {
      // Calls provideContext on each request. For example, the first ApplicationOpenHelper request
      // calls it once and passes the result to providesApplicationOpenHelper.
      return module.provideContext();
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvideGraphProvidesAdapter extends ProvidesBinding<ObjectGraph> implements Provider<ObjectGraph> {
    /**
     * Module instance that get() calls provideGraph on.
     */
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      // Binds the ObjectGraph type with singleton=false, so repeated requests go back to
      // provideGraph each time.
      super("dagger.ObjectGraph", false, "com.adobe.dpspubs.inspire.ApplicationModule", "provideGraph");
      this.module = module;
      // Library flag, so this binding raises no unused-binding report.
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      // Gives consumers the graph object that provideGraph returns.
      return module.provideGraph();
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources> implements Provider<Resources> {
    /**
     * Module instance that get() calls provideResources on.
     */
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // Resources key with singleton=false; the result is not cached here.
      super("android.content.res.Resources", false, "com.adobe.dpspubs.inspire.ApplicationModule", "provideResources");
      this.module = module;
      // Library flag, so this binding raises no unused-binding report.
      setLibrary(true);
    }

    @Override
    public Resources get() {
      // Calls provideResources on every request.
      return module.provideResources();
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends ProvidesBinding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    /**
     * Module instance that get() calls providesApplicationOpenHelper on.
     */
    private final ApplicationModule module;
    /**
     * Set only in attach. It stays null until the linker runs, so calling get() before linking
     * throws a NullPointerException.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // singleton=true: the graph keeps the first ApplicationOpenHelper and reuses it, so later
      // requests neither call the module nor read appContext again.
      super("com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper", true, "com.adobe.dpspubs.inspire.ApplicationModule", "providesApplicationOpenHelper");
      this.module = module;
      // Library flag, so this binding raises no unused-binding report.
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Requests the Context binding that this same module contributes. The requiredBy argument
      // names ApplicationModule in linker errors, and the class loader is used to find adapters
      // for keys that need just-in-time bindings.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reports Context as a dependency so graph validation can check that it is satisfied. The
      // members-injection set stays empty because nothing is injected into the helper after it is
      // built.
      getBindings.add(appContext);
    }

    @Override
    public ApplicationOpenHelper get() {
      // Resolves Context at call time and passes it to the module. Because of the singleton flag,
      // this runs once per graph and the resulting helper is shared.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends ProvidesBinding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    /**
     * Module instance that get() calls provideAnimatorSetFactory on.
     */
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      // singleton=true, so one AnimatorSetFactory is built and shared by every consumer.
      super("com.adobe.dpspubs.inspire.content.overlays.AnimatorSetFactory", true, "com.adobe.dpspubs.inspire.ApplicationModule", "provideAnimatorSetFactory");
      this.module = module;
      // Library flag, so this binding raises no unused-binding report.
      setLibrary(true);
    }

    @Override
    public AnimatorSetFactory get() {
      // Needs no other binding, so the adapter has no attach or getDependencies.
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> implements Provider<ConnectivityManager> {
    /**
     * Module instance that get() calls provideConnectivityManager on.
     */
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // singleton=true: the first ConnectivityManager the module returns is cached for the life of
      // the graph.
      super("android.net.ConnectivityManager", true, "com.adobe.dpspubs.inspire.ApplicationModule", "provideConnectivityManager");
      this.module = module;
      // Library flag, so this binding raises no unused-binding report.
      setLibrary(true);
    }

    @Override
    public ConnectivityManager get() {
      // Called once per graph because of the singleton flag; later requests receive the cached
      // manager.
      return module.provideConnectivityManager();
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvideReferralMetricsProvidesAdapter extends ProvidesBinding<ReferralMetrics> implements Provider<ReferralMetrics> {
    /**
     * Module instance that get() calls provideReferralMetrics on.
     */
    private final ApplicationModule module;

    public ProvideReferralMetricsProvidesAdapter(ApplicationModule module) {
      // singleton=true, so one ReferralMetrics object is shared across the graph.
      super("com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics", true, "com.adobe.dpspubs.inspire.ApplicationModule", "provideReferralMetrics");
      this.module = module;
      // Library flag, so this binding raises no unused-binding report.
      setLibrary(true);
    }

    @Override
    public ReferralMetrics get() {
      // No dependencies are resolved first; the module method alone builds the value.
      return module.provideReferralMetrics();
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends ProvidesBinding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
    /**
     * Module instance that get() calls provideScheduledExecutor on.
     */
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      // The key is the ScheduledExecutorService interface, so consumers ask for the interface, not
      // a concrete executor class. singleton=true shares one executor.
      super("java.util.concurrent.ScheduledExecutorService", true, "com.adobe.dpspubs.inspire.ApplicationModule", "provideScheduledExecutor");
      this.module = module;
      // Library flag, so this binding raises no unused-binding report.
      setLibrary(true);
    }

    @Override
    public ScheduledExecutorService get() {
      // The first request creates the executor through the module; later requests reuse it.
      return module.provideScheduledExecutor();
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvideHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> implements Provider<OkHttpClient> {
    /**
     * Module instance that get() calls provideHttpClient on.
     */
    private final ApplicationModule module;

    public ProvideHttpClientProvidesAdapter(ApplicationModule module) {
      // singleton=true, so one OkHttpClient is shared across the graph.
      super("com.squareup.okhttp.OkHttpClient", true, "com.adobe.dpspubs.inspire.ApplicationModule", "provideHttpClient");
      this.module = module;
      // Library flag, so this binding raises no unused-binding report.
      setLibrary(true);
    }

    @Override
    public OkHttpClient get() {
      // Builds the client on the first request only; settings applied inside provideHttpClient
      // therefore hold for every consumer.
      return module.provideHttpClient();
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    /**
     * Module instance that get() calls provideAuthenticationProvider on.
     */
    private final ApplicationModule module;
    /**
     * Set by attach and null before linking. It refers to a key this module does not register, so
     * the linker must resolve it from elsewhere in the graph.
     */
    private Binding<EntitlementService> entitlementService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      // singleton=true, so the EntitlementService is read once, when the first
      // AuthenticationProvider is built.
      super("com.adobe.dpspubs.inspire.auth.AuthenticationProvider", true, "com.adobe.dpspubs.inspire.ApplicationModule", "provideAuthenticationProvider");
      this.module = module;
      // Library flag, so this binding raises no unused-binding report.
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // The key string must match the binding that provides EntitlementService exactly. Because
      // the module is complete, an unresolved key is reported when the graph is validated.
      entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reports EntitlementService so validation can confirm that it is satisfied before any
      // AuthenticationProvider is requested.
      getBindings.add(entitlementService);
    }

    @Override
    public AuthenticationProvider get() {
      // Resolves EntitlementService first, then builds the provider from it. The singleton flag
      // means the pair is created once per graph.
      return module.provideAuthenticationProvider(entitlementService.get());
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvideJsonFactoryProvidesAdapter extends ProvidesBinding<JsonFactory> implements Provider<JsonFactory> {
    /**
     * Module instance that get() calls provideJsonFactory on.
     */
    private final ApplicationModule module;

    public ProvideJsonFactoryProvidesAdapter(ApplicationModule module) {
      // singleton=true, so every parser that injects JsonFactory shares one instance.
      super("com.fasterxml.jackson.core.JsonFactory", true, "com.adobe.dpspubs.inspire.ApplicationModule", "provideJsonFactory");
      this.module = module;
      // Library flag, so this binding raises no unused-binding report.
      setLibrary(true);
    }

    @Override
    public JsonFactory get() {
      // Needs no other binding, so the adapter has no attach or getDependencies.
      return module.provideJsonFactory();
    }
  }

  /**
   * A {@link dagger.internal.ProvidesBinding} which implements {@link javax.inject.Provider}.
   */
  public static final class ProvidePurchasingServiceProvidesAdapter extends ProvidesBinding<PurchasingService> implements Provider<PurchasingService> {
    /**
     * Module instance that get() calls providePurchasingService on.
     */
    private final ApplicationModule module;
    /**
     * Set by attach and null until then. SettingsService is not registered by this module, so the
     * linker finds it elsewhere in the graph.
     */
    private Binding<SettingsService> settingsService;

    public ProvidePurchasingServiceProvidesAdapter(ApplicationModule module) {
      // singleton=true, so SettingsService is read only when the first PurchasingService is built.
      super("com.adobe.dpspubs.inspire.purchasing.PurchasingService", true, "com.adobe.dpspubs.inspire.ApplicationModule", "providePurchasingService");
      this.module = module;
      // Library flag, so this binding raises no unused-binding report.
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Requests the SettingsService key by its exact type name, naming ApplicationModule as the
      // requester for error messages.
      settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declares SettingsService as a dependency so the graph checks that it is present; nothing
      // is member-injected into the result.
      getBindings.add(settingsService);
    }

    @Override
    public PurchasingService get() {
      // Gets SettingsService first and hands it to the module. The resulting PurchasingService is
      // cached and shared.
      return module.providePurchasingService(settingsService.get());
    }
  }
}
