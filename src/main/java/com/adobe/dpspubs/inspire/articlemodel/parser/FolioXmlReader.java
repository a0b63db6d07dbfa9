/*
 * Turns an article's folio XML stream into an ArticleDescriptor. The stream is parsed by
 * FolioXmlSaxParser. Legacy slideshow and container overlays are rewritten as multistate, image,
 * button and scrollable-frame overlays, and overlay bounds are remapped for horizontal layouts.
 * Finally the content assets are laid out as positioned tiles, each listing the overlays it
 * intersects. readArticleFolioXml fixes this order, and the coordinate shift must come before tile
 * building because a tile picks up overlays by intersecting their bounds with its own.
 */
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
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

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
 * One shared instance is injected everywhere; every method works only on the descriptor or lists
 * passed into it, so no per-article data is kept in fields between reads.
 */
@Singleton
public class FolioXmlReader
{

    @Inject
    EntityFactory _folioFactory;

    @Inject
    PersistenceManager _persistenceManager;

    /**
     * The constructor does nothing; the two annotated fields are filled by field injection after
     * construction.
     */
    @Inject
    public FolioXmlReader()
    {
    }

    /**
     * Parses the stream and runs each post-processing step in order. The stream is closed in the
     * finally block whether parsing succeeds or fails, so callers must not reuse it. Any exception
     * other than ArticleReaderException is logged and wrapped, so callers only need to catch
     * ArticleReaderException. A null uri is logged as <unknown>.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream inArticleXml, Uri uri, boolean isRightBinding) throws ArticleReaderException
    {
        try
        {
            ArticleDescriptor result;
            result = FolioXmlSaxParser.parseArticleFolioXmlToInternalModel(inArticleXml, uri);
            // Overlay conversion and the horizontal coordinate shift run before the dimensions
            // check. A horizontal article with null dimensions therefore fails inside the shift
            // with IllegalArgumentException, which the generic catch below wraps, rather than with
            // the Missing targetDimensions message.
            result = postProcessArticleDescriptor(result);

            // This check only throws for a non-horizontal layout with null dimensions, because the
            // horizontal case has already failed earlier.
            if (result.dimensions == null)
            {
                throw new ArticleReaderException("Missing targetDimensions");
            }
            // build our list of tiles, an abstract description of how we plan to show the content
            result.tiles = buildTileList(result.layoutPolicy, result.assets, result.overlays, isRightBinding);
            result.isAd = false;
            // do any final tweaking that's needed and return the descriptor
            result = postProcessArticle(result);
            return result;
        }
        catch (ArticleReaderException are)
        {
            // Rethrown as is, so the reader's own message reaches the caller without a second
            // wrapper.
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, are, "Failed to read article folio! Root URI: %s",
                uri == null ? "<unknown>" : uri);
            throw are;
        }
        catch (Exception ex)
        {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, ex, "Failed to read article folio! Root URI: %s",
                uri == null ? "<unknown>" : uri);
            // Covers runtime failures such as IllegalArgumentException from the coordinate shift
            // or NumberFormatException from a PDF page fragment.
            throw new ArticleReaderException(ex);
        }
        finally
        {
            // Errors from close are swallowed so they cannot replace the result or the exception
            // that is already leaving the method.
            if (inArticleXml != null)
            {
                try
                {
                    inArticleXml.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Uri.fromFile runs before the other overload's try block. Anything it throws therefore
     * reaches the caller unlogged and unwrapped, and the stream is not closed.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream inArticleXml, File rootFile, boolean isRightBinding) throws ArticleReaderException
    {
        return readArticleFolioXml(inArticleXml, Uri.fromFile(rootFile), isRightBinding);
    }



    /**
     * Conversion runs first so that overlays created from slideshows and containers are also moved
     * by the horizontal shift.
     */
    private ArticleDescriptor postProcessArticleDescriptor(ArticleDescriptor updateMe) throws ArticleReaderException
    {
        // Convert content overlays to the current style.  This is so rendering
        // and navigation of old and new articles can remain the same.
        convertObsoleteOverlaysInArticle(updateMe);

        // we assume we are reading in *vertical* overlay coordinates, and if we have
        // a horizontal article we will translate them to a horizontal coordinate system
        if (updateMe.layoutPolicy == LayoutType.HORIZONTAL)
        {
            // Only the top-level overlays list is shifted. Children held inside multistate states
            // or scrollable frames keep their existing coordinates.
            convertVerticalCoordinatesForHorizontalArticle(updateMe);
        }

        return updateMe;
    }

