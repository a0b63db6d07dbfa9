/*
 * Builds the two lifecycle delegates that tie a web view's page to the content window: one for
 * HTML articles and cards, one for web overlays. Each handler first lets its superclass move the
 * lifecycle state, then loads or unloads the page and uses the shared static helpers appear and
 * disappear to tell a loaded page that it came on or left the screen. Those helpers decide from
 * the state held before the move, so a handler passes either _prevState read after its super call
 * or _state captured before it. When loading finishes, onPageFinished sends a late appear if the
 * content is in view by then.
 */
package com.adobe.dpspubs.inspire.content.delegates;

import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.content.LoadPriority;
import com.adobe.dpspubs.inspire.content.overlays.OverlayLifecycleDelegate;
import com.adobe.dpspubs.inspire.content.overlays.web.WebOverlayView;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.webview.DpsAbstractWebView;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the lifecycle delegates of web content: they load and unload the page with the
 * lifecycle, and tell the page when it appears on and disappears from screen.
 */
@Singleton
public class ContentLifecycleDelegateFactory {

    /**
     * Injected no-argument constructor; the singleton holds no state, so one instance serves every
     * web view.
     */
    @Inject
    public ContentLifecycleDelegateFactory() {
    }

    /**
     * For HTML articles and HTML cards: the page loads once the content is near or in view, and is
     * unloaded when it goes outside or exits.
     */
    public ContentLifecycleDelegate createHtmlAssetLifecycleDelegate(DpsAbstractWebView webView,
                                                                     LoadPriority.ContentType contentType,
                                                                     SignalFactory signalFactory,
                                                                     ThreadUtils threadUtils) {
        return new HtmlAssetLifecycleDelegate(webView, contentType, signalFactory, threadUtils);
    }

