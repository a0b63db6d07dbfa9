/*
 * Shows a fixed-size frame through which a larger grid of child overlays is scrolled, and creates,
 * positions and drives the lifecycle of the child views chunk by chunk. The scrollable area is
 * split into frame-sized chunks. Scroll callbacks track the visible chunk rectangle and a focus
 * chunk. Lifecycle callbacks on the frame set a Window that decides how many chunks around the
 * focus get in-view, near, far or outside treatment. Children live in _addedContent while loaded
 * and in _inViewContent while on screen, and loadVisibleContent runs before loadDisplayedContent
 * so on-screen children are kept without being re-dispatched.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.view.View;
import android.widget.FrameLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.ScrollableFrameOverlay;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.content.OnImmediateScreenChangeListener;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.content.ScrollView2D.Direction;
import com.adobe.dpspubs.inspire.content.ScrollView2D.ScrollListener;
import com.adobe.dpspubs.inspire.content.ScrollView2D.SnappingType;
import com.adobe.dpspubs.inspire.content.ScrollView2D.ViewportRegion;
import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegate;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle.LifecycleState;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle.ReadyState;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * View onto a Frame Overlay. A frame overlay is a viewport through which the container's main content can be scrolled.
 *
 */
public class ScrollableFrameOverlayView implements OnImmediateScreenChangeListener, ScrollListener, IOverlayDataStore, IOverlayView {

    /** 
     * The horizontal position of the focus region within the scroller.
     * The value corresponds to the index of a chunk along the horizontal axis.
     */
    private int _horizontalFocusChunkIndex = -1;
    /** 
     * The vertical position of the focus region within the scroller.
     * The value corresponds to the index of a chunk along the vertical axis.
     */
    private int _verticalFocusChunkIndex = -1;
    
    /**
     * Inclusive chunk bounds of the visible viewport on each axis, as last read from the scroll
     * view; they are -1 until the first onScrollChanged call, so that first comparison always
     * reports a change.
     */
    private int _leftChunkIndex = -1;
    private int _rightChunkIndex = -1;
    private int _topChunkIndex = -1;
    private int _bottomChunkIndex = -1;
    
    /**
     * The window at which the scroller is currently operating.
     */
    private Window         _window = Window.OUTSIDE;
    
    /**
     * Per-child data, reached by children because this object is handed to the factory as their
     * data store; cleared whenever the frame loses focus.
     */
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();
    /**
     * Subset of _addedContent that is on screen and has been told it is in view; it is only filled
     * while the window is IN_VIEW.
     */
    private final Map<Overlay, IOverlayView> _inViewContent = new HashMap<Overlay, IOverlayView>();
    /**
     * Every child view that has been created and attached to the scroll view, keyed by overlay.
     * Not final because loadDisplayedContent swaps in a freshly built map after each pass.
     */
    private Map<Overlay, IOverlayView> _addedContent = new HashMap<Overlay, IOverlayView>();
    
    private final ScrollableFrameOverlay      _overlay;
    private final DynamicContentContext        _contentContext;
    private final CollectionContext      _collectionContext;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ScrollView2D   _scrollView;
    /**
     * Scale handed unchanged to the factory for each child.
     */
    private final float  _anchorScalingFactor;

    /**
     * Filled by the graph injection in the constructor, which must run before the scroll view is
     * created below.
     */
    @Inject
    ViewFactory _viewFactory;
    
    @Inject
    OverlayFactory _overlayFactory;
    
    /** The horizontal chunk count for self. */
    private final int   _horizontalChunkCount;
    /** The vertical chunk count for self. */
    private final int   _verticalChunkCount;
    
