/*
 * Sets up the Dagger 1 module behind the application's object graph. Its annotation lists every
 * class the graph may fill with injected fields and every class whose static fields it fills. Its
 * provider methods supply the platform and library objects those classes ask for. Most
 * application-level bindings are read from the MainApplication given to the constructor, so that
 * instance must exist before the graph resolves them. Providers marked @Singleton run at most once
 * per graph, and their result is reused for every later request. The database helper and the graph
 * binding call back into the application's graph, so MainApplication must already hold that graph
 * when they are first requested.
 */
package com.adobe.dpspubs.inspire;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dpspubs.inspire.analytics.AnalyticsAppEvents;
import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.analytics.BannerEvents;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.analytics.OverlayTracker;
import com.adobe.dpspubs.inspire.analytics.SearchEvents;
import com.adobe.dpspubs.inspire.analytics.VideoOverlayTracker;
import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;
import com.adobe.dpspubs.inspire.articlemodel.parser.ArticleXmlReader;
import com.adobe.dpspubs.inspire.articlemodel.parser.DynamicContentManifestXmlReader;
import com.adobe.dpspubs.inspire.articlemodel.parser.FolioXmlReader;
import com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonParser;
import com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonReader;
import com.adobe.dpspubs.inspire.auth.AuthProgressDialogFactory;
import com.adobe.dpspubs.inspire.auth.AuthenticationHandler;
import com.adobe.dpspubs.inspire.auth.AuthenticationHandlerFactory;
import com.adobe.dpspubs.inspire.auth.AuthenticationProvider;
import com.adobe.dpspubs.inspire.auth.NativeAuthenticationFragment;
import com.adobe.dpspubs.inspire.auth.WebViewAuthenticationFragment;
import com.adobe.dpspubs.inspire.browseview.view.BrowseView;
import com.adobe.dpspubs.inspire.browseview.view.HtmlCardView;
import com.adobe.dpspubs.inspire.browseview.view.HtmlCardWebView;
import com.adobe.dpspubs.inspire.browseview.view.ImageCardView;
import com.adobe.dpspubs.inspire.browseview.view.UpdatePill;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.CollectionFragment;
import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewController;
import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.collectionview.controller.BrowseViewController;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewController;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewUtils;
import com.adobe.dpspubs.inspire.collectionview.controller.FixedLayoutArticleContentViewController;
import com.adobe.dpspubs.inspire.collectionview.controller.HtmlArticleContentViewController;
import com.adobe.dpspubs.inspire.collectionview.controller.NavigationController;
import com.adobe.dpspubs.inspire.collectionview.controller.PdfFitWidthArticleContentViewController;
import com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory;
import com.adobe.dpspubs.inspire.collectionview.drawer.DrawerItemHolder;
import com.adobe.dpspubs.inspire.collectionview.drawer.DrawerView;
import com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector;
import com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureListener;
import com.adobe.dpspubs.inspire.collectionview.model.VideoOverlayViewModel;
import com.adobe.dpspubs.inspire.collectionview.paywall.MeteringDwellManager;
import com.adobe.dpspubs.inspire.collectionview.paywall.PaywallDialogFragment;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinNotificationService;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils;
import com.adobe.dpspubs.inspire.collectionview.view.CollectionDrawerLayout;
import com.adobe.dpspubs.inspire.collectionview.view.InvalidateLifecycleButton;
import com.adobe.dpspubs.inspire.collectionview.view.OperationProgressBar;
import com.adobe.dpspubs.inspire.collectionview.view.OperationProgressWheel;
import com.adobe.dpspubs.inspire.collectionview.view.SplashScreenView;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.content.AssetView;
import com.adobe.dpspubs.inspire.content.ContentFactory;
import com.adobe.dpspubs.inspire.content.CrossfadeView;
import com.adobe.dpspubs.inspire.content.HtmlAssetView;
import com.adobe.dpspubs.inspire.content.MediaPlaybackManager;
import com.adobe.dpspubs.inspire.content.MemoryManager;
import com.adobe.dpspubs.inspire.content.PdfAssetView;
import com.adobe.dpspubs.inspire.content.RendererFactory;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dpspubs.inspire.content.overlays.AnimatorSetFactory;
import com.adobe.dpspubs.inspire.content.overlays.BackgroundAudioService;
import com.adobe.dpspubs.inspire.content.overlays.ButtonOverlayView;
import com.adobe.dpspubs.inspire.content.overlays.CrossfadeOverlayView;
import com.adobe.dpspubs.inspire.content.overlays.CustomVideoControls;
import com.adobe.dpspubs.inspire.content.overlays.CustomVideoView;
import com.adobe.dpspubs.inspire.content.overlays.FullscreenCustomVideoControls;
import com.adobe.dpspubs.inspire.content.overlays.FullscreenVideoActivity;
import com.adobe.dpspubs.inspire.content.overlays.ImageOverlayView;
import com.adobe.dpspubs.inspire.content.overlays.ImagePanOverlayView;
import com.adobe.dpspubs.inspire.content.overlays.ImageSequenceOverlayView;
import com.adobe.dpspubs.inspire.content.overlays.MultiStateOverlayView;
import com.adobe.dpspubs.inspire.content.overlays.ScrollableFrameOverlayView;
import com.adobe.dpspubs.inspire.content.overlays.SlideshowAnimator;
import com.adobe.dpspubs.inspire.content.overlays.VideoOverlayView;
import com.adobe.dpspubs.inspire.content.overlays.binding.BindingsFactory;
import com.adobe.dpspubs.inspire.content.overlays.binding.OverlayActionTasks;
import com.adobe.dpspubs.inspire.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dpspubs.inspire.content.overlays.web.WebOverlayView;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadRunnable;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadRunnableFactory;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.entitlement.EntitlementParser;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.extensibility.application.CQMApplication;
import com.adobe.dpspubs.inspire.extensibility.context.CQMContext;
import com.adobe.dpspubs.inspire.extensibility.user.CQMUser;
import com.adobe.dpspubs.inspire.glide.DpsContentElementFetcher;
import com.adobe.dpspubs.inspire.glide.DpsOkHttpFetcher;
import com.adobe.dpspubs.inspire.glide.DpsSafeKeyGenerator;
import com.adobe.dpspubs.inspire.image.BitmapFactory;
import com.adobe.dpspubs.inspire.image.BitmapPool;
import com.adobe.dpspubs.inspire.library.settings.AcknowledgementActivity;
import com.adobe.dpspubs.inspire.library.settings.SettingsActivity;
import com.adobe.dpspubs.inspire.library.settings.SettingsFragment;
import com.adobe.dpspubs.inspire.library.settings.StorageSelectorFragment;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Banner;
import com.adobe.dpspubs.inspire.model.CardMatrix;
import com.adobe.dpspubs.inspire.model.CardTemplate;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionChunks;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DistilledCardTemplate;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.FilteredCollectionData;
import com.adobe.dpspubs.inspire.model.Layout;
import com.adobe.dpspubs.inspire.model.PagedChunk;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.enums.Marketplace;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.ArticleSharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.DynamicBannerSharedResource;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.preflight.MasterAccount;
import com.adobe.dpspubs.inspire.model.preflight.PreflightPublication;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationManager;
import com.adobe.dpspubs.inspire.operation.PersistenceUtils;
import com.adobe.dpspubs.inspire.operation.PurchaseOperation;
import com.adobe.dpspubs.inspire.operation.RefreshEntitlementsOperation;
import com.adobe.dpspubs.inspire.operation.RefreshOffersOperation;
import com.adobe.dpspubs.inspire.operation.SignInOperation;
import com.adobe.dpspubs.inspire.operation.SignOutOperation;
import com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes;
import com.adobe.dpspubs.inspire.operation.collection.CollectionElementsDownloadOperationBucket;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadElementsOperation;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dpspubs.inspire.operation.download.ApplicationDownloadManager;
import com.adobe.dpspubs.inspire.operation.download.CollectionDownloadManager;
import com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperation;
import com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperationList;
import com.adobe.dpspubs.inspire.operation.download.DynamicContentUpdateAndDownloadOperationList;
import com.adobe.dpspubs.inspire.operation.download.DynamicContentUpdateOperationList;
import com.adobe.dpspubs.inspire.operation.download.ManifestJsonDownloadOperation;
import com.adobe.dpspubs.inspire.operation.download.ManifestJsonParseOperation;
import com.adobe.dpspubs.inspire.operation.download.ManifestXmlDownloadOperation;
import com.adobe.dpspubs.inspire.operation.download.ManifestXmlParseOperation;
import com.adobe.dpspubs.inspire.operation.download.RefreshProductIdsOperation;
import com.adobe.dpspubs.inspire.operation.download.SetSharedResourcesOperation;
import com.adobe.dpspubs.inspire.operation.download.SharedResourceDownloadOperation;
import com.adobe.dpspubs.inspire.operation.download.SharedResourceDownloadOperationList;
import com.adobe.dpspubs.inspire.operation.download.SharedResourceJsonDownloadOperation;
import com.adobe.dpspubs.inspire.operation.download.SharedResourceJsonParseOperation;
import com.adobe.dpspubs.inspire.operation.download.SharedResourcesDownloadOperationBucket;
import com.adobe.dpspubs.inspire.operation.download.SharedResourcesDownloadOperationList;
import com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper;
import com.adobe.dpspubs.inspire.operation.pinning.ClearPinFlagsOperation;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionArticlesOperation;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionBrowsePageOperation;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionDynamicBannersOperationList;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionOperationList;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionPagedChunksOperation;
import com.adobe.dpspubs.inspire.operation.pinning.SetPinInProgressOperation;
import com.adobe.dpspubs.inspire.operation.pinning.SetPinnedOperation;
import com.adobe.dpspubs.inspire.operation.pinning.SetPinnedWithErrorOperation;
import com.adobe.dpspubs.inspire.operation.pinning.UnpinCollectionOperation;
import com.adobe.dpspubs.inspire.operation.prefetch.PrefetchCardOperationList;
import com.adobe.dpspubs.inspire.operation.purge.CollectionPurgeOperation;
import com.adobe.dpspubs.inspire.operation.purge.DynamicContentPurgeOperation;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.operation.purge.SharedResourcePurgeOperation;
import com.adobe.dpspubs.inspire.operation.purge.UpdateAccessedTimeOperation;
import com.adobe.dpspubs.inspire.operation.refresh.CollectionRefreshOperation;
import com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation;
import com.adobe.dpspubs.inspire.operation.refresh.LayoutRefreshOperation;
import com.adobe.dpspubs.inspire.operation.refresh.SearchRefreshOperation;
import com.adobe.dpspubs.inspire.operation.update.CollectionSharedResourceUpdateCheckOperation;
import com.adobe.dpspubs.inspire.operation.update.CollectionSharedResourceUpdateCheckOperationBucket;
import com.adobe.dpspubs.inspire.operation.update.CollectionUpdateCheckOperation;
import com.adobe.dpspubs.inspire.operation.update.CollectionVisibilityCheckOperation;
import com.adobe.dpspubs.inspire.operation.update.EntityUpdateCheckOperation;
import com.adobe.dpspubs.inspire.operation.update.PublicationUpdateCheckOperation;
import com.adobe.dpspubs.inspire.operation.update.SharedResourceUpdateCheckOperation;
import com.adobe.dpspubs.inspire.pdf.MuPdfLibrary;
import com.adobe.dpspubs.inspire.pdf.PdfManager;
import com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.persistence.UpgradeHelper;
import com.adobe.dpspubs.inspire.placeholder.SdcardBrowserFragment;
import com.adobe.dpspubs.inspire.placeholder.TestDpsDownloadTaskFragment;
import com.adobe.dpspubs.inspire.placeholder.TestSettingsFragment;
import com.adobe.dpspubs.inspire.placeholder.peekaboo.PeekabooManager;
import com.adobe.dpspubs.inspire.preflightview.PreflightDrawerActivity;
import com.adobe.dpspubs.inspire.preflightview.PreflightLoginActivity;
import com.adobe.dpspubs.inspire.preflightview.PreflightModel;
import com.adobe.dpspubs.inspire.preflightview.PreflightProfileActivity;
import com.adobe.dpspubs.inspire.preflightview.PreflightProjectsAdapter;
import com.adobe.dpspubs.inspire.preflightview.PreflightProjectsFragment;
import com.adobe.dpspubs.inspire.proofing.ProofingService;
import com.adobe.dpspubs.inspire.proofing.ProofingUtils;
import com.adobe.dpspubs.inspire.purchasing.GooglePurchasingService;
import com.adobe.dpspubs.inspire.purchasing.PurchasingService;
import com.adobe.dpspubs.inspire.push.DpsGcmListenerService;
import com.adobe.dpspubs.inspire.push.PushService;
import com.adobe.dpspubs.inspire.push.RegistrationIntentService;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.signal.collection.SignalingArrayList;
import com.adobe.dpspubs.inspire.signal.collection.SignalingHashMap;
import com.adobe.dpspubs.inspire.socialshare.SocialShareService;
import com.adobe.dpspubs.inspire.utils.ActivityLifecycleService;
import com.adobe.dpspubs.inspire.utils.AlertUtils;
import com.adobe.dpspubs.inspire.utils.AmasParser;
import com.adobe.dpspubs.inspire.utils.ArticlesJsonParser;
import com.adobe.dpspubs.inspire.utils.BackdoorUtils;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.DownloadAndParseArticlesJsonOperation;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.ExceptionUtils;
import com.adobe.dpspubs.inspire.utils.ExtensibilityUtils;
import com.adobe.dpspubs.inspire.utils.ExternalIntentHandler;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.MediaUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.NotificationHelper;
import com.adobe.dpspubs.inspire.utils.PdfUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.StorageLocation;
import com.adobe.dpspubs.inspire.utils.StorageLocationFactory;
import com.adobe.dpspubs.inspire.utils.StorageUtils;
import com.adobe.dpspubs.inspire.utils.TimeUtils;
import com.adobe.dpspubs.inspire.utils.UriUtils;
import com.adobe.dpspubs.inspire.utils.ViewUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.NetworkExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ScrollerFactory;
import com.adobe.dpspubs.inspire.utils.factories.StreamFactory;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;
import com.adobe.dpspubs.inspire.web.WebViewUtils;
import com.adobe.dpspubs.inspire.webview.DpsCordovaWebViewFactory;
import com.adobe.dpspubs.inspire.webview.DpsPluginJSInterceptor;
import com.adobe.dpspubs.inspire.webview.DpsSystemWebView;
import com.adobe.dpspubs.inspire.webview.DpsSystemWebViewClient;
import com.adobe.dpspubs.inspire.webview.DpsWebViewGestureListener;
import com.adobe.dpspubs.inspire.webview.DpsWebViewJavascriptInterface;
import com.adobe.dpspubs.inspire.webview.InAppBrowserClient;
import com.adobe.dpspubs.inspire.webview.InAppBrowserFragment;
import com.adobe.dpspubs.inspire.webview.JavascriptEventToViewerGesture;
import com.adobe.dpspubs.inspire.webview.JupiterHtmlContract;
import com.adobe.reader.ARApp;
import com.fasterxml.jackson.core.JsonFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.squareup.okhttp.OkHttpClient;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

