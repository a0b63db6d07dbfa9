package com.adobe.dpspubs.inspire.articlemodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.articlemodel.ButtonOverlay;
import com.adobe.dpspubs.inspire.articlemodel.ChangeStateOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.HtmlAsset;
import com.adobe.dpspubs.inspire.articlemodel.ImageOverlay;
import com.adobe.dpspubs.inspire.articlemodel.LayoutType;
import com.adobe.dpspubs.inspire.articlemodel.MatchOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.MultiStateOverlay;
import com.adobe.dpspubs.inspire.articlemodel.NextStateOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.OverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.OverlayActionGroup;
import com.adobe.dpspubs.inspire.articlemodel.OverlayEvent;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.articlemodel.PlaySlideshowOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.RasterAsset;
import com.adobe.dpspubs.inspire.articlemodel.ResetOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.ScrollableFrameOverlay;
import com.adobe.dpspubs.inspire.articlemodel.SleepOverlayAction;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class for reading Inspire source files. Accepts InputStreams and returns objects in local application model.
 */
@Singleton
public class ArticleXmlReader {

    @Inject
    public ArticleXmlReader() {
    }
    
    public ArticleDescriptor readArticleXml(Article article, InputStream inArticleXml, InputStream inOverlaysXml, 
                                            Uri rootUri, ArticleDescriptor articleDescriptor, boolean useRightBinding)
            throws ArticleReaderException {
        try {
            // The article XML is parsed first into a fresh descriptor. Overlays parsed afterwards
            // are merged into that same descriptor.
            ArticleDescriptor articleUpdate = ArticleXmlSaxParser.parseArticleXmlToInternalModel(inArticleXml, rootUri, null);
            if (inOverlaysXml != null) {
                articleUpdate = OverlaysXmlSaxParser.parseOverlaysXmlToInternalModel(inOverlaysXml, rootUri, articleUpdate);
            }
            // Post-processing must run before conversion because it changes overlays and
            // layoutPolicy, and tile building reads both.
            articleUpdate = postProcessArticleDescriptor(article, articleUpdate);
            return convertContentStackToArticle(article, articleUpdate, articleDescriptor, useRightBinding);

        } catch (ArticleReaderException ame) {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, ame, "Failed to read article folio! Root URI: %s",
                    (rootUri == null ? "<unknown>" : rootUri));
            // Rethrown unwrapped so the caller sees the original reader exception and not a nested
            // one.
            throw ame;
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read article folio! Root URI: %s",
                    (rootUri == null ? "<unknown>" : rootUri));
            throw new ArticleReaderException(e);
        } finally {
            if (inArticleXml != null) {
                try {
                    inArticleXml.close();
                } catch (Exception e) {
                }
            }
            if (inOverlaysXml != null) {
                try {
                    inOverlaysXml.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Utility version of readArticleXml - the overlay input stream is optional, pass null to skip overlay parsing.
     */
    public ArticleDescriptor readArticleXml(Article article, InputStream inArticleXml, InputStream inOverlayXml, 
                                            File articleFolio, boolean useRightBinding) 
                throws ArticleReaderException {
        // No existing descriptor is passed, so a new one is created.
        return readArticleXml(article, inArticleXml, inOverlayXml, Uri.fromFile(articleFolio), null, useRightBinding);
    }

    /**
     * Updates the given ArticleDescriptor. This method may modify that model as part of the process.
     */
    private ArticleDescriptor postProcessArticleDescriptor(Article article, ArticleDescriptor ad) throws ArticleReaderException {
        // Obsolete overlays are converted first so the later coordinate conversion also covers the
        // newly created MSOs and buttons.
        convertObsoleteOverlaysInArticle(ad);
        
        // Non-fit-to-screen articles are forced to vertical even when the XML says horizontal, so
        // the horizontal coordinate conversion is skipped for them.
        if (!article.isFitToScreen()) {
            // This code assumes that all non-fit-to-screen articles are vertical
            ad.layoutPolicy = LayoutType.VERTICAL;
        }
        
        if (ad.layoutPolicy == LayoutType.HORIZONTAL) {
            convertVerticalCoordinatesForHorizontalArticle(ad);
        }        

        return ad;
    }

    /**
     * Utility method that converts overlay bounds originally encoded for vertically paginated layout to horizontal
     * layout.
     */
    private void convertVerticalCoordinatesForHorizontalArticle(ArticleDescriptor ad) {
        // This method assumes that the overlay bounds are absolute coordinates in a vertical stack of tiles.

        if (ad.layoutPolicy != LayoutType.HORIZONTAL) {
            throw new IllegalArgumentException("Expected a horizontal ContentStack");
        }

        // The dimensions are checked before the loop because each overlay conversion divides by
        // the page height.
        if (ad.dimensions == null || ! ad.dimensions.isValid()) {
            throw new IllegalArgumentException("Invalid target dimensions");
        }

        if (ad.overlays != null) {
            for (Overlay overlay : ad.overlays) {
                // This replaces each overlay's Rect with a new one. Overlays with null bounds
                // would throw here.
                overlay.bounds = getHorizontalOverlayBoundsFromVertical(overlay.bounds, ad.dimensions);
            }
        }

    }

    /**
     * Converts an overlay rect that was vertically encoded into a horizontally encoded rect.
     *
     * Here we determine which tile the overlay belongs to, and convert the y coordinate to be relative to
     * that tile.
     */
    private Rect getHorizontalOverlayBoundsFromVertical(Rect bounds, Dimension pageDimensions) {
        int width  = bounds.width();
        int height = bounds.height();

        // determine coordinate relative to tile
        int centerY = ((bounds.top + bounds.bottom) / 2);
        // Tile index comes from the vertical center of the overlay, so an overlay straddling a
        // tile boundary goes to whichever tile holds more of it. Example: page height 1024, bounds
        // top 1000, bottom 1100 gives center 1050 and tile 1.
        int tileIndex = centerY / pageDimensions.height;
        // Moves the overlay into tile-local y, then shifts it right by one page width per tile.
        // Tile 1 in a 768x1024 page: top 1000 becomes -24, left 10 becomes 778.
        int top = bounds.top - pageDimensions.height * tileIndex;
        int left = bounds.left + pageDimensions.width * tileIndex;
        // Width and height are kept as they are; only the origin moves, so no scaling happens
        // here.
        Rect horizontalBounds = new Rect(left, top, left+width, top+height);
        return horizontalBounds;
    }
    
    /**
     * Called in the context of reading the article. The article descriptor argument must be non-null. The {@code
     * returnArticleIfNonNull} argument is useful in cases where an existing ArticleDescriptor must be modified.
     *
     * @param returnArticleIfNonNull optional parameter. Use if you need to add attributes (such as a version field) to
     * an ArticleDescriptor after converting it to a ContentStack.
     */
    private ArticleDescriptor convertContentStackToArticle(Article article, ArticleDescriptor ad, ArticleDescriptor returnArticleIfNonNull, boolean useRightBinding) 
            throws ArticleReaderException {
        ArticleDescriptor articleDescriptor = null;
        if (returnArticleIfNonNull == null) {
            articleDescriptor = new ArticleDescriptor();
        } else {
            articleDescriptor = returnArticleIfNonNull;
        }

        // copy non-array fields from the CS to the article (fields that really belong to the article anyway)
        if (ad.dimensions == null) {
            // Checked before anything is copied, but a descriptor passed in by the caller may
            // still be the returned object left unchanged.
            throw new ArticleReaderException("Missing targetDimensions");
        }
        articleDescriptor.dimensions = ad.dimensions;
        articleDescriptor.selfHref = ad.selfHref;
        articleDescriptor.entityId = ad.entityId;
        articleDescriptor.formatVersion = ad.formatVersion;
        articleDescriptor.isSmoothscrolling = ad.isSmoothscrolling;
        articleDescriptor.layoutPolicy = ad.layoutPolicy;
        articleDescriptor.title = ad.title;
        articleDescriptor.author = ad.author;

        // build the Tile array
        articleDescriptor.tiles = buildTileList(article, ad, useRightBinding);

        // Return the result
        return articleDescriptor;
    }

    /**
     * Builds the list of Tiles for a model being created from an ArticleDescriptor.
     */
    private List<Tile> buildTileList(Article article, ArticleDescriptor tempArticle, boolean useRightBinding) throws ArticleReaderException {
        List<Tile> tiles = null;
        LayoutType layoutPolicy = tempArticle.layoutPolicy;
        List<ContentStackAsset> assets = tempArticle.assets;
        List<Overlay> overlays = tempArticle.overlays;
        Dimension articleDimensions = tempArticle.dimensions;
        boolean isSmoothScrolling = tempArticle.isSmoothscrolling;

        if (assets != null) {
            tiles = new ArrayList<>();

            // Position of the next tile in original asset coordinates
            int assetLeft = 0;
            int assetTop = 0;

            // Position of the next tile when scaled to the article width (non-FTS)
            int actualLeft = 0;
            int actualTop = 0;
            // Position of the next tile when paginated one per viewport (FTS)
            int matchedLeft = 0;
            int matchedTop = 0;
            Set<Overlay> movedOverlays = new HashSet<>();

            int tileIndex = 0;
            for (ContentStackAsset csa : assets) {
                // create the Assets that the Tile may use.
                Asset scrubber = null;
                Asset thumbnail = null;
                Asset content =  createAssetFromAssetRendition(csa.content);
                if (csa.scrubber != null) {
                    scrubber = createAssetFromAssetRendition(csa.scrubber);
                }
                if (csa.thumbnail != null) {
                    thumbnail = createAssetFromAssetRendition(csa.thumbnail);
                }
                //End assets

                Dimension assetDimensions = csa.content.size;
                Tile tile;
                if (article.isFitToScreen()) {
                    // FTS Articles

                    // originalTileBounds = boundaries of the untransformed tile, in original asset coordinates
                    Rect originalTileBounds = null;
                    // newTileBounds = boundaries of the resulting transformed tile, fitted into its page of the viewport
                    Rect newTileBounds = null;
                    // scaleFactor is the factor responsible for the difference between originalTileBounds and
                    // newTileBounds.
                    float scaleFactor = 1;

                    // A tile without content size gets null bounds and does not advance the
                    // positions, so the next tile takes the same slot.
                    if (assetDimensions != null) {
                        //create the new bounds using tile height and width
                        originalTileBounds = new Rect(assetLeft, assetTop, assetDimensions.width + assetLeft,
                                assetDimensions.height + assetTop);

                        // Any size mismatch, even a uniform one, goes through the scaling path. An
                        // exact match keeps scale 1 and the overlays are left untouched.
                        if (! (assetDimensions.width == articleDimensions.width && assetDimensions.height == articleDimensions.height)) {
                            //Recompute tileDimensions to fit height/width to viewport dimensions
                            float widthResizeRatio = (float)articleDimensions.width/assetDimensions.width;
                            int tileWidth = articleDimensions.width;
                            int tileHeight = Math.round(assetDimensions.height * widthResizeRatio);

                            float heightResizeRatio = (float)articleDimensions.height/assetDimensions.height;

                            // Picks the smaller ratio so the tile fits entirely inside the
                            // viewport. A larger height ratio means width is the limit. Example: a
                            // 768x2048 asset in a 768x1024 view gives width ratio 1 and height
                            // ratio 0.5, so it is scaled by 0.5 and bound by height.
                            if (heightResizeRatio > widthResizeRatio) {
                                scaleFactor = widthResizeRatio;
                                // Tile is bound by width - scale to fit and center vertically
                                int verticalOffset;
                                if (isSmoothScrolling) {
                                    // Smooth scrolling ignores centering.
                                    verticalOffset = 0;
                                } else {
                                    // Example: a 1024x768 view with a 2048x1024 asset gives width
                                    // ratio 0.5, tile height 512 and offset (768-512)/2 = 128.
                                    verticalOffset = (articleDimensions.height - tileHeight)/2;
                                }
                                newTileBounds = new Rect(matchedLeft, matchedTop + verticalOffset, matchedLeft + tileWidth, matchedTop + verticalOffset + tileHeight);
                            } else {
                                scaleFactor = heightResizeRatio;
                                // Tile is bound by height - scale to fit and center horizontally
                                tileWidth = Math.round(assetDimensions.width * heightResizeRatio);
                                tileHeight = articleDimensions.height;
                                int horizontalOffset;
                                if (isSmoothScrolling) {
                                    horizontalOffset = 0;
                                } else {
                                    horizontalOffset = (articleDimensions.width - tileWidth)/2;
                                }
                                newTileBounds = new Rect(matchedLeft + horizontalOffset, matchedTop, matchedLeft + horizontalOffset + tileWidth, matchedTop + tileHeight);
                            }

                        } else {
                            newTileBounds = new Rect(matchedLeft, matchedTop, matchedLeft + assetDimensions.width, matchedTop + assetDimensions.height);
                        }

                        // Update values for the next tile based on this tile's dimensions
                        if (layoutPolicy == LayoutType.HORIZONTAL) {
                            assetLeft += assetDimensions.width;
                            matchedLeft += articleDimensions.width;
                        } else {
                            assetTop  += assetDimensions.height;
                            matchedTop  += articleDimensions.height;
                        }
                    }

                    tile = new Tile(tileIndex, content, assetDimensions, newTileBounds, thumbnail, scrubber);
                    if (assetDimensions != null && overlays != null) {
                        // TODO: Investigate a more optimal way to do this. We're iterating through all of the overlays for each tile.
                        for (Overlay overlay : overlays) {
                            // Find overlays that intersect or are contained within this tile (in original overlay coordinates)
                            if (overlay.bounds != null && Rect.intersects(overlay.bounds, originalTileBounds))  {
                                // Only overlays fully inside the tile are rescaled, and only once.
                                // An overlay that merely intersects is attached to the tile but
                                // keeps its original coordinates.
                                if (originalTileBounds.contains(overlay.bounds) && (!movedOverlays.contains(overlay))) {
                                    // Determine how overlays that are contained in the tile should be transformed to compensate resizing & alignment of
                                    // the tile inside viewport's bounds
                                    if (scaleFactor != 1 || newTileBounds.top != originalTileBounds.top
                                            || newTileBounds.left != originalTileBounds.left) {
                                        // Maps original asset coordinates into fitted tile
                                        // coordinates. Example: scale 0.5, new tile left 0,
                                        // overlay left 200 in a tile starting at 0 gives left 100.
                                        int left = Math.round(newTileBounds.left + (overlay.bounds.left - originalTileBounds.left) * scaleFactor);
                                        // Right and bottom are derived from the already rounded
                                        // left and top, so rounding error does not widen the rect.
                                        int right = Math.round(left + overlay.bounds.width() * scaleFactor);
                                        int top = Math.round(newTileBounds.top + (overlay.bounds.top - originalTileBounds.top) * scaleFactor);
                                        int bottom = Math.round(top + overlay.bounds.height() * scaleFactor);
                                        DpsLog.v(DpsLogCategory.PARSING, "Found overlay in fitToScreen article that needs to be moved. overlay=%s, fillScreenScale=%f, fillScreenBounds.top=%d, originalBounds.top=%d. Moving from %s to left=%d, top=%d, right=%d, bottom=%d",
                                                 overlay.id, scaleFactor, newTileBounds.top, originalTileBounds.top, overlay.bounds, left, top, right, bottom);
                                        // Mutates the shared Rect in place, and later tiles then
                                        // test intersection against the moved bounds. That is why
                                        // movedOverlays is checked before any second move.
                                        overlay.bounds.set(left, top, right, bottom);
                                        
                                        // Keep track of which overlays have been adjusted for this tile, so that, when another 
                                        // tile is added below this one, we don't apply the same adjustment to an overlay shared
                                        // by both tiles twice.
                                        movedOverlays.add(overlay);
                                    }
                                }
                                // Add the overlay to the tile
                                tile.overlays.add(overlay);
                                overlay.tiles.add(tile);
                            }
                        }
                    }
                } else {
                    // Non-FTS Articles
                    Rect newTileBounds = null;

                    if (assetDimensions != null) {
                        if (assetDimensions.width == articleDimensions.width &&
                            assetDimensions.height == articleDimensions.height) {
                            // no need to scale: tile height and width are equal to viewport.
                            newTileBounds = new Rect(actualLeft, actualTop, actualLeft + assetDimensions.width, actualTop + assetDimensions.height);
                        } else {
                            // Recompute tile dimensions to fit the tile width to the viewport width
                            float resizeRatio = (float)articleDimensions.width/assetDimensions.width;
                            int newTileWidth = articleDimensions.width;
                            int newTileHeight = Math.round(assetDimensions.height * resizeRatio);

                            // create new bounds using tile height and width
                            newTileBounds = new Rect(actualLeft, actualTop, actualLeft + newTileWidth, actualTop + newTileHeight);
                        }
                        // Update values for the next tile based on this tile's dimensions
                        if (layoutPolicy == LayoutType.HORIZONTAL) {
                            assetLeft += assetDimensions.width; // use asset dimensions to keep track of this value
                            // Non-FTS tiles are stacked by their scaled size, not the viewport
                            // size. Overlays are not attached to non-FTS tiles.
                            actualLeft += newTileBounds.width();
                            matchedLeft += articleDimensions.width;
                        } else {
                            assetTop += assetDimensions.height;  // use asset dimensions to keep track of this value
                            actualTop += newTileBounds.height();
                            matchedTop  += articleDimensions.height;
                        }
                    }

                    tile = new Tile(tileIndex, content, assetDimensions, newTileBounds, thumbnail, scrubber);
                }
                tiles.add(tile);
                tileIndex++;
            }

            // Reversal applies only to horizontal layouts; vertical articles keep their order even
            // when useRightBinding is set.
            if (useRightBinding && layoutPolicy == LayoutType.HORIZONTAL) {
                relayoutTilesToRightBinding(tiles);
            }
        }
        return tiles;
    }

    /**
     * Re-orders tiles and their overlays to work more naturally with RTL languages (such as Hebrew, Arabic, etc.)
     */
    private void relayoutTilesToRightBinding(List<Tile> tiles) {
        int tileLeft = 0;
        // After reversal the tiles are repacked from x = 0 in the new order. Tile indices keep
        // their original values.
        Collections.reverse(tiles); // reverse the tiles in an RTL layout
        Set<Overlay> movedOverlays = new HashSet<>();
        for (Tile tile : tiles) {
            // A tile with null bounds is skipped and takes no space.
            if (tile.bounds == null) {
                continue;
            }
            // offset and reverse the overlays for the tile
            int tileWidth = tile.bounds.right - tile.bounds.left;
            for (Overlay overlay : tile.overlays) {
                // Removing the tile's own left and top, then adding back the new left and the same
                // top, moves each overlay horizontally with its tile. An overlay shared by two
                // tiles is moved only with the first of them.
                if (!movedOverlays.add(overlay)) {
                    continue;
                }
                overlay.bounds.offset(-tile.bounds.left, -tile.bounds.top);
                overlay.bounds.offset(tileLeft, tile.bounds.top);
            }
            // The tile must be repositioned after its overlays, because the overlay offsets read
            // the old tile.bounds.
            tile.bounds.set(tileLeft, tile.bounds.top, tileLeft+tileWidth, tile.bounds.bottom);
            tileLeft += tileWidth;
        }
    }

    private Asset createAssetFromAssetRendition(AssetRendition ar) throws ArticleReaderException {
        Asset asset = null;
        if (ar != null) {
            switch (ar.type) {
                case HTML:
                    asset = new HtmlAsset(ar.uri, ar.source, ar.size);
                    break;
                case PDF:
                    asset = new PdfAsset(ar.uri, ar.source, getPageIndexFromFragment(ar.uri), ar.size);
                    break;
                case RASTER:
                    asset = new RasterAsset(ar.uri, ar.source, ar.size);
                    break;
                default:
                    throw new ArticleReaderException("Internal error: unexpected asset rendition type");
            }
        }
        return asset;
    }

    private int getPageIndexFromFragment(Uri uri) {
        String fragment = uri.getFragment();
        // Page indices are 1-based by default.
        int idx = 1;
        if (fragment != null) {
            // A non-numeric fragment throws NumberFormatException, which readArticleXml wraps in
            // an ArticleReaderException. With no fragment, page 1 is used.
            idx = Integer.parseInt(fragment, 10);
        }
        return idx;
    }

    /**
     * Converts the obsolete overlay type SlideshowOverlay to the newer MultiStateOverlay, plus one ButtonOverlay for
     * each slideshow button.
     *
     * @param results receives the converted MultiStateOverlay followed by its buttons
     */
    private void convertSlideshowToMSO(SlideshowOverlay sso, List<Overlay> results)
            throws ArticleReaderException {
        // create the root
        MultiStateOverlay mso = new MultiStateOverlay(sso.id);
        // The slideshow flags are inverted: a default-selected slideshow is visible at once, and a
        // swipe stop disables circular view.
        mso.hiddenUntilTriggered = !sso.defaultSelected;
        mso.circularViewEnabled = !sso.swipeStop;
        mso.swipeBehavior = sso.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
        if (sso.crossFadeImages) {
            mso.stateTransitionDuration = secondsToMs(sso.crossFadeImageDelay);
        } else {
            mso.stateTransitionDuration = 0;
        }

        setUpMSOBindingsAndEvents(mso, sso);

        // the root goes into the results ahead of its buttons
        results.add(mso);

        // bounds
        Set<String> buttonSkinIds = new HashSet<>();
        if (sso.layout != null) {
            // With no layout, mso.bounds keeps whatever the constructor set. If that is null, the
            // state images below get null bounds too, and replaceOverlayWithConvertedEquivalent
            // drops the MSO.
            mso.bounds = boundsInStackCoords(sso.bounds, sso.layout.displayBounds);
            if (sso.layout.buttons != null) {
                // Button skin IDs are collected first so those images do not also become slideshow
                // states.
                determineButtonSkinIds(sso.layout.buttons, buttonSkinIds);
            }
        }

        // Map from asset ID -> state ID, for use by the createSlideshowButtons method later on
        Map<String, String> assetIdToStateIdMap = new HashMap<>();

        // states
        if (sso.assets != null) {
            // generate the states in the MSO by iterating over the slideshow assets. Don't
            // create states for button skins.
            int stateIndex = 1; // used for state ID synthesis: "S1, S2, etc.
            // State order follows the iteration order of sso.assets' key set, so the S1, S2
            // numbering depends on that map type.
            for (String id : sso.assets.keySet()) {
                if (!buttonSkinIds.contains(id)) {
                    String stateID = synthesizeStateId(stateIndex++);
                    assetIdToStateIdMap.put(id, stateID); // keep track of this mapping for later

                    MultiStateOverlay.State state = new MultiStateOverlay.State(stateID, mso);
                    mso.states.put(stateID, state);
                    // configure the state contents as a single image overlay occupying the whole MSO
                    ImageOverlay image = new ImageOverlay(stateID);
                    image.bounds = (mso.bounds != null) ? new Rect(0, 0, mso.bounds.width(), mso.bounds.height()) : null;
                    image.asset = sso.assets.get(id);
                    if (image.asset == null) {
                        // Generate an error if we couldn't find the image asset
                        throw new ArticleReaderException("Failed to resolve image overlay asset for slideshow state");
                    }
                    state.children.add(image);

                    // Default to the last state if reverseImageOrder is true
                    if (mso.defaultState == null || sso.reverseImageOrder) {
                        mso.defaultState = state;
                    }
                }
            }
        }

        if (sso.layout != null && sso.layout.buttons != null) {
            createSlideshowButtons(sso, assetIdToStateIdMap, mso.id, mso.stateTransitionDuration, results);
        }
    }

    /**
     * Converts any obsolete ContainerOverlay in the given children to a newer overlay type.
     */
    private List<Overlay> convertObsoleteOverlays(ContainerOverlay parent, List<Overlay> children) {
        // create and process the root
        List<Overlay> results = new ArrayList<>(children.size());
        for (Overlay child : children) {
            // If local overlay is a container, convert it into an MSO, ScrollableFrameOverlay or ImageOverlay.
            if (child instanceof ContainerOverlay) {
                ContainerOverlay container = (ContainerOverlay)child;

                Overlay newChild = convertContainerToMsoOrScrollableFrame(container);
                results.add(newChild);
            } else {
                results.add(child);
            }
        }

        return results;
    }

    private Overlay convertContainerToMsoOrScrollableFrame(ContainerOverlay container) {
        List<Overlay> children = convertObsoleteOverlays(container, container.children);

        Overlay scrollableFrameOverlayOrMSO;
        // A container is stateless when overlayStates is null or empty. Only scroll events decide
        // between a frame, a single image or the unchanged container.
        if (container.overlayStates == null || container.overlayStates.isEmpty()) {
            // If container is stateless and there are scroll overlayEvents, convert it to a ScrollableFrameOverlay
            boolean allowVerticalScroll = false;
            boolean allowHorizontalScroll = false;
            if (container.overlayEvents != null && !container.overlayEvents.isEmpty()) {
                for (OverlayEvent overlayEvent : container.overlayEvents) {
                    if ((overlayEvent.handler == OverlayEvent.Handler.SCROLL) && (overlayEvent.type == OverlayEvent.Type.HORIZONTAL_SWIPE)) {
                        allowHorizontalScroll = true;
                    } else if ((overlayEvent.handler == OverlayEvent.Handler.SCROLL) && (overlayEvent.type == OverlayEvent.Type.VERTICAL_SWIPE)) {
                        allowVerticalScroll = true;
                    }
                }
            }

            if (!allowVerticalScroll && !allowHorizontalScroll) {
                // If there are no scroll overlayEvents, check if a single image can be extracted from the container
                // TODO: Support for single video extraction
                if (children.size() == 1 && children.get(0) instanceof ImageOverlay) {
                    ImageOverlay image = new ImageOverlay(container.id);
                    ImageOverlay childImage = (ImageOverlay)children.get(0);
                    image.backgroundColor = childImage.backgroundColor;
                    image.contentDescriptionForAutomation = childImage.contentDescriptionForAutomation;
                    image.horizontalJustification = childImage.horizontalJustification;
                    image.asset = childImage.asset;
                    // The child's Rect object is reused and offset in place, so the child's bounds
                    // change into the parent's coordinates as well.
                    image.bounds = childImage.bounds;
                    image.bounds.offset(container.bounds.left, container.bounds.top);
                    image.thumbnail = childImage.thumbnail;
                    image.scalingBehavior = childImage.scalingBehavior;
                    image.verticalJustification = childImage.verticalJustification;
                    scrollableFrameOverlayOrMSO = image;
                } else {
                    if (children.isEmpty()) {
                        // Keep the empty container as it is
                        scrollableFrameOverlayOrMSO = container;
                    } else {
                        // If it's more than a single image, convert the container to a content overlay.
                        ScrollableFrameOverlay contentOverlay = new ScrollableFrameOverlay(container.id);
                        contentOverlay.allowHorizontalScroll = allowHorizontalScroll;
                        contentOverlay.allowVerticalScroll = allowVerticalScroll;
                        contentOverlay.bindings.addAll(container.bindings);
                        contentOverlay.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
                        contentOverlay.bounds = container.bounds;
                        contentOverlay.showScrollIndicators = container.showScrollIndicators;
                        contentOverlay.children.addAll(children);
                        scrollableFrameOverlayOrMSO = contentOverlay;
                    }
                }
            } else {
                ScrollableFrameOverlay contentOverlay = new ScrollableFrameOverlay(container.id);
                contentOverlay.allowHorizontalScroll = allowHorizontalScroll;
                contentOverlay.allowVerticalScroll = allowVerticalScroll;
                contentOverlay.bindings.addAll(container.bindings);
                contentOverlay.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
                contentOverlay.bounds = container.bounds;
                contentOverlay.showScrollIndicators = container.showScrollIndicators;
                contentOverlay.children.addAll(children);
                scrollableFrameOverlayOrMSO = contentOverlay;
            }
        } else {
            // If there are overlayStates, container converts to MSO

            // create the root
            MultiStateOverlay mso = new MultiStateOverlay(container.id);
            mso.bindings.addAll(container.bindings);
            mso.circularViewEnabled = container.circularViewEnabled;
            mso.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
            mso.hiddenUntilTriggered = container.hiddenUntilTriggered;
            mso.bounds = container.bounds;
            mso.stateTransitionDuration = container.stateTransitionDuration;
            // overlayEvents is not null-checked on this path, unlike the stateless one. When
            // several swipe events match, the last one sets swipeBehavior.
            for (OverlayEvent overlayEvent : container.overlayEvents) {
                if ((overlayEvent.handler == OverlayEvent.Handler.CHANGE_STATE) && (overlayEvent.type == OverlayEvent.Type.HORIZONTAL_SWIPE)) {
                    if (overlayEvent.reverseDirection) {
                        mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
                    } else {
                        mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                    }
                } else if ((overlayEvent.handler == OverlayEvent.Handler.CHANGE_STATE) && (overlayEvent.type == OverlayEvent.Type.VERTICAL_SWIPE)) {
                    if (overlayEvent.reverseDirection) {
                        mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
                    } else {
                        mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL;
                    }
                }
            }

            HashMap<String, Overlay> childrenById = new HashMap<>();
            for (Overlay child : children) {
                // If children share an ID, the later one wins.
                childrenById.put(child.id, child);
            }

            for (String stateId : container.overlayStates.keySet()) {
                MultiStateOverlay.State state = new MultiStateOverlay.State(stateId, mso);
                Set<String> childIds = container.overlayStates.get(stateId);
                // Child IDs with no matching child are silently skipped, so a state may end up
                // empty.
                for (String childId : childIds) {
                    Overlay child = childrenById.get(childId);
                    if (child != null) {
                        state.children.add(child);
                    }
                }
                mso.states.put(state.id, state);
            }

            // A non-empty overlayStates always yields at least one state, so this only guards an
            // impossible case.
            if (mso.states.size() == 0) {
                throw new IllegalStateException(); // TODO: Add an error code here
            }

            // Set the initial state (from default state ID)
            mso.defaultState = mso.states.get(container.defaultState);
            if (mso.defaultState == null && !mso.states.isEmpty()) {
                // Fall back to the first state if the default state ID is not found
                mso.defaultState = (MultiStateOverlay.State)mso.states.values().toArray()[0];
            }

            scrollableFrameOverlayOrMSO = mso;
        }
        return scrollableFrameOverlayOrMSO;
    }

    /**
     * From the given slideshow overlay, create ButtonOverlays that control the given Multi-State Overlay container.
     *
     * The buttons are added to {@code results}.
     */
    private void createSlideshowButtons(SlideshowOverlay slideshow,
                                        Map<String, String> assetIdToStateIdMap,
                                        String containerId,
                                        int stateTransitionDuration, List<Overlay> results) throws ArticleReaderException {
        int previousLocation = 1;
        StringBuilder fullIdBuilder = new StringBuilder();
        for (SlideshowOverlay.Button srcButton: slideshow.layout.buttons) {
            String contents = srcButton.targetId;
            String state = null;
            boolean isNextControl = false;
            boolean isPreviousControl = false;
            fullIdBuilder.setLength(0);
            // The counter numbers every button, not just previous ones, starting at 1. Example:
            // containerId "ss" gives "ss_Button_1_nextSlide".
            fullIdBuilder.append(containerId).append("_Button_").append(previousLocation++).append("_");
            // Throws if targetId is null. The literal strings select next or previous; any other
            // value is taken as an asset ID.
            if (contents.equals("nextSlide")) {
                isNextControl = true;
                fullIdBuilder.append(contents);
            } else if (contents.equals("previousSlide")) {
                isPreviousControl = true;
                fullIdBuilder.append(contents);
            } else {
                // An unknown target, or the ID of a button skin, maps to a null state, so the ID
                // ends in "null" and the bindings match a null state.
                state = assetIdToStateIdMap.get(contents);
                fullIdBuilder.append(state);
            }
            ButtonOverlay button = new ButtonOverlay(fullIdBuilder.toString());
            button.bounds = boundsInStackCoords(slideshow.bounds, srcButton.bounds);
            // Checked only once a button exists, so a slideshow with an empty button list and null
            // assets passes.
            if (slideshow.assets == null) {
                throw new ArticleReaderException("Unexpected null assets list for slideshow");
            }
            if ((srcButton.defaultId != null) && !srcButton.defaultId.isEmpty()) {
                Asset a = slideshow.assets.get(srcButton.defaultId);
                if (a == null) {
                    // Couldn't find the asset reference, just abort.
                    throw new ArticleReaderException("Failed to resolve asset for slideshow button");
                } else {
                    button.normalAsset = a;
                }
            }
            if ((srcButton.selectedId != null) && !srcButton.selectedId.isEmpty()) {
                Asset a = slideshow.assets.get(srcButton.selectedId);
                if (a == null) {
                    // Couldn't find the asset reference, just abort.
                    throw new ArticleReaderException("Failed to resolve asset for slideshow button");
                } else {
                    button.downAsset = a;
                }
            }

            if (isNextControl || isPreviousControl) {
                OnEventOverlayBinding clickGoFwdBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                NextStateOverlayAction action = new NextStateOverlayAction(slideshow.reverseImageOrder ? !isNextControl : isNextControl);
                action.target = containerId;
                action.stopAtEnd = srcButton.stopEnabled;
                clickGoFwdBinding.action = action;
                button.bindings.add(clickGoFwdBinding);
                // Next/previous buttons have no transition of their own.
                button.stateTransitionDuration = 0;
            } else {
                MatchOverlayBinding matchBinding = new MatchOverlayBinding();
                matchBinding.target = containerId;
                // Keeps the button's selected attribute in step with the container's current
                // state.
                matchBinding.attributeToMatch = "state";
                matchBinding.valueToMatch = state;
                matchBinding.attributeToSet = "selected";
                matchBinding.valueToSetIfMatch = "true";
                matchBinding.valueToSetIfNoMatch = "false";
                button.bindings.add(matchBinding);
                OnEventOverlayBinding genericButton = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                ChangeStateOverlayAction action = new ChangeStateOverlayAction();
                action.target = containerId;
                action.state = state;
                genericButton.action = action;
                button.bindings.add(genericButton);
                button.stateTransitionDuration = stateTransitionDuration;
            }
            results.add(button);
        }
    }

    /**
     * Converts all obsolete Overlays in the provided list, storing the conversions in the provided Map. Overlays that
     * already have an entry in the Map are skipped (so the map can be shared across multiple calls to this method).
     */
    private void convertObsoleteOverlaysInList(ContainerOverlay parent, List<Overlay> overlays,
                                               Map<Overlay, List<Overlay>> convertedOverlays)
            throws ArticleReaderException {
        for (Overlay next : overlays) {
            // The map guard skips overlays already converted, so an overlay listed twice is
            // converted only once.
            if ((next instanceof SlideshowOverlay) && !convertedOverlays.containsKey(next)) {
                List<Overlay> convertedList = new ArrayList<>();
                convertSlideshowToMSO((SlideshowOverlay)next, convertedList);
                convertedOverlays.put(next, convertedList);
            } else if ((next instanceof ContainerOverlay) && !convertedOverlays.containsKey(next)) {
                List<Overlay> convertedList = new ArrayList<>();
                convertedList.add(convertContainerToMsoOrScrollableFrame((ContainerOverlay)next));
                convertedOverlays.put(next, convertedList);
            }
        }
    }

    private int secondsToMs(float seconds) {
        // Truncates toward zero. Example: 1.2345 s becomes 1234 ms.
        return (int)(seconds*1000f);
    }

    /**
     * Helper function for MSO conversion: creates a toggling PlaySlideshow action using the properties set
     * on the passed-in SlideshowOverlay.
     */
    private OverlayAction createPlayAction(SlideshowOverlay sso) {
        PlaySlideshowOverlayAction playAction = new PlaySlideshowOverlayAction();
        playAction.loopCount = sso.loopCount;
        playAction.delayInMs = secondsToMs(sso.autoTransitionDuration);
        playAction.reverseDirection = sso.reverseImageOrder;
        playAction.stopAtEnd = sso.autoPlayStopAtLast;
        playAction.toggle = true;
        return playAction;
    }

    /**
     * Helper function for MSO conversion: set up event overlayBindings (and matching actions) into the appropriate handler for
     * the autoStart and tapEnabled properties in the slideshow overlay.
     * @param mso Overlay to set the bindings into.
     * @param sso Source slideshow overlay.
     */
    private void setUpMSOBindingsAndEvents(MultiStateOverlay mso, SlideshowOverlay sso) {
        OverlayAction tapAction = null;

        if (sso.autoStart) {
            // Start playing on enterview.
            OnEventOverlayBinding playBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);

            tapAction = createPlayAction(sso);
            // A positive delay wraps the play action in a sequence of sleep then play. Zero or
            // negative delays start at once.
            if (sso.autoStartDelay > 0) {
                OverlayActionGroup delayPlayActions = 
                        new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                SleepOverlayAction sleepAction = new SleepOverlayAction();
                sleepAction.timeInMs = secondsToMs(sso.autoStartDelay);

                delayPlayActions.actions = new ArrayList<>();
                delayPlayActions.actions.add(sleepAction);
                delayPlayActions.actions.add(tapAction);

                playBinding.action = delayPlayActions;
            } else {
                playBinding.action = tapAction;
            }

            mso.bindings.add(playBinding);
        }

        if (sso.tapEnabled) {
            OnEventOverlayBinding playOnClick = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            if (tapAction == null) {
                // If autoStart is false, tapAction wasn't created yet.
                tapAction = createPlayAction(sso);
            }
            // The same action instance is shared by the enterview and click bindings when both are
            // enabled.
            playOnClick.action = tapAction;
            mso.bindings.add(playOnClick);

            OnEventOverlayBinding resetOnDoubleClick = new OnEventOverlayBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
            resetOnDoubleClick.action = new ResetOverlayAction();
            mso.bindings.add(resetOnDoubleClick);
        }
    }

    private Rect boundsInStackCoords(Rect parent, Rect child) {
        // Child is relative to the parent's top-left. Example: parent left 100 and child left 10
        // to 50 give 110 to 150.
        return new Rect(parent.left + child.left, parent.top + child.top,
                        parent.left + child.right, parent.top + child.bottom);
    }

    private void determineButtonSkinIds(List<SlideshowOverlay.Button> buttons, Set<String> retIds) {
        for (SlideshowOverlay.Button b: buttons) {
            if ((b.defaultId != null) && !b.defaultId.isEmpty()) {
                retIds.add(b.defaultId);
            }
            if ((b.selectedId != null) && !b.selectedId.isEmpty()) {
                retIds.add(b.selectedId);
            }
        }
    }

    private String synthesizeStateId(int stateIndex) {
        return "S" + stateIndex;
    }

    private void replaceOverlayWithConvertedEquivalent(List<Overlay> list, Overlay unconverted,
                                                       List<Overlay> converted) {
        // add the converted elements to the list in place
        int pos = list.indexOf(unconverted);
        if (pos >= 0) {
            list.remove(pos);
            if (!converted.isEmpty()) {
                int index = 0;
                // Some overlays may not have bounds set, so we do not add them to the article descriptor but
                // leave them in the converted list.
                for (Overlay overlay : converted) {
                    // Converted overlays with null bounds are dropped from the list, so the
                    // converted list may be larger than what is inserted.
                    if (overlay.bounds != null) {
                        list.add(pos+index, overlay);
                        index++;
                    }
                }
            }
        }
    }

    /**
     * Converts old-style overlay types to the newer overlay objects, as required.
     */
    private void convertObsoleteOverlaysInArticle(ArticleDescriptor ad) throws ArticleReaderException {
        Map<Overlay, List<Overlay>> convertedOverlays = new HashMap<>();

        if (ad.overlays != null) {
            convertObsoleteOverlaysInList(null, ad.overlays, convertedOverlays);
        }

        // Optimization runs only when something was converted, so articles with only modern
        // overlays keep null chunk grids.
        if (!convertedOverlays.isEmpty()) {
            Set<Map.Entry<Overlay, List<Overlay>>> entries = convertedOverlays.entrySet();
            // HashMap order varies, but each replacement works by position, so the final order
            // does not depend on it.
            for (Map.Entry<Overlay, List<Overlay>> next : entries) {
                Overlay unconvertedElm = next.getKey();
                List<Overlay> convertedList = next.getValue();
                // add the converted elements to the article's overlays in place of the original.
                if (ad.overlays != null) {
                    replaceOverlayWithConvertedEquivalent(ad.overlays, unconvertedElm, convertedList);
                }
            }
            // Now optimize overlays
            if (ad.overlays != null) {
                optimizeOverlays(null, ad.overlays);
            }
        }
    }

    private void optimizeScrollableFrameOverlay(MultiStateOverlay.State containingState, ScrollableFrameOverlay sfo) {
        // Children are optimized before the frame is flattened or measured, so the scrollable
        // bounds reflect the already-collapsed children.
        optimizeOverlays(null, sfo.children);
        
        // Flattening happens only inside an MSO state. At the top level, a non-scrolling frame is
        // kept.
        if (containingState != null && !sfo.allowHorizontalScroll && !sfo.allowVerticalScroll && !sfo.children.isEmpty()) {
            // If the ScrollableFrame has nothing to scroll, squash it to its children, no point to keep it in hierarchy
            replaceOverlayWithConvertedEquivalent(containingState.children, sfo, sfo.children);
        }
        
        // Calculate scrollableBounds, those will be set on the content view of the ScrollableFrameOverlay
        sfo.scrollableBounds = getScrollableFrameScrollableBounds(sfo, sfo.bounds, sfo.children);
        
        // Build the grid of overlays falling into each viewport-sized chunk of the scrollable area
        sfo.overlayChunkGrid = getScrollableFrameChunkGrid(sfo, sfo.bounds, sfo.scrollableBounds, sfo.children);
    }
    
    /**
     * Scrollable bounds start at the frame's own size in local coordinates and grow only along the
     * axes that allow scrolling. Children with null bounds would throw.
     */
    private Rect getScrollableFrameScrollableBounds(ScrollableFrameOverlay sfo, Rect bounds, List<Overlay> children) {
        Rect scrollableBounds = null;
        
        if (bounds != null) {
            int scrollableLeft;
            int scrollableRight;
            int scrollableTop; 
            int scrollableBottom;
            
            scrollableLeft = 0;
            scrollableRight = bounds.width();
            if (sfo.allowHorizontalScroll) {
                for (Overlay child : children) {
                    if (child.bounds.right > scrollableRight) {
                        scrollableRight = child.bounds.right;
                    }
    
                    if (child.bounds.left < scrollableLeft) {
                        scrollableLeft = child.bounds.left;
                    }
                }
            }
            
            scrollableTop = 0;
            scrollableBottom = bounds.height();
            if (sfo.allowVerticalScroll) {
                for (Overlay child : children) {
                    if (child.bounds.bottom > scrollableBottom) {
                        scrollableBottom = child.bounds.bottom;
                    }
    
                    if (child.bounds.top < scrollableTop) {
                        scrollableTop = child.bounds.top;
                    }
                }
            }
            scrollableBounds = new Rect(scrollableLeft, scrollableTop, scrollableRight, scrollableBottom);
        }
        
        return scrollableBounds;
    }
    
    private Overlay[][][] getScrollableFrameChunkGrid(ScrollableFrameOverlay sfo, Rect bounds, Rect scrollableBounds, 
                                                      List<Overlay> children) {
        Overlay[][][] overlayChunkGrid = null;
        
        if (bounds != null && children != null) {
            int chunkWidth = bounds.width();
            int chunkHeight = bounds.height();
            // Example: a 300 wide frame with 700 scrollable width gives ceil(2.33) = 3 columns. A
            // zero-size frame would divide by zero.
            int columnCount = (int)Math.ceil((double)scrollableBounds.width()/chunkWidth);
            int rowCount = (int)Math.ceil((double)scrollableBounds.height()/chunkHeight);
            overlayChunkGrid = new Overlay[columnCount][][];
            for (int c = 0; c < overlayChunkGrid.length ; c++) { 
                Overlay[][] overlayColumn = new Overlay[rowCount][];
                overlayChunkGrid[c] = overlayColumn;
                
                for (int r = 0; r < overlayColumn.length; r++) {
                    int chunkLeft = c * chunkWidth + scrollableBounds.left;
                    int chunkRight = chunkLeft + chunkWidth;
                    int chunkTop = r * chunkHeight + scrollableBounds.top;
                    int chunkBottom = chunkTop + chunkHeight;
                    Rect chunkBounds = new Rect(chunkLeft, chunkTop, chunkRight, chunkBottom);
                    ArrayList<Overlay> chunkOverlays = new ArrayList<>();
                    for (int i = 0; i < children.size(); i++) {
                        Overlay child = children.get(i);
                        
                        // Put the overlay in the array of overlays that are within the chunk either when they intersect, or they are
                        // fully contained.
                        if (Rect.intersects(chunkBounds, child.bounds) || chunkBounds.contains(child.bounds)) {
                            chunkOverlays.add(child);
                        }
                    }
                    overlayColumn[r] = chunkOverlays.toArray(new Overlay[chunkOverlays.size()]);
                }
            }
        }
        
        return overlayChunkGrid;
    }
    
    private void optimizeOverlays(MultiStateOverlay.State containingState, List<Overlay> overlays) {
        // Iterate over a temporary copy, as optimizing a scrollable frame may alter the list of overlays
        int size = overlays.size();
        Overlay[] array = new Overlay[size];
        System.arraycopy(overlays.toArray(), 0, array, 0, size);
        
        for (Overlay element: array) {
            if (element instanceof ScrollableFrameOverlay) {
                optimizeScrollableFrameOverlay(containingState, (ScrollableFrameOverlay) element );
            } else {
                if (element instanceof MultiStateOverlay) {
                    MultiStateOverlay mso = (MultiStateOverlay) element;
                    for (Map.Entry<String, MultiStateOverlay.State> stateEntry : mso.states.entrySet()) {
                        MultiStateOverlay.State state = stateEntry.getValue();
                        // Recursion passes each state so nested frames can be flattened into that
                        // state's children.
                        optimizeOverlays(state, state.children);
                    }
                }
            }
        }
    }
}