    /**
     * Requires a horizontal layout and valid dimensions. Either failure throws
     * IllegalArgumentException, which readArticleFolioXml wraps into an ArticleReaderException.
     */
    private void convertVerticalCoordinatesForHorizontalArticle(ArticleDescriptor updateMe)
    {
        // make sure we actually have the arguments we need!
        if (updateMe.layoutPolicy != LayoutType.HORIZONTAL)
        {
            throw new IllegalArgumentException("Expected a horizontal ContentStack");
        }
        else if (updateMe.dimensions == null || !updateMe.dimensions.isValid())
        {
            throw new IllegalArgumentException("Invalid target dimensions");
        }

        if (updateMe.overlays != null)
        {
            for (Overlay oi : updateMe.overlays)
            {
                oi.bounds = getHorizontalOverlayBoundsFromVertical(oi.bounds, updateMe.dimensions);
            }
        }
    }

    /**
     * Maps a rectangle from a tall stack of tiles into a side-by-side strip. Example: with
     * 768x1024 tiles, vertical bounds (100,1100,300,1300) have midpoint y 1200, so tileIndex is
     * 1200/1024 = 1. y becomes 1100-1024 = 76 and x becomes 100+768 = 868, giving
     * (868,76,1068,276). Width and height are preserved.
     */
    private Rect getHorizontalOverlayBoundsFromVertical(Rect verticalBounds, Dimension tileDimension)
    {
        int overlayWidth = verticalBounds.width();
        int overlayHeight = verticalBounds.height();
        // this is the tile we attribute this overlay to spatially
        int tileIndex = ((verticalBounds.top + verticalBounds.bottom) / 2) / tileDimension.height;
        // now we translate the overlay to the equivalent position in the horiz article
        int yPositionInTile = verticalBounds.top - (tileDimension.height * tileIndex);
        int xPositionInTile = verticalBounds.left + (tileDimension.width * tileIndex);

        Rect horizontalBounds = new Rect(xPositionInTile, yPositionInTile, xPositionInTile + overlayWidth, yPositionInTile
            + overlayHeight);
        return horizontalBounds;
    }

    /**
     * Places assets end to end at a running offset: x advances for horizontal layouts and y
     * advances otherwise. Example: a vertical layout with sizes 768x1024 then 768x2048 gives tiles
     * (0,0,768,1024) and (0,1024,768,3072). A null asset list returns null, and an empty list
     * returns an empty list.
     */
    private List<Tile> buildTileList(LayoutType layoutType, List<ContentStackAsset> assets, List<Overlay> overlays,
        boolean isRightBinding) throws ArticleReaderException
    {
        List<Tile> tiles = null;
        if (assets != null)
        {
            tiles = new ArrayList<Tile>();
            int currentXOffset = 0;
            int currentYOffset = 0;
            int index = 0;
            for (ContentStackAsset a : assets)
            {
                // a.content must be non-null, because its size is read below without a check.
                Asset content = createAssetFromAssetRendition(a.content);
                Asset scrubberThumbnail = null;
                if (a.scrubber != null)
                {
                    scrubberThumbnail = createAssetFromAssetRendition(a.scrubber);
                }
                Asset browseThumbnail = null;
                if (a.thumbnail != null)
                {
                    browseThumbnail = createAssetFromAssetRendition(a.thumbnail);
                }
                Dimension assetSize = a.content.size;
                Rect bounds = null;
                // An asset with no size gets a tile with null bounds. It does not advance the
                // offset and receives no overlays.
                if (assetSize != null)
                {
                    bounds = new Rect(currentXOffset, currentYOffset, currentXOffset + assetSize.width, currentYOffset
                        + assetSize.height);
                    if (layoutType == LayoutType.HORIZONTAL)
                    {
                        currentXOffset += assetSize.width;
                    }
                    else
                    {
                        currentYOffset += assetSize.height;
                    }
                }
                // index counts every asset, including those without a size, so indices follow the
                // asset order.
                Tile tile = new Tile(index, content, assetSize, bounds, browseThumbnail, scrubberThumbnail);
                if ((bounds != null) && (overlays != null))
                {
                    for (Overlay overlay : overlays)
                    {
                        // Rect.intersects requires real overlap. An overlay that ends exactly on a
                        // tile edge is not added to the neighbouring tile, while one that crosses
                        // the edge is added to both tiles.
                        if ((overlay.bounds != null) && Rect.intersects(overlay.bounds, bounds))
                        {
                            // This overlay intersects the current tile.
                            tile.overlays.add(overlay);
                        }
                    }
                }
                tiles.add(tile);
                index++;
            }
            // Right-binding only changes horizontal layouts; vertical stacks keep their order.
            if (isRightBinding && layoutType == LayoutType.HORIZONTAL)
            {
                relayoutTilesToRightBinding(tiles);
            }
        }
        return tiles;
    }