@dagger.Module(
    injects = {
        // Activities
        AcknowledgementActivity.class,
        CollectionActivity.class,
        FullscreenVideoActivity.class,
        InAppBrowserActivity.class,
        PreflightDrawerActivity.class,
        PreflightLoginActivity.class,
        PreflightProfileActivity.class,
        SettingsActivity.class,

        // Services
        LoggingService.class,
        EntitlementService.class,

        // Model Objects
        EntityFactory.class,
        Article.class,
        ArticleSharedResource.class,
        Banner.class,
        CardTemplate.class,
        Collection.class,
        CollectionChunks.class,
        CollectionElement.class,
        ContentElement.class,
        DynamicBanner.class,
        DynamicBannerSharedResource.class,
        DynamicContent.class,
        DynamicContentSharedResource.class,
        Entitlement.class,
        Entity.class,
        FilteredCollection.class,
        FilteredCollectionData.class,
        Layout.class,
        LayoutCardTemplate.class,
        MasterAccount.class,
        PagedChunk.class,
        PreflightPublication.class,
        Publication.class,
        SharedResource.class,
        UnversionedReference.class,

        // Refresh Operations
        CollectionRefreshOperation.class,
        EntityRefreshOperation.class,
        LayoutRefreshOperation.class,
        SearchRefreshOperation.class,

        // Updates Operations
        CollectionUpdateCheckOperation.class,
        CollectionVisibilityCheckOperation.class,
        CollectionSharedResourceUpdateCheckOperation.class,
        CollectionSharedResourceUpdateCheckOperationBucket.class,
        EntityUpdateCheckOperation.class,
        SharedResourceUpdateCheckOperation.class,
        PublicationUpdateCheckOperation.class,

        // Download Operations
        DownloadAndParseArticlesJsonOperation.class,
        ManifestJsonDownloadOperation.class,
        ManifestJsonParseOperation.class,
        ManifestXmlDownloadOperation.class,
        ManifestXmlParseOperation.class,
        RefreshProductIdsOperation.class,
        SetSharedResourcesOperation.class,
        SharedResourceDownloadOperation.class,
        SharedResourceDownloadOperationList.class,
        SharedResourcesDownloadOperationBucket.class,
        SharedResourcesDownloadOperationList.class,
        SharedResourceJsonDownloadOperation.class,
        SharedResourceJsonParseOperation.class,

        // Dynamic content operations
        DynamicContentDownloadAndParseOperation.class,
        DynamicContentDownloadAndParseOperationBucket.class,
        DynamicContentDownloadAndParseOperationList.class,
        DynamicContentUpdateAndDownloadOperationList.class,
        DynamicContentUpdateOperationList.class,

        // Auto-Download Collection Elements Operations
        CollectionElementsDownloadOperationBucket.class,

        // Collection Load More Elements Operation
        CollectionLoadMoreElementsOperation.class,

        // Collection Load Elements Operation
        CollectionLoadElementsOperation.class,

        // Persistence Operation Utilities
        PersistenceUtils.class,

        // Entitlement Operations
        RefreshEntitlementsOperation.class,
        RefreshOffersOperation.class,
        SignInOperation.class,
        SignOutOperation.class,

        // Pinning Operations
        ClearPinFlagsOperation.class,
        PinCollectionArticlesOperation.class,
        PinCollectionBrowsePageOperation.class,
        PinCollectionDynamicBannersOperationList.class,
        PinCollectionOperationList.class,
        PinCollectionPagedChunksOperation.class,
        SetPinInProgressOperation.class,
        SetPinnedOperation.class,
        SetPinnedWithErrorOperation.class,
        UnpinCollectionOperation.class,

        // Purging Operations
        CollectionPurgeOperation.class,
        DynamicContentPurgeOperation.class,
        SharedResourcePurgeOperation.class,
        UpdateAccessedTimeOperation.class,

        // Purchase Operations
        PurchaseOperation.class,

        // Operation Utilities
        CollectionDependencyHelper.class,
        VersionedEntityMimeTypes.class,

        // Image Operations
        PrefetchCardOperationList.class,

        // Utilities
        ActivityLifecycleService.class,
        AlertUtils.class,
        AmasParser.class,
        BackdoorUtils.class,
        BackgroundExecutor.class,
        BitmapUtils.class,
        CollectionViewUtils.class,
        DatabaseUtils.class,
        DeviceUtils.class,
        EntityDeliveryServiceParser.class,
        ExceptionUtils.class,
        ExtensibilityUtils.class,
        ExternalIntentHandler.class,
        FileUtils.class,
        FontUtils.class,
        HttpUtils.class,
        MediaUtils.class,
        NetworkExecutor.class,
        NetworkUtils.class,
        NotificationHelper.class,
        PreferencesService.class,
        SettingsService.class,
        SharedPreferencesFactory.class,
        SharedResourceUtils.class,
        StorageLocation.class,
        StorageLocationFactory.class,
        StorageUtils.class,
        ThreadUtils.class,
        TimeUtils.class,
        ViewUtils.class,
        WebViewUtils.class,

        // Parsers
        ArticlesJsonParser.class,
        DynamicContentManifestXmlReader.class,
        ManifestJsonParser.class,
        FolioXmlReader.class,
        ArticleXmlReader.class,
        ManifestJsonReader.class,
        EntitlementParser.class,

        // Views
        AssetView.class,
        BrowseView.class,
        ButtonOverlayView.class,
        CollectionDrawerLayout.class,
        CollectionFragment.class,
        CrossfadeOverlayView.class,
        CrossfadeView.class,
        CustomVideoControls.class,
        CustomVideoView.class,
        DpsPluginJSInterceptor.class,
        DpsSystemWebView.class,
        DpsSystemWebViewClient.class,
        DpsWebViewGestureListener.class,
        DpsWebViewJavascriptInterface.class,
        DrawerItemHolder.class,
        DrawerView.class,
        FullscreenCustomVideoControls.class,
        HtmlAssetView.class,
        HtmlCardView.class,
        HtmlCardWebView.class,
        ImageCardView.class,
        ImageOverlayView.class,
        ImagePanOverlayView.class,
        ImageSequenceOverlayView.class,
        InAppBrowserClient.class,
        InAppBrowserFragment.class,
        MultiStateOverlayView.class,
        NativeAuthenticationFragment.class,
        OperationProgressBar.class,
        OperationProgressWheel.class,
        OverlayActionTasks.OpenLinkActionTask.class,
        OverlayActionTasks.ParallelActionTask.class,
        PdfAssetView.class,
        PaywallDialogFragment.class,
        PinCollectionDialogFragment.class,
        PreflightProjectsFragment.class,
        PreflightProjectsAdapter.class,
        ScrollableFrameOverlayView.class,
        ScrollView2D.class,
        SplashScreenView.class,
        SdcardBrowserFragment.class,
        SettingsFragment.class,
        StorageSelectorFragment.class,
        SlideshowAnimator.class,
        TestDpsDownloadTaskFragment.class,
        TestSettingsFragment.class,
        UpdatePill.class,
        VideoOverlayView.class,
        VideoOverlayViewModel.class,
        WebViewAuthenticationFragment.class,
        WebOverlayView.class,
        InvalidateLifecycleButton.class,

        // View Controllers
        ArticleViewController.class,
        ArticleViewUtils.class,
        BrowseViewController.class,
        CollectionViewController.class,
        FixedLayoutArticleContentViewController.class,
        HtmlArticleContentViewController.class,
        NavigationController.class,
        PdfFitWidthArticleContentViewController.class,
        ViewControllerFactory.class,

        // Managers
        MediaPlaybackManager.class,
        MemoryManager.class,
        MeteringDwellManager.class,
        ModelObjectCache.class,
        PdfManager.class,
        PeekabooManager.class,
        PersistenceManager.class,
        PinManager.class,
        PinNotificationService.class,
        PinUtils.class,
        PreflightModel.class,
        ProofingService.class,
        ProofingUtils.class,
        PurgeManager.class,

        // Factories
        RendererFactory.class,
        BitmapFactory.class,
        SignalFactory.class,
        StreamFactory.class,
        ViewFactory.class,
        ScrollerFactory.class,

        // Misc
        ApplicationOpenHelper.class,
        BindingsFactory.class,
        OperationManager.class,
        OperationFactory.class,
        UpgradeHelper.class,
        ApplicationDownloadManager.class,
        CollectionDownloadManager.class,
        ContentFactory.class,
        JavascriptEventToViewerGesture.class,
        JupiterHtmlContract.class,
        OverlayBindingActionService.class,
        AnalyticsAppEvents.class,

        // Analytics Trackers
        AnalyticsTracker.class,
        ArticleEvents.class,
        BannerEvents.class,
        CollectionEvents.class,
        OverlayTracker.class,
        SearchEvents.class,
        VideoOverlayTracker.class,
        BackgroundAudioService.class,

        // Adobe Extensibility
        CQMApplication.class,
        CQMUser.class,
        CQMContext.class,
        ChromeCustomization.class,
        AuthenticationHandler.class,
        AuthenticationHandlerFactory.class,
        AuthProgressDialogFactory.class,
        SocialShareService.class,
        BitmapPool.class,
        DpsContentElementFetcher.class,
        DpsOkHttpFetcher.class,
        DpsSafeKeyGenerator.class,
        DpsCordovaWebViewFactory.class,

        // Downloads
        DpsDownloadManager.class,
        DpsDownloadRunnable.class,
        DpsDownloadRunnableFactory.class,

        // Push Notification Service
        PushService.class,
        DpsGcmListenerService.class,
        RegistrationIntentService.class,

        ContentLifecycleDelegateFactory.class,

        //Gestures
        DpsGestureDetector.class,
        DpsGestureListener.class,
    },
    library = true,
    staticInjections = {
        // Model Objects
        Article.class,
        ArticleSharedResource.class,
        Banner.class,
        CardMatrix.class,
        CardTemplate.class,
        Collection.class,
        CollectionChunks.class,
        CollectionElement.class,
        ContentElement.class,
        DistilledCardTemplate.class,
        DynamicBanner.class,
        DynamicBannerSharedResource.class,
        Entitlement.class,
        FilteredCollectionData.class,
        Layout.class,
        LayoutCardTemplate.class,
        MasterAccount.class,
        PagedChunk.class,
        Publication.class,
        SharedResource.class,
        UnversionedReference.class,

        //Managers
        MuPdfLibrary.class,
        PdfUtils.class,
        PinNotificationService.class,
        PreflightModel.class,
        PreflightPublication.class,
        ProofingService.class,

        // Utils
        CollectionViewUtils.class,
        SignalingHashMap.class,
        SignalingArrayList.class,
        UriUtils.class,
        ARApp.class
    }
)
public class ApplicationModule {

