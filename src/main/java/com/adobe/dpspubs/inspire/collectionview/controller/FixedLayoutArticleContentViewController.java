/*
 * Shows one fixed-layout article, made of tiles, inside a two-dimensional scroll view and keeps
 * that view, the stored scroll position and the memory manager in step. setMaxDimensions sizes and
 * scales the scroll area. onScrollChanged writes each scroll as an ArticleScrollPosition on the
 * collection element. The change handler reads that position back to scroll the view when another
 * caller moved it, and to send screen-enter and screen-exit calls to tiles entering or leaving the
 * visible range. The memory manager sets a window size, asks for memory estimates and assigns
 * lifecycle states per window location, and these create, notify or unload each tile's asset view
 * and overlay views. New views carry a visibility blocker from this controller until a per-tile
 * ready handler reports all of that tile's content ready.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.LayoutType;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.content.ContentFactory;
import com.adobe.dpspubs.inspire.content.ContentReadyHandler;
import com.adobe.dpspubs.inspire.content.CrossfadeView;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.content.MemoryManager;
import com.adobe.dpspubs.inspire.content.OnImmediateScreenChangeListener;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.content.ScrollView2D.Direction;
import com.adobe.dpspubs.inspire.content.ScrollView2D.OverscrollType;
import com.adobe.dpspubs.inspire.content.ScrollView2D.SnappingType;
import com.adobe.dpspubs.inspire.content.ScrollView2D.ViewportRegion;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle.LifecycleState;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle.ReadyState;
import com.adobe.dpspubs.inspire.content.overlays.IOverlayDataStore;
import com.adobe.dpspubs.inspire.content.overlays.IOverlayView;
import com.adobe.dpspubs.inspire.content.overlays.OverlayFactory;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ArticleScrollPosition;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Listens to its own scroll view's scroll events and serves as the data store passed to every
 * overlay it creates.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController implements
        ScrollView2D.ScrollListener, IOverlayDataStore {

    /**
     * Preference read once in the constructor. When true, the article scales to the screen width
     * alone and paged articles lose tile snapping.
     */
    private static final String PREFERENCE_ENABLE_FILL_SCREEN = "EnableArticleFillScreen";

    /**
     * Joins the article title and the page label in each tile's accessibility description, giving
     * "<title>, <page label> <n>".
     */
    private static final String ACCESSIBILITY_SEPARATOR = ", ";

    private final DynamicContentContext _contentContext;
    private final Article _article;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;


    /**
     * Load state per tile, indexed by tile.index. The array is sized to the tile count, so tile
     * indexes must run from 0 to count-1.
     */
    private final FixedLayoutTileHelper[] _tileStatus;

    private ScrollView2D _scrollView = null;

    /**
     * The presence of a key, not its value, marks a tile's asset as loaded. A tile whose factory
     * call returned null is still stored with a null value.
     */
    private final Map<Tile, CrossfadeView> _assetViews = new HashMap<>();
    /**
     * Overlay views with the number of tiles currently placing them. An overlay listed on several
     * tiles is built once and removed only when the last of those tiles releases it.
     */
    private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<>();

    /**
     * One ready handler per tile, from its first lifecycle state until it exits far.
     */
    private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<>();
    /**
     * Tiles whose content has been reported ready and whose visibility blockers were removed by
     * showContent.
     */
    private final Set<Tile> _visibleTiles = new HashSet<>();

    /**
     * Tile indexes that were visible at the last immediate-visibility update. Indexes that drop
     * out of this set get a screen-exit call.
     */
    private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();
    private boolean _articleIsSmoothscrolling;
    private boolean _articleIsHorizontal;

    /**
     * Starts at MAX_VALUE, so a first value of 0 counts as a change into focus.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;

    /**
     * Set by updateWindowSize. getTileIndex and setContentLifecycle read its center location, so
     * the memory manager must call updateWindowSize before assigning lifecycles.
     */
    private WindowSize _windowSize = null;
    /**
     * Inclusive first and last tile index kept by the memory window, filled in by
     * updateWindowSize; -1 before the first update.
     */
    private final int[] _windowTileRange = new int[] {-1, -1};

    private final boolean _fillScreen;

    /**
     * Values that overlays store through IOverlayDataStore. They are cleared on every onUnfocus,
     * so overlay state lasts only while the article stays focused.
     */
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<>();

    /**
     * Screen area available to the article and the scale that fits article coordinates into it.
     * Both keep their defaults until setMaxDimensions receives a non-null size.
     */
    private Dimension _maxDimension = Dimension.NULL;
    private float _anchorScale = 1.0f;


    @Inject ViewFactory _viewFactory;
    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject MemoryManager _memoryManager;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject PreferencesService _preferencesService;

    /**
     * Pairs an overlay view with a count of the tiles placing it. A new ref starts at 1 for the
     * tile that created it.
     */
    private static final class OverlayContentRef {
        OverlayContentRef(IOverlayView ref) {
            content = ref;
        }
        public int refCount = 1;
        public final IOverlayView content;
    }

    public FixedLayoutArticleContentViewController(CollectionContext collectionContext,
            DynamicContentContext contentContext, int distanceFromFocusArticle, boolean visibleToUser,
            SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(collectionContext, signalFactory);

        // Checked after the super call, so the super constructor already received the context
        // before this rejects it.
        if (collectionContext == null || contentContext == null)
            throw new IllegalArgumentException("Context must not be null");

        // Must run before the preference read and initContentViews, which both use injected
        // fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        // The dynamic content must be an Article; any other type fails this cast.
        _article = (Article) contentContext.getDynamicContent();

        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;

        // Each tile is stored at its own index, so an index at or beyond the tile count throws
        // here.
        _tileStatus = new FixedLayoutTileHelper[_article.getTiles().size()];
        for (Tile tile : _article.getTiles()) {
            _tileStatus[tile.index] = new FixedLayoutTileHelper(tile);
        }

        _articleIsSmoothscrolling = _article.isSmoothscrolling();
        _articleIsHorizontal = _article.getLayoutPolicy() == LayoutType.HORIZONTAL;

        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;


        // Read once, so a later preference change affects only controllers created afterwards.
        _fillScreen = _preferencesService.getBoolean(PREFERENCE_ENABLE_FILL_SCREEN, false);

        initContentViews();

        // unloadController removes both of these handlers again.
        contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        // Only analytics are sent here. Tile views don't exist yet, and createAndPlaceTileAsset
        // and createAndPlaceOverlay focus them when they are created at distance 0.
        if(_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    //region - Initialization

    private void initContentViews() {
        // The scroll view is this controller's root view. Its dimensions and scale stay unset
        // until setMaxDimensions.
        _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
        _scrollView.addScrollListener(this);

        final Collection collection = _contentContext.getCollectionElement().getCollection();
        if (collection != null) {
            _scrollView.setHorizontalNavigationEnabled(collection.isHorizontalNavigationEnabled());
        }

    }

    /**
     * A collection element with no stored position reads as BEGINNING, so callers never see null.
     */
    private ArticleScrollPosition getScrollPosition(){
        // If the scroll position hasn't been initialized, use the beginning.

        ArticleScrollPosition position = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();

        if(position == null)
            position = ArticleScrollPosition.BEGINNING;
        return position;
    }


    //endregion

    //region - Scrolling

    private final Signal.Handler<List<PropertyChange<com.adobe.dpspubs.inspire.model.joins.CollectionElement>>> _positionChangedHandler
            = new Signal.Handler<List<PropertyChange<com.adobe.dpspubs.inspire.model.joins.CollectionElement>>>() {
        // Handles only "scrollPosition" changes. Null old or new values count as BEGINNING. The
        // view is moved only when another caller changed the position. Enter and exit calls, plus
        // a memory-window invalidation, follow only when the visible window (smooth scrolling) or
        // the focus tile (paged) changed.
        @Override
        public void onDispatch(
                List<PropertyChange<com.adobe.dpspubs.inspire.model.joins.CollectionElement>> data) {
            for (PropertyChange<com.adobe.dpspubs.inspire.model.joins.CollectionElement> change : data) {
                if ("scrollPosition".equals(change.getPropertyName())) {
                    ArticleScrollPosition oldValue = (ArticleScrollPosition) change.getOldValue();
                    ArticleScrollPosition newValue = (ArticleScrollPosition) change.getNewValue();
                    if(newValue == null)
                        newValue = ArticleScrollPosition.BEGINNING;
                    if(oldValue == null)
                        oldValue = ArticleScrollPosition.BEGINNING;
                    if ( newValue.getOptions() != null ) {
                        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Scroll position changed. %s on %s", newValue.getOptions(), _article.getName());
                    }
                    // The change's origin is expected to be a ScrollDescriptor naming the caller
                    // that set the position.
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();

                    // Positions written by this controller's own onScrollChanged already match the
                    // view, so scrolling again would fight the user's drag.
                    if (desc.caller != FixedLayoutArticleContentViewController.this) {

                        // Finishes any running fling or animation first, so it can't carry the
                        // view away from the position jumped to next.
                        _scrollView.finishAnimation();

                        scrollToCurrentPosition();
                    }

                    // After the zoom is reset, the position is read again from the collection
                    // element, and the comparison below uses that value instead of the one in the
                    // change.
                    if ( newValue.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET ) {
                        setContentScaleToDefault();
                        newValue = getScrollPosition();
                    }

                    // Example: a paged article whose focus moves from tile 2 to tile 3 triggers an
                    // update. A smooth-scrolling article whose window stays 2..3 while its pixel
                    // offset changes does not.
                    final boolean smoothScrollIntervalChange = _articleIsSmoothscrolling
                            && !oldValue.equalsIntervalIndexWindow(newValue);
                    final boolean focusChanged = !_articleIsSmoothscrolling
                            && oldValue.getFocusIndex() != newValue.getFocusIndex();
                    if (smoothScrollIntervalChange || focusChanged) {
                        handleImmediateVisibilityChange(oldValue, newValue);
                        // Tells the memory manager that its window locations are stale, so it
                        // reassigns tile lifecycles around the new position.
                        _memoryManager.onLifecycleWindowsInvalidated();
                    }
                }
            }
        }
    };


    /**
     * Recomputes only when a non-null size differs from the stored one. Example: a 1024x768
     * article on a 2048x1200 area gives widths 2.0 and heights 1.5625. Fitting uses the smaller,
     * 1.5625, so the whole page shows. Fill-screen uses 2.0, making the page 1536 tall, more than
     * the 1200 available.
     */
    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        if (maxDimensions != null && (_maxDimension == null || !_maxDimension.equals(maxDimensions))) {
            _maxDimension = maxDimensions;
            final Dimension articleDimensions = _article.getDimensions();
            if (_fillScreen) {
                _anchorScale = (float)_maxDimension.width / articleDimensions.width;
            } else {
                final float widthScale = (float)_maxDimension.width / articleDimensions.width;
                final float heightScale = (float)_maxDimension.height / articleDimensions.height;
                _anchorScale = Math.min(widthScale, heightScale);
            }

            // Scroll dimensions and layout must be set before scrolling, because the scroll offset
            // depends on the new scale.
            setScrollDimensionsAndScrollBehavior(_anchorScale);
            scrollToCurrentPosition();

            // With unchanged values, neither focus transition fires. The forced call only reruns
            // setImmediateVisibility, sending screen-enter or screen-exit again to the visible
            // tiles.
            setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
        }
    };

    @Override
    public void setDistanceFromFocusArticle(int distanceFromFocusArticle,
            boolean visibleToUser) {
        setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser, false);
    }

    /**
     * Unfocus fires when leaving distance 0 or turning invisible. Focus fires when reaching
     * distance 0 or turning visible. Both can fire in one call: going from distance 0 to 1 while
     * visibility goes from false to true runs onUnfocus and then onFocus.
     */
    private void setDistanceFromFocusArticle(int distanceFromFocusArticle,
            boolean visibleToUser, boolean forceUpdate) {
        if (distanceFromFocusArticle != _distanceFromFocusArticle
                || _visibleToUser != visibleToUser || forceUpdate) {
            if ((_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0)
                    || (_visibleToUser && !visibleToUser)) {
                onUnfocus();
            }
            if ((_distanceFromFocusArticle != distanceFromFocusArticle
                    && distanceFromFocusArticle == 0)
                    || (!_visibleToUser && visibleToUser)) {
                onFocus();
                // Forwards focus to every asset and overlay loaded now. Tiles created later are
                // focused at creation, but only while the distance is 0.
                for (FixedLayoutTileHelper tile : _tileStatus) {
                    IContent content = _assetViews.get(tile.tile);
                    if (content != null) {
                        content.getLifecycleDelegate().onFocus();
                    }
                    for (Overlay o : tile.tile.overlays) {
                        OverlayContentRef ref = _overlayViews.get(o);
                        if (ref != null && ref.content != null) {
                            ref.content.getLifecycleDelegate().onFocus();
                        }
                    }
                }

            }
            // Stored only after the transitions, because the conditions above compare the old
            // value with the new one.
            _distanceFromFocusArticle = distanceFromFocusArticle;
        }
        // Runs on every call; setImmediateVisibility itself skips the work when visibility is
        // unchanged and not forced.
        setImmediateVisibility(visibleToUser, forceUpdate);
    }

    @Override
    public void setFragmentAdded(boolean isFragmentAdded) {
        // Reads _isFragmentAdded before super.setFragmentAdded runs, so removing the fragment
        // while focused and visible unfocuses the content first.
        if (_isFragmentAdded != isFragmentAdded && !isFragmentAdded
                && _distanceFromFocusArticle == 0 && _visibleToUser) {
            onUnfocus();
        }

        super.setFragmentAdded(isFragmentAdded);
    }

    /**
     * Analytics only: records a collection open when a parent collection element exists, and
     * always an article view. Called from the constructor, fragment start and focus transitions.
     */
    private void onFocus() {
        final CollectionElement parentCE = _collectionContext.getCollectionElement();
        if (parentCE != null) {
            _collectionEvents.trackOpen(parentCE, _collectionContext);
        }

        _articleEvents.trackView(
                _contentContext.getCollectionElement());
    }

    /**
     * Sends unfocus to each loaded asset and overlay, drops all stored overlay data, and asks the
     * collection element to persist in the background.
     */
    private void onUnfocus() {
        for (FixedLayoutTileHelper tile : _tileStatus) {
            IContent content = _assetViews.get(tile.tile);
            if (content != null) {
                content.getLifecycleDelegate().onUnfocus();
            }

            for (Overlay o : tile.tile.overlays) {
                OverlayContentRef ref = _overlayViews.get(o);
                if (ref != null && ref.content != null) {
                    ref.content.getLifecycleDelegate().onUnfocus();
                }
            }
        }

        _overlayDataStore.clear();
        _contentContext.getCollectionElement().backgroundPersist();
    }

    /**
     * Both sets live for one lifecycle update pass. The first marks overlays already given a
     * lifecycle state, so an overlay shared by several tiles is notified once. The second marks
     * overlays whose memory was already counted.
     */
    private final HashSet<Overlay> _previouslyLoadedOverlays = new HashSet<>();
    private final HashSet<Overlay> _previouslyEstimatedOverlays = new HashSet<>();

    /**
     * Called by the memory manager at the start of each update pass, before any estimates or
     * lifecycle states for that pass.
     */
    @Override
    public void onLifecycleUpdateStarting() {
        // Clear overlays whose lifecycle was already set in the previous update
        _previouslyLoadedOverlays.clear();
        // Clear previously estimated overlays
        _previouslyEstimatedOverlays.clear();
    }

    @Override
    public void updateWindowSize(WindowSize maxSize) {
        // The window gives back its slice around the focus tile and writes the kept range into
        // _windowTileRange. Loaded tiles outside that range are unloaded at once. For example,
        // with 10 tiles and a kept range of 3..5, loaded tiles 0-2 and 6-9 exit far.
        ArticleScrollPosition position = getScrollPosition();
        final int focusIndex = position.getFocusIndex();
        final int firstIndex = 0;
        final int lastIndex = _tileStatus.length - 1;

        if (_articleIsHorizontal) {
            maxSize.unconsumeAroundHorizontalSlice(_windowTileRange, focusIndex, firstIndex, lastIndex);
        } else {
            maxSize.unconsumeAroundVerticalSlice(_windowTileRange, focusIndex, firstIndex, lastIndex);
        }

        _windowSize = maxSize;
        for (FixedLayoutTileHelper tile : _tileStatus) {
            switch (tile.getLoadState()) {
            case TILE_ASSETS_AND_OVERLAYS:
                if ( tile.tile.index < _windowTileRange[0] || tile.tile.index > _windowTileRange[1]) {
                    setTileExitFar(tile);
                }

                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation location) {
        boolean result = false;
        int tileIndex = getTileIndex(location);
        if (tileIndex >= 0 && tileIndex < _tileStatus.length) {
            Tile tile = _tileStatus[tileIndex].tile;
            LifecycleState targetState = location.getLifecycleState();
            createAndPlaceTile(_tileStatus[tileIndex]);

            boolean addedAllMemory = true;
            IContent content = _assetViews.get(tile);
            // If the asset does not fit, it is removed again and false is returned before any
            // overlay is counted.
            if (content != null && !_memoryManager.addContent(content, location, targetState)) {
                _memoryManager.removeContent(content, location, targetState);
                return result;
            }

            List<Overlay> estimatedOverlays = new ArrayList<>();
            // Overlays already counted in this pass are skipped, so one shared by neighboring
            // tiles is counted once.
            for (Overlay overlay : tile.overlays) {
                // Only estimate memory overlay if it hasn't been previously estimated
                if( _previouslyEstimatedOverlays.contains(overlay) )
                    continue;

                estimatedOverlays.add(overlay);

                OverlayContentRef ref = _overlayViews.get(overlay);
                if (ref != null && ref.content != null && !_memoryManager.addContent(ref.content, location, targetState)) {
                    addedAllMemory = false;
                    break;
                }
            }

            // On failure, every overlay counted in this call, including the one that did not fit,
            // is removed from the memory manager again.
            if(!addedAllMemory) {
                for (Overlay estimatedOverlay : estimatedOverlays) {
                    OverlayContentRef ref = _overlayViews.get(estimatedOverlay);
                    if (ref != null && ref.content != null ) {
                        _memoryManager.removeContent(ref.content, location, targetState);
                    }
                }
                return result;
            } else {
                // Add these overlays to the previously estimated set.
                for (Overlay estimatedOverlay : estimatedOverlays) {
                    // Recorded only on success, so after a failed attempt a later location in the
                    // same pass can count those overlays again.
                    _previouslyEstimatedOverlays.add(estimatedOverlay);
                }
            }
        }
        return true;
    }

    @Override
    public void setContentLifecycle(WindowLocation windowLocation, LifecycleState state) {

        // Maps the window location to a tile and applies the state. In a focused smooth-scrolling
        // article, every tile inside the visible range is raised to IN_VIEW. The IN_VIEW location
        // always gets IN_VIEW, whatever state was passed.
        ArticleScrollPosition position = getScrollPosition();
        final int focusIndex = position.getFocusIndex();
        final int tileIndex = getTileIndex(windowLocation);
        final WindowLocation centerLocation = _windowSize.getCenterLocation();
        // getTileIndex returns -1 for locations that don't apply to this article's orientation.
        if (tileIndex == -1) {
            // Tile index could not be determined for this location.
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE,
                    "Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
                    focusIndex, windowLocation, state, centerLocation);
        } else if (tileIndex >= 0 && tileIndex < _tileStatus.length) {

            final boolean withinArticle = tileIndex >= position.getFirstIndex()
                    && tileIndex <= position.getLastIndex();
            if (_articleIsSmoothscrolling && _distanceFromFocusArticle == 0 && withinArticle) {
                DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE,
                        "Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling",
                        tileIndex);
                state = LifecycleState.IN_VIEW;
            } else if (windowLocation == WindowLocation.IN_VIEW) {
                state = LifecycleState.IN_VIEW;
            }
            setTileLifecycleState(_tileStatus[tileIndex], state, windowLocation);
        } else {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE,
                    "Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
                    tileIndex, focusIndex, windowLocation, state, centerLocation);
        }
    }

    /**
     * Maps a window location to a tile index relative to the focus tile. On the article's own
     * axis, the index is the focus plus the location's distance minus the center's distance. For
     * example, distance 2 against center 0 with focus 4 gives tile 6. Off-axis locations give -1,
     * except that a vertical article maps the center location to the focus tile. The result can
     * fall outside the tile array; callers check the range.
     */
    private int getTileIndex(WindowLocation windowLocation) {

        ArticleScrollPosition position = getScrollPosition();
        final int focusIndex = position.getFocusIndex();
        int tileIndex = -1;
        final WindowLocation centerLocation = _windowSize.getCenterLocation();
        switch (windowLocation) {
        case IN_VIEW:
            tileIndex = focusIndex;
            break;
        case NEAR_RIGHT:
        case NEAR_LEFT:
        case FAR_RIGHT:
        case FAR_LEFT:
            if (_articleIsHorizontal) {
                final int distanceAway = windowLocation.getDistanceFromInView()
                        - centerLocation.getDistanceFromInView();
                tileIndex = focusIndex + distanceAway;
            } else if (_windowSize.getCenterLocation() == windowLocation) {
                tileIndex = focusIndex;
            }
            break;
        case NEAR_DOWN:
        case NEAR_UP:
        case FAR_DOWN:
        case FAR_UP:
            if (!_articleIsHorizontal) {
                final int distanceAway = windowLocation.getDistanceFromInView()
                        - centerLocation.getDistanceFromInView();
                tileIndex = focusIndex + distanceAway;
            }
            break;
        default:
            throw new IllegalArgumentException("Unhandled window location " + windowLocation);
        }
        return tileIndex;
    }

    /**
     * Views are created before the NEAR, FAR or IN_VIEW call so the lifecycle call has content to
     * reach. OUTSIDE and EXIT_FAR unload the tile instead.
     */
    private void setTileLifecycleState(FixedLayoutTileHelper status, LifecycleState state,
            WindowLocation windowLocation) {
        switch (state) {
        case IN_VIEW:
            createAndPlaceTile(status);
            setTileInView(status);
            break;
        case NEAR:
            createAndPlaceTile(status);
            setTileNear(status, windowLocation);
            break;
        case FAR:
            createAndPlaceTile(status);
            setTileFar(status, windowLocation);
            break;
        case OUTSIDE:
        case EXIT_FAR:
            setTileExitFar(status);
            break;
        default:
            break;
        }
    }

    @Override
    public void setImmediateVisibility(boolean visible) {
        setImmediateVisibility(visible, false);
    }

    /**
     * When becoming visible, each tile in the visible range is loaded if needed and gets
     * screen-enter. When becoming hidden, each loaded tile in the range gets screen-exit. The
     * range is cut off at the tile count.
     */
    private void setImmediateVisibility(boolean visible, boolean force) {
        if (_visibleToUser != visible || force) {
            _visibleToUser = visible;

            ArticleScrollPosition position = getScrollPosition();
            final int firstVisibleIndex = position.getFirstIndex();
            final int lastVisibleIndex = position.getLastIndex();
            if (_visibleToUser) {
                for (int i = firstVisibleIndex; i <= lastVisibleIndex && i < _tileStatus.length; ++i) {
                    Tile tile = _tileStatus[i].tile;
                    if (_tileStatus[i].getLoadState()
                            != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                        createAndPlaceTile(_tileStatus[i]);
                    }
                    tileImmediateScreenEnter(tile);
                }
            } else {
                for (int i = firstVisibleIndex; i <= lastVisibleIndex && i < _tileStatus.length; ++i) {
                    Tile tile = _tileStatus[i].tile;
                    if (_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                        tileImmediateScreenExit(tile);
                    }
                }
            }
        }
    }

    @Override
    public void unloadController() {
        // Order matters: persist, unsubscribe, disable the window's locations, and drop focus and
        // visibility while the views still exist, so they get their unfocus and exit calls before
        // being unloaded.
        _contentContext.getCollectionElement().backgroundPersist();

        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);

        if (_windowSize != null) {
            _windowSize.setLocationsToDisabled();
        }

        // MAX_VALUE with false triggers onUnfocus if the article was focused or visible, and a
        // screen-exit for visible tiles.
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
        unloadAndRemoveAllTiles();

        setContentScaleToDefault();
    }

    @Override
    public void setContentScaleToDefault() {
        // Does nothing before initContentViews has created the scroll view.
        if(_scrollView != null) {
            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "setContentScaleToDefault on %s",
                    _article.getName());
            _scrollView.setScaleToDefault();
        }
    }

    //endregion

    //region - View Loading

    private void setScrollDimensionsAndScrollBehavior(float scale) {
        // Sizes the scrollable area in unscaled article coordinates, with one chunk per page. A
        // horizontal article is tile-count pages wide and one page tall. A vertical paged article
        // is tile-count pages tall. A vertical smooth-scrolling article is as tall as the last
        // tile's bottom edge. For example, with a 768-tall page and a last bottom of 2000, the
        // vertical chunk count is 2000/768, about 2.6.
        final Dimension articleSize = _article.getDimensions();

        final List<Tile> tiles = _article.getTiles();

        final float horizontalChunkCount;
        final float verticalChunkCount;
        final int maxVerticalChunkCount;
        final int maxHorizontalChunkCount;
        final int totalWidth;
        final int totalHeight;
        if (_articleIsHorizontal) {
            totalWidth = tiles.size() * articleSize.width;
            totalHeight = articleSize.height;
            maxVerticalChunkCount = 1;
            maxHorizontalChunkCount = _tileStatus.length;
        } else {
            totalWidth = articleSize.width;
            if (_articleIsSmoothscrolling) {
                if (tiles.isEmpty()) {
                    totalHeight = 0;
                } else {
                    // Treats the last tile in the list as the one with the lowest bottom edge.
                    totalHeight = tiles.get(tiles.size() - 1).bounds.bottom;
                }
            } else {
                // This should be independent of scale
                totalHeight = tiles.size() * articleSize.height;
            }
            maxVerticalChunkCount = _tileStatus.length;
            maxHorizontalChunkCount = 1;

            // Disable vertical overscroll
            _scrollView.setVerticalOverscrollType(OverscrollType.NONE);
        }

        // The counts are capped at the tile count. For horizontal articles the width ratio equals
        // the tile count exactly.
        horizontalChunkCount = Math.min((float) totalWidth / articleSize.width,
                maxHorizontalChunkCount);
        verticalChunkCount = Math.min((float) totalHeight / articleSize.height,
                maxVerticalChunkCount);

        // Smooth scrolling and fill-screen articles scroll freely. Paged, fitted articles snap on
        // their own axis only.
        SnappingType snappingType = SnappingType.NONE;

        // Snap to tiles only for paged articles that don't fill the screen.
        if (!_articleIsSmoothscrolling && !_fillScreen) {
            if (_articleIsHorizontal) {
                snappingType = SnappingType.HORIZONTAL_ONLY;
            } else {
                snappingType = SnappingType.VERTICAL_ONLY;
            }
        }

        _scrollView.setDimensionsOfScrollableContent(snappingType,
                                                    articleSize.width, horizontalChunkCount,
                                                    articleSize.height, verticalChunkCount, true);

        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // The view's frame is one page at the anchor scale, centered. For example, 1024x768 at
        // 1.5625 becomes 1600x1200.
        int scaledWidth = Math.round(articleSize.width * scale);
        int scaledHeight = Math.round(articleSize.height * scale);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                scaledWidth, scaledHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(params);
        // scale with both dimensions because we know our aspect ratio is preserved
        _scrollView.setScalingFactor(scale, scale,
                new Rect(0, 0, _maxDimension.width, _maxDimension.height), true);
    }


    /**
     * The pixel offset for the stored position comes from ArticleViewUtils and is applied on the
     * article's own axis only, with the other axis at 0.
     */
    private void scrollToCurrentPosition() {

        final int positionOffset = _articleViewUtils.calculateArticleOffset(
                _contentContext.getCollectionElement(), _article, 0);
        final int x = (_articleIsHorizontal) ? positionOffset : 0;
        final int y = (_articleIsHorizontal) ? 0 : positionOffset;
        _scrollView.scrollToScaledPosition(x, y, false, true);
    }


    @Override
    public void onScrollChanged(View scrolledView, int l, int t, int oldl, int oldt) {
        // Turns the new scroll into an ArticleScrollPosition: the offset on the article's axis,
        // the chunks at both viewport edges, and a focus tile. The focus moves only when the
        // viewport has left the old focus on one side. With old focus 3, a viewport of 4..5 gives
        // 4, 1..2 gives 2, 3..4 keeps 3, and 2..4 keeps 3.
        final int newWorkingCoordinate;
        final int firstIndex;
        final int lastIndex;
        if (_articleIsHorizontal) {
            newWorkingCoordinate = l;
            firstIndex = ((ScrollView2D) scrolledView)
                    .getChunkIndex(ViewportRegion.LEFT);
            lastIndex = ((ScrollView2D) scrolledView)
                    .getChunkIndex(ViewportRegion.RIGHT);
        } else {
            newWorkingCoordinate = t;
            firstIndex = ((ScrollView2D) scrolledView)
                    .getChunkIndex(ViewportRegion.TOP);
            lastIndex = ((ScrollView2D) scrolledView)
                    .getChunkIndex(ViewportRegion.BOTTOM);
        }

        ArticleScrollPosition position = getScrollPosition();

        final int oldFocusIndex = position.getFocusIndex();
        final int focusIndex;
        if (firstIndex >= oldFocusIndex && lastIndex > oldFocusIndex) {
            focusIndex = firstIndex;
        } else if (firstIndex < oldFocusIndex && lastIndex <= oldFocusIndex) {
            focusIndex = lastIndex;
        } else {
            focusIndex = oldFocusIndex;
        }

        final ArticleScrollPosition scrollPosition = new ArticleScrollPosition(
                newWorkingCoordinate, firstIndex, lastIndex, focusIndex);

        // Tagged with this controller as caller, so the change handler does not scroll the view
        // back to this same position.
        _contentContext.getCollectionElement()
                .setScrollPosition(scrollPosition,
                        new NavigationController.ScrollDescriptor(this, false), false);
    }

    @Override
    public void onScrollEnd(Direction horizontalDirection, Direction verticalDirection) {
        // Only vertical scrolls are tracked, even in horizontal articles.
        if (verticalDirection == Direction.UP || verticalDirection == Direction.DOWN) {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }

    /**
     * Sends the focus analytics again each time the fragment starts while this article is focused.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if(_distanceFromFocusArticle == 0) {
                onFocus();
            }
        }
    };

    private void handleImmediateVisibilityChange(ArticleScrollPosition previous, ArticleScrollPosition current) {
        // Enter calls go to indexes outside the previous position's range. Exit calls go to
        // indexes in the remembered visible set that are no longer visible. Example: previous 2..3
        // with remembered {2,3} and current 3..4 gives an enter for 4 and an exit for 2.
        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "handleImmediateVisibilityChange on %s", _article.getName());

        // Any negative index skips the whole update and leaves the remembered set unchanged.
        if ( previous.getFirstIndex() < 0 || previous.getLastIndex() < 0 || current.getFirstIndex() < 0 || current.getLastIndex() < 0 )
            return;

        // A copy is taken because the remembered set is rebuilt during the loop while the copy
        // collects the indexes that left.
        final Set<Integer> lastWindowSet = (Set<Integer>) _lastVisibleWindowSet.clone();
        final Range<Integer> previousWindowRange = Range.closed(previous.getFirstIndex(), previous.getLastIndex());
        _lastVisibleWindowSet.clear();

        for (int i = current.getFirstIndex(); i <= current.getLastIndex(); ++i) {
            lastWindowSet.remove(i);
            _lastVisibleWindowSet.add(i);

            // Only tiles that were not in the previous visible range get a screen-enter event.
            if (!previousWindowRange.contains(i) &&
                        i < _tileStatus.length) {

                Tile tile = _tileStatus[i].tile;
                // An entering tile may have been unloaded by the memory window, so it is rebuilt
                // before it gets screen-enter.
                if (_tileStatus[i].getLoadState()
                        != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                    createAndPlaceTile(_tileStatus[i]);
                }
                tileImmediateScreenEnter(tile);
            }
        }
        for (Integer i : lastWindowSet) {
            if (i < _tileStatus.length) {
                Tile tile = _tileStatus[i].tile;
                // Tiles that are not loaded have no views to notify.
                if (_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                    tileImmediateScreenExit(tile);
                }
            }
        }
    }

    //endregion
    //region - Create and Remove Items

    private void createAndPlaceTileOverlays(Tile tile) {
        // Places overlays last to first, each one at the index returned for the one after it, so
        // they stack in list order with the first lowest. For example, with 3 existing children
        // and overlays A and B, B goes to index 3, then A is inserted at 3 and B moves to 4. A
        // shared overlay that already exists sets the index from its current position. A failed
        // overlay (-1) leaves the index unchanged.
        int zLevel = -1;
        for (int i = tile.overlays.size() - 1; i >= 0; --i) {
            final Overlay overlay = tile.overlays.get(i);

            final int nextZLevel = createAndPlaceOverlay(overlay, zLevel);
            if (nextZLevel != -1) {
                zLevel = nextZLevel;
            }
        }
    }

    private void createAndPlaceTile(FixedLayoutTileHelper status) {
        // Acts only on tiles in the NONE state, so repeated calls for a loaded tile do nothing.
        switch (status.getLoadState()) {
        case NONE:
            // The asset is inserted at child index 0, beneath every existing child, so all
            // overlays stay above tile assets.
            createAndPlaceTileAsset(_article, status, true);
            createAndPlaceTileOverlays(status.tile);
            status.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
            break;
        default:
            break;
        }
    }

    private void setTileInView(FixedLayoutTileHelper status) {

        // The asset gets onInView on every call. Each overlay gets it unless it was already
        // handled this pass and is already IN_VIEW. The tile's ready handler is registered last.
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) InView: %s",
                _article.getId(), status.tile.index, status.tile.content.uri);

        IContent tileContent = _assetViews.get(status.tile);
        if (tileContent != null) {
            tileContent.getLifecycleDelegate().onInView();
        }

        for (Overlay o : status.tile.overlays) {
            OverlayContentRef ref = _overlayViews.get(o);

            // An overlay already handled as NEAR or FAR earlier in this pass still gets onInView,
            // so IN_VIEW overrides lower states for shared overlays.
            if (_previouslyLoadedOverlays.contains(o) && ref != null && ref.content != null &&
                    ref.content.getLifecycleDelegate().getLifecycleState() == LifecycleState.IN_VIEW) {
                continue;
            }

            if (ref != null && ref.content != null) {
                ref.content.getLifecycleDelegate().onInView();
            }


            _previouslyLoadedOverlays.add(o);
        }

        registerReadyListeners(status.tile);
    }

    private void setTileNear(FixedLayoutTileHelper status, WindowLocation windowLocation) {

        // An overlay already handled this pass keeps the state from the first tile that reached
        // it. Unlike setTileInView, this dereferences ref.content without a null check.
        final int subPriority = windowLocation.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)",
                _article.getId(), status.tile.index, windowLocation, status.tile.content.uri, subPriority);

        IContent tileContent = _assetViews.get(status.tile);
        if (tileContent != null) {
            tileContent.getLifecycleDelegate().onNear(subPriority, windowLocation);
        }

        for (Overlay o : status.tile.overlays) {
            if (_previouslyLoadedOverlays.contains(o)) {
                continue;
            }

            OverlayContentRef ref = _overlayViews.get(o);
            if (ref != null) {
                ref.content.getLifecycleDelegate().onNear(subPriority, windowLocation);
            }
            _previouslyLoadedOverlays.add(o);
        }
        registerReadyListeners(status.tile);
    }

    private void setTileFar(FixedLayoutTileHelper status, WindowLocation location) {
        // Works like setTileNear, with onFar instead of onNear.
        final int subPriority = location.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)",
                _article.getId(), status.tile.index, location, status.tile.content.uri, subPriority);
        IContent tileContent = _assetViews.get(status.tile);
        if (tileContent != null) {
            tileContent.getLifecycleDelegate().onFar(subPriority, location);
        }

        for (Overlay o : status.tile.overlays) {
            if (_previouslyLoadedOverlays.contains(o)) {
                continue;
            }

            OverlayContentRef ref = _overlayViews.get(o);
            if (ref != null) {
                ref.content.getLifecycleDelegate().onFar(subPriority, location);
            }
            _previouslyLoadedOverlays.add(o);
        }

        registerReadyListeners(status.tile);
    }

    private void setTileExitFar(FixedLayoutTileHelper status) {
        // Acts only while the asset key is present, which includes a null asset. It disables the
        // ready handler, removes the asset, releases each overlay's reference and resets the state
        // to NONE so the tile can be rebuilt later.
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ExitFar: %s",
                _article.getId(), status.tile.index, status.tile.content.uri);

        if (_assetViews.containsKey(status.tile)) {
            unregisterReadyListeners(status.tile);
            removeAndUnloadTileAsset(status.tile);

            for (Overlay o : status.tile.overlays) {
                removeAndUnloadOverlay(o);
            }
            status.setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
        }
    }

    private void tileImmediateScreenEnter(Tile tile) {
        // Only content that implements OnImmediateScreenChangeListener is notified; other assets
        // and overlays are skipped.
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateEnter: %s",
                _article.getName(), tile.index, tile.content.uri);

        IContent tileContent = _assetViews.get(tile);
        if (tileContent != null && tileContent instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener) tileContent).onImmediateScreenEnter();
        }

        for (Overlay o : tile.overlays) {
            OverlayContentRef ref = _overlayViews.get(o);
            if (ref != null && ref.content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) ref.content).onImmediateScreenEnter();
            }
        }
    }

    private void tileImmediateScreenExit(Tile tile) {
        // The exit counterpart of tileImmediateScreenEnter, with the same listener check.
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateExit: %s",
                _article.getName(), tile.index, tile.content.uri);

        IContent tileContent = _assetViews.get(tile);
        if (tileContent != null && tileContent instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener) tileContent).onImmediateScreenExit();
        }

        for (Overlay o : tile.overlays) {
            OverlayContentRef ref = _overlayViews.get(o);
            if (ref != null && ref.content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) ref.content).onImmediateScreenExit();
            }
        }
    }

    /**
     * Unloads every loaded tile, then checks that all maps and sets are empty. Any leftovers are
     * logged as an error and cleared by force, and their ready handlers are disabled first.
     */
    void unloadAndRemoveAllTiles() {
        _previouslyLoadedOverlays.clear();

        // The keys are copied to an array because setTileExitFar removes entries from _assetViews
        // while this loop runs.
        final Tile[] tiles = new Tile[_assetViews.size()];
        _assetViews.keySet().toArray(tiles);
        for (Tile tile : tiles) {
            setTileExitFar(_tileStatus[tile.index]);
        }

        if (!_assetViews.isEmpty() || !_overlayViews.isEmpty() || !_contentReadyHandlers
                .isEmpty() || !_visibleTiles.isEmpty()) {
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER,
                    "Article controller failed to cleanup and remove all content. %s - %d/%d/%d/%d",
                    _article.getId(), _assetViews.size(), _overlayViews.size(), _contentReadyHandlers.size(), _visibleTiles.size());
            _assetViews.clear();
            _overlayViews.clear();
            for (ContentReadyHandler handler : _contentReadyHandlers.values()) {
                // Unhook the handlers or else they can still be firing at this point.
                handler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleTiles.clear();
        }
    }

    /**
     * The factory builds the asset at the anchor scale. A null result is still stored, so the tile
     * counts as loaded and the factory is not asked again. The view starts with this controller's
     * visibility blocker, is labelled for accessibility and placed at the tile's unscaled bounds.
     */
    private void createAndPlaceTileAsset(Article article, FixedLayoutTileHelper status,
            boolean foregroundviewEnabled) {
        // Don't load the same content twice.

        Tile tile = status.tile;
        if (!_assetViews.containsKey(tile)) {
            CrossfadeView tileContent = _contentFactory
                    .contentForTile(_collectionContext, article, tile, _anchorScale);
            _assetViews.put(tile, tileContent);

            if (tileContent != null) {
                tileContent.getLifecycleDelegate().addVisibilityBlocker(this);
                tileContent.setForegroundEnabled(foregroundviewEnabled);

                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s",
                        _article.getId(), tile.content.uri);

                final View view = tileContent.getView();
                // Page numbers are 1-based for accessibility, so tile 0 reads as page 1.
                final int pageNumber = tile.index + 1;
                final String pageLabel = _collectionContext.getActivity().getString(R.string.accessibilityPage);
                final String articleTitle = _article.getTitle();
                final String contentDesc;
                // Without a title, the description is just the page label and number.
                if ( articleTitle == null || articleTitle.isEmpty() ) {
                    contentDesc = pageLabel + " " + pageNumber;
                } else {
                    contentDesc = articleTitle + ACCESSIBILITY_SEPARATOR + pageLabel + " " + pageNumber;
                }
                view.setContentDescription(contentDesc);

                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        tile.bounds.width(), tile.bounds.height());
                params.leftMargin = tile.bounds.left;
                params.topMargin = tile.bounds.top;
                // Index 0 keeps the asset beneath overlays added earlier for neighboring tiles.
                _scrollView.addView(view, 0, params);

                // If this article is in focus and the tile had to be created, call onFocus.
                if (_distanceFromFocusArticle == 0 && !tileContent.getLifecycleDelegate()
                        .isFocused()) {
                    tileContent.getLifecycleDelegate().onFocus();
                }
            }
        }
    }

    /**
     * Removes the view from the scroll view before sending onExitFar, then drops the map entry. A
     * null asset only has its entry removed.
     */
    private void removeAndUnloadTileAsset(Tile tile) {
        if (_assetViews.containsKey(tile)) {

            DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s",
                    _article.getId(), tile.content.uri);

            IContent tileContent = _assetViews.get(tile);
            if (tileContent != null) {
                _scrollView.removeView(tileContent.getView());
                tileContent.getLifecycleDelegate().onExitFar();
            }

            _assetViews.remove(tile);
        }
    }

    /**
     * Returns the overlay's child index in the scroll content, or -1 when nothing was placed. An
     * existing overlay has its count increased and keeps its position. A null view or missing
     * bounds stores nothing, so the next call asks the factory again. A new view gets a blocker,
     * layout at its bounds, insertion at zLevel (-1 meaning on top), focus when the article is
     * focused, and a count of 1.
     */
    private int createAndPlaceOverlay(Overlay overlay, int zLevel) {
        // Only -1 or a real child index is accepted.
        if (zLevel < -1) {
            throw new IllegalArgumentException("Unsupported z level " + zLevel);
        }

        if (_overlayViews.containsKey(overlay)) {

            OverlayContentRef overlayContent = _overlayViews.get(overlay);
            overlayContent.refCount += 1;
            zLevel = _scrollView.getContentView()
                    .indexOfChild(overlayContent.content.getView());
        } else {

            final IOverlayView overlayView = _overlayFactory
                    .contentForOverlay(_collectionContext, _contentContext, overlay, _anchorScale,
                            this);
            if (overlayView == null) {
                zLevel = -1;
            } else if (overlay.bounds == null) {
                DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER,
                        "Overlay bounds were null for overlay %s", overlay.id);
                zLevel = -1;
            } else {
                final View view = overlayView.getView();

                overlayView.getLifecycleDelegate().addVisibilityBlocker(this);

                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(overlay.bounds.width(),
                        overlay.bounds.height());
                params.leftMargin = overlay.bounds.left;
                params.topMargin = overlay.bounds.top;
                view.setLayoutParams(params);

                if (zLevel == -1) {
                    zLevel = _scrollView.getContentView().getChildCount();
                }
                _scrollView.addView(view, zLevel);
                if (_distanceFromFocusArticle == 0 && !overlayView.getLifecycleDelegate()
                        .isFocused()) {
                    overlayView.getLifecycleDelegate().onFocus();
                }

                OverlayContentRef contentRef = new OverlayContentRef(overlayView);
                _overlayViews.put(overlay, contentRef);
            }
        }

        return zLevel;
    }

    private void removeAndUnloadOverlay(Overlay overlay) {
        // Overlays not in the map are ignored. The view leaves the scroll view and the map only
        // when its count drops below 1, before onExitFar is sent.
        if (_overlayViews.containsKey(overlay)) {

            OverlayContentRef overlayContent = _overlayViews.get(overlay);
            overlayContent.refCount -= 1;
            if (overlayContent.refCount < 1) {
                IOverlayView overlayView = overlayContent.content;
                _scrollView.removeView(overlayView.getView());
                _overlayViews.remove(overlay);

                overlayView.getLifecycleDelegate().onExitFar();
            }
        }
    }

    //endregion

    //region -  Tile Coordinator

    private void registerReadyListeners(Tile tile) {
        // One handler per tile, built from the asset and overlays present at registration. Views
        // created later for that tile are not added. The handler waits for FULL readiness and
        // passes the tile back to showContent or hideContent, together with the asset captured
        // here.
        if (!_contentReadyHandlers.containsKey(tile)) {
            //gather all the subviews into the coordinator

            final IContent tileContent = _assetViews.get(tile);
            List<IContent> contentList = new ArrayList<>();
            if (tileContent != null) {
                contentList.add(tileContent);
            }

            for (Overlay o : tile.overlays) {
                OverlayContentRef ref = _overlayViews.get(o);
                if (ref != null) {
                    contentList.add(ref.content);
                }
            }

            ContentReadyHandler.ContentReadyListener listener
                    = new ContentReadyHandler.ContentReadyListener() {

                @Override
                public void onShowContent(Object data) {
                    Tile tile = (Tile) data;
                    showContent(tile, tileContent);
                }

                @Override
                public void onHideContent(Object data) {
                    Tile tile = (Tile) data;
                    hideContent(tile, tileContent);
                }
            };

            ContentReadyHandler handler = new ContentReadyHandler(tile, contentList, listener,
                    ReadyState.FULL, _threadUtils);
            _contentReadyHandlers.put(tile, handler);
        }
    }

    private void unregisterReadyListeners(Tile tile) {
        // Disabling the handler stops late show or hide callbacks for a tile that is already
        // unloaded.
        ContentReadyHandler handler = _contentReadyHandlers.remove(tile);
        if (handler != null) {
            handler.setEnabled(false);
        }
        _visibleTiles.remove(tile);
    }

    private void showContent(Tile tile, IContent tileContent) {
        // Runs once per tile until it is hidden again. It removes this controller's blocker from
        // the asset and each overlay, then reports the article ready to display.
        if (!_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "showContent: tile=%d", tile.index);

            _visibleTiles.add(tile);

            if (tileContent != null) {
                tileContent.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
            for (Overlay o : tile.overlays) {
                final OverlayContentRef ref = _overlayViews.get(o);
                if (ref != null && ref.content != null) {
                    ref.content.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }
            setReadyToDisplay(true);
        }
    }

    private void hideContent(Tile tile, IContent tileContent) {
        // Puts the blockers back on the tile's asset and on overlays used by this tile alone. An
        // overlay with a count above 1 is left unblocked because another tile still places it.
        if (_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "hideContent: tile=%d, article=%d",
                    tile.index, _article.getId());

            _visibleTiles.remove(tile);

            if (tileContent != null) {
                tileContent.getLifecycleDelegate().addVisibilityBlocker(this);
            }
            for (Overlay o : tile.overlays) {
                final OverlayContentRef contentRef = _overlayViews.get(o);
                if (contentRef != null && contentRef.content != null && contentRef
                        .refCount == 1) {
                    contentRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
                }
            }
        }
    }

    /**
     * The scroll view built in initContentViews is the root view, so this is null only before
     * construction completes.
     */
    @Override
    public View getView() {
        return _scrollView;
    }
    //endregion

    //region - OverlayDataStore implementation
    @Override
    public void storeDataForOverlay(Overlay key, Object data) {
        // A null value removes the entry, so a stored null and a missing key both read back as
        // null.
        if (data != null) {
            _overlayDataStore.put(key, data);
        } else {
            _overlayDataStore.remove(key);
        }
    }

    /**
     * Returns null for overlays with no stored data, and for all overlays after onUnfocus has
     * cleared the map.
     */
    @Override
    public Object retrieveDataForOverlay(Overlay key) {
        return _overlayDataStore.get(key);
    }
    //endregion

}
