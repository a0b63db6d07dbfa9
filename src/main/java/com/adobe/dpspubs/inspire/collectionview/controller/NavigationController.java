package com.adobe.dpspubs.inspire.collectionview.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.library.settings.SettingsActivity;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ArticleScrollPosition;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.ScrollPosition;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.UriUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

// CollectionView/CollectionFragment controller class for all navigation events within a Publication.
// This handles various use cases like navto, goto, navigateUp, goBack, etc
// User can send any navigation event to this class and this class will create the right LoadAt objects where necessary
public class NavigationController
{
    private final BackStackManager _backStackManager;

    // Set once via postConstruct().
    private CollectionContext _context;

    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;

    //==============================================================================================
    // Construction

    public NavigationController(BackStackManager backStackManager)
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _backStackManager = backStackManager;
    }

    /*
     * Finishes initialization; may only be called once, with a non-null context.
     */
    public void postConstruct(CollectionContext context)
    {
        // Called a second time, or with null, this throws, so the context cannot be swapped or
        // cleared later.
        if (context == null || _context != null) {
            throw new IllegalStateException();
        }
        _context = context;
    }

    //==============================================================================================
    // Public API

    public void handleNavToUri(Uri uri, View sourceSharedElement) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToUri: %s", uri);
        verifyInitialized();

        // Bail if it isn't a NavTo link.
        if (!"navto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a navto: %s", uri);
            return;
        }

        final String qualifier = uri.getAuthority();
        final List<String> segments = uri.getPathSegments();
        final String openToParam = uri.isHierarchical() ? uri.getQueryParameter("openTo") : null;
        final Collection.OpenTo openTo = (openToParam != null) ? Collection.OpenTo.parse(openToParam) : null;
        // With no fragment the target opens at tile position "0", the top of the article.
        final String fragment = (uri.getEncodedFragment() != null) ? uri.getEncodedFragment() : "0";

        if (qualifier == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid NavTo: null authority.");
            return;
        }
        else if ("FolioNavigation".equalsIgnoreCase(qualifier) ||
                 "relative".equalsIgnoreCase(qualifier) ||
                 "ApplicationViewState".equalsIgnoreCase(qualifier) ||
                 "DeviceBrowser".equalsIgnoreCase(qualifier)) {
            // Of these, only relative links are handled here:
            //    navto://relative/parent|first|next|previous|current#fragmentIdentifier
            if ("relative".equalsIgnoreCase(qualifier)) {
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO ", uri);
                // Relative targets are worked out against the focused index; next or previous past
                // either end gives an index out of range, which handleNavTo logs and drops.
                final int curIndex = _context.getScrollPositionManager().getScrollPosition().getFocusIndex();

                if (segments.size() != 1) {
                    DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO pathSegments not equals 1", uri, segments.size());
                    return;
                }

                final String relativeQualifier = segments.get(0);
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO qualifier [%s]", uri, relativeQualifier);
                int newIndex = curIndex;

                if (relativeQualifier.equalsIgnoreCase("parent")) {
                    LaunchNavToParentRunnable runnable = new LaunchNavToParentRunnable(_context);
                    // The parent move is posted to the UI thread because it goes through the
                    // activity.
                    _threadUtils.postOnUiThread(runnable, 0, true);
                }
                else if (relativeQualifier.equalsIgnoreCase("first")) {
                    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, relativeQualifier);
                    newIndex = 0;
                    handleNavTo(newIndex, fragment, false);
                }
                else if (relativeQualifier.equalsIgnoreCase("next")) {
                    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_NEXT [%s]", uri, relativeQualifier);
                    newIndex++;
                    handleNavTo(newIndex, fragment, false);
                }
                else if (relativeQualifier.equalsIgnoreCase("previous")) {
                    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, relativeQualifier);
                    newIndex--;
                    handleNavTo(newIndex, fragment, false);
                }
                else if (relativeQualifier.equalsIgnoreCase("current")) {
                    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, relativeQualifier);
                    handleNavTo(newIndex, fragment, true);
                }
                else {
                    DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO unrecognized qualifier", uri, relativeQualifier);
                }
            }
            return;
        }
        else {
            // Open any URIs of the form:
            //    navto://FOLIO_NAME/article/ARTICLE_NAME#fragmentIdentifier
            //    navto://FOLIO_NAME/collection/COLLECTION_NAME
            //    navto://FOLIO_NAME/collection/COLLECTION_NAME/collection/SUB_COLLECTION_NAME
            //    navto://FOLIO_NAME/collection/COLLECTION_NAME/article/ARTICLE_NAME#fragmentIdentifier

            LoadAt.Target parentTarget = null;
            LoadAt.Target childTarget = null;

            // bit of a cheat here, that if we don't have any path segements following the folio name, assume we're trying to navigate directly to
            // an article.  We'll update for other jump targets here if/as they become available.
            if ((segments == null) || (segments.isEmpty())) {
                childTarget = new LoadAt.ArticleTarget(qualifier, fragment);
            }
            // The simple case: navto://collection/CollectionName or navto://article/ArticleName
            else if (segments.size() == 1) {
                if (qualifier.equalsIgnoreCase("collection")) {
                    parentTarget = new LoadAt.CollectionTarget(segments.get(0), openTo);
                }
                else if (qualifier.equalsIgnoreCase("article")) {
                    childTarget = new LoadAt.ArticleTarget(segments.get(0), fragment);
                } else {
                    DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                    return;
                }
            }
            // The sub-collection case: navto://FolioName/collection/CollectionName/article/ArticleName or
            // navto://FolioName/collection/CollectionName/collection/SubCollectionName
            else if (segments.size() == 3) {
                // In the three-segment form the first segment is the parent collection, and its
                // openTo is not used; the query's openTo goes to the child collection.
                parentTarget = new LoadAt.CollectionTarget(segments.get(0), null);

                if (segments.get(1).equalsIgnoreCase("collection"))
                {
                    childTarget = new LoadAt.CollectionTarget(segments.get(2), openTo);
                }
                else if (segments.get(1).equalsIgnoreCase("article"))
                {
                    childTarget = new LoadAt.ArticleTarget(segments.get(2), fragment);
                }
                else
                {
                    DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                    return;
                }
            }
            // Invalid case.
            else
            {
                DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                return;
            }

            if (parentTarget instanceof LoadAt.CollectionTarget) {

                final Collection currentCollection = _context.getCollection();

                // Assumes the context always has a current collection; a null one makes this
                // throw.
                if (parentTarget.name.equalsIgnoreCase(currentCollection.getName())) {

                    //
                    // Example:  Swipe-direction is vertical-scrolling, and we're in the "intro" section.
                    // "Slide up on the intro" to open featured articles, then "slide up on the featured articles
                    // to get back to the intro.  top-level NavTo for intro is an example.
                    //
                    if (null != childTarget) {

                        final CollectionScrollPosition collPos = _context.getScrollPositionManager()
                                                                         .getScrollPosition();
                        final int curIndex = collPos.getFocusIndex();
                        final int newIndex = collPos.getViewablePosition(childTarget.name);
                        // A child already in focus needs no move, and its fragment is not applied
                        // either.
                        if (newIndex != curIndex) {
                            final CollectionElement element = getCollectionElement(childTarget);
                            if (element != null) {
                                handleNavTo(element, fragment, false);
                            }
                        }
                    }
                }

                else {

                    // The parent collection target is a sibling
                    // Get the collection element from the parent collection target.
                    final CollectionElement collectionElement = getCollectionElement(parentTarget);

                    // If we were given a collection element and no child target,
                    // then try a sibling navigation.
                    if (collectionElement != null && childTarget == null) {
                        // The cast holds because getCollectionElement only returns a match whose
                        // content type fits the target, here a Collection.
                        final Collection siblingCollection = (Collection)collectionElement.getContentElement();

                        // If the sibling's openTo setting is BROWSE_PAGE (or a BROWSE_PAGE
                        // was specified in the query params), then navigate to a sibling
                        // browse page with continuous scroll position.
                        if ((openTo == null && siblingCollection.getOpenTo() == Collection.OpenTo.BROWSE_PAGE)
                          || (openTo != null && openTo == Collection.OpenTo.BROWSE_PAGE)) {
                            handleNavToSiblingBrowseView(collectionElement);
                        }
                        else {
                            handleNavToCollectionContentView (collectionElement, sourceSharedElement);
                        }
                    }
                    else {
                        // Open the found element.
                        handleNavToViaNewCollectionFragment(_context.getCollectionElement(), parentTarget, childTarget, sourceSharedElement);
                    }
                }
            }
            else
            {
                // No parent collection target was given, so we should assume a potential article navigation.
                final CollectionElement element = getCollectionElement(childTarget);
                if (element != null) {
                    handleNavTo(element, fragment, false);
                } else {
                    // The article is not in the current scroll view, so it is looked up through a
                    // new collection fragment.
                    handleNavToViaNewCollectionFragment(_context.getCollectionElement(), parentTarget, childTarget, sourceSharedElement);
                }
            }
        }
    }

    public void handleNavToUri(Uri uri) {
        this.handleNavToUri(uri, null);
    }
    
    public void handleGoToUri(Uri uri) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleGoToUri: %s", uri);
        verifyInitialized();

        // Bail if it isn't a goto link.
        if (!"goto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a goto: %s", uri);
            return;
        }

        final String qualifier = uri.getAuthority();
        final String path = uri.getPath();

        if (qualifier == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid goto: null authority.");
            return;
        }

        // compareTo is case-sensitive, unlike the equalsIgnoreCase checks in handleNavToUri.
        if ("ApplicationViewState".compareTo(qualifier)==0) {
            // library action
            if ("/library".compareTo(path)==0) {
                goToHome();
            }
            else if ("/search".compareTo(path)==0) {
                _context.getHudViewController().openSearchView();
            }
            else if ("/settings".compareTo(path)==0) {
                openSettingsActivity();
            }
            else if ("/share".compareTo(path)==0) {
                sendShareIntent();
            }
        } else if ("FolioNavigation".compareTo(qualifier)==0) { 
            // current view action
            if ("/lastview".compareTo(path)==0) {
                goToLastSavedPosition();
            } 
        } else if ("DeviceBrowser".compareTo(qualifier)==0) {
            // web browser action
            final String query = uri.getQuery();
            if (query != null && query.startsWith("url=")) {
                // Everything after "url=" is taken as the URL, including any later query
                // parameters.
                String url = query.substring("url=".length());
                if (!Strings.isNullOrEmpty(url)) {
                    handleUri(null, Uri.parse(url), false);
                }
            }
        }
    }
    
    public void handleUri(DynamicContentContext contentContext, Uri uri, boolean openInApp)
    {
        if (contentContext == null) {
            // With no content context, the URI is handled with no dynamic content or shared
            // resources.
            UriUtils.handleUri(null, null, uri, openInApp);
        } else {
            UriUtils.handleUri(contentContext.getDynamicContent(), contentContext.getSharedResources(), uri, openInApp);
        }
    }

    public enum ArticleBoundary { FIRST, LAST }
    public void setArticlePosition(CollectionElement articleElement, ArticleBoundary boundary)
    {
        if (articleElement == null) {
            throw new IllegalArgumentException("Null articleElement");
        }

        Article article = (Article)articleElement.getContentElement();
        List<Tile> tiles = article.getTiles();
        // With an empty tile list, LAST gives -1, which setArticlePosition accepts as no viewable
        // page yet.
        int newPosition = (boundary == ArticleBoundary.FIRST) ? 0 : tiles.size() - 1;
        ArticleScrollPosition oldPos = (ArticleScrollPosition) articleElement.getScrollPosition();

        // Setting the position is skipped only when the article is already at the leading edge of
        // the target tile, which keeps its saved state untouched.
        if (
                (oldPos == null) ||                    // Previously not viewed, OK to change.
                (newPosition != oldPos.getFocusIndex()) || // Trying to go to different tile, OK to change.
                (oldPos.getFractionOffset() > 0)      // Not at leading edge of current tile, OK to change.
            )
        {
            setArticlePosition(articleElement, newPosition, false);
        }
     }
    
    //==============================================================================================
    // CollectionView internal classes and enums

    public static class ScrollDescriptor
    {
        public Object caller;
        public boolean animate;
        public ScrollDescriptor(Object caller, boolean animate) {
            this.caller = caller;
            this.animate = animate;
        }

        @Override
        public String toString()
        {
            return getClass().getSimpleName() + ": animate=" + animate + ", caller=" + caller;
        }

        @Override
        public boolean equals(Object obj)
        {
            boolean eq = true;
            if (this == obj) { return eq; }
            ScrollDescriptor sd = (obj instanceof ScrollDescriptor) ? (ScrollDescriptor)obj : null;
            // Any non-ScrollDescriptor, null included, compares unequal; the identity case
            // returned above.
            if (sd == null) {
                // wrong type
                eq = false;
            } else {
                // compare members
                if (caller != sd.caller || animate != sd.animate) {
                    eq = false;
                }
            }

            return eq;
        }
    }

    //==============================================================================================
    // Private implementation

    private void verifyInitialized()
    {
        if (_context == null) {
            throw new IllegalStateException("Attempted to use NavigationController before setting the context!");
        }
    }

    private static class LaunchNavToParentRunnable implements Runnable {
        private final CollectionContext _context;

        LaunchNavToParentRunnable(CollectionContext context) {
            this._context = context;
        }

        public void run() {
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "LaunchNavToParentRunnable.run()");
            final CollectionActivity activity = _context.getActivity();
            activity.navigateToParent();
        }
    }

    private static class LaunchNewCollectionFragmentRunnable implements Runnable {
        private final CollectionContext _context;
        private final LoadAt _loadAt;
        private final View _sourceSharedElement;

        LaunchNewCollectionFragmentRunnable(CollectionContext context, LoadAt loadAt, View sourceSharedElement) {
            this._context = context;
            this._loadAt = loadAt;
            this._sourceSharedElement = sourceSharedElement;
        }

        public void run() {
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "LaunchNewCollectionFragmentRunnable.run() %s", _loadAt);
            CollectionActivity activity = _context.getActivity();
            activity.navigateTo(_loadAt, _sourceSharedElement);
        }
    }

    public void navTo(CollectionElement collectionElement, boolean animate)
    {
        this.doNavTo(collectionElement, null, false, animate);
    }

    /**
     * Navigates to the specified sibling collection element that is expected to
     * open continuous scroll view on the same tab/pill.
     *
     * This method finds the specified sibling collection element within the current
     * continuous scroll view (as if it was an article element in a chunk).  It then
     * ensures that the specified sibling element is in view.
     *
     * @param collectionElement
     */
    private void handleNavToSiblingBrowseView(CollectionElement collectionElement)
    {
        final Collection navToCollection = (Collection) collectionElement.getContentElement();
        final CollectionScrollPosition pos = _context.getScrollPositionManager().getScrollPosition();

        // Try to find the index of the element we're trying to navigate to.
        // Note: viewableIndex is position in continuous scroll view (not position of individual
        // pills or tabs within the drawer.)
        final String elementName = navToCollection.getName();
        // An unnamed element falls back to its raw index, which the bounds check below must hold
        // for.
        final int viewableIndex = (elementName == null)
                ? collectionElement.getIndex()  // If element name is missing, try using the index.
                : pos.getViewablePosition(elementName);

        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToSiblingBrowseView: elementName=\"%s\", viewableIndex=%d, navToCollection=\"%s\"",
                elementName, viewableIndex, navToCollection.getName());

        if (viewableIndex >= pos.getViewableElements().size() || viewableIndex < 0) {
            // The range check keeps doNavToCollection from indexing past the viewable list.
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, openTo: %d", viewableIndex);
            return;
        }

        doNavToCollection(collectionElement, false);
    }

    /**
     * Navigates to the first article in the CollectionElement's chunk view.
     *
     * This method sets the CollectionActivity to open the chunk/continuous scroll view associated
     * with the CollectionElement.  This view is determined by identifying and setting
     * the first article in the CollectionElement's chunk.  The navigation is launched on the
     * application's background executor, but final rendering of the chunk/continuous scroll view is
     * performed on the UI-thread.
     *
     * @param collectionElement : CollectionElement containing a Collection
     */
    private void handleNavToCollectionContentView(CollectionElement collectionElement, View sourceSharedElement)
    {
        // Runs on the background executor because the runnable may block while waiting for a
        // collection refresh.
        _executor.execute(new NavToCollectionContentViewRunnable(collectionElement, sourceSharedElement));
    }

    private void handleNavToViaNewCollectionFragment(CollectionElement collectionElement, LoadAt.Target parentTarget, LoadAt.Target childTarget, View sourceSharedElement)
    {
        final LoadAt loadAt;
        final ContentElement<?> contentElement = collectionElement.getContentElement();

        if (contentElement instanceof Collection) {
            // If we have a findElementHref then we can launch a LOAD_VIA_FIND_ELEMENT request.
            final Collection childCollection = (Collection)contentElement;
            final String findElementLink = childCollection.getFindElementHref();

            // A find-element link lets the target be resolved by lookup; without one, only locally
            // cached content is used.
            if ((findElementLink != null) && (!findElementLink.isEmpty())) {
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT,
                                    collectionElement.getId(),
                                    parentTarget,
                                    childTarget,
                                    _context,
                                    null);
            }
            else {
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_LOCAL_CACHE,
                                    collectionElement.getId(),
                                    parentTarget,
                                    childTarget,
                                    _context,
                                    null);
            }

            if (loadAt != null) {
                LaunchNewCollectionFragmentRunnable runnable = new LaunchNewCollectionFragmentRunnable(_context, loadAt, sourceSharedElement);
                // The activity navigation is posted because fragment changes have to happen on the
                // UI thread.
                _threadUtils.postOnUiThread(runnable, 0, true);
            }
        }
    }

    private void handleNavTo(int index, String fragment, boolean allowRelativeNavTo)
    {
        CollectionElement toElement = this.getCollectionElementAt(index);
        handleNavTo(toElement, fragment, allowRelativeNavTo);
    }

    private void handleNavTo(CollectionElement toElement, String fragment, boolean allowRelativeNavTo)
    {
        if (toElement == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request: %s", fragment);
            return;
        }

        if (!toElement.isViewable()) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Can't navto a non-viewable element: %s", fragment);
            return;
        }

        final CollectionScrollPosition pos = _context.getScrollPositionManager().getScrollPosition();
        final int curIndex = pos.getFocusIndex();

        // Try to find the index of the element we're trying to navigate to.
        // Note: viewableIndex is position in continuous scroll view (not position of individual
        // pills or tabs within the drawer.)
        final String elementName = toElement.getContentElement().getName();
        final int viewableIndex = (elementName == null)
                ? toElement.getIndex()  // If element name is missing, give try using the index.
                : pos.getViewablePosition(elementName);

        // Same index means no scroll is needed, so only the fragment is applied and nothing is
        // pushed on the back stack.
        if (viewableIndex == curIndex) {
            // set fragment on cur page (can be null)
            handleFragment(toElement, fragment, allowRelativeNavTo);
        } else if (viewableIndex < pos.getViewableElements().size() && viewableIndex >= 0 ) {

            doNavTo(toElement, fragment, allowRelativeNavTo, false);
        } else {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,"Invalid navto request - index of element: %d, fragment: %s", viewableIndex, fragment);
        }

    }

    void handleFragment(CollectionElement element, String fragment, boolean allowRelativeNavTo)
    {
        // Get the article and set its position or named anchor from the fragment.
        ContentElement<?> contentElement = (element != null) ? element.getContentElement() : null;
        // Only articles take fragments; a collection or a null element is ignored.
        if (contentElement == null || !(contentElement instanceof Article)) {
            return;
        }
        
        // Bail on null or empty fragments. 
        if (fragment == null || fragment.isEmpty())
        {
            return;
        }

        // For the case of open at fragment % / ###
        // A trailing % means a percentage through the article.
        try {

            // Numeric fragments are tile positions; a trailing percent sign makes it a percentage
            // through the article, so "50%" parses to 50.0 with isPercentage true.
            String numberStr     = fragment;
            boolean isPercentage = false;

            if (numberStr.endsWith("%")) {
                isPercentage = true;
                numberStr    = numberStr.substring(0, numberStr.length()-1);
            }

            double pos = Double.parseDouble(numberStr);

            setArticlePosition(element, pos, isPercentage);
        }
        // More than likely the openAtMode was specified and not an int/percent.
        catch (NumberFormatException nfe)
        {
            // case for openAtMode = "last" or "first"
            final Article article = (Article)element.getContentElement();
            ArticleBoundary boundary = parseBoundary(fragment);
            int newTile = -1;
            if (boundary != null) {
                // With no tiles, "last" gives -1, which means no viewable page yet.
                newTile = (boundary == ArticleBoundary.FIRST) ? 0 : article.getTiles().size() - 1;
                setArticlePosition(element, newTile, false);
            }
            // Support for relative goToNext bookmark.
            else if (allowRelativeNavTo && fragment.equalsIgnoreCase("next")) {
                // The move is bounded by the tile count, so "next" on the last tile or "previous"
                // on the first does nothing.
                newTile = getCurrentFocusedPageNumber(element) + 1;
                if (newTile >= 0 && newTile < article.getTiles().size()) {
                    setArticlePosition(element, newTile, false);
                }
            }
            // Support for previous goToPrevious bookmark.
            else if (allowRelativeNavTo && fragment.equalsIgnoreCase("previous")) {
                newTile = getCurrentFocusedPageNumber(element) - 1;
                if (newTile >= 0 && newTile < article.getTiles().size()) {
                    setArticlePosition(element, newTile, false);
                }
            }
            // case for "#" url-link
            else {
                // Fragment identifier to a named anchor, set it on the model article.
                article.setNamedAnchor(fragment);
            }
        }

     }
    
    private void doNavToCollection(CollectionElement collectionElement, boolean animate)
    {
        // Push current element to the the back-stack.
        final CollectionScrollPosition curCollectionPos = _context.getScrollPositionManager().getScrollPosition();
        final ScrollPosition curElementPos = getElementCurrentPosition();
        // Assumes the focus index is inside the viewable list; an index out of range makes get()
        // throw.
        final CollectionElement currentElement = curCollectionPos.getViewableElements().get(curCollectionPos.getFocusIndex());

        // Going to the element already focused pushes nothing, so the back stack never gains an
        // entry that points back at the current element.
        if (currentElement != collectionElement) {
            _backStackManager.pushToBackStack(currentElement, curElementPos);
            _context.getScrollPositionManager().setScrollPosition(collectionElement, new ScrollDescriptor(this, animate), true/*forceChange*/);
        }
    }
    
    private void doNavTo(CollectionElement collectionElement, String fragment, boolean allowRelativeNavTo, boolean animate)
    {
        ContentElement<?> contentElement = collectionElement.getContentElement();

        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "doNavTo: collectionElement=\"%s\", fragment=\"%s\", allowRelativeNavTo=%b",
                contentElement.getName(), fragment, allowRelativeNavTo);

        // Push current element to the the back-stack.
        final CollectionScrollPosition curCollectionPos = _context.getScrollPositionManager().getScrollPosition();
        final ScrollPosition curElementPos = getElementCurrentPosition();
        final CollectionElement currentElement = curCollectionPos.getViewableElements().get(curCollectionPos.getFocusIndex());
        // The current element and its position are pushed before the fragment and scroll change
        // below, so the entry records where the user was, not where they are going.
        _backStackManager.pushToBackStack(currentElement, curElementPos);

        // The fragment is applied to the target article before the scroll change, so the article
        // opens at the fragment position or anchor rather than its old one.
        handleFragment(collectionElement, fragment, allowRelativeNavTo);
        _context.getScrollPositionManager().setScrollPosition(collectionElement, new ScrollDescriptor(this, animate), true/*forceChange*/);
    }

    public void goToHome() {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome");        

        Collection topLevelCollection = _context.getDrawerCollection();
        CollectionElement topLevelCollectionElement = _context.getDrawerCollectionElement();

        // Open to the first collection at leading edge; nothing to do without content.
        if (topLevelCollection.getLeadingChunk() != null) {
            final CollectionElement firstElementInTopLevelCollection = topLevelCollection.getLeadingChunk().getViewableElement(0);
            // At top level it scrolls in place; otherwise the scroll position is saved on the
            // drawer element and a fresh task is started, so the new activity opens at the first
            // element.
            if (_context.isTopLevelElement()) {
                final Publication publication = _context.getPublication().getCurrent();
                final Collection topCollection = (Collection)publication.getTopLevelContent().getContentElement();
                final boolean animate = topCollection.isHorizontalNavigationEnabled();
                navTo(firstElementInTopLevelCollection, animate);
            }
            else {
                // set the scroll to first element
                String navName = firstElementInTopLevelCollection.getContentElement().getName();
                CollectionScrollPosition cscrollPos = new CollectionScrollPosition(navName);
                topLevelCollectionElement.setScrollPosition(cscrollPos, new ScrollDescriptor(this, false), false);
                topLevelCollectionElement.backgroundPersist();

                // Relaunch the activity in a fresh task, loading the top-level content.
                LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, _context.getDrawerCollectionElement().getId(), null, null, _context, null); 
                final Activity activity = _context.getActivity();
                final Intent intent = new Intent(activity, CollectionActivity.class);
                intent.putExtra("load_at", loadAt);
                // NEW_TASK with CLEAR_TASK drops the whole activity stack, so Back cannot return
                // to the nested view.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
            // Home makes earlier back-stack entries meaningless, so the stack is cleared on both
            // paths.
            clearBackStack();
        }  
    }
    
    public void clearBackStack() {
        _backStackManager.clear();        
    }
    
    public boolean handleBackNavigation() {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleBackNavigation");
        boolean status = false;
    	BackStackManager.BackStackEntry entry = _backStackManager.popFromBackStack();
        int viewableIndex = 0;
        final CollectionScrollPosition pos = _context.getScrollPositionManager().getScrollPosition();
        final int curIndex = pos.getFocusIndex();
        // Entries that resolve to the focused index, or to no viewable element, are dropped, so
        // Back always moves somewhere; with entries for indexes 3, 3, 1 and focus 3, both 3s are
        // popped and index 1 is restored.
        while (entry != null) {
            // Get index of the entry's element.
            final String elementName = entry.getElement().getContentElement().getName();
            viewableIndex = (elementName == null)
                    ? entry.getElement().getIndex()  // If missing element name, try using the index of the CollectionElement.
                    : pos.getViewablePosition(elementName);

            if (viewableIndex == curIndex || viewableIndex < 0 || viewableIndex >= pos.getViewableElements().size()) {
                // Get the next entry in the back-stack
                entry = _backStackManager.popFromBackStack();
            }
            else {
                // The current entry points to a different index
                break;
            }
        }
        if (entry != null) {
            // Uses the index matched in the loop, which the loop keeps inside the viewable list.
            final CollectionElement currentDrawerElement = pos.getViewableElements().get(viewableIndex);

            // Restore the position saved with the back-stack entry on its element.
            ScrollPosition backstackContainerPosition = entry.getArticlePosition();
            // The back-stack position is restored on the element before the collection scrolls to
            // it, so the view opens at the saved spot. The BackStackManager is the caller so
            // listeners can tell this is a back move.
            currentDrawerElement.setScrollPosition(backstackContainerPosition, new ScrollDescriptor(_backStackManager, false), true);

            // Scroll the collection back to the entry's element.
            _context.getScrollPositionManager().setScrollPosition(entry.getElement(), new ScrollDescriptor(_backStackManager, false), true);

            status = true;
        }
        // False means the stack ran out without a different index; goToLastSavedPosition then
        // falls back to the activity's onBackPressed.
        return status;
    }
    
    private void openSettingsActivity() {
        final CollectionActivity activity = _context.getActivity();
        if (activity != null) {
            final Intent intent = new Intent(_context.getActivity(), SettingsActivity.class);
            activity.startActivity(intent);
        }
        
    }
    
    private void sendShareIntent() {
        final CollectionActivity activity = _context.getActivity();
        if (activity != null) {
            activity.actionSocialShare();
        }
    }
    
    private void goToLastSavedPosition() {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToLastSavedPosition");

        // Last view is the in-app back stack first; when that is empty, the system back action is
        // used.
        if (!handleBackNavigation()) {
            Activity activity = _context.getActivity();
            activity.onBackPressed();
        }
    }

    /**
     * Returns the current scroll position for the element currently shown by the scroll controller.
     */
    private ScrollPosition getElementCurrentPosition()
    {
        final int currentElementIndex = _context.getScrollPositionManager().getScrollPosition().getFocusIndex();
        final CollectionElement collectionElement = getCollectionElementAt(currentElementIndex);
        // The focus index is assumed valid; if it is not, the lookup returns null and this line
        // throws.
        return collectionElement.getScrollPosition();
    }

    private CollectionElement getCollectionElementAt(int index)
    {
        final List<CollectionElement> elementsList = _context.getScrollPositionManager().getScrollPosition().getViewableElements();
        // Indexes out of range return null rather than throw, which callers treat as an invalid
        // request.
        return ((index >= 0) && (index < elementsList.size()))
                ? elementsList.get(index)
                : null;
    }

    private static ArticleBoundary parseBoundary(String string)
    {
        return string.equalsIgnoreCase("first")
                        ? ArticleBoundary.FIRST
                        : (string.equalsIgnoreCase("last") ? ArticleBoundary.LAST : null);
    }

    // Set the article to be viewed in a Collection
    // or to have no viewable page yet (position -1).
    private void setArticlePosition(CollectionElement articleElement, double position, boolean isPercentage)
    {
        // -1 is the one negative value let through, meaning no viewable page yet; other negatives
        // are logged and ignored.
        if ((position < 0) && (position != -1.0)) {
            Article article = (Article)articleElement.getContentElement();
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition %s, invalid tilePos %f", article.getContentHref(), position);
            return; // don't set a value <0
        }

        // Create a new article position.
        ArticleScrollPosition newPosition = new ArticleScrollPosition(position, isPercentage);

        // Determine if the article position changed.
        final boolean articlePositionChanged = !newPosition.equals(articleElement.getScrollPosition()); 

        // Update the article and tell the chunk scroll view that we changed the article position.
        articleElement.setScrollPosition(newPosition, new ScrollDescriptor(this, false), articlePositionChanged);
    }

    private int getCurrentFocusedPageNumber(CollectionElement element)
    {
        int currentPage = 0;
        ScrollPosition currentScrollPosition = element.getScrollPosition();
        if (currentScrollPosition == null)
            return 0;
        
        if (currentScrollPosition instanceof ArticleScrollPosition)
            currentPage = ((ArticleScrollPosition)currentScrollPosition).getFocusIndex();
        else
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unsupported ScrollPosition type %s", currentScrollPosition);

        return currentPage;
    }

    //Retrieves the first collection element list in the visible element list that matches 
    //the target name and collection type. Returns null if it cannot be found.
    private CollectionElement getCollectionElement(LoadAt.Target target) {
        final List<CollectionElement> list = _context.getScrollPositionManager().getScrollPosition().getViewableElements();
        
        for (CollectionElement element : list) {
            final ContentElement<?> contentElement = element.getContentElement();
            final String elementName = contentElement.getName();
            
            // Names must match exactly and in case, and the content type must fit the target; the
            // first match in viewable order is returned.
            if (elementName != null && elementName.equals(target.name) &&
                    ((target instanceof LoadAt.CollectionTarget && contentElement instanceof Collection) ||
                                 (target instanceof LoadAt.ArticleTarget && contentElement instanceof Article))) {
                return element;
            }
        }
        
        return null;
    }

    private class NavToCollectionContentViewRunnable implements Runnable {

        private final CollectionElement _collectionElement;
        private final View _sourceSharedElement;

        public NavToCollectionContentViewRunnable(CollectionElement collectionElement, View sourceSharedElement) {
            _collectionElement = collectionElement;
            _sourceSharedElement = sourceSharedElement;
        }

        @Override
        public void run() {
            Collection navToCollection = (Collection) _collectionElement.getContentElement();
            ISignalingPagedChunk chunk = navToCollection.getLeadingChunk();

            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentRunnable.run() %s", navToCollection.getName());

            // Refresh the chunk if it isn't already loaded
            if (chunk == null || chunk.isEmpty()) {
                try {
                    final Collection collection = (Collection) _collectionElement.getContentElement();
                    EntityRefreshOperation op = collection.refresh();
                    // Blocks this background thread until the refresh ends; any failure is ignored
                    // and caught by the empty-chunk check below.
                    op.waitForCompletion();

                    // The content element is read again after the refresh, in case the refresh
                    // changed it.
                    navToCollection = (Collection) _collectionElement.getContentElement();
                    chunk = navToCollection.getLeadingChunk();
                } catch (Exception e) {
                    // ignore
                }
            }

            if (chunk == null || chunk.isEmpty()) {
                DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentViewRunnable failed: %s", navToCollection.getName());
                return;
            }

            // Navigate to the leading CollectionElement in the chunk of the CollectionElement
            // associated with the collection we're trying to navigate to.
            final CollectionElement collectionElementOpenTo = chunk.getViewableElement(0);
            final CollectionScrollPosition cPos = new CollectionScrollPosition(collectionElementOpenTo.getContentElement().getName());
            // The collection is set to open at its first viewable element and persisted before
            // LoadAt loads it by id, so the new fragment opens there.
            _collectionElement.setScrollPosition(cPos, new ScrollDescriptor(this, false), false);
            _collectionElement.backgroundPersist();

            final LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT, _collectionElement.getId(), null, null, _context, null);

            // We can't modify the ChunkedScrollView views outside of the UI thread (even though we could update the scroll position).
            final LaunchNewCollectionFragmentRunnable runnable = new LaunchNewCollectionFragmentRunnable(_context, loadAt, _sourceSharedElement);
            _threadUtils.postOnUiThread(runnable, 0, true);
        }
    }
}