    // The application instance that the context-related providers return or read from. It is set
    // only by the one-argument constructor and never reassigned afterwards, so each provider sees
    // the same object for the module's lifetime.
    private MainApplication _app;

    // Keeps the application so the providers below can hand it out as Application, MainApplication
    // and Context, and can reach its resources and graph through it.
    public ApplicationModule(MainApplication app) {
        _app = app;
    }

    // Leaves _app null. A module built this way makes provideApplication, provideMainApplication
    // and provideContext return null. provideGraph, provideResources and
    // providesApplicationOpenHelper call methods on _app, so they throw NullPointerException if
    // the graph asks for them. provideConnectivityManager does not touch _app and is unaffected.
    public ApplicationModule() {}

    // Binds the platform Application type to the stored MainApplication. Classes asking for
    // Application, MainApplication or Context therefore all receive that one object.
    @Provides
    Application provideApplication(){
        return _app;
    }

    // Exposes the concrete MainApplication for classes that need its own methods, such as
    // getApplicationGraph, rather than only the platform Application API.
    @Provides
    MainApplication provideMainApplication() {
        return _app;
    }

    // Context is bound to the application itself, not to an Activity. Any object holding the
    // injected Context keeps a reference that lives as long as the application rather than as long
    // as one screen.
    @Provides
    Context provideContext() {
        return _app;
    }