    /**
     * Mirrors a horizontal strip so the last tile sits at x = 0. Example: three 768-wide tiles at
     * x 0, 768 and 1536 end up with the old third tile at 0..768, the second at 768..1536 and the
     * first at 1536..2304. An overlay at x 1600 on the old third tile moves to 1600-1536+0 = 64.
     * After this, list order no longer matches the index each Tile was built with.
     */
    private void relayoutTilesToRightBinding(List<Tile> tiles)
    {
        // Shuffle around the tiles from right to left instead of the nominal
        // horizontal left to right; only the tile and overlay bounds need to move.
        int currentXOffset = 0;
        // The list is reversed first, so the last tile is laid out at x = 0. A tile with null
        // bounds is skipped and takes no space.
        Collections.reverse(tiles);
        // Tracks which overlays have already moved, so an overlay listed by two tiles is not
        // shifted twice.
        Set<Overlay> movedOverlays = new HashSet<Overlay>();
        for (Tile tile : tiles)
        {
            if (tile.bounds == null)
            {
                continue;
            }
            int width = tile.bounds.right - tile.bounds.left;
            for (Overlay o : tile.overlays)
            {
                // The overlay is moved into tile-local coordinates and then back out to the tile's
                // new x position. An overlay shared by two tiles is moved only with the first of
                // them.
                if (!movedOverlays.add(o))
                {
                    continue;
                }
                // This is done in two steps: subtract the old tile origin, then add the new x and
                // the old top. The net effect shifts x by currentXOffset minus the old left and
                // leaves y unchanged.
                o.bounds.offset(-tile.bounds.left, -tile.bounds.top);
                o.bounds.offset(currentXOffset, tile.bounds.top);
            }
            // This must come after the overlay loop, because the overlay offsets above read the
            // tile's old left edge.
            tile.bounds.set(currentXOffset, tile.bounds.top, currentXOffset + width, tile.bounds.bottom);
            currentXOffset += width;
        }
    }

