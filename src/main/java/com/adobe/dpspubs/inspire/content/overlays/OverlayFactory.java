/*
 * Turns article overlay model objects into overlay views, picking the view class from the
 * overlay's runtime type in contentForOverlay and handing each view the injected collaborators it
 * needs. Hyperlink overlays are not given a view class of their own. They are rewritten into a
 * ButtonOverlay with a click binding that opens the link, and then go through the button path.
 * Image overlays can be layered: a thumbnail background, the full-resolution asset and, for PDF
 * assets, a viewport-resolution render are combined in a CrossfadeOverlayView when more than one
 * layer exists. The multi-state views receive this factory itself, and package-private helpers
 * build StateView objects and the notification pieces used for audio.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.articlemodel.AudioOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ButtonOverlay;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.HyperlinkOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ImageOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ImagePanOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ImageSequenceOverlay;
import com.adobe.dpspubs.inspire.articlemodel.MultiStateOverlay;
import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.OpenLinkAction;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.articlemodel.RasterAsset;
import com.adobe.dpspubs.inspire.articlemodel.ScrollableFrameOverlay;
import com.adobe.dpspubs.inspire.articlemodel.VideoOverlay;
import com.adobe.dpspubs.inspire.articlemodel.WebviewOverlay;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.collectionview.model.VideoOverlayViewModel;
import com.adobe.dpspubs.inspire.content.LoadPriority;
import com.adobe.dpspubs.inspire.content.MediaPlaybackManager;
import com.adobe.dpspubs.inspire.content.RendererFactory;
import com.adobe.dpspubs.inspire.content.overlays.web.WebOverlayView;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.image.BitmapFactory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.MediaUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates overlay views for the overlay types of an article.
 *
 */
@Singleton
public class OverlayFactory {
    
    /**
     * All nine collaborators are filled in by the generated inject adapter after construction. An
     * instance made with a plain new would leave them null and fail in the content builders.
     */
    @Inject
    BitmapUtils _bitmapUtils;

    @Inject
    MediaUtils _mediaUtils;

    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    ArticleViewUtils _articleViewUtils;

    @Inject
    RendererFactory _rendererFactory;

    @Inject
    SignalFactory _signalFactory;