    /**
     * Throws IllegalArgumentException if either context or the overlay is null; signalFactory is
     * not checked. Order matters here: injection comes before the factories are used, the
     * lifecycle delegate before any chunk loading, and the chunk counts before the first synthetic
     * scroll update.
     */
    public ScrollableFrameOverlayView(final CollectionContext collectionContext, final DynamicContentContext contentContext, final ScrollableFrameOverlay scrollableOverlay, final float anchorScale, final SignalFactory signalFactory) {
        if (collectionContext == null || contentContext == null || scrollableOverlay == null) {
            throw new IllegalArgumentException("Context and overlay must not be null");
        }
        
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = scrollableOverlay;
        _anchorScalingFactor = anchorScale;

        // Each lifecycle transition of the frame calls the superclass first, then resizes the
        // Window so the children are redistributed across the bands around the focus chunk.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            
            @Override
            public void onInView() {
                super.onInView();
                
                setWindowSize(Window.IN_VIEW);
            }
            
            @Override
            public void onNear(final int subPriority, final WindowLocation location) {
                // Read before super.onNear, which can change the state; only a drop from IN_VIEW
                // re-reads the chunk indexes from the scroll view before the window shrinks.
                final LifecycleState previousState = getLifecycleState();

                super.onNear(subPriority, location);
                
                if (previousState == LifecycleState.IN_VIEW) {
                    resetChunkIndexes();
                }
                
                setWindowSize(Window.NEAR);
            }
            
            @Override
            public void onFar(final int subPriority, final WindowLocation location) {
                super.onFar(subPriority, location);
                
                setWindowSize(Window.FAR);
            }
            
            @Override
            public void onOutside() {
                super.onOutside();
                
                setWindowSize(Window.OUTSIDE);
            }
            
            @Override
            public void onExitFar() {
                super.onExitFar();
                
                // Keys are copied to an array because removeAndUnloadOverlay removes entries from
                // _addedContent while the loop runs.
                final Overlay[] createdOverlays = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
                for (int i = 0; i < createdOverlays.length; ++i) {
                    removeAndUnloadOverlay(createdOverlays[i]);
                }
                
                // Any on-screen entries left after the loop are dropped, so no on-screen
                // bookkeeping outlives the unloaded views.
                _inViewContent.clear();
            }
                
            @Override
            public void onFocus() {
                super.onFocus();
                
                // Loading first means children created for the visible chunks are already in
                // _addedContent when focus is forwarded below.
                loadVisibleContent();
                
                for (final IOverlayView content: _addedContent.values()) {
                    if (content != null) {
                        content.getLifecycleDelegate().onFocus();
                    }
                }
            }
            
            @Override
            public void onUnfocus() {
                super.onUnfocus();
                
                // Stored child data is discarded and the frame scrolls back to its start position,
                // so a later focus begins from the initial state.
                _overlayDataStore.clear();
                resetScrollPosition();
                
                for (final IOverlayView content: _addedContent.values()) {
                    if (content != null) {
                        content.getLifecycleDelegate().onUnfocus();
                    }
                }
            }
            
            @Override
            public ReadyState getReadyState() {
                // The frame always reports itself fully ready, whatever the state of its children.
                return ReadyState.FULL;
            }
        };