    /**
     * Builds the asset subclass that matches the rendition type and returns null for a null
     * rendition. Any other type value aborts the read with an ArticleReaderException.
     */
    private Asset createAssetFromAssetRendition(AssetRendition ar) throws ArticleReaderException
    {
        Asset asset = null;
        if (ar != null)
        {
            switch (ar.type)
            {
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

    /**
     * Reads the PDF page from the URI fragment. For example, "#3" gives 3, and a URI with no
     * fragment gives page 1. A non-numeric fragment throws NumberFormatException, which
     * readArticleFolioXml wraps.
     */
    private int getPageIndexFromFragment(Uri uri)
    {
        // the fragment holds a 1-based page index
        String fragment = uri.getFragment();
        // 1-based!!!!
        return (fragment != null) ? Integer.parseInt(fragment, 10) : 1;
    }

    /**
     * Collects the asset ids that buttons use as normal and pressed skins, so those assets are not
     * turned into slideshow states. Null and empty ids are skipped, and repeated ids collapse in
     * the set.
     */
    private void determineButtonSkinIds(List<SlideshowOverlay.Button> buttons, Set<String> storeHere)
    {
        // we need to figure out which skins are specifically specified in button overlays
        for (SlideshowOverlay.Button b : buttons)
        {
            if ((b.defaultId != null) && !b.defaultId.isEmpty())
            {
                storeHere.add(b.defaultId);
            }
            if ((b.selectedId != null) && !b.selectedId.isEmpty())
            {
                storeHere.add(b.selectedId);
            }
        }
    }

    /**
     * For example, index 3 gives "S3". Callers start at 1, so the first state is "S1".
     */
    private String synthesizeStateId(int index)
    {
        return "S" + index;
    }

    /**
     * Truncates toward zero. For example, 1.5f gives 1500 and 0.0004f gives 0.
     */
    private int secondsToMs(float duration)
    {
        return (int) (1000.0f * duration);
    }

    /**
     * The action is built as a toggle, so the same action serves both autoplay and tap.
     */
    private OverlayAction createPlayAction(SlideshowOverlay sso)
    {
        PlaySlideshowOverlayAction action = new PlaySlideshowOverlayAction();
        action.loopCount = sso.loopCount;
        action.delayInMs = secondsToMs(sso.autoTransitionDuration);
        action.reverseDirection = sso.reverseImageOrder;
        action.stopAtEnd = sso.autoPlayStopAtLast;
        action.toggle = true;
        return action;
    }

    /**
     * Bindings are added in this order: ENTERVIEW when autoStart is set, then CLICK and
     * DOUBLECLICK when tapEnabled is set. With a start delay of 2.0 seconds, the enter-view
     * binding runs a sequence that sleeps 2000 ms and then plays.
     */
    private void setUpMSOBindingsAndEvents(MultiStateOverlay mso, SlideshowOverlay sso)
    {
        OverlayAction self = null;
        if (sso.autoStart)
        {
            OnEventOverlayBinding autoplayBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
            self = createPlayAction(sso);
            if (sso.autoStartDelay > 0.0f)
            {
                // it's more complicated; we make a "play" action and wrap it with a sleep
                OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                SleepOverlayAction delayAction = new SleepOverlayAction();
                delayAction.timeInMs = secondsToMs(sso.autoStartDelay);
                group.actions = new ArrayList<>();
                group.actions.add(delayAction);
                group.actions.add(self);
                autoplayBinding.action = group;
            }
            else
            {
                autoplayBinding.action = self;
            }
            mso.bindings.add(autoplayBinding);
        }

        if (sso.tapEnabled)
        {
            OnEventOverlayBinding clickBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            // When both autoStart and tapEnabled are set, the click binding reuses the same play
            // action object that autoplay holds, either directly or inside its sequence.
            if (self == null)
            {
                self = createPlayAction(sso);
            }
            clickBinding.action = self;
            mso.bindings.add(clickBinding);

            // a double tap resets the overlay
            OnEventOverlayBinding doubleclickBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
            doubleclickBinding.action = new ResetOverlayAction();
            mso.bindings.add(doubleclickBinding);
        }
    }

    /**
     * Only the parent's left and top are used. Example: parent at (100,200) and kid (10,20,60,80)
     * give (110,220,160,280).
     */
    private Rect boundsInStackCoords(Rect parent, Rect kid)
    {
        return new Rect(parent.left + kid.left, parent.top + kid.top, parent.left + kid.right, parent.top + kid.bottom);
    }

    /**
     * Appends the new multistate overlay to results, followed by one button overlay per layout
     * button. States are numbered S1, S2 and so on over the non-skin assets. Cross-fade sets the
     * state transition time; without it, transitions take 0 ms.
     */
    private void convertSlideshowToMSO(SlideshowOverlay sso, List<Overlay> results) throws ArticleReaderException
    {
        MultiStateOverlay mso = new MultiStateOverlay(sso.id);
        mso.hiddenUntilTriggered = !sso.defaultSelected;
        mso.circularViewEnabled = !sso.swipeStop;
        mso.swipeBehavior = sso.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
        if (sso.crossFadeImages)
        {
            mso.stateTransitionDuration = secondsToMs(sso.crossFadeImageDelay);
        }
        else
        {
            mso.stateTransitionDuration = 0;
        }
        setUpMSOBindingsAndEvents(mso, sso);

        // The overlay is added before its bounds and states are filled in. Because the same object
        // is held in results, those later assignments still show up there.
        results.add(mso);

        Set<String> buttonSkinIds = new HashSet<String>();

        if (sso.layout != null)
        {
            // With no layout, mso.bounds stays unset, and the image bounds below stay unset too.
            mso.bounds = boundsInStackCoords(sso.bounds, sso.layout.displayBounds);
            if (sso.layout.buttons != null)
            {
                determineButtonSkinIds(sso.layout.buttons, buttonSkinIds);
            }
        }

        Map<String, String> assetToStateMap = new HashMap<String, String>();

        // synthesize a state for each asset that isn't a button skin
        if (sso.assets != null)
        {
            int stateIndex = 1;
            // State numbering and the choice of default state follow the iteration order of
            // sso.assets.
            for (String id : sso.assets.keySet())
            {
                if (buttonSkinIds.contains(id) == false)
                {
                    String stateID = synthesizeStateId(stateIndex++);
                    // this assumes the ids are unique.
                    assetToStateMap.put(id, stateID);
                    // we show all our skin images "under" our skin buttons
                    MultiStateOverlay.State state = new MultiStateOverlay.State(stateID, mso);
                    mso.states.put(stateID, state);
                    ImageOverlay image = new ImageOverlay(stateID);
                    // Each state image fills the whole overlay and is placed at its origin, since
                    // state children are laid out relative to the multistate overlay.
                    image.bounds = (mso.bounds != null) ? new Rect(0, 0, mso.bounds.width(), mso.bounds.height()) : null;
                    image.asset = sso.assets.get(id);
                    if (image.asset != null)
                    {
                        state.children.add(image);
                    }
                    else
                    {
                        throw new ArticleReaderException("Failed to resolve image overlay asset for slideshow state");
                    }
                    // Without reverse order, only the first non-skin asset becomes the default
                    // state. With reverse order, each new state overwrites the default, so the
                    // last one wins.
                    if (mso.defaultState == null || sso.reverseImageOrder == true)
                    {
                        // last one, if we're reverse image order, since we start with index N-1
                        mso.defaultState = state;
                    }
                }
            }
        }

        // make our buttons last so they are drawn over everything else
        if ((sso.layout != null) && (sso.layout.buttons != null))
        {
            // Buttons go after the multistate overlay in results. They are given the same
            // transition time as its states, except next and previous buttons, which use 0.
            createSlideshowButtons(sso, assetToStateMap, mso.id, mso.stateTransitionDuration, results);
        }
    }

    /**
     * Converts obsolete container overlays, which might be nested, into their
     * current equivalents. Other overlays are kept as they are.
     */
    private List<Overlay> convertObsoleteOverlays(ContainerOverlay parent, List<Overlay> overlays)
    {
        // Builds a new list instead of editing the input. Each ContainerOverlay is replaced by its
        // converted form, which converts its own children first, so nesting is handled
        // recursively. Anything else is copied as is.
        List<Overlay> results = new ArrayList<Overlay>(overlays.size());
        for (Overlay overlay : overlays)
        {
            if (overlay instanceof ContainerOverlay)
            {
                Overlay result = convertContainerToMsoOrScrollableFrame((ContainerOverlay) overlay);
                results.add(result);
            }
            else
            {
                results.add(overlay);
            }

        }
        return results;
    }

    /**
     * Produces one of four results. A container with states becomes a multistate overlay. A
     * non-scrolling container with a single image child collapses into that image. A non-scrolling
     * container with no children is returned unchanged. Anything else becomes a scrollable frame.
     */
    private Overlay convertContainerToMsoOrScrollableFrame(ContainerOverlay container)
    {
        // convert the children first
        List<Overlay> children = convertObsoleteOverlays(container, container.children);

        Overlay overlay;
        if ((container.overlayStates != null) && !container.overlayStates.isEmpty())
        {
            // a container with states becomes a multistate overlay
            MultiStateOverlay msoOverlay = new MultiStateOverlay(container.id);
            overlay = msoOverlay;
            // The container's bindings are copied into the new overlay's list rather than
            // replacing that list.
            msoOverlay.bindings.addAll(container.bindings);
            msoOverlay.circularViewEnabled = container.circularViewEnabled;
            msoOverlay.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
            msoOverlay.hiddenUntilTriggered = container.hiddenUntilTriggered;
            msoOverlay.bounds = container.bounds;
            msoOverlay.stateTransitionDuration = container.stateTransitionDuration;

            // In this branch overlayEvents must be non-null. Among CHANGE_STATE swipe events, the
            // last matching one decides the swipe behavior; if none match, the overlay keeps its
            // default behavior.
            for (OverlayEvent event : container.overlayEvents)
            {
                if (event.handler == OverlayEvent.Handler.CHANGE_STATE && event.type == OverlayEvent.Type.HORIZONTAL_SWIPE)
                {
                    if (event.reverseDirection)
                    {
                        msoOverlay.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
                    }
                    else
                    {
                        msoOverlay.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                    }
                }
                else if (event.handler == OverlayEvent.Handler.CHANGE_STATE && event.type == OverlayEvent.Type.VERTICAL_SWIPE)
                {
                    if (event.reverseDirection)
                    {
                        msoOverlay.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
                    }
                    else
                    {
                        msoOverlay.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL;
                    }
                }
            }

            // the children of the multistate have an overlay state that
            // represents what is shown in each state
            HashMap<String, Overlay> overlaysById = new HashMap<String, Overlay>();
            for (Overlay child : children)
            {
                overlaysById.put(child.id, child);
            }
            for (String stateId : container.overlayStates.keySet())
            {
                MultiStateOverlay.State state = new MultiStateOverlay.State(stateId, msoOverlay);
                Set<String> childrenIds = container.overlayStates.get(stateId);
                // Ids that name no converted child are skipped, so a state can end up with no
                // children.
                for (String childId : childrenIds)
                {
                    Overlay child = overlaysById.get(childId);
                    if (child != null)
                    {
                        // note we do not alter the original children in case we
                        // are shared across multiple containers
                        state.children.add(child);
                    }
                }
                msoOverlay.states.put(state.id, state);
            }

            if (msoOverlay.states.size() == 0)
            {
                throw new IllegalStateException();
            }

            // If the named default state is missing or null, the first state in the states map's
            // iteration order is used instead.
            msoOverlay.defaultState = msoOverlay.states.get(container.defaultState);
            if (msoOverlay.defaultState == null)
            {
                // fall back to the first state
                for (Map.Entry<String, MultiStateOverlay.State> stateEntry : msoOverlay.states.entrySet())
                {
                    msoOverlay.defaultState = stateEntry.getValue();
                    break;
                }
            }

        }
        else
        {
            // check for scrolling
            boolean verticalScrolling = false;
            boolean horizontalScrolling = false;
            // Only SCROLL handlers count here. CHANGE_STATE swipe events on a container without
            // states are ignored.
            if (container.overlayEvents != null && !container.overlayEvents.isEmpty())
            {
                for (OverlayEvent event : container.overlayEvents)
                {
                    if (event.handler == OverlayEvent.Handler.SCROLL && event.type == OverlayEvent.Type.HORIZONTAL_SWIPE)
                    {
                        horizontalScrolling = true;
                    }
                    else if (event.handler == OverlayEvent.Handler.SCROLL && event.type == OverlayEvent.Type.VERTICAL_SWIPE)
                    {
                        verticalScrolling = true;
                    }
                }
            }

            if (!verticalScrolling && !horizontalScrolling)
            {
                // it still kinda seems like a container, so we do some type-specific investigation
                if (children.size() == 1)
                {
                    Overlay child = children.get(0);
                    if (child instanceof ImageOverlay)
                    {
                        // we replace the container with this image overlay
                        ImageOverlay image = new ImageOverlay(container.id);
                        ImageOverlay childImage = (ImageOverlay) child;
                        image.backgroundColor = childImage.backgroundColor;
                        image.contentDescriptionForAutomation = childImage.contentDescriptionForAutomation;
                        image.horizontalJustification = childImage.horizontalJustification;
                        image.asset = childImage.asset;
                        // the child's bounds are moved by the container's offset
                        image.bounds = childImage.bounds;
                        image.bounds.offset(container.bounds.left, container.bounds.top);
                        image.thumbnail = childImage.thumbnail;
                        image.scalingBehavior = childImage.scalingBehavior;
                        image.verticalJustification = childImage.verticalJustification;
                        return image;
                    }
                }
                else if (children.isEmpty())
                {
                    // The result is still a ContainerOverlay, because there is nothing to convert.
                    return container;
                }
            }

            // otherwise we create a scrollable frame overlay; non-scrolling frames
            // nested in a state may be optimized away later
            ScrollableFrameOverlay sfo = new ScrollableFrameOverlay(container.id);
            sfo.allowHorizontalScroll = horizontalScrolling;
            sfo.allowVerticalScroll = verticalScrolling;
            sfo.bindings.addAll(container.bindings);
            sfo.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
            // Children are not offset here. They stay relative to the frame, which is the origin
            // that the scrollable-bounds and chunk-grid calculations assume.
            sfo.bounds = container.bounds;
            sfo.showScrollIndicators = container.showScrollIndicators;
            sfo.children.addAll(children);
            overlay = sfo;
        }
        return overlay;
    }

    /**
     * Button ids take the form containerId_Button_N_suffix. For example, "ss1_Button_1_nextSlide"
     * is a next button, and "ss1_Button_2_S3" is a button targeting the state synthesized for its
     * asset. targetId must be non-null. If it is neither keyword nor a state asset, stateId stays
     * null and that null goes into the id and the bindings.
     */
    private void createSlideshowButtons(SlideshowOverlay slideshow, Map<String, String> assetToStateMap, String containerId,
        int stateTransitionDuration, List<Overlay> results) throws ArticleReaderException
    {
        int buttonIndex = 1;
        StringBuilder overlayId = new StringBuilder();
        for (SlideshowOverlay.Button ssoButton : slideshow.layout.buttons)
        {
            boolean isPrevious = false;
            String targetId = ssoButton.targetId;
            boolean isNext = false;
            String stateId = null;

            // The builder is shared across iterations, so it is cleared before each id is built.
            overlayId.setLength(0);
            overlayId.append(containerId).append("_Button_").append(buttonIndex++).append("_");

            if (targetId.equals("nextSlide"))
            {
                isNext = true;
                overlayId.append(targetId);
            }
            else if (targetId.equals("previousSlide"))
            {
                isPrevious = true;
                overlayId.append(targetId);
            }
            else
            {
                stateId = assetToStateMap.get(targetId);
                overlayId.append(stateId);
            }

            ButtonOverlay buttonOverlay = new ButtonOverlay(overlayId.toString());

            buttonOverlay.bounds = boundsInStackCoords(slideshow.bounds, ssoButton.bounds);

            if (slideshow.assets == null)
            {
                // unexpected
                throw new ArticleReaderException("Unexpected null assets list for slideshow");
            }

            if ((ssoButton.defaultId != null) && (ssoButton.defaultId.isEmpty() == false))
            {
                Asset stateAsset = slideshow.assets.get(ssoButton.defaultId);
                if (stateAsset == null)
                {
                    throw new ArticleReaderException("Failed to resolve asset for slideshow button");
                }
                buttonOverlay.normalAsset = stateAsset;
            }

            if ((ssoButton.selectedId != null) && (ssoButton.selectedId.isEmpty() == false))
            {
                Asset stateAsset = slideshow.assets.get(ssoButton.selectedId);
                if (stateAsset == null)
                {
                    throw new ArticleReaderException("Failed to resolve asset for slideshow button");
                }
                buttonOverlay.downAsset = stateAsset;
            }

            // A direct-state button carries two bindings. The match binding marks the button
            // selected while the container's state equals stateId, and the click binding switches
            // the container to that state.
            if (isNext == false && isPrevious == false)
            {
                MatchOverlayBinding match = new MatchOverlayBinding();
                match.target = containerId;
                match.attributeToMatch = "state";
                match.valueToMatch = stateId;
                match.attributeToSet = "selected";
                match.valueToSetIfMatch = "true";
                match.valueToSetIfNoMatch = "false";
                buttonOverlay.bindings.add(match);

                OnEventOverlayBinding onEvent = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
                changeState.target = containerId;
                changeState.state = stateId;
                onEvent.action = changeState;
                buttonOverlay.bindings.add(onEvent);

                buttonOverlay.stateTransitionDuration = stateTransitionDuration;
            }
            else
            {
                OnEventOverlayBinding onEvent = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                // Reverse image order swaps the meaning of the buttons. For example, with
                // reverseImageOrder set, nextSlide steps backward.
                boolean isForwardDirection = isNext;
                if (slideshow.reverseImageOrder == true)
                {
                    isForwardDirection = !isNext;
                }
                NextStateOverlayAction changeState = new NextStateOverlayAction(isForwardDirection);
                changeState.target = containerId;
                changeState.stopAtEnd = ssoButton.stopEnabled;
                onEvent.action = changeState;
                buttonOverlay.bindings.add(onEvent);

                buttonOverlay.stateTransitionDuration = 0;
            }

            results.add(buttonOverlay);
        }
    }

    /**
     * Only overlays in the given list are examined; anything nested is handled by the container
     * conversion itself. The containsKey check means an overlay repeated in the list is converted
     * once. A slideshow maps to a list of several overlays, and a container maps to a
     * single-element list.
     */
    private void convertObsoleteOverlaysInList(ContainerOverlay parent, List<Overlay> overlays,
        Map<Overlay, List<Overlay>> results) throws ArticleReaderException
    {
        for (Overlay o : overlays)
        {
            if ((o instanceof SlideshowOverlay) && (results.containsKey(o) == false))
            {
                List<Overlay> converted = new ArrayList<Overlay>();
                convertSlideshowToMSO((SlideshowOverlay) o, converted);
                results.put(o, converted);
            }
            else if ((o instanceof ContainerOverlay) && (results.containsKey(o) == false))
            {
                List<Overlay> converted = new ArrayList<Overlay>();
                converted.add(convertContainerToMsoOrScrollableFrame((ContainerOverlay) o));
                results.put(o, converted);
            }
        }
    }

    /**
     * Splices replacements in at the first occurrence of original, keeping their order. Example:
     * [A, S, B] with S converted to [M, b1, b2] becomes [A, M, b1, b2, B]. Replacements with null
     * bounds are dropped, so a slideshow without a layout disappears entirely. If original is not
     * in the list, nothing changes.
     */
    private void replaceOverlayWithConvertedEquivalent(List<Overlay> overlays, Overlay original, List<Overlay> updated)
    {
        int index = overlays.indexOf(original);
        if (index >= 0)
        {
            overlays.remove(index);
            if (updated.isEmpty() == false)
            {
                int insertedIndex = 0;
                for (Overlay newOverlay : updated)
                {
                    if (newOverlay.bounds != null)
                    {
                        overlays.add(index + insertedIndex++, newOverlay);
                    }
                }
            }
        }
    }

    /**
     * Works in two phases. First every convertible overlay is mapped to its replacements, then
     * each one is spliced in. Because each splice looks up its own original by identity, the map's
     * iteration order does not affect the final positions. Optimization only runs when at least
     * one overlay was converted.
     */
    private void convertObsoleteOverlaysInArticle(ArticleDescriptor ad) throws ArticleReaderException
    {
        Map<Overlay, List<Overlay>> converted = new HashMap<Overlay, List<Overlay>>();
        if (ad.overlays != null)
        {
            convertObsoleteOverlaysInList(null, ad.overlays, converted);
        }

        if (converted.isEmpty() != true)
        {
            for (Map.Entry<Overlay, List<Overlay>> e : converted.entrySet())
            {
                Overlay originalOverlay = e.getKey();
                List<Overlay> convertedOverlays = e.getValue();
                if (ad.overlays != null)
                {
                    replaceOverlayWithConvertedEquivalent(ad.overlays, originalOverlay, convertedOverlays);
                }
            }
            if (ad.overlays != null)
            {
                optimizeOverlays(null, ad.overlays);
            }
        }
    }

    /**
     * Nested frames are optimized first, with no containing state, so they are never collapsed. A
     * non-scrolling, non-empty frame inside a state hands its children to that state's list in its
     * place. Scrollable bounds and the chunk grid are computed either way.
     */
    private void optimizeScrollableFrameOverlay(MultiStateOverlay.State containingState, ScrollableFrameOverlay sfo)
    {
        // a frame inside a state that doesn't scroll hands its children to that state
        optimizeOverlays(null, sfo.children);

        if (containingState != null && sfo.allowHorizontalScroll == false && sfo.allowVerticalScroll == false
            && sfo.children.isEmpty() == false)
        {
            // all we need to do is migrate our children to the state
            replaceOverlayWithConvertedEquivalent(containingState.children, sfo, sfo.children);
        }

        sfo.scrollableBounds = getScrollableFrameScrollableBounds(sfo, sfo.bounds, sfo.children);
        sfo.overlayChunkGrid = getScrollableFrameChunkGrid(sfo, sfo.bounds, sfo.scrollableBounds, sfo.children);
    }

    /**
     * Starts from the frame's own size at the origin and grows only along the axes that scroll, to
     * cover every child. Example: a 300x200 horizontal frame with children (0,0,250,200) and
     * (250,0,900,200) gives (0,0,900,200). Children's bounds must be non-null on a scrolling axis.
     */
    private Rect getScrollableFrameScrollableBounds(ScrollableFrameOverlay sfo, Rect srcBounds, List<Overlay> children)
    {
        Rect scrollableBounds;
        if (srcBounds == null)
        {
            scrollableBounds = null;
        }
        else
        {
            int left = 0;
            int right = srcBounds.width();
            if (sfo.allowHorizontalScroll)
            {
                for (Overlay child : children)
                {
                    if (child.bounds.right > right)
                    {
                        right = child.bounds.right;
                    }
                    if (child.bounds.left < left)
                    {
                        left = child.bounds.left;
                    }
                }
            }
            int top = 0;
            int bottom = srcBounds.height();
            if (sfo.allowVerticalScroll)
            {
                for (Overlay child : children)
                {
                    if (child.bounds.bottom > bottom)
                    {
                        bottom = child.bounds.bottom;
                    }
                    if (child.bounds.top < top)
                    {
                        top = child.bounds.top;
                    }
                }
            }
            scrollableBounds = new Rect(left, top, right, bottom);
        }
        return scrollableBounds;
    }

    /**
     * Splits the scrollable area into cells the size of the frame, indexed [col][row]. Example:
     * scrollable (0,0,900,200) in a 300x200 frame gives ceil(900/300) = 3 columns and 1 row, and
     * column 1 covers (300,0,600,200). scrollableBounds is non-null whenever srcBounds is, because
     * the previous method derives it from srcBounds.
     */
    private Overlay[][][] getScrollableFrameChunkGrid(ScrollableFrameOverlay sfo, Rect srcBounds, Rect scrollableBounds, List<Overlay> children)
    {
        Overlay[][][] chunkGrid;
        if (srcBounds == null || children == null)
        {
            chunkGrid = null;
        }
        else
        {
            int chunkWidth = srcBounds.width();
            int chunkHeight = srcBounds.height();

            int numChunkCols = (int) Math.ceil((double) scrollableBounds.width() / (double) chunkWidth);
            int numChunkRows = (int) Math.ceil((double) scrollableBounds.height() / (double) chunkHeight);

            chunkGrid = new Overlay[numChunkCols][][];
            for (int col = 0; col < chunkGrid.length; col++)
            {
                Overlay[][] rowOverlays = new Overlay[numChunkRows][];
                chunkGrid[col] = rowOverlays;
                for (int row = 0; row < rowOverlays.length; row++)
                {
                    // Create a frame for each chunk in the grid, then search
                    // through all children to see if they should be included
                    // in the particular grid chunk. An overlay is included if
                    // it intersects the chunk frame or lies within it.
                    int chunkFrameLeft = (col * chunkWidth) + scrollableBounds.left;
                    int chunkFrameRight = chunkFrameLeft + chunkWidth;
                    int chunkFrameTop = (row * chunkHeight) + scrollableBounds.top;
                    int chunkFrameBottom = chunkFrameTop + chunkHeight;
                    Rect chunkFrame = new Rect(chunkFrameLeft, chunkFrameTop, chunkFrameRight, chunkFrameBottom);

                    ArrayList<Overlay> overlays = new ArrayList<Overlay>();
                    for (int i = 0; i < children.size(); i++)
                    {
                        Overlay child = children.get(i);
                        // A child is placed in every cell it overlaps, so a wide child shows up in
                        // several columns.
                        if (Rect.intersects(chunkFrame, child.bounds) || chunkFrame.contains(child.bounds))
                        {
                            overlays.add(child);
                        }
                    }
                    rowOverlays[row] = overlays.toArray(new Overlay[overlays.size()]);
                }
            }
        }

        return chunkGrid;
    }

    /**
     * Walks a snapshot of the list because optimizing a frame can splice its children into this
     * same list, and changing a list while a for-each loop walks it would fail. Called at top
     * level with no containing state, so top-level frames only get their grids computed. The
     * state-based collapse happens one level down, inside multistate states.
     */
    private void optimizeOverlays(MultiStateOverlay.State containingState, List<Overlay> overlays)
    {
        int listSize = overlays.size();
        Overlay[] tempArray = new Overlay[listSize];
        System.arraycopy(overlays.toArray(), 0, tempArray, 0, listSize);
        for (Overlay overlay : tempArray)
        {
            if (overlay instanceof ScrollableFrameOverlay)
            {
                optimizeScrollableFrameOverlay(containingState, (ScrollableFrameOverlay) overlay);
            }
            else if (overlay instanceof MultiStateOverlay)
            {
                MultiStateOverlay mso = (MultiStateOverlay) overlay;
                for (Map.Entry<String, MultiStateOverlay.State> state : mso.states.entrySet())
                {
                    MultiStateOverlay.State msoState = state.getValue();
                    optimizeOverlays(msoState, msoState.children);
                }
            }
        }
    }

    /**
     * Returns the descriptor unchanged, as the last step of readArticleFolioXml.
     */
    private ArticleDescriptor postProcessArticle(ArticleDescriptor result)
    {
        return result;
    }

}
