/*
 * Shows an article as a vertical stack of page tiles scaled to fill the viewport width, inside one
 * two-dimensional scroll view. Each tile is cut into sub-pages about one viewport tall. On every
 * scroll or lifecycle change, updateDisplay searches for the visible tiles and sub-pages, widens
 * that window by one sub-page at each end when IN_VIEW or NEAR, unloads what falls outside,
 * creates missing sub-pages through the content factory, and drives their lifecycle calls.
 * Sub-pages that are visible but still rendering are tracked until all report FULL. The scroll
 * position is written back to the collection element, and changes made by other callers scroll the
 * view. setMaxDimensions must run before any display update can do anything, because it sets the
 * scale, the page gap and the viewport height.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.content.ContentFactory;
import com.adobe.dpspubs.inspire.content.CrossfadeView;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.content.MemoryManager;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ArticleScrollPosition;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;
import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Serves as the article's IContent (its view is the scroll view) and listens to that scroll view,
 * turning scroll offsets into loaded and visible sub-page windows.
 */
public class PdfFitWidthArticleContentViewController extends AbstractArticleContentViewController implements IContent, ScrollView2D.ScrollListener {

	/**
	 * Injected fields are filled by the application graph inside the constructor, so they are
	 * still null while the superclass constructor runs.
	 */
	@Inject
	ArticleViewUtils _articleViewUtils;

	@Inject
	BitmapUtils _bitmapUtils;

	@Inject
	ContentFactory _contentFactory;

	@Inject
	MemoryManager _memoryManager;

	@Inject
	ViewFactory _viewFactory;
	
	/**
	 * Keyed by tile.index. An entry exists only while at least one of its sub-pages is loaded, and
	 * removeAndUnloadTile drops it when its count reaches zero.
	 */
	private final SparseArray<ContentPage> _loadedContent = new SparseArray<ContentPage>();

	/**
	 * Set by setContentLifecycle; while it is null, updateDisplay returns at once.
	 */
	private WindowLocation _windowLocation = null;
	/**
	 * OUTSIDE and FAR make updateDisplay unload all content; only IN_VIEW and NEAR load any
	 * content.
	 */
	private IContentLifecycle.LifecycleState _lifecycleState = IContentLifecycle.LifecycleState.OUTSIDE;

	/**
	 * Viewport height in unscaled article units, for example a maximum height of 1000 at anchor
	 * scale 0.5 gives 2000. It is also the nominal sub-page height, and updateDisplay does nothing
	 * while it is zero or below.
	 */
	private int _unscaledViewportHeight = 0;
	/**
	 * Zero means this is the focused article; focus analytics fire only on a change to zero.
	 */
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private WindowSize _windowSize = null;

	/**
	 * Only the first non-null value is kept; a later different value is logged as an error and
	 * ignored.
	 */
	private Dimension _maxDimension = null;

	/**
	 * Maximum width divided by article width, applied to both axes, so pages always fill the
	 * width.
	 */
	private float _anchorScale = 1f;
	/**
	 * Latest vertical scroll offset in unscaled units, as reported by onScrollChanged.
	 */
	private int _unscaledScrollY = 0;
	/**
	 * Gap between tiles in unscaled units. Tile n is shifted down by n gaps, so every tile offset
	 * below adds _unscaledPageGap * tile.index.
	 */
	private int _unscaledPageGap = 0;

	/**
	 * Loaded window from the last update as tile index and sub-index; -1 until the first update
	 * that gets past the early returns.
	 */
	private int _firstLoadedIndex = -1;
	private int _lastLoadedIndex = -1;
	private int _firstLoadedSubIndex = -1;
	private int _lastLoadedSubIndex = -1;

	/**
	 * Visible window from the last update. onScrollChanged reports it to the collection, and it is
	 * compared with new values to skip repeated work.
	 */
	private int _firstVisibleIndex = -1;
	private int _lastVisibleIndex = -1;
	private int _firstVisibleSubIndex = -1;
	private int _lastVisibleSubIndex = -1;

	// A unique collection of visible sub-pages that are rendering
	private final Set<IContent> _pendingVisibleContent = new HashSet<IContent>();

	// Signal Handlers
	private final Signal.Handler<IContent> _contentReadyHandler = new Signal.Handler<IContent>() {
		@Override
		public void onDispatch(final IContent content) {
			// Only a FULL ready state counts. remove returns true only for content still pending,
			// so a second dispatch for the same content, such as the direct call in updateDisplay,
			// does not recompute readiness. The controller reports ready only once the pending set
			// is empty.
			if (content.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL) {
				if (_pendingVisibleContent.remove(content)) {
					DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s: controller has %d visible pdf sub-pages that are rendering. Removed ready handler from content.hashCode:%d", _lifecycleState, _pendingVisibleContent.size(), content.hashCode());
					setReadyToDisplay(_pendingVisibleContent.isEmpty());
				}
			}
		}
	};