    /**
     * For web overlays: the page loads when the overlay auto starts (otherwise a tap loads it), and
     * is unloaded when the overlay loses focus, goes outside or exits. The overlay never holds back
     * its tile, so it always reports itself ready.
     */
    public OverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webView, boolean autoStart,
                                                                      int autoStartDelay, CollectionContext context,
                                                                      Executor executor, SignalFactory signalFactory,
                                                                      ThreadUtils threadUtils) {
        return new WebOverlayLifecycleDelegate(webView, autoStart, autoStartDelay, context, executor, signalFactory,
                threadUtils);
    }

    /**
     * Loads the page as soon as the content is NEAR or IN_VIEW and drops it at OUTSIDE or
     * EXIT_FAR, while FAR keeps the page loaded and only sends the disappear notice.
     */
    private static class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate implements IHtmlLifecycle {
        private final DpsAbstractWebView _webView;
        private final ThreadUtils _threadUtils;

        HtmlAssetLifecycleDelegate(DpsAbstractWebView webView, LoadPriority.ContentType contentType,
                                   SignalFactory signalFactory, ThreadUtils threadUtils) {
            super(webView, contentType, signalFactory);
            _webView = webView;
            _threadUtils = threadUtils;
        }

        @Override
        public void onInView() {
            // The super call comes first so that _prevState holds the state from before this move
            // when appear checks it.
            super.onInView();
            // Loading is requested here as well as in onNear, so content that reaches IN_VIEW
            // without passing through NEAR still gets its page.
            _webView.loadContent();
            appear(_webView, _prevState);
        }

        @Override
        public void onExitInView() {
            // The state is read before the super call, so disappear sees the state this content
            // was in on entry rather than a previous state set by the superclass.
            final LifecycleState previousState = _state;
            super.onExitInView();
            disappear(_webView, previousState);
        }

        @Override
        public void onNear(int subPriority, WindowLocation location) {
            super.onNear(subPriority, location);
            // Moving from IN_VIEW to NEAR tells the page that it left the screen; coming from FAR
            // or OUTSIDE sends nothing, because the previous state was not IN_VIEW.
            disappear(_webView, _prevState);
            _webView.loadContent();
        }

        @Override
        public void onFar(int subPriority, WindowLocation location) {
            super.onFar(subPriority, location);
            disappear(_webView, _prevState);
        }

        @Override
        public void onOutside() {
            super.onOutside();
            // The disappear notice goes out before unloadContent, while hasLoadCompleted can still
            // be true and the page can still receive it.
            disappear(_webView, _prevState);
            _webView.unloadContent();
        }

        @Override
        public void onExitFar() {
            super.onExitFar();
            disappear(_webView, _prevState);
            _webView.unloadContent();
        }

        @Override
        public void onPageFinished() {
            // Passes the current state, so only a page that finishes while in view gets an appear.
            pageFinished(_webView, _state, _threadUtils);
        }
    }

    /**
     * Unlike the HTML asset delegate, onNear and onInView never load the page; loading starts only
     * in onAutoStart, and onOutside, onExitFar and onUnfocus unload it again.
     */
    private static class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate implements IHtmlLifecycle {
        private final WebOverlayView _webView;
        private final ThreadUtils _threadUtils;

        WebOverlayLifecycleDelegate(WebOverlayView webView, boolean autoStart, int autoStartDelay,
                                    CollectionContext context, Executor executor, SignalFactory signalFactory,
                                    ThreadUtils threadUtils) {
            // The overlay binding action service comes from the collection context, so callers do
            // not pass it separately.
            super(webView, context.getOverlayBindingActionService(), autoStart, autoStartDelay, context, executor,
                    signalFactory);
            _webView = webView;
            _threadUtils = threadUtils;
        }

        @Override
        public void onInView() {
            super.onInView();
            // Only sends the appear notice; a page that was never started stays unloaded, and
            // appear then does nothing because hasLoadCompleted is false.
            appear(_webView, _prevState);
        }

        @Override
        public void onExitInView() {
            final IContentLifecycle.LifecycleState previousState = _state;
            super.onExitInView();
            disappear(_webView, previousState);
        }

        @Override
        public void onAutoStart() {
            // The starter may run on the executor; the web view is loaded on the main thread.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _webView.loadContent();
                }
            });
        }

        @Override
        public void onNear(int subPriority, WindowLocation location) {
            super.onNear(subPriority, location);
            disappear(_webView, _prevState);
        }

        @Override
        public void onFar(int subPriority, WindowLocation location) {
            super.onFar(subPriority, location);
            disappear(_webView, _prevState);
        }

        @Override
        public void onOutside() {
            super.onOutside();
            // Unloads directly without sending a disappear notice; a later auto start loads the
            // page again.
            _webView.unloadContent();
        }

        @Override
        public void onExitFar() {
            super.onExitFar();
            _webView.unloadContent();
        }

        @Override
        public void onUnfocus() {
            super.onUnfocus();
            // Back to its initial state: an overlay without auto start waits for a tap again.
            _webView.unloadContent();
        }

        @Override
        public ReadyState getReadyState() {
            // Always FULL, so this overlay never holds back the display of its tile, whether or
            // not its page has loaded.
            return ReadyState.FULL;
        }

        @Override
        public void onPageFinished() {
            pageFinished(_webView, _state, _threadUtils);
        }
    }

    /**
     * Tells a loaded page it came on screen, when it was not in view before.
     */
    private static void appear(DpsAbstractWebView webView, IContentLifecycle.LifecycleState previousState) {
        // Example: when content moves from NEAR to IN_VIEW with its page loaded and a view
        // present, onAppear is sent. When the previous state is already IN_VIEW, nothing is sent,
        // so a repeated onInView does not report a second appear.
        if (previousState != IContentLifecycle.LifecycleState.IN_VIEW && webView.getView() != null
                && webView.hasLoadCompleted()) {
            webView.dispatchOnAppear();
        }
    }

    /**
     * Tells a loaded page it left the screen, when it was in view before.
     */
    private static void disappear(DpsAbstractWebView webView, IContentLifecycle.LifecycleState previousState) {
        // This mirrors appear: only a move out of IN_VIEW sends onDisappear, so for example FAR to
        // OUTSIDE sends nothing, and a page that has not finished loading gets no notice either.
        if (previousState == IContentLifecycle.LifecycleState.IN_VIEW && webView.getView() != null
                && webView.hasLoadCompleted()) {
            webView.dispatchOnDisappear();
        }
    }

    /**
     * A page that finishes loading while in view has appeared.
     */
    private static void pageFinished(final DpsAbstractWebView webView, IContentLifecycle.LifecycleState state,
                                     ThreadUtils threadUtils) {
        // A page that finishes while NEAR or FAR gets no appear here; a later onInView can send it
        // through appear once the load has completed.
        if (state == IContentLifecycle.LifecycleState.IN_VIEW) {
            // The dispatch is posted to the UI thread, and the view is checked inside the runnable
            // because the page may lose its view before the runnable runs.
            threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView.getView() != null) {
                        webView.dispatchOnAppear();
                    }
                }
            });
        }
    }
}