    // Lets injected classes receive the whole object graph, which they can use to inject objects
    // created outside Dagger. This provider is not @Singleton, so it calls getApplicationGraph
    // again on every request and returns whatever graph MainApplication holds at that moment.
    @Provides
    ObjectGraph provideGraph() {
        return _app.getApplicationGraph();
    }

    // Supplies the application-level Resources. The method is not cached, so every request calls
    // getResources again on the application.
    @Provides
    Resources provideResources() {
        return _app.getResources();
    }
    
    // Supplies the ORMLite database helper. OpenHelperManager keeps one shared helper and counts
    // getHelper calls. Because this provider is @Singleton, the graph makes that call once, and
    // every consumer in the graph shares the returned helper.
    @Provides
    @Singleton
    com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper providesApplicationOpenHelper(Context appContext) {
        // Registers ApplicationOpenHelper as OpenHelperManager's helper class before the helper is
        // requested in the next step.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
        // OpenHelperManager builds the helper, not Dagger, so it arrives without any of its
        // @Inject fields set.
        ApplicationOpenHelper helper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
        // Fills the helper's injected fields from the application graph. This call is allowed
        // because ApplicationOpenHelper is listed in the module's injects. It requires
        // MainApplication to already hold its graph; without that step the helper would be handed
        // out with its dependencies unset.
        _app.getApplicationGraph().inject(helper);
        return helper;
    }

