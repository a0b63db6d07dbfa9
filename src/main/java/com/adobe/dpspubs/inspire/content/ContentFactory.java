/*
 * Builds the views that show a tile's content and the view for HTML URIs. contentForTile chooses a
 * path by the runtime type of the tile's content. A raster asset gets an optional thumbnail
 * background and a foreground. A PDF asset gets a background, a foreground and a viewport layer,
 * all scaled by an adjuster taken from the article and tile widths. Each layer is an AssetView
 * with a renderer from the injected RendererFactory and a load-priority content type, and each
 * view also receives the injected SignalFactory. The class is marked @Singleton, so the injector
 * hands out one shared instance.
 */
package com.adobe.dpspubs.inspire.content;

import android.graphics.Rect;
import android.net.Uri;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.articlemodel.RasterAsset;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {

    /**
     * These fields are set by field injection after the constructor returns, so they are still
     * null while the constructor body runs.
     */
    @Inject SignalFactory _signalFactory;
    @Inject RendererFactory _rendererFactory;

    @Inject 
    public ContentFactory() { }

    // Content for tiles
    public CrossfadeView contentForTile(CollectionContext collectionContext, Article article, Tile tile, float anchorScale) {
        // Delegates with sub-page index 0 and a null sub-region, so a PDF tile is drawn from the
        // whole page rather than a region.
        return contentForTile(collectionContext, article, tile, 0, null, anchorScale);
    }
    /**
     * Returns null when tile is null or when its content is neither a RasterAsset nor a PdfAsset.
     * A browse thumbnail of any other type is dropped, and the builders then treat the thumbnail
     * as absent.
     */
    public CrossfadeView contentForTile(CollectionContext collectionContext, Article article, Tile tile, int subPageIndex, Rect pdfSubRegion, float anchorScale) {
        CrossfadeView view = null;
        if (tile != null) {
            RasterAsset thumbnail = null;
            if (tile.browseThumbnail instanceof RasterAsset) {
                // Only raster assets are used for thumbnails
                thumbnail = (RasterAsset)tile.browseThumbnail;
            }
            if (tile.content instanceof RasterAsset) {
                view = contentForRasterAsset(collectionContext, (RasterAsset)tile.content, thumbnail, anchorScale);
            } else if (tile.content instanceof PdfAsset) {
                view = contentForPdfAsset(collectionContext, article, tile, thumbnail, pdfSubRegion, anchorScale);
            }
        }
        return view;
    }

    // Raster asset
    private CrossfadeView contentForRasterAsset(CollectionContext collectionContext, RasterAsset asset, RasterAsset thumbnail, float anchorScale) {

        // Optional thumbnail
        AssetView backgroundView = thumbnail == null ? null : new AssetView(collectionContext,
                thumbnail,
                _rendererFactory.rendererForAsset(thumbnail),
                LoadPriority.ContentType.TILE_BACKGROUND,
                anchorScale,
                1,
                _signalFactory
                );

        // Foreground
        AssetView foregroundView = new AssetView(collectionContext,
                asset,
                _rendererFactory.rendererForAsset(asset),
                LoadPriority.ContentType.TILE_FOREGROUND,
                anchorScale,
                1,
                _signalFactory
                );

        // Crossfade
        CrossfadeView asv = new CrossfadeView(collectionContext.getActivity(),
                LoadPriority.ContentType.TILE_BACKGROUND,
                backgroundView,
                foregroundView,
                null,
                _signalFactory,
                -1
                );

        // Both raster layers use an adjuster of 1, unlike the PDF path, which scales by a width
        // ratio. The background may be null, and no viewport layer is given.
        return asv;
    }

    // Pdf asset
    private CrossfadeView contentForPdfAsset(CollectionContext collectionContext, Article article, Tile tile, RasterAsset thumbnail, Rect pdfSubRegion, float anchorScale) {

        // Only contentForTile calls this method, and only after checking that tile.content is a
        // PdfAsset, so this cast holds.
        PdfAsset pdfAsset = (PdfAsset)tile.content;

        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Generating pdf tile view: %s -- %s -- %s", pdfAsset.uri, thumbnail == null ? null : thumbnail.uri, pdfSubRegion);

        // The article size is read only in the branch where the article is not fit-to-screen.
        Dimension size = article.getDimensions();

        float scalingFactorAdjuster;

        // For fit-to-screen, the adjuster is the tile's on-screen bounds width over its nominal
        // width; otherwise it is the article width over the tile width. For example, a bounds
        // width of 512 and a tile width of 1024 give 0.5.
        if (article.isFitToScreen()) {
            scalingFactorAdjuster = ((float) tile.bounds.width()) / ((float) tile.dimensions.width);
        } else {
            scalingFactorAdjuster = ((float) size.width) / ((float) tile.dimensions.width);
        }
        // A zero numerator width gives exactly 0. Instead of passing 0 to the views, the adjuster
        // falls back to 1 and a warning is logged.
        if (scalingFactorAdjuster == 0) {
            scalingFactorAdjuster = 1;
            DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "Scaling factor adjuster was calculated to be 0 for %s", pdfAsset.uri);
        }

        // This stays unassigned on the no-background branch; it is only read inside the branches
        // that set it.
        LoadPriority.ContentType backgroundContentType;
        AssetView backgroundView;
        // A sub-region takes precedence over a thumbnail. Its background renders the same region
        // at one eighth of the adjuster, so an adjuster of 0.5 becomes 0.0625 for that layer.
        if (pdfSubRegion != null) {
            // Use a lower-fidelity version of this pdf subregion for the background
            backgroundContentType = LoadPriority.ContentType.TILE_BACKGROUND;
            backgroundView = new AssetView(collectionContext,
                    pdfAsset,
                    _rendererFactory.rendererForPdfAsset(pdfAsset, false, pdfSubRegion),
                    backgroundContentType,
                    anchorScale,
                    scalingFactorAdjuster / 8f,
                    _signalFactory
            );
        } else if (thumbnail == null) {
            // No background view for the tile b/c there is no thumbnail and no sub-region
            backgroundView = null;
        } else {
            // Raster thumbnail
            backgroundContentType = LoadPriority.ContentType.TILE_BACKGROUND;
            // The raster thumbnail uses the full PDF adjuster here, whereas the raster-content
            // path always uses 1.
            backgroundView = new AssetView(collectionContext,
                    thumbnail,
                    _rendererFactory.rendererForAsset(thumbnail),
                    backgroundContentType,
                    anchorScale,
                    scalingFactorAdjuster,
                    _signalFactory
            );
        }

        // Foreground
        LoadPriority.ContentType foregroundContentType = LoadPriority.ContentType.TILE_FOREGROUND;
        AssetView foregroundView;
        // This repeats the fit-to-screen test used for the adjuster, so both choices always agree.
        if (article.isFitToScreen()) {
            // Fit to screen uses a plain AssetView rather than a PdfAssetView
            foregroundView = new AssetView(collectionContext,
                    pdfAsset,
                    _rendererFactory.rendererForPdfAsset(pdfAsset, false, pdfSubRegion),
                    foregroundContentType,
                    anchorScale,
                    scalingFactorAdjuster,
                    _signalFactory
            );
        } else {
            // This cast requires rendererForPdfAsset to return a PdfAssetRenderer when its flag is
            // false; any other renderer type throws ClassCastException here.
            foregroundView = new PdfAssetView(collectionContext,
                    pdfAsset,
                    (PdfAssetRenderer) _rendererFactory.rendererForPdfAsset(pdfAsset, false, pdfSubRegion),
                    foregroundContentType,
                    anchorScale,
                    scalingFactorAdjuster,
                    _signalFactory
            );
        }


        // Viewport
        LoadPriority.ContentType viewportContentType = LoadPriority.ContentType.TILE_VIEWPORT;
        // The viewport layer differs from the foreground only in the true flag passed to
        // rendererForPdfAsset and its TILE_VIEWPORT type. It is built in both fit-to-screen modes.
        AssetView viewportView = new AssetView(collectionContext,
                pdfAsset,
                _rendererFactory.rendererForPdfAsset(pdfAsset, true, pdfSubRegion),
                viewportContentType,
                anchorScale,
                scalingFactorAdjuster,
                _signalFactory
        );

        // Crossfade
        CrossfadeView asv = new CrossfadeView(collectionContext.getActivity(),
                LoadPriority.ContentType.TILE_BACKGROUND,
                backgroundView,
                foregroundView,
                viewportView,
                _signalFactory,
                -1
                );

        // The background view may be null; the foreground and viewport are always set.
        return asv;
    }

    // Html
    public HtmlAssetView getContentForHtmlUri(CollectionContext collectionContext, DynamicContentContext
        contentContext, Uri uri, boolean isMigrated) {
        DpsLog.v(DpsLogCategory.HTML, "getContentForHtmlUri");
        // HTML views always load at TILE_FOREGROUND priority. The anchor comes from the dynamic
        // content at the moment the view is built, and isMigrated is passed through unchanged.
        HtmlAssetView htmlAssetView = new HtmlAssetView(collectionContext, contentContext, uri, LoadPriority.ContentType.TILE_FOREGROUND, contentContext.getDynamicContent().getAndResetNamedAnchor(), _signalFactory, isMigrated);
        return htmlAssetView;
    }
}