	/**
	 * Reacts only to scrollPosition changes on this article's collection element; other properties
	 * are ignored.
	 */
	private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
		@Override
		public void onDispatch(final List<PropertyChange<CollectionElement>> changes) {
			for (final PropertyChange<CollectionElement> change : changes) {
				if ("scrollPosition".equals(change.getPropertyName())) {
					boolean forcePositionRecalculation = false;

					// A cleared position is treated as the beginning of the article.
					ArticleScrollPosition position = (ArticleScrollPosition) change.getNewValue();
					if (position == null) {
						position = ArticleScrollPosition.BEGINNING;
					}

					// FORCE_RECALCULATE_PIXELOFFSET also invalidates the memory manager's
					// lifecycle windows and, after the scroll below, resets the zoom to its
					// default.
					switch (position.getOptions()) {
						case FORCE_RECALCULATE_PIXELOFFSET:
							forcePositionRecalculation = true;
							DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "FORCE_RECALCULATE_PIXELOFFSET on %s", _article.getName());
							_memoryManager.onLifecycleWindowsInvalidated();
							break;
						case NONE:
							DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "NONE on %s", _article.getName());
							break;
						default:
							DpsLog.w(DpsLogCategory.ARTICLE_CONTROLLER, "Unrecognized ScrollPositionOptions: %s", position.getOptions());
					}

					// onScrollChanged writes positions with this controller as caller. Skipping
					// those keeps the view's own scrolling from being fed back into a new jump;
					// positions set by anyone else stop any running animation and move to the
					// stored offset.
					final NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
					if (desc.caller != PdfFitWidthArticleContentViewController.this) {
						_scrollView.finishAnimation();
						scrollToCurrentPosition();
					}

					// The scale is reset after scrolling, so the jump uses the scale in effect
					// when the change arrived.
					if (forcePositionRecalculation) {
						setContentScaleToDefault();
					}
				}
			}
		}
	};

	/**
	 * One tile's loaded sub-pages. contentCount must equal the number of non-null slots in
	 * content, and gapView is the divider placed above the tile, null for tile 0.
	 */
	private static final class ContentPage {
		public int contentCount = 0;

		public final Tile tile;
		public final IContent[] content;
		public final View gapView;

		ContentPage(final Tile tile, final int subIndexCount, final View gapView) {
			this.tile = tile;
			this.content = new IContent[subIndexCount];
			this.gapView = gapView;
		}
	}

	/**
	 * Its collection element holds the stored scroll position; it is persisted when focus is lost
	 * and on unload.
	 */
	private final DynamicContentContext _contentContext;
	private final Article _article;
	private final CollectionEvents _collectionEvents;
	private final ArticleEvents _articleEvents;
	/**
	 * Created in the constructor and returned by getView; every sub-page view and gap view is
	 * added to it with top margins in unscaled units.
	 */
	private final ScrollView2D _scrollView;

	/**
	 * Repeats the focus analytics each time the fragment starts while this article is focused.
	 */
	private final Signal.Handler<Void> _fragmentStartedHandler;

	/**
	 * Rejects null contexts. It must inject before creating the scroll view, because _viewFactory
	 * is an injected field. The two handlers registered here are removed again in
	 * unloadController.
	 */
	public PdfFitWidthArticleContentViewController(final CollectionContext collectionContext, final DynamicContentContext contentContext, final int distanceFromFocusArticle, final SignalFactory signalFactory, final CollectionEvents collectionEvents, final ArticleEvents articleEvents) {
		super(collectionContext, signalFactory);

		if (collectionContext == null || contentContext == null) {
			throw new IllegalArgumentException("Context must not be null");
		}

		// Must precede the first use of any injected field; _viewFactory is used two lines later.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_contentContext = contentContext;
		_article = (Article) contentContext.getDynamicContent();
		_collectionEvents = collectionEvents;
		_articleEvents = articleEvents;
		_distanceFromFocusArticle = distanceFromFocusArticle;

		_scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
		_scrollView.addScrollListener(this);
		_contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
		_fragmentStartedHandler = new Signal.Handler<Void>() {
			public void onDispatch(Void data) {
				if (_distanceFromFocusArticle == 0) {
					onFocus();
				}
			}
		};
		_collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

		if (_distanceFromFocusArticle == 0) {
			onFocus();
		}
	}

	/**
	 * On the first non-null size it derives the gap and the scale, sizes the scroll view, then
	 * scrolls to the stored position. Example: a 20-pixel gap resource, maximum height 1000 and
	 * article height 2000 give heightScale 0.5 and an unscaled gap of 40. A maximum width of 1080
	 * over an article width of 540 gives an anchor scale of 2.
	 */
	@Override
	public void setMaxDimensions(final Dimension maxDimensions, final int viewableElementIndex) {
		super.setMaxDimensions(maxDimensions, viewableElementIndex);

		if (maxDimensions != null && _maxDimension == null) {
			_maxDimension = maxDimensions;
			Dimension articleDimensions = _article.getDimensions();
			float heightScale = _maxDimension.height / ((float) articleDimensions.height);
			_unscaledPageGap = (int) (MainApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.pdf_fit_width_gap) / heightScale);
			_anchorScale = _maxDimension.width / ((float) articleDimensions.width);

			// Must run before scrollToCurrentPosition, since it sets the content size and the
			// viewport height that the scroll relies on.
			setScrollDimensionsAndScrollBehavior(_anchorScale);
			scrollToCurrentPosition();
			setDistanceFromFocusArticle(_distanceFromFocusArticle, true);
		} else if (_maxDimension != null && !_maxDimension.equals(maxDimensions)) {
			DpsLog.e(DpsLogCategory.PDF_FIT_WIDTH, "Pdf fit width controller does not support dimension resizing. Content may render incorrectly. old:%s, new:%s", _maxDimension, maxDimensions);
		}
	}

	/**
	 * Acts only when the distance changes. Leaving zero persists the collection element in the
	 * background, and reaching zero fires the focus analytics.
	 */
	@Override
	public void setDistanceFromFocusArticle(final int distance, final boolean visibleToUser) {
		if (distance != _distanceFromFocusArticle) {
			if (_distanceFromFocusArticle == 0 && distance != 0) {
				// Leaving focus: persist the collection element in the background.
				_contentContext.getCollectionElement().backgroundPersist();
			}

			if (_distanceFromFocusArticle != distance && distance == 0) {
				onFocus();
			}

			_distanceFromFocusArticle = distance;
		}
	}

	/**
	 * The collection open is tracked only when the collection context has an element; the article
	 * view is always tracked.
	 */
	private void onFocus() {
		final CollectionElement collectionElement = _collectionContext.getCollectionElement();
		if (collectionElement != null) {
			_collectionEvents.trackOpen(collectionElement, _collectionContext);
		}
		_articleEvents.trackView(_contentContext.getCollectionElement());
	}

	@Override
	public void onLifecycleUpdateStarting() {
	}

	@Override
	public void updateWindowSize(final WindowSize maxSize) {
		maxSize.consumeCenterLocation(); // Fit-to-width doesn't care where the center is
	}

	/**
	 * Registers this controller with the memory manager for the location's lifecycle state and
	 * returns the manager's answer.
	 */
	@Override
	public boolean addMemoryEstimate(final WindowLocation location) {
		return _memoryManager.addContent(this, location, location.getLifecycleState());
	}

	/**
	 * Always forces a full update, so lifecycle methods are sent again to the loaded sub-pages
	 * even when the window has not moved.
	 */
	@Override
	public void setContentLifecycle(final WindowLocation location, final IContentLifecycle.LifecycleState lifecycleState) {
		_windowLocation = location;
		if (_lifecycleState != lifecycleState) {
			_lifecycleState = lifecycleState;
		}

		updateDisplay(true);
	}

	/**
	 * The visible span runs from the scroll offset down one viewport height, all in unscaled
	 * units.
	 */
	private void updateDisplay(final boolean forceCallLifecycleMethods) {
		int low = _unscaledScrollY;
		int high = _unscaledScrollY + _unscaledViewportHeight;

		updateDisplay(low, high, forceCallLifecycleMethods);
	}

	/**
	 * Works in unscaled article units with the gaps included. It finds the first and last visible
	 * tile and sub-page, derives the loaded window, returns early if nothing changed and no call
	 * is forced, then unloads, creates and notifies content in that order.
	 */
	private void updateDisplay(final int scrollStartPixel, final int scrollEndPixel, final boolean forceCallLifecycleMethods) {

		// Nothing can be computed before setMaxDimensions and setContentLifecycle have both run.
		if (_lifecycleState == null || _windowLocation == null || _unscaledViewportHeight <= 0) {
			return;
		}

		final List<Tile> tiles = _article.getTiles();
		// With no tiles, or in OUTSIDE or FAR, no sub-page stays loaded.
		if (tiles.isEmpty() || _lifecycleState == IContentLifecycle.LifecycleState.OUTSIDE || _lifecycleState == IContentLifecycle.LifecycleState.FAR) {
			unloadContent();
			return;
		}

		// FIRST VISIBLE TILE
		// Find the tile containing the scroll start using binary search
		int low = 0;
		// Binary search over tiles, which are expected in top-to-bottom order. If the start falls
		// in a gap, the search ends on the next tile. With tile 0 at 0–1000, tile 1 shifted to
		// 1040–2040 and a start of 1020, the search moves from index 0 to index 1, then stops with
		// low 1 and high 0 at index 1.
		int high = tiles.size() - 1;
		int firstVisibleIndex = high / 2;

		while (low <= high) {
			final Tile tile = tiles.get(firstVisibleIndex);
			final Rect bounds = tile.bounds;
			final int contentHeight = (bounds.height());
			final int tileOffset = bounds.top + (_unscaledPageGap * tile.index);
			final int tileMinY = tileOffset;
			final int tileMaxY = tileMinY + contentHeight;
			if (tileMinY <= scrollStartPixel && tileMaxY >= scrollStartPixel) {
				break; // Found!
			} else if (tileMinY > scrollStartPixel) {
				high = firstVisibleIndex - 1;
			} else {
				low = firstVisibleIndex + 1;
			}

			firstVisibleIndex = low + ((high - low) / 2);
		}
		// The search can end one past either end, for example index equal to the tile count when
		// the start lies below the last tile, so the index is clamped into range.
		firstVisibleIndex = Math.max(0, Math.min(firstVisibleIndex, tiles.size() - 1));

		// FIRST VISIBLE TILE SUB-INDEX
		Tile tile = tiles.get(firstVisibleIndex);
		final Tile firstVisibleTile = tile;
		// A tile with a single sub-page keeps sub-index 0 without searching; otherwise the same
		// binary search runs over the sub-page ranges, shifted by the tile's gap offset.
		int subIndexCount = getSubIndexCount(tile);
		low = 0;
		high = 0;
		int firstVisibleSubIndex = 0;
		if (subIndexCount > 1) {
			high = subIndexCount - 1;
			firstVisibleSubIndex = high / 2;
			tile = tiles.get(firstVisibleIndex);
			while (low <= high) {
				final int[] range = getUnscaledVerticalRange(tile, firstVisibleSubIndex);
				final int subTileMinY = range[0] + (_unscaledPageGap * tile.index);
				final int subTileMaxY = subTileMinY + range[1];
				if (subTileMinY <= scrollStartPixel && subTileMaxY >= scrollStartPixel) {
					break; // Found!
				} else if (subTileMinY > scrollStartPixel) {
					high = firstVisibleSubIndex - 1;
				} else {
					low = firstVisibleSubIndex + 1;
				}

				firstVisibleSubIndex = low + ((high - low) / 2);
			}
		}

		// LAST VISIBLE TILE & SUB-INDEX
		int lastVisibleIndex = firstVisibleIndex;
		// Walks forward while the tile's gap-shifted bottom is above the end of the viewport and
		// more tiles remain; usually only a few tiles are visible.
		while (true) {
			int sum = tiles.get(lastVisibleIndex).bounds.bottom;
			sum += (_unscaledPageGap * tiles.get(lastVisibleIndex).index);
			if (sum < scrollEndPixel && tiles.size() != lastVisibleIndex + 1) {
				lastVisibleIndex++;
			} else {
				break;
			}
		}

		tile = tiles.get(lastVisibleIndex);
		// The sub-page count is computed again only when the last visible tile differs from the
		// first.
		if (firstVisibleTile != tile) {
			subIndexCount = getSubIndexCount(tile);
		}

		low = 0;
		high = 0;
		int lastVisibleSubIndex = 0;
		// Same search as for the first sub-index, but against the end of the viewport.
		if (subIndexCount > 1) {
			high = subIndexCount - 1;
			lastVisibleSubIndex = high / 2;
			tile = tiles.get(lastVisibleIndex);
			while (low <= high) {
				final int[] range = getUnscaledVerticalRange(tile, lastVisibleSubIndex);
				final int subTileMinY = range[0] + (_unscaledPageGap * tile.index);
				final int subTileMaxY = subTileMinY + range[1];
				if (subTileMinY <= scrollEndPixel && subTileMaxY >= scrollEndPixel) {
					break; // Found!
				} else if (subTileMinY > scrollEndPixel) {
					high = lastVisibleSubIndex - 1;
				} else {
					low = lastVisibleSubIndex + 1;
				}

				lastVisibleSubIndex = low + ((high - low) / 2);
				// When the end lies past the last sub-page, low passes high. With 3 sub-pages all
				// above the end, the index goes 1, 2, then 3 and is pinned back to 2.
				if (lastVisibleSubIndex > high) {
					lastVisibleSubIndex = high;
					break;
				}
			}
		}

		// The loaded window starts equal to the visible one and is widened only in IN_VIEW and
		// NEAR.
		int firstLoadedIndex = firstVisibleIndex;
		int lastLoadedIndex = lastVisibleIndex;
		int firstLoadedSubIndex = firstVisibleSubIndex;
		int lastLoadedSubIndex = lastVisibleSubIndex;

		// Expand the loaded window out, if applicable
		if (_lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW || _lifecycleState == IContentLifecycle.LifecycleState.NEAR) {
			// Expand first loaded index & sub-index
			if (firstLoadedSubIndex > 0) {
				// Widens one sub-page upward: the previous sub-page of the same tile, or else the
				// last sub-page of the previous tile.
				firstLoadedSubIndex--;
			} else if (firstLoadedIndex > 0) {
				firstLoadedIndex--;

				tile = tiles.get(firstLoadedIndex);
				firstLoadedSubIndex = getSubIndexCount(tile) - 1;
			}

			// Expand last loaded index & sub-index
			tile = tiles.get(lastLoadedIndex);
			// Widens one sub-page downward. At a tile's final sub-page it moves to the first
			// sub-page of the next tile that has any, skipping zero-height tiles. If none is
			// found, it falls back to the visible end.
			if (lastLoadedSubIndex >= getSubIndexCount(tile) - 1) {
				lastLoadedSubIndex = -1;
				while (lastLoadedIndex < tiles.size() - 1) {
					lastLoadedIndex++;
					tile = tiles.get(lastLoadedIndex);
					if (getSubIndexCount(tile) > 0) {
						lastLoadedSubIndex = 0;
						break;
					}
				}

				if (lastLoadedSubIndex == -1) {
					lastLoadedIndex = lastVisibleIndex;
					lastLoadedSubIndex = lastVisibleSubIndex;
				}
			} else {
				lastLoadedSubIndex++;
			}
		}

		// A forced call from setContentLifecycle bypasses this check so that lifecycle methods are
		// sent again.
		if (!forceCallLifecycleMethods &&
				_firstLoadedIndex == firstLoadedIndex && _firstLoadedSubIndex == firstLoadedSubIndex &&
				_lastLoadedIndex == lastLoadedIndex && _lastLoadedSubIndex == lastLoadedSubIndex &&
				_firstVisibleIndex == firstVisibleIndex && _firstVisibleSubIndex == firstVisibleSubIndex &&
				_lastVisibleIndex == lastVisibleIndex && _lastVisibleSubIndex == lastVisibleSubIndex) {
			return;
		}

		_firstLoadedIndex = firstLoadedIndex;
		_firstLoadedSubIndex = firstLoadedSubIndex;
		_lastLoadedIndex = lastLoadedIndex;
		_lastLoadedSubIndex = lastLoadedSubIndex;

		_firstVisibleIndex = firstVisibleIndex;
		_firstVisibleSubIndex = firstVisibleSubIndex;
		_lastVisibleIndex = lastVisibleIndex;
		_lastVisibleSubIndex = lastVisibleSubIndex;

		DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "%s: Updating display - firstLoaded:%d/%d, firstVisible:%d/%d, lastVisible:%d/%d, lastLoaded:%d/%d, article:%s", _lifecycleState, firstLoadedIndex, firstLoadedSubIndex, firstVisibleIndex, firstVisibleSubIndex, lastVisibleIndex, lastVisibleSubIndex, lastLoadedIndex, lastLoadedSubIndex, _article.getId());

		// Unload any content that is not within the loaded window.
		final SparseArray<ContentPage> previouslyLoadedContent = _loadedContent.clone();
		// Iterates over a copy because removeAndUnloadTile deletes entries from _loadedContent.
		// Edge tiles lose only the sub-pages outside the loaded sub-index range, inner tiles keep
		// everything, and tiles outside the range are fully unloaded.
		for (int i = 0; i < previouslyLoadedContent.size(); i++) {
			final ContentPage contentPage = previouslyLoadedContent.valueAt(i);
			final int index = contentPage.tile.index;
			if (index >= firstLoadedIndex && index <= lastLoadedIndex) {
				if (index == firstLoadedIndex) { // First index, less than firstLoadedSubIndex
					for (int j = 0; j < firstLoadedSubIndex; j++) {
						removeAndUnloadTile(contentPage.tile, j);
					}
				}
				if (index == lastLoadedIndex) { // Last index, greater than lastLoadedSubIndex
					for (int j = lastLoadedSubIndex + 1; j < contentPage.content.length; j++) {
						removeAndUnloadTile(contentPage.tile, j);
					}
				}
			} else { // not in between first & last indices
				for (int j = 0; j < contentPage.content.length; j++) {
					removeAndUnloadTile(contentPage.tile, j);
				}
			}
		}

		// The window's sub-priority is passed to every visible sub-page in NEAR.
		final int subPriority = _windowLocation.getSubPriorityWithinWindow();

		// Creates and calls lifecycle methods on tiles of the current visible index
		for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {

			tile = tiles.get(i);
			subIndexCount = getSubIndexCount(tile);

			// A zero-height tile has no sub-pages and is skipped.
			if (subIndexCount == 0) {
				continue;
			}

			// The first tile starts at firstVisibleSubIndex, the last tile ends at
			// lastVisibleSubIndex, a single visible tile uses both, and middle tiles span all
			// sub-pages. With first 2/1 and last 4/0, tile 2 gets 1 to count-1, tile 3 gets 0 to
			// count-1, and tile 4 gets 0 only.
			final int subIndexVisibleMin = i == firstVisibleIndex ? firstVisibleSubIndex : (i == lastVisibleIndex ? (firstVisibleIndex != lastVisibleIndex ? 0 : firstVisibleSubIndex) : 0);
			final int subIndexVisibleMax = i == firstVisibleIndex ? (firstVisibleIndex != lastVisibleIndex ? subIndexCount - 1 : lastVisibleSubIndex) : (i == lastVisibleIndex ? lastVisibleSubIndex : subIndexCount - 1);
			DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s: Calling lifecycle on visible subIndexes %d-%d of tile %d", _lifecycleState, subIndexVisibleMin, subIndexVisibleMax, i);

			for (int j = subIndexVisibleMin; j <= subIndexVisibleMax; j++) {
				// Returns the existing page when this sub-page is already loaded; null means the
				// factory gave no content, and that sub-page is skipped.
				final ContentPage contentPage = createAndPlaceTile(tiles.get(i), j);
				if (contentPage != null) {
					final IContentLifecycle lifecycle = contentPage.content[j].getLifecycleDelegate();

					// Check readiness
					IContentLifecycle.ReadyState readyState = lifecycle.getReadyState();
					// Visible sub-pages that are not fully ready are held in the pending set until
					// _contentReadyHandler sees them reach FULL.
					if (readyState != IContentLifecycle.ReadyState.FULL) {
						_pendingVisibleContent.add(contentPage.content[j]);
						DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s: controller has %d visible pdf sub-pages that are rendering. Added ready handler to tile#%d, subIndex#%d, content.hashCode:%d", _lifecycleState, _pendingVisibleContent.size(), i, j, contentPage.content[j].hashCode());
						lifecycle.addReadyToDisplayHandler(_contentReadyHandler);

						readyState = lifecycle.getReadyState(); // Re-check if the content has become ready between the handler add
						if (readyState == IContentLifecycle.ReadyState.FULL) {
							// Dispatching directly removes the entry from the pending set, so
							// readiness does not wait for a signal that has already fired.
							_contentReadyHandler.onDispatch(contentPage.content[j]);
						}
					}

					// Only IN_VIEW and NEAR can reach this point, because OUTSIDE and FAR return
					// earlier; any other state throws.
					switch (_lifecycleState) {
						case IN_VIEW:
							lifecycle.onInView();
							break;
						case NEAR:
							lifecycle.onNear(subPriority, _windowLocation);
							break;
						default:
							throw new IllegalStateException("Unsupported lifecycle state " + _lifecycleState);
					}
				}
			}
		}

		// The first loaded sub-page is not visible, so it gets the next outer lifecycle state.
		if ((firstLoadedIndex != firstVisibleIndex || firstLoadedSubIndex != firstVisibleSubIndex) && firstLoadedSubIndex != -1) {
			// The sub-page above the visible ones moves one step outward: onNear with NEAR_UP when
			// in view, onFar with FAR_UP when near. It is not added to the pending set, since
			// readiness tracks only visible sub-pages.
			final ContentPage contentPage = createAndPlaceTile(tiles.get(firstLoadedIndex), firstLoadedSubIndex);
			if (contentPage != null) {
				switch (_lifecycleState) {
					case IN_VIEW:
						contentPage.content[firstLoadedSubIndex].getLifecycleDelegate().onNear(WindowLocation.NEAR_UP.getSubPriorityWithinWindow(), WindowLocation.NEAR_UP);
						break;
					case NEAR:
						contentPage.content[firstLoadedSubIndex].getLifecycleDelegate().onFar(WindowLocation.FAR_UP.getSubPriorityWithinWindow(), WindowLocation.FAR_UP);
						break;
					default:
						throw new IllegalStateException("Unsupported lifecycle state " + _lifecycleState);
				}
			}
		}

		// The last loaded sub-page is not visible, so it gets the next outer lifecycle state.
		if ((lastLoadedIndex != lastVisibleIndex || lastLoadedSubIndex != lastVisibleSubIndex) && lastLoadedSubIndex != -1) {
			// Mirror of the upper edge, using NEAR_DOWN and FAR_DOWN for the sub-page below the
			// visible ones.
			final ContentPage contentPage = createAndPlaceTile(tiles.get(lastLoadedIndex), lastLoadedSubIndex);
			if (contentPage != null) {
				switch (_lifecycleState) {
					case IN_VIEW:
						contentPage.content[lastLoadedSubIndex].getLifecycleDelegate().onNear(WindowLocation.NEAR_DOWN.getSubPriorityWithinWindow(), WindowLocation.NEAR_DOWN);
						break;
					case NEAR:
						contentPage.content[lastLoadedSubIndex].getLifecycleDelegate().onFar(WindowLocation.FAR_DOWN.getSubPriorityWithinWindow(), WindowLocation.FAR_DOWN);
						break;
					default:
						throw new IllegalStateException("Unsupported lifecycle state " + _lifecycleState);
				}
			}
		}
	}

	@Override
	public void setImmediateVisibility(final boolean visibleToUser) {
	}

	/**
	 * Tears down in order: persist the element, detach both handlers, leave focus, unload every
	 * sub-page, then reset the zoom.
	 */
	@Override
	public void unloadController() {
		DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "%s: Unloading view controller for %s", _lifecycleState, _article.getId());

		// Persist the collection element.
		_contentContext.getCollectionElement().backgroundPersist();
		_contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);

		_collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);

		if (_windowSize != null) {
			// Disable all window locations
			_windowSize.setLocationsToDisabled();
		}
		// Moving away from zero persists again if this article was focused and stops it from
		// counting as focused.
		setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
		unloadContent();
		setContentScaleToDefault();
	}

	/**
	 * Relies on contentCount matching the non-null slots. Unloading a page's last sub-page removes
	 * its entry, so valueAt(0) moves on and the loop ends once the map is empty.
	 */
	private void unloadContent() {
		while (_loadedContent.size() > 0) {
			final ContentPage contentPage = _loadedContent.valueAt(0);
			for (int i = 0; i < contentPage.content.length; i++) {
				if (contentPage.content[i] != null) {
					removeAndUnloadTile(contentPage.tile, i);
				}
			}
		}
	}

	@Override
	public void setContentScaleToDefault() {
		DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "setContentScaleToDefault on %s", _article.getName());
		_scrollView.setScaleToDefault();
	}

	/**
	 * The content height is the last tile's bottom plus one gap per tile after the first. For 3
	 * tiles ending at 3000 with a gap of 40, that is 3080. At scale 0.5 the view height is
	 * min(ceil(1540), maxHeight), and the unscaled viewport height is maxHeight / 0.5.
	 */
	private void setScrollDimensionsAndScrollBehavior(final float anchorScale) {
		_scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);

		final List<Tile> tiles = _article.getTiles();

		// An empty tile list gives a content height of 0.
		int scaledHeight = tiles.isEmpty() ? 0 : (tiles.get(tiles.size() - 1).bounds.bottom + (_unscaledPageGap * (tiles.size() - 1)));

		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, _article.getDimensions().width, 1f, scaledHeight, 1f, false);

		_scrollView.setVerticalScrollBarEnabled(true);
		_scrollView.setHorizontalScrollBarEnabled(false);

		int scaledWidth = _maxDimension.width;
		scaledHeight = Math.min((int) Math.ceil(scaledHeight * anchorScale), _maxDimension.height);

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER);
		_scrollView.setLayoutParams(params);

		// A zero scale would divide by zero, so the viewport height is kept at 0, which in turn
		// keeps updateDisplay idle.
		_unscaledViewportHeight = anchorScale == 0 ? 0 : (int) (_maxDimension.height / anchorScale);

		_scrollView.setScalingFactor(anchorScale, anchorScale, new Rect(0, 0, scaledWidth, scaledHeight), true);
	}

	/**
	 * The offset comes from the collection element's stored position and includes the page gaps in
	 * the same unscaled units as the layout.
	 */
	private void scrollToCurrentPosition() {
		final int prior = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, _unscaledPageGap);
		_scrollView.scrollToScaledPosition(0, prior, false, true);
	}

	/**
	 * Records the offset, updates the display, then reports the visible tiles. The focus index
	 * moves only when it has left the visible range. With a prior focus of 3, visible tiles 5–6
	 * give 5, tiles 1–2 give 2, and tiles 2–4 keep 3. This controller is passed as caller so that
	 * the position handler does not scroll again.
	 */
	@Override
	public void onScrollChanged(final View scrollView, final int l, final int unscaledScrollPosition, final int oldl, final int oldt) {
		_unscaledScrollY = unscaledScrollPosition;
		updateDisplay(false);

		// Update collection's scroll position now
		int firstTileIndex = _firstVisibleIndex;
		int lastTileIndex = _lastVisibleIndex;
		int focusIndex = 0;
		final ArticleScrollPosition position = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();
		if (position != null) {
			focusIndex = position.getFocusIndex();
		}
		if (firstTileIndex >= focusIndex && lastTileIndex > focusIndex) {
			focusIndex = firstTileIndex;
		} else if (firstTileIndex < focusIndex && lastTileIndex <= focusIndex) {
			focusIndex = lastTileIndex;
		}

		final ArticleScrollPosition newPosition = new ArticleScrollPosition(unscaledScrollPosition, firstTileIndex, lastTileIndex, focusIndex);
		_contentContext.getCollectionElement().setScrollPosition(newPosition, new NavigationController.ScrollDescriptor(this, false), false);
	}

	@Override
	public void onScrollEnd(final ScrollView2D.Direction x, final ScrollView2D.Direction y) {
		// Only vertical scrolling is tracked as an article scroll.
		if (y == ScrollView2D.Direction.UP || y == ScrollView2D.Direction.DOWN) {
			_articleEvents.trackScroll(_contentContext.getCollectionElement());
		}
	}

	/**
	 * Null when no sub-page of the tile is loaded.
	 */
	private ContentPage getContentPage(final Tile tile) {
		return _loadedContent.get(tile.index, null);
	}

	/**
	 * Number of viewport-height slices, rounded up: a height of 2600 with a viewport of 2000 gives
	 * 2, and a zero-height tile gives 0.
	 */
	private int getSubIndexCount(final Tile tile) {
		final int subIndexCount = (int) (Math.ceil(tile.bounds.height() / (float) _unscaledViewportHeight));
		return subIndexCount;
	}

	/**
	 * Adds the tile's top, but not the gap offset, which callers add themselves.
	 */
	private int[] getUnscaledVerticalRange(final Tile tile, final int subIndex) {
		final int subIndexCount = getSubIndexCount(tile);
		final int[] range = getUnscaledVerticalRange(tile.bounds.height(), subIndexCount, subIndex);
		range[0] += tile.bounds.top;
		return range;
	}

	// Returns { top, height } of a sub-page; the last sub-page takes the remainder
	private int[] getUnscaledVerticalRange(final int unscaledHeight, final int subIndexCount, final int subIndex) {
		// Every sub-page but the last gets the truncated share, and the last takes the rest. For a
		// height of 5000 in 3 sub-pages, the tops are 0, 1666 and 3332, and the heights are 1666,
		// 1666 and 1668.
		final int y;
		final int h;

		if (subIndexCount == 1) {
			y = 0;
			h = unscaledHeight;
		} else if (subIndex < subIndexCount - 1) {
			h = unscaledHeight / subIndexCount;
			y = h * subIndex;
		} else {
			final int subIndexHeight = unscaledHeight / subIndexCount;
			final int lastSubIndexHeight = unscaledHeight - ((subIndexCount - 1) * subIndexHeight);

			h = lastSubIndexHeight;
			y = subIndexHeight * subIndex;
		}

		return new int[] { y, h };
	}

	/**
	 * Loads one sub-page if it is missing. Its slice uses the tile's own dimensions and a scale of
	 * maximum width over tile width, while placement in the scroll view uses the tile bounds plus
	 * the gap offset.
	 */
	private ContentPage createAndPlaceTile(final Tile tile, final int subIndex) {

		ContentPage contentPage = getContentPage(tile);

		// Check to see if we already have this sub-page
		if (contentPage != null && contentPage.content[subIndex] != null) {
			return contentPage;
		}
		final int subIndexCount = getSubIndexCount(tile);
		// The slice is cut from the tile's own height, while the number of sub-pages comes from
		// its bounds height.
		final int[] range = getUnscaledVerticalRange(tile.dimensions.height, subIndexCount, subIndex);
		final float pageScale = ((float) _maxDimension.width / (float) tile.dimensions.width);

		final Rect unscaledVisibleRect = new Rect(0, range[0], tile.dimensions.width, range[0] + range[1]);

		CrossfadeView content = _contentFactory.contentForTile(_collectionContext, _article, tile, subIndex, unscaledVisibleRect, pageScale);

		if (content == null) {
			return null;
		}

		final View view = content.getView();

		// Page numbers in the accessibility description are 1-based, with the article title added
		// before them when it is present.
		final int index = tile.index + 1;
		final String suffix = _collectionContext.getActivity().getString(R.string.accessibilityPage);
		final String title = _article.getTitle();
		String contentDescription;
		if (Strings.isNullOrEmpty(title)) {
			contentDescription = suffix + " " + index;
		} else {
			contentDescription = title + ", " + suffix + " " + index;
		}
		view.setContentDescription(contentDescription);

		final int[] topOfFirstPage = getUnscaledVerticalRange(tile, subIndex);

		View addGap = null;

		// Do we already have views and content?
		final boolean haveAnyContent = contentPage != null;
		// The first sub-page loaded for a tile also creates the gap view above it, except for tile
		// 0. The gap sits at the tile's top plus one gap fewer than the tile itself. For tile 2 at
		// a top of 2000 with a gap of 40, the gap covers 2040–2080 and the tile starts at 2080.
		if (!haveAnyContent) {
			if (tile.index != 0) {
				addGap = new View(_collectionContext.getActivity());
				addGap.setBackgroundResource(R.color.collection_view_toolbar);
				FrameLayout.LayoutParams additionalParams = new FrameLayout.LayoutParams(tile.bounds.width(), _unscaledPageGap);
				if (subIndex == 0) {
					additionalParams.topMargin = topOfFirstPage[0] + _unscaledPageGap * (tile.index - 1);
				} else {
					// For a later sub-page, the top of sub-page 0 is used so that the gap still
					// lines up with the tile's top.
					additionalParams.topMargin = getUnscaledVerticalRange(tile, 0)[0] + _unscaledPageGap * (tile.index - 1);
				}
				_scrollView.addView(addGap, additionalParams);
			}

			// Create a new page to populate later
			DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s: tile scaled height / _unscaledViewportHeight = %d / %d = %d sub-pages", _lifecycleState, (tile.bounds.height()), _unscaledViewportHeight, subIndexCount);
			contentPage = new ContentPage(tile, subIndexCount, addGap);
			_loadedContent.put(contentPage.tile.index, contentPage);
		}

		// Place this in the page
		contentPage.content[subIndex] = content;
		// Kept equal to the non-null slots; removeAndUnloadTile decrements it and drops the page
		// at zero.
		contentPage.contentCount++;

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tile.bounds.width(), topOfFirstPage[1]);

		// Account for gap
		params.topMargin = topOfFirstPage[0] + _unscaledPageGap * tile.index;
		_scrollView.addView(view, params);
		DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "%s: Loading tile index=%d, subIndex=%d/%d asset: %s, article: %s", _lifecycleState, tile.index, subIndex, contentPage.content.length, tile.content.uri, _article.getId());

		return contentPage;
	}

	/**
	 * Does nothing when the sub-page is not loaded. Otherwise it removes the view, sends
	 * onExitFar, detaches the ready handler and drops the content from the pending set. The tile's
	 * last sub-page also takes the page entry and its gap view with it.
	 */
	private void removeAndUnloadTile(final Tile tile, final int subIndex) {
		final ContentPage contentPage = getContentPage(tile);
		if (contentPage != null && contentPage.content[subIndex] != null) {
			DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "%s: Unloading tile index:subIndex=%d:%d, asset: %s, article: %s", _lifecycleState, tile.index, subIndex, tile.content.uri, _article.getId());
			final IContent content = contentPage.content[subIndex];
			contentPage.content[subIndex] = null;
			contentPage.contentCount--;

			_scrollView.removeView(content.getView());
			content.getLifecycleDelegate().onExitFar();
			content.getLifecycleDelegate().removeReadyToDisplayHandler(_contentReadyHandler);
			_pendingVisibleContent.remove(content);

			if (contentPage.contentCount == 0) {
				_loadedContent.remove(tile.index);

				if (contentPage.gapView != null) {
					_scrollView.removeView(contentPage.gapView);
				}
			} else if (contentPage.contentCount < 0) {
				throw new IllegalStateException("Content count is below zero. This should not happen.");
			}
		}
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		// Any call throws; lifecycle changes arrive through setContentLifecycle and are forwarded
		// to the sub-pages.
		throw new UnsupportedOperationException("Lifecycle delegate not implemented.");
	}

	@Override
	public boolean setLayerType(final int layerType) {
		return false;
	}

	@Override
	public View getView() {
		return _scrollView;
	}

	/**
	 * The estimate is counted in viewport-sized ARGB_8888 bitmaps: six for IN_VIEW, two for NEAR,
	 * and zero for other states or before setMaxDimensions.
	 */
	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
		int amountBytes = 0;

		if (_maxDimension != null) {
			switch (lifecycleState) {
				case IN_VIEW:
					amountBytes = 6 * _bitmapUtils.getEstimatedBitmapSizeInBytes(_maxDimension.width, _maxDimension.height, Bitmap.Config.ARGB_8888);
					break;
				case NEAR:
					amountBytes = 2 * _bitmapUtils.getEstimatedBitmapSizeInBytes(_maxDimension.width, _maxDimension.height, Bitmap.Config.ARGB_8888);
					break;
			}
		}

		return amountBytes;
	}
}