    // Creates the factory with new, so the graph does not inject any fields on it. @Singleton
    // makes every consumer in the graph share the same AnimatorSetFactory.
    @Provides
    @Singleton
    AnimatorSetFactory provideAnimatorSetFactory() {
        return new AnimatorSetFactory();
    }

    // A single ConnectivityManager reference is cached for the graph, so later requests skip the
    // system-service lookup.
    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager() {
        // Reads the service through the static MainApplication.getAppContext() rather than _app.
        // The cast is needed because getSystemService returns Object; the CONNECTIVITY_SERVICE key
        // yields a ConnectivityManager.
        return (ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    // One ReferralMetrics instance per graph, so every class that uses it works with the same
    // object. It is built with new, so the graph does not inject its fields.
    @Provides
    @Singleton ReferralMetrics provideReferralMetrics() {
        return new ReferralMetrics();
    }

    // Shared scheduler for delayed and repeating work across the graph. Being @Singleton, the pool
    // and its threads are created once and reused rather than created per consumer.
    @Provides
    @Singleton
    ScheduledExecutorService provideScheduledExecutor() {
        // The pool keeps 6 core threads. For example, if 8 tasks become due at the same moment, 6
        // run while 2 wait in the queue until a thread frees up. Threads come from the factory
        // ThreadUtils builds for the label "ScheduledExecutor".
        return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }

    // One OkHttpClient serves every class in the graph that asks for an HTTP client, so they share
    // its configuration and connection handling.
    @Provides
    @Singleton
    com.squareup.okhttp.OkHttpClient provideHttpClient() {
        // Built with OkHttp's default settings; no timeouts, interceptors or cache are set here.
        OkHttpClient client = new OkHttpClient();
        return client;
    }

    // Binds the AuthenticationProvider interface to the EntitlementService the graph supplies. For
    // the return to compile, EntitlementService must implement AuthenticationProvider. Because
    // this provider is @Singleton, the instance obtained on the first request is the one every
    // later AuthenticationProvider request receives.
    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        // Returns the injected service unchanged. Callers of AuthenticationProvider therefore act
        // on that EntitlementService object rather than on a separate implementation.
        return entitlementService;
    }

    // Jackson's JsonFactory is built to be created once and reused across threads to make parsers
    // and generators. A single graph-wide instance avoids re-creating it for each parse.
    @Provides
    @Singleton
    JsonFactory provideJsonFactory() {
        return new JsonFactory();
    }
    
    // Chooses the purchasing implementation from the configured marketplace, once per graph
    // because of @Singleton. Whatever result the first call yields is the one consumers keep for
    // the graph's lifetime.
    @Provides
    @Singleton
    PurchasingService providePurchasingService(SettingsService settingsService) {
    	// Enum values are compared by identity with ==. For example, when getMarketplace() returns
    	// GOOGLE, consumers receive a new GooglePurchasingService.
    	if (settingsService.getMarketplace() == Marketplace.GOOGLE) {
    		return new GooglePurchasingService();
    	}
    	
    	// For any marketplace other than GOOGLE, including a null result from getMarketplace(),
    	// this provider returns null. Classes injected with PurchasingService must then cope with
    	// a null value instead of a service object.
    	return null;
    }
}