        _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
        
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);      
        // Zooming and double-tap are turned off, so the frame only scrolls.
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        
        _scrollView.addScrollListener(this);
        
        // Chunk counts are the scrollable size divided by the frame size and may be fractional. A
        // 2500-wide scrollable area in a 1000-wide frame gives 2.5 chunks, which the scroll view
        // gets as is, while the stored count is rounded up to 3 so the loops over the grid reach
        // the partial last chunk.
        final int frameWidth    = _overlay.bounds.width();
        final int frameHeight   = _overlay.bounds.height();
        final float horizontalChunkCount = (float)_overlay.scrollableBounds.width() / frameWidth;
        final float verticalChunkCount = (float)_overlay.scrollableBounds.height() / frameHeight;

        _scrollView.setDimensionsOfScrollableContent(SnappingType.NONE, frameWidth, horizontalChunkCount, frameHeight, verticalChunkCount, true);
        
        _horizontalChunkCount = (int)Math.ceil(horizontalChunkCount);
        _verticalChunkCount = (int)Math.ceil(verticalChunkCount);
        
        // Indicators appear only on an axis with more than one chunk, and only when the overlay
        // asks for them.
        _scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && _verticalChunkCount > 1);
        _scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && _horizontalChunkCount > 1);
        
        // The view starts at the negated scrollable origin, and onScrollChanged is then called
        // directly to seed the chunk indexes, the focus chunk and the OUTSIDE-window children
        // while every tracking field is still -1. Its position arguments are not read; the indexes
        // come from the scroll view.
        resetScrollPosition();
        onScrollChanged(_scrollView, -_overlay.scrollableBounds.left, -_overlay.scrollableBounds.top, 0, 0);
    }
    
    private void resetScrollPosition() {
        // Any running animation is ended before the jump to the start position, the negated
        // scrollable origin.
        _scrollView.finishAnimation();
        _scrollView.scrollToScaledPosition(-_overlay.scrollableBounds.left, -_overlay.scrollableBounds.top, false, true);
    }
    
    /**
     * Re-reads all six indexes from the current viewport without loading anything. Throws
     * IllegalStateException if the focus chunk lies past the right or bottom edge; only those
     * upper bounds are checked.
     */
    private void resetChunkIndexes() {
        _topChunkIndex = _scrollView.getChunkIndex(ViewportRegion.TOP);
        _bottomChunkIndex = _scrollView.getChunkIndex(ViewportRegion.BOTTOM);
        _leftChunkIndex = _scrollView.getChunkIndex(ViewportRegion.LEFT);
        _rightChunkIndex = _scrollView.getChunkIndex(ViewportRegion.RIGHT);
        
        _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
        _verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
        
        if (_horizontalFocusChunkIndex > _rightChunkIndex) {
            throw new IllegalStateException("Horizontal focus "+_horizontalFocusChunkIndex+" did not fall between "+_leftChunkIndex+" and "+_rightChunkIndex);
        }
        if (_verticalFocusChunkIndex > _bottomChunkIndex) {
            throw new IllegalStateException("Vertical focus "+_verticalFocusChunkIndex+" did not fall between "+_topChunkIndex+" and "+_bottomChunkIndex);
        }
    }
    
    /**
     * The visible pass runs first: when the window leaves IN_VIEW it empties _inViewContent, so
     * the displayed pass below reclassifies formerly on-screen children into the near, far or
     * outside bands instead of keeping them.
     */
    private void setWindowSize(final Window window) {
        _window = window;
        loadVisibleContent();
        loadDisplayedContent();
    }
    
    /**
     * The focus chunk is sticky: it moves only when it leaves the visible chunk range on an axis.
     * It then snaps to the edge it crossed, and the other axis is re-read from the inner region.
     * Example: with focus column 2, a scroll right to a viewport spanning columns 3 to 4 sets the
     * focus column to 3. The scroll arguments are ignored; positions come from the scroll view.
     */
    @Override
    public void onScrollChanged(final View scrollView, final int x, final int y, final int oldx, final int oldy) {
        boolean focusPositionChanged = false;
        
        final int leftPos = _scrollView.getChunkIndex(ViewportRegion.LEFT);
        final int rightPos = _scrollView.getChunkIndex(ViewportRegion.RIGHT);
        
        if (leftPos > _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = leftPos;
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
            focusPositionChanged = true;
        }
        else if (rightPos < _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = rightPos;
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
            focusPositionChanged = true;
        }
        
        final int topPos = _scrollView.getChunkIndex(ViewportRegion.TOP);
        final int bottomPos = _scrollView.getChunkIndex(ViewportRegion.BOTTOM);
        
        if (topPos > _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = topPos;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
            focusPositionChanged = true;
        }
        else if (bottomPos < _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = bottomPos;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
            focusPositionChanged = true;
        }
        
        // Any change of the visible rectangle refreshes on-screen children, and only a focus move
        // redistributes children across bands, so scrolling within the same chunks does neither.
        boolean visibleWindowChanged = false;
        if (leftPos != _leftChunkIndex || rightPos != _rightChunkIndex ||
            topPos != _topChunkIndex || bottomPos != _bottomChunkIndex) {

            _leftChunkIndex = leftPos;
            _rightChunkIndex = rightPos;
            _topChunkIndex = topPos;
            _bottomChunkIndex = bottomPos;

            visibleWindowChanged = true;
        }
        
        // The visible pass runs first, for the same reason as in setWindowSize.
        if (visibleWindowChanged) {
            loadVisibleContent();
        }
        if (focusPositionChanged) {
            loadDisplayedContent();
        }
    }
        
    @Override
    public void onScrollEnd(final Direction xDirection, final Direction yDirection) {
        // Do nothing
    }
    
    /**
     * Passes screen entry on to every visible child that listens for it. getVisibleContent can
     * create and attach views for visible chunks as a side effect.
     */
    @Override
    public void onImmediateScreenEnter() {
        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "onImmediateScreenEnter %s : %d : %s", getClass().getSimpleName(), hashCode(), _overlay.id);
        
        final List<Overlay> visibleContent = getVisibleContent();
        for (int i = 0; i < visibleContent.size(); ++i) {
            final Overlay overlay = visibleContent.get(i);
            final IOverlayView content = _addedContent.get(overlay);

            if (content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener)content).onImmediateScreenEnter();
            }
        }
    }
    
    /**
     * Screen exit is not forwarded to children.
     */
    @Override
    public void onImmediateScreenExit() {
        // Do nothing.
    }
    
    /**
     * While the window is not IN_VIEW (inView 0), on-screen tracking is dropped without any exit
     * calls. Otherwise, children that left the viewport get onImmediateScreenExit and are
     * untracked. Newly visible children get onImmediateScreenEnter, then onInView unless they are
     * already IN_VIEW, and are then tracked.
     */
    private void loadVisibleContent() {
        if (_window.inView < 1) {
            _inViewContent.clear();
        }
        else {
            final List<Overlay> visibleContent = getVisibleContent();
            
            // Find contents which are no longer visible.
            final Overlay[] keys = _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()]);
            // The loop runs over a copy of the keys because entries are removed from
            // _inViewContent inside it.
            for (int i = 0; i < keys.length; ++i) {
                if (!visibleContent.contains(keys[i])) {
                    final IOverlayView content = _inViewContent.get(keys[i]);
                    
                    if (content instanceof OnImmediateScreenChangeListener) {
                        ((OnImmediateScreenChangeListener)content).onImmediateScreenExit();
                    }
                    
                    _inViewContent.remove(keys[i]);
                }
            }
            
            // Find content which has become visible.
            for (int i = 0; i < visibleContent.size(); ++i) {
                final Overlay overlay = visibleContent.get(i);
                final IOverlayView content = _inViewContent.get(overlay);
                
                if (content == null) {
                    final IOverlayView content1 = _addedContent.get(overlay);
                    
                    if (content1 instanceof OnImmediateScreenChangeListener) {
                        ((OnImmediateScreenChangeListener)content1).onImmediateScreenEnter();
                    }

                    // onInView is skipped for a child already IN_VIEW, so a repeated pass does not
                    // re-enter that state.
                    if (content1.getLifecycleDelegate().getLifecycleState() != LifecycleState.IN_VIEW) {
                        content1.getLifecycleDelegate().onInView();
                    }

                    _inViewContent.put(overlay, content1);
                }
            }
        }
    }
    
    /**
     * Collects each overlay of the visible chunk rectangle once, in column-then-row order, after
     * creating and attaching the views for those chunks. Overlays whose view could not be created
     * are left out. The grid is indexed [column][row], and null chunks are skipped.
     */
    private List<Overlay> getVisibleContent() {
        final List<Overlay> visibleContent = new ArrayList<Overlay>();
        
        for (int i = _leftChunkIndex; i <= _rightChunkIndex; ++i) {
            for (int j = _topChunkIndex; j <= _bottomChunkIndex; ++j) {
                final Overlay[] chunk = _overlay.overlayChunkGrid[i][j];
                
                if (chunk == null) {
                    continue;
                }
                
                createAndPlaceOverlays(chunk);
                
                for (final Overlay overlay: chunk) {
                    // The same overlay can appear in several chunks, hence the duplicate check.
                    if (_addedContent.containsKey(overlay) && !visibleContent.contains(overlay)) {
                        visibleContent.add(overlay);
                    }
                }
            }
        }
        
        return visibleContent;
    }
    
    /**
     * Rebuilds the set of loaded children around the focus chunk. Distance is the larger of the
     * column and row offsets, and the Window turns it into bands; every Window covers distances 0
     * to 2. With IN_VIEW, distance 0 is in view, 1 near and 2 far; with NEAR, 0 is near, 1 far and
     * 2 outside. Children outside the range are removed and unloaded at the end.
     */
    private void loadDisplayedContent() {
        final Map<Overlay, IOverlayView> addedContent = new HashMap<Overlay, IOverlayView>();
        
        // Each band's upper limit is the previous limit plus the band width. The minus 1 turns a
        // zero-width in-view band into -1, so no distance matches it. The four widths of every
        // Window add up to 3, so outsideDistance is always 2.
        final int inViewDistance = _window.inView - 1;
        final int nearDistance   = inViewDistance + _window.near;
        final int farDistance    = nearDistance + _window.far;
        final int outsideDistance= farDistance + _window.outside;
        final WindowLocation location = _lifecycleDelegate.getWindowLocation();
        
        // The square of chunks is clamped to the grid, using the rounded-up chunk counts.
        final int xStart = Math.max(0, _horizontalFocusChunkIndex - outsideDistance);
        final int xEnd   = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + outsideDistance);
        final int yStart = Math.max(0, _verticalFocusChunkIndex - outsideDistance);
        final int yEnd   = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + outsideDistance);

        for (int column = xStart; column <= xEnd; column++) {
            for (int row = yStart; row <= yEnd; row++) {
                final Overlay[] overlaysAtPosition = _overlay.overlayChunkGrid[column][row];
                
                if (overlaysAtPosition == null || overlaysAtPosition.length == 0) {
                    continue;
                }
                
                // Views are created for every chunk in range, and recorded in the current
                // _addedContent map, before they are sorted into bands.
                createAndPlaceOverlays(overlaysAtPosition);
                
                // Find the 'distance' between the center screen position and the current one.
                final int xDistance = Math.abs(_horizontalFocusChunkIndex - column);
                final int yDistance = Math.abs(_verticalFocusChunkIndex - row);
                // With the larger offset as distance, a diagonal neighbour is at distance 1, like
                // a side neighbour.
                final int distance = Math.max(xDistance, yDistance);

                for (final Overlay overlay: overlaysAtPosition) {
                    final IOverlayView content = _addedContent.get(overlay);
                    
                    if (content != null) {
                        // No lifecycle call is made here for such children, whatever their
                        // distance.
                        if (_inViewContent.containsKey(overlay)) { // This keeps the content only if it has already been updated to be in view.
                            addedContent.put(overlay, content);
                        }
                        else if (distance <= inViewDistance) {
                            // Make sure we haven't already added the screen
                            if (!addedContent.containsKey(overlay)) {
                                // Screen we're viewing
                                addedContent.put(overlay, content);
                                
                                if (content.getLifecycleDelegate().getLifecycleState() != LifecycleState.IN_VIEW) {
                                    content.getLifecycleDelegate().onInView();
                                }
                            }
                        }
                        else if (distance <= nearDistance) {
                            if (!addedContent.containsKey(overlay)) {
                                // Screen next to the one we're viewing
                                addedContent.put(overlay, content);
                                // The sub-priority counts from the inner edge of the near band:
                                // with IN_VIEW a child at distance 1 gets 1 - 1 = 0, and with NEAR
                                // a child at distance 0 gets 0 - 0 = 0.
                                content.getLifecycleDelegate().onNear(distance - _window.inView, location);
                            }
                        }
                        else if (distance <= farDistance) {
                            if (!addedContent.containsKey(overlay)) {
                                // Two screens away from the one we're viewing
                                addedContent.put(overlay, content);
                                // Also measured from the band's inner edge: IN_VIEW at distance 2
                                // gives 2 - 1 - 1 = 0, and FAR at distance 0 gives 0.
                                content.getLifecycleDelegate().onFar(distance - _window.inView - _window.near, location);
                            }
                        }
                        else if (distance <= outsideDistance) {
                            if (!addedContent.containsKey(overlay)) {
                                // Screen beyond the far range
                                addedContent.put(overlay, content);
                                content.getLifecycleDelegate().onOutside();
                            }
                        }
                    }
                }
            }
        }
        
        // Go through the constructed screens and remove what we don't need so that we don't accidentally orphan views that were just trashed.
        final Overlay[] overlays = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
        // Views created in the loop above are also in the old map and were all placed in the new
        // one, so only children outside the range reach removeAndUnloadOverlay.
        for (int i = 0; i < overlays.length; ++i) {
            final Overlay overlay = overlays[i];
            
            if (!addedContent.containsKey(overlay)) {
                removeAndUnloadOverlay(overlay);
            }
        }      

        // The rebuilt map replaces the old one once every child missing from it has been detached
        // just above.
        _addedContent = addedContent;
    }
    
    /**
     * Walks the chunk from its last overlay to its first so that earlier overlays end up below
     * later ones. The first view placed goes on top, then each earlier one is inserted at the
     * index of the one handled before it, pushing that one up. Example: with 5 existing children
     * and new overlays A, B, C, C goes to index 5, then B and A each go to 5, leaving A, B, C at
     * 5, 6, 7. An overlay without a view leaves the anchor unchanged.
     */
    private void createAndPlaceOverlays(final Overlay[] overlays) {
        int currentZLevel = -1;
        int nextZLevel;
        
        for (int i = overlays.length - 1; i >= 0 ; --i) {
            nextZLevel = createAndPlaceOverlay(overlays[i], currentZLevel);
            if (nextZLevel != -1) {
                currentZLevel = nextZLevel;
            }
        }
    }
    
    /**
     * Create a new <code>IOverlayView</code> object if it does not yet exist, and adds the view
     * to the tree at a given z-index.
     * 
     * @param overlay the overlay for which to create the view.
     * @param currentMaxZLevel the z-index at which to insert a newly created view, or
     *                         -1 to add it on top of the existing views.
     * @return the z-index of the view for that overlay, or -1 if no view exists because
     *         no content could be created or the overlay has no bounds.
     */
    private int createAndPlaceOverlay(final Overlay overlay, int currentMaxZLevel) {
        final int zLevel;
        
        // Only -1 or a real child index is accepted.
        if (currentMaxZLevel < -1) {
            throw new IllegalArgumentException("Unsupported z level "+currentMaxZLevel);
        }
        
        // Existing views are not moved; their current index becomes the anchor for the overlays
        // before them in the chunk.
        if (_addedContent.containsKey(overlay)) {
            // Get the z-index of the existing content
            zLevel = _scrollView.getContentView().indexOfChild(_addedContent.get(overlay).getView());
        }
        else {
            // Create content and add it
            final IOverlayView content = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, _anchorScalingFactor, this/*dataStore*/);
            // If content is null, no child is added and a -1 z-index is returned
            if (content == null) {
                zLevel = -1;
            }
            else if (overlay.bounds == null) {
                // The created content is not attached when the overlay has no bounds, so it never
                // enters _addedContent.
                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Missing bounds for overlay %s", overlay.id);
                zLevel = -1;
            }
            else {
                final View contentView = content.getView();

                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(overlay.bounds.width(), overlay.bounds.height());
                
                // Margins place the child relative to the scrollable origin: an overlay at left
                // 1200 in an area starting at 200 gets a left margin of 1000.
                params.leftMargin = overlay.bounds.left - _overlay.scrollableBounds.left;
                params.topMargin  = overlay.bounds.top - _overlay.scrollableBounds.top;
                contentView.setLayoutParams(params);
                
                if (currentMaxZLevel == -1) {
                    zLevel = _scrollView.getContentView().getChildCount();
                }
                else {
                    zLevel = currentMaxZLevel;
                }

                // Add the new view as zLevel position
                _scrollView.addView(contentView, zLevel);
                // Only attached children are recorded here, so every value in _addedContent is
                // non-null.
                _addedContent.put(overlay, content);

                // A child created while the frame is focused receives focus at once, matching what
                // onFocus gives to existing children.
                if (_lifecycleDelegate.isFocused()) {
                    content.getLifecycleDelegate().onFocus();
                }
            }
        }
        return zLevel;
    }
    
    private void removeAndUnloadOverlay(final Overlay overlay) {
        // Does nothing for an overlay that has no loaded view. Otherwise the child is untracked in
        // both maps, detached from the scroll view, and then told it has left the far window.
        if (_addedContent.containsKey(overlay)) {
            _inViewContent.remove(overlay);
            
            final IOverlayView content = _addedContent.remove(overlay);
            final View contentView = content.getView();
            
            _scrollView.removeView(contentView);

            content.getLifecycleDelegate().onExitFar();
        }        
    }

    @Override
    public void storeDataForOverlay(final Overlay key, final Object data) {
        // Storing null deletes the entry, so retrieveDataForOverlay then returns null for that
        // key.
        if (data != null) {
            _overlayDataStore.put(key, data);
        }
        else {
            _overlayDataStore.remove(key);
        }
    }
    
    @Override
    public Object retrieveDataForOverlay(final Overlay key) {
        return _overlayDataStore.get(key);
    }
    
    //IOverlayView functions
    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }
    
    /**
     * Every child is asked, with no early exit. The result is true when at least one child accepts
     * the layer type, and false when there are no children.
     */
    @Override
    public boolean setLayerType(final int layerType) {
        boolean responds = false;
        
        for (final IOverlayView kid: _addedContent.values()) {
            if (kid.setLayerType(layerType)) {
                responds = true;
            }
        }
        
        return responds;
    }

    /**
     * Estimates memory for the given frame state by placing loaded children in the bands that
     * state's Window would give and summing their own estimates for those bands. Unlike
     * loadDisplayedContent, it creates and dispatches nothing, counts each overlay once, and stops
     * at the far limit. OUTSIDE and EXIT_FAR cost 0; other unlisted states throw
     * IllegalArgumentException.
     */
    @Override
    public int getMemoryEstimate(final LifecycleState state) {
        final Window window;
        switch (state) {
        case IN_VIEW :
            window = Window.IN_VIEW;
            break;
        case NEAR :
            window = Window.NEAR;
            break;
        case FAR : 
            window = Window.FAR;
            break;
        case OUTSIDE : // intended fall through
        case EXIT_FAR :
            return 0;
        default :
            throw new IllegalArgumentException("Unhandled state: "+state);
        }
        
        int memory = 0;
        
        final Map<Overlay, IOverlayView> addedContent = new HashMap<Overlay, IOverlayView>();
        
        // For NEAR the limits are -1, 0 and 1, so children in the focus chunk count at NEAR and
        // those one chunk away count at FAR.
        final int inViewDistance = window.inView - 1;
        final int nearDistance   = inViewDistance + window.near;
        final int farDistance    = nearDistance + window.far;
        
        final int xStart = Math.max(0, _horizontalFocusChunkIndex - farDistance);
        final int xEnd   = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + farDistance);
        final int yStart = Math.max(0, _verticalFocusChunkIndex - farDistance);
        final int yEnd   = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + farDistance);

        for (int column = xStart; column <= xEnd; column++) {
            for (int row = yStart; row <= yEnd; row++) {
                final Overlay[] overlaysAtPosition = _overlay.overlayChunkGrid[column][row];
                
                if (overlaysAtPosition == null || overlaysAtPosition.length == 0) {
                    continue;
                }
                
                // Find the 'distance' between the center screen position and the current one.
                final int xDistance = Math.abs(_horizontalFocusChunkIndex - column);
                final int yDistance = Math.abs(_verticalFocusChunkIndex - row);
                final int distance = Math.max(xDistance, yDistance);
                
                for (final Overlay overlay: overlaysAtPosition) {
                    // Only children that are already loaded contribute; chunks whose views have
                    // not been created add nothing.
                    final IOverlayView content = _addedContent.get(overlay);
                    
                    if (content != null) {
                        if (distance <= inViewDistance) {
                            // Make sure we haven't already added the screen
                            if (!addedContent.containsKey(overlay)) {
                                // Screen we're viewing
                                addedContent.put(overlay, content);
                                memory += content.getMemoryEstimate(LifecycleState.IN_VIEW);
                            }
                        }
                        else if (distance <= nearDistance) {
                            if (!addedContent.containsKey(overlay)) {
                                // Screen next to the one we're viewing
                                addedContent.put(overlay, content);
                                memory += content.getMemoryEstimate(LifecycleState.NEAR);
                            }
                        }
                        else if (distance <= farDistance) {
                            if (!addedContent.containsKey(overlay)) {
                                // Two screens away from the one we're viewing
                                addedContent.put(overlay, content);
                                memory += content.getMemoryEstimate(LifecycleState.FAR);
                            }
                        }
                    }
                }
            }
        }
        
        return memory;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    /**
     * Band widths in chunks out from the focus chunk for each frame state, where the in-view width
     * includes the focus chunk itself. The four widths of each constant add up to 3.
     */
    private static enum Window {
        IN_VIEW (1, 1, 1, 0),
        NEAR    (0, 1, 1, 1),
        FAR     (0, 0, 1, 2),
        OUTSIDE (0, 0, 0, 3);
        
        public final int inView;
        public final int near;
        public final int far;
        public final int outside;
        
        private Window(final int inView, final int near, final int far, final int outside) {
            this.inView = inView;
            this.near = near;
            this.far = far;
            this.outside = outside;
        }
    };
}