    /**
     * Returns a view for the provided overlay or NULL if there was no view content to display.
     *
     * @param collectionContext
     * @param contentContext
     * @param overlay       the overlay for which to create the view
     * @param anchorScale   the scale level used to properly position/scale the final content
     * @param store         the data store where the overlay states will be saved
     */
    public IOverlayView contentForOverlay(CollectionContext collectionContext,
                                          DynamicContentContext contentContext,
                                          Overlay overlay,
                                          float anchorScale,
                                          IOverlayDataStore store) {
        IOverlayView result = null;

        // The instanceof chain is checked top to bottom and the first match wins. If one model
        // type extends another, its branch must come before its parent's. A null overlay or any
        // type not listed falls through with result still null.
        if (overlay instanceof ImageOverlay) {
            result = contentForImageOverlay(collectionContext, contentContext, (ImageOverlay) overlay,
                    anchorScale);
        } else if (overlay instanceof HyperlinkOverlay) {
            // This branch can return null when the hyperlink has no bounds.
            result = contentForHyperlinkOverlay(collectionContext, contentContext, (HyperlinkOverlay) overlay, store);
        } else if (overlay instanceof MultiStateOverlay) {
            // The multi-state view gets this factory and a new slideshow task factory for each
            // view.
            result = new MultiStateOverlayView(collectionContext, contentContext, (MultiStateOverlay) overlay, store,
                    this, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils);
        } else if (overlay instanceof ButtonOverlay) {
            result = contentForButtonOverlay(collectionContext, contentContext, (ButtonOverlay) overlay, store);
        } else if (overlay instanceof WebviewOverlay) {
            result = new WebOverlayView(collectionContext, contentContext, (WebviewOverlay)overlay, _signalFactory, _threadUtils);
        } else if (overlay instanceof VideoOverlay) {
            // Video overlays do not use the model directly. The view model comes from
            // collectionContext.getOverlay, and the cast requires it to be a
            // VideoOverlayViewModel.
            VideoOverlayViewModel videoOverlayView = (VideoOverlayViewModel)collectionContext.getOverlay(collectionContext, contentContext, overlay);
            result = new VideoOverlayView(collectionContext, contentContext, videoOverlayView, _signalFactory);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            result = new ScrollableFrameOverlayView(collectionContext, contentContext, (ScrollableFrameOverlay) overlay,
                    anchorScale, _signalFactory);
        } else if (overlay instanceof ImageSequenceOverlay) {
            // Image sequences get BitmapUtils and, unlike most branches, no SignalFactory.
            result = new ImageSequenceOverlayView(collectionContext, contentContext, (ImageSequenceOverlay) overlay, _bitmapUtils);
        } else if (overlay instanceof ImagePanOverlay) {
            result = new ImagePanOverlayView(collectionContext, contentContext, (ImagePanOverlay) overlay, anchorScale, _signalFactory);
        } else if (overlay instanceof AudioOverlay) {
            // Audio views take the most collaborators, including the background executor and media
            // playback manager.
            result = new AudioOverlayView(collectionContext, contentContext, (AudioOverlay) overlay, _executor,
                    _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
        }

        // Callers must handle a null return, which covers unknown types, a null overlay, a missing
        // image asset and a hyperlink without bounds.
        return result;
    }

    /**
     *  Create an image view for the provided {@code ImageOverlay}.
     */
    private IOverlayView contentForImageOverlay(CollectionContext collectionContext,
                                                DynamicContentContext contentContext,
                                                ImageOverlay imageOverlay,
                                                float anchorScale) {
        IOverlayView overlayView;
        // A missing asset yields no view at all, only a warning with the overlay id.
        if (imageOverlay.asset == null) {
            overlayView = null;
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", imageOverlay.id);

        } else {
            // Check for a PDF asset.
            boolean isPdfImageOverlay = (imageOverlay.asset instanceof PdfAsset);

            // Create the background view if a thumbnail was provided.
            ImageOverlayView bgView = null;
            // If we have a thumbnail asset then use it as the overlay background. The overlay background
            // image is shown immediately while the full hi-res asset content is being loaded.
            if (imageOverlay.thumbnail != null) {
                // The thumbnail layer loads at OVERLAY_BACKGROUND priority. The last argument is
                // true only for non-PDF assets, and that holds for all three layers.
                bgView = new ImageOverlayView(collectionContext,
                        contentContext,
                        imageOverlay,
                        imageOverlay.thumbnail,
                        _rendererFactory.rendererForAsset(imageOverlay.thumbnail),
                        LoadPriority.ContentType.OVERLAY_BACKGROUND,
                        anchorScale,
                        _signalFactory,
                        !isPdfImageOverlay);
            }

            // Loads the full hi-res content of the overlay.
            // Get the appropriate renderer for the asset.  If it's a PDF then call rendererForPdfAsset().
            ImageOverlayView fullResView = new ImageOverlayView(collectionContext,
                    contentContext,
                    imageOverlay,
                    imageOverlay.asset,
                    (isPdfImageOverlay) ?
                            _rendererFactory.rendererForPdfAsset((PdfAsset) imageOverlay.asset, false, null) :
                            _rendererFactory.rendererForAsset(imageOverlay.asset),
                    LoadPriority.ContentType.OVERLAY,
                    anchorScale,
                    _signalFactory,
                    !isPdfImageOverlay);

            // if this is a PDF overlay then add one more renderer that renders at the resolution of the viewport.
            ImageOverlayView viewportResView = null;
            // Only PDF assets get this extra layer. It differs from the full-resolution layer in
            // passing true to rendererForPdfAsset and in loading at OVERLAY_VIEWPORT priority.
            if (isPdfImageOverlay) {
                viewportResView = new ImageOverlayView(collectionContext,
                        contentContext,
                        imageOverlay,
                        imageOverlay.asset,
                        _rendererFactory.rendererForPdfAsset((PdfAsset) imageOverlay.asset, true, null),
                        LoadPriority.ContentType.OVERLAY_VIEWPORT,
                        anchorScale,
                        _signalFactory,
                        !isPdfImageOverlay);
            }

            // A crossfade wrapper is built whenever there is a second layer. A raster asset with a
            // thumbnail gives background plus full resolution. A PDF asset without a thumbnail
            // gives full resolution plus viewport. A raster asset without a thumbnail returns the
            // full-resolution view alone.
            if (viewportResView != null || bgView != null) {
                overlayView = new CrossfadeOverlayView(collectionContext.getActivity(),
                        LoadPriority.ContentType.OVERLAY, bgView, fullResView, viewportResView, _signalFactory, contentContext, imageOverlay, -1);
            } else {
                overlayView = fullResView;
            }
            // The description is set on whichever view is returned, so with a crossfade it lands
            // on the wrapper's view, not on the inner layers.
            if (imageOverlay.contentDescriptionForAutomation != null) {
                overlayView.getView().setContentDescription(imageOverlay.contentDescriptionForAutomation);
            }
        }

        return overlayView;
    }

    /**
     * Creates a {@link com.adobe.dpspubs.inspire.content.overlays.ButtonOverlayView} from a HyperlinkOverlay.
     * <p/>
     *
     * @param collectionContext
     * @param contentContext
     * @param hyperlinkOverlay  the overlay definition of for which to create the view.
     * @param store              the data store where the overlay states will be saved
     * @return the created view or <code>NULL</code> if unable to create a view
     */
    private ButtonOverlayView contentForHyperlinkOverlay(CollectionContext collectionContext,
                                                         DynamicContentContext contentContext,
                                                         HyperlinkOverlay hyperlinkOverlay,
                                                         IOverlayDataStore store) {

        ButtonOverlayView overlayView;
        // Bounds are required because the button takes them over and the state-asset sizes below
        // are derived from them. Without bounds the result is null, and unlike the image path
        // nothing is logged.
        if (hyperlinkOverlay.bounds == null) {
            overlayView = null;

        } else {
            // The synthetic button keeps the hyperlink's id and shares its bounds object.
            ButtonOverlay buttonOverlay = new ButtonOverlay(hyperlinkOverlay.id);
            buttonOverlay.bounds = hyperlinkOverlay.bounds;

            // The URI text becomes the description only when no explicit one exists. Otherwise the
            // explicit value is copied, which is null when both the description and the URI are
            // null.
            if (hyperlinkOverlay.uri != null && hyperlinkOverlay.contentDescriptionForAutomation == null) {
                buttonOverlay.contentDescriptionForAutomation = hyperlinkOverlay.uri.toString();
            }
            else {
                buttonOverlay.contentDescriptionForAutomation = hyperlinkOverlay.contentDescriptionForAutomation;
            }

            // The button gets exactly one CLICK binding, which opens the hyperlink's URI and
            // carries its navigation-confirmation and open-in-application flags.
            OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            OpenLinkAction open = new OpenLinkAction(hyperlinkOverlay.uri,
                    hyperlinkOverlay.requestNavigationConfirmation,
                    hyperlinkOverlay.openInApplication);
            binding.action = open;
            buttonOverlay.bindings.add(binding);

            // The up-state image is optional and is sized to the bounds. For example, bounds 200
            // wide and 50 high give Dimension(200, 50). The down-state image below follows the
            // same rule.
            if (hyperlinkOverlay.upStateAssetUri != null) {
                Asset upAsset = new RasterAsset(hyperlinkOverlay.upStateAssetUri, hyperlinkOverlay.upStateAssetSource,
                    new Dimension(hyperlinkOverlay.bounds.width(), hyperlinkOverlay.bounds.height()));
                buttonOverlay.normalAsset = upAsset;
            }

            if (hyperlinkOverlay.downStateAssetUri != null) {
                Asset downAsset = new RasterAsset(hyperlinkOverlay.downStateAssetUri, hyperlinkOverlay.downStateAssetSource,
                    new Dimension(hyperlinkOverlay.bounds.width(), hyperlinkOverlay.bounds.height()));
                buttonOverlay.downAsset = downAsset;
            }

            // From here the hyperlink is handled exactly like an authored button overlay,
            // including state saving through the store.
            overlayView = contentForButtonOverlay(collectionContext, contentContext, buttonOverlay, store);
        }

        return overlayView;
    }

    /**
     * Creates a {@link com.adobe.dpspubs.inspire.content.overlays.ButtonOverlayView} from a ButtonOverlay.
     * <p/>
     *
     * @param collectionContext
     * @param contentContext
     * @param buttonOverlay  the overlay definition of for which to create the view.
     * @param store              the data store where the overlay states will be saved
     * @return the created view
     */
    private ButtonOverlayView contentForButtonOverlay(CollectionContext collectionContext,
                                                      DynamicContentContext contentContext,
                                                      ButtonOverlay buttonOverlay,
                                                      IOverlayDataStore store) {

        // A new view is built on every call; nothing is cached or reused.
        ButtonOverlayView view = new ButtonOverlayView(collectionContext, contentContext, buttonOverlay,
                store, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
        return view;
    }

    /**
     * StateView receives this factory plus ArticleViewUtils, alongside the state's anchor scale
     * and the shared data store.
     */
    StateView createStateView(CollectionContext collectionContext,
                              DynamicContentContext contentContext,
                              MultiStateOverlay.State state, float anchorScale,
                              IOverlayDataStore store) {
        return new StateView(collectionContext, contentContext, state, anchorScale, store, this,
                _articleViewUtils, _threadUtils, _signalFactory);

    }

    RemoteViews getViewForAudioNotification() {
        // The layout is inflated for the application's own package, taken from MainApplication's
        // app context rather than from any context the caller holds.
        RemoteViews remoteViews = new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.view_audio_notification);
        return remoteViews;
    }

    NotificationCompat.Builder getBuilderForAudioNotification(Context activity) {
        // A new builder is returned on each call, bound to the given context, and the caller
        // configures and builds the notification.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(activity);
        return mBuilder;
    }
}
