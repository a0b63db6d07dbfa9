/*
 * Shows the overlays of one multi-state overlay state inside a single ViewGroup. The first
 * positional lifecycle event makes the delegate create child overlay views through OverlayFactory
 * and add them; after that, every lifecycle event is forwarded to each child. Visibility blockers
 * keyed on the child list hide the children until a FULL-threshold ready handler shows them, while
 * this state's own ready state follows a PARTIAL-threshold handler. Scaling and viewport updates
 * are cached and pushed to scalable children. Measure and layout multiply each child's unscaled
 * bounds, stored in RelativeLayout.LayoutParams, by the current scaling factor.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adobe.dpspubs.inspire.articlemodel.MultiStateOverlay;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.content.ContentReadyHandler;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.content.IPlayableContent;
import com.adobe.dpspubs.inspire.content.IScalableContent;
import com.adobe.dpspubs.inspire.content.LoadPriority;
import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegate;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for a single state's overlays. This class serves both as
 * a container and content provider. As a content provider it creates
 * the child content when lifecycle events reach it. As a container it
 * passes scaling and viewport changes on to its children and positions
 * them at their scaled bounds.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {

    final ThreadUtils _threadUtils;
    final ArticleViewUtils _articleViewUtils;

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final MultiStateOverlay.State _overlay;
    private final List<IContent> _children;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    final OverlayFactory _overlayFactory;

    private float _anchorScalingFactor = 1f;
    /**
     * Starts at 1; the constructor overwrites _anchorScalingFactor but not this field, so children
     * are measured at scale 1 until setScalingFactor changes it.
     */
    private float _scalingFactor = _anchorScalingFactor;
    /**
     * Null until setScalingFactor or setViewportWhenScaled runs; addView hands it to scalable
     * children as it is, even when null.
     */
    private Rect _childViewport = null;
    /**
     * Set once inside the synchronized initializeChildOverlays, so children are created only once
     * however many lifecycle events arrive.
     */
    private boolean _isLoaded = false;

    /**
     * Both handlers stay null for a state with no children, because they are created only when
     * there is at least one child.
     */
    private ContentReadyHandler _partialReadyHandler = null;
    private ContentReadyHandler _fullReadyHandler = null;

    enum ActiveStateChange {
        BECOME_ACTIVE,
        BECOME_INACTIVE,
        NONE;
    }

    /* package */ StateView(final CollectionContext collectionContext, final DynamicContentContext contentContext,
                            final MultiStateOverlay.State overlay, final float anchorScalingFactor,
                            final IOverlayDataStore store, final OverlayFactory overlayFactory,
                            final ArticleViewUtils articleViewUtils, final ThreadUtils threadUtils,
                            final SignalFactory signalFactory) {

        super(collectionContext.getActivity());

        // Store data
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = overlay;
        _anchorScalingFactor = anchorScalingFactor;
        _overlayFactory = overlayFactory;
        _articleViewUtils = articleViewUtils;
        _threadUtils = threadUtils;

        // Initialize state references
        _children = new ArrayList<IContent>();

        // Setup our lifecycle delegate
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {

            @Override
            public void onInView() {
                // The delegate updates its own state first, then ensures children exist, then
                // forwards the event, so children created here receive this same event right away.
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _contentContext
                        .getDynamicContent().getId(), _overlay.id);
                // Setup children views
                initializeChildOverlays(store);
                // The loop sees an empty list when the model had no children or the factory
                // returned null for all of them.
                for (final IContent kid : _children) {
                    kid.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(final int priority, final WindowLocation location) {
                super.onNear(priority, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", priority, _contentContext
                        .getDynamicContent().getId(), _overlay.id);
                // Setup children views
                initializeChildOverlays(store);
                for (final IContent kid : _children) {
                    kid.getLifecycleDelegate().onNear(priority, location);
                }
            }

            @Override
            public void onFar(final int priority, final WindowLocation location) {
                super.onFar(priority, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", priority, _contentContext
                        .getDynamicContent().getId(), _overlay.id);
                // Setup children views
                initializeChildOverlays(store);
                for (final IContent kid : _children) {
                    kid.getLifecycleDelegate().onFar(priority, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _contentContext
                        .getDynamicContent().getId(), _overlay.id);
                // Setup children views
                initializeChildOverlays(store);
                for (final IContent kid : _children) {
                    kid.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _contentContext
                        .getDynamicContent().getId(), _overlay.id);
                // onExitFar, onFocus and onUnfocus do not create children; if one arrives before
                // any positional event, it reaches no children.
                for (final IContent kid : _children) {
                    kid.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _contentContext
                        .getDynamicContent().getId(), _overlay.id);
                for (final IContent kid : _children) {
                    kid.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _contentContext
                        .getDynamicContent().getId(), _overlay.id);
                for (final IContent kid : _children) {
                    kid.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            protected void setContentVisibility(final Object mask, final int visibility) {
                // Only VISIBLE and INVISIBLE are handled; any other value, such as GONE, throws.
                // The token here is the state view itself, so this blocker is separate from the
                // readiness blocker keyed on the _children list.
                switch (visibility) {
                    case View.VISIBLE:
                        for (final IContent child : _children) {
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;
                    case View.INVISIBLE:
                        for (final IContent child : _children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }
                // Children are blocked or unblocked before the base class applies the visibility
                // to this state.
                super.setContentVisibility(mask, visibility);
            }
        };

    }

    public String getName() {
        return _overlay.id;
    }

    /**
     * Creates the child overlays once, the first time a lifecycle event
     * reaches this state.
     */
    private synchronized void initializeChildOverlays(final IOverlayDataStore store) {
        // The flag is set before any child is created, so a factory failure part-way still
        // prevents a second attempt.
        if (!_isLoaded) {
            _isLoaded = true;

            // With null children the list stays empty, and the state reports FULL right away
            // below.
            if (_overlay.children != null) {
                for (final Overlay child : _overlay.children) {

                    // Create content for the child
                    final IOverlayView childContent = _overlayFactory.contentForOverlay(_collectionContext,
                            _contentContext, child, _anchorScalingFactor, store);

                    // Overlays for which the factory returns null are skipped and get no view.
                    if (childContent != null) {
                        // Add the child content
                        _children.add(childContent);
                        final View contentView = childContent.getView();
                        // The params keep the unscaled model bounds, with left and top as margins;
                        // measure and layout scale them later. For example, bounds
                        // (10,20)-(110,70) at scale 2 are laid out at (20,40)-(220,140).
                        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(child.bounds.width(),
                                child.bounds.height());
                        params.leftMargin = child.bounds.left;
                        params.topMargin = child.bounds.top;
                        // This goes through the overridden addView, which first pushes the cached
                        // scaling to scalable children.
                        addView(contentView, params);
                    }
                }
            }

            // Watch for ready-ness
            if (_children.isEmpty()) {
                // Signal we're ready now
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            } else {
                // Put blocks on all the children so they're hidden until we're ready
                for (final IContent child : _children) {
                    // The _children list object is the blocker token; the full-ready handler adds
                    // and removes the same token, so its calls pair with these.
                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                }

                // Start listening for ready events and initialize the internal states
                _partialReadyHandler = new ContentReadyHandler(this, _children,
                        new ContentReadyHandler.ContentReadyListener() {
                            @Override
                            public void onShowContent(final Object sender) {
                                // The PARTIAL-threshold handler drives only this state's
                                // readiness: showing reports FULL, hiding reports NONE.
                                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                            }

                            @Override
                            public void onHideContent(final Object sender) {
                                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                            }
                        }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);
                // The FULL-threshold handler drives only the children's visibility: showing lifts
                // the list-token blocker and hiding puts it back.
                _fullReadyHandler = new ContentReadyHandler(this, _children,
                        new ContentReadyHandler.ContentReadyListener() {
                            @Override
                            public void onShowContent(final Object sender) {
                                for (final IContent child : _children) {
                                    child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                                }
                            }

                            @Override
                            public void onHideContent(final Object sender) {
                                for (final IContent child : _children) {
                                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                                }
                            }
                        }, IContentLifecycle.ReadyState.FULL, _threadUtils);
            }
        }
    }

    /**
     * Every child is cast to IOverlayView, which holds because children are added only from the
     * factory's IOverlayView results. Before initialization this registers nothing.
     */
    void registerChildrenForBinding(final OverlayBindingActionService bindingService) {
        for (final IContent child : _children) {
            final IOverlayView overlayView = (IOverlayView) child;
            bindingService.registerOverlay((Article) overlayView.getContentContext().getDynamicContent(), overlayView
                    .getData(), overlayView.getView());
        }
    }

    /**
     * Mirrors registration with the same article and overlay data, without the view.
     */
    void unregisterChildrenForBinding(final OverlayBindingActionService bindingService) {
        for (final IContent child : _children) {
            final IOverlayView overlayView = (IOverlayView) child;
            bindingService.unregisterOverlay((Article) overlayView.getContentContext().getDynamicContent(), overlayView
                    .getData());
        }
    }

    /**
     * BECOME_INACTIVE only pauses playable children and does not unfocus; unfocusing happens only
     * for NONE.
     */
    void onStateTransitionBegin(ActiveStateChange requestedChangeType) {
        switch (requestedChangeType) {
            case BECOME_ACTIVE:
                _lifecycleDelegate.onFocus();
                break;

            case BECOME_INACTIVE:
                // Children that are not IPlayableContent are left untouched.
                for (final IContent child : _children) {
                    if (child instanceof IPlayableContent) {
                        ((IPlayableContent) child).getPlayDelegate().pause();
                    }
                }
                break;

            case NONE:
                _lifecycleDelegate.onUnfocus();
                break;
        }
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        boolean layered = false;
        for (final IContent child : _children) {
            // The call comes before the OR, so every child still gets the layer type after one
            // returns true; the result is true if any child reported true, and false with no
            // children.
            layered = ((IOverlayView) child).setLayerType(layerType) || layered;
        }
        return layered;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState targetLifecycleState) {
        int bytes = 0;
        for (final IContent child : _children) {
            // The sum is 0 before children are created or when there are none.
            bytes += child.getMemoryEstimate(targetLifecycleState);
        }
        return bytes;
    }

    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float currentScalingFactor,
                                 final Rect viewport, final boolean isFinalUpdate) {
        // Cache the values for retrieval later
        if (isFinalUpdate || currentScalingFactor != _scalingFactor) {
            _anchorScalingFactor = anchorScalingFactor;
            _childViewport = viewport;
            _scalingFactor = currentScalingFactor;

            // Pass through to all our children
            final int count = getChildCount();
            // This walks the ViewGroup's attached children rather than _children, and forwards
            // only to views that are IScalableContent.
            for (int i = 0; i < count; ++i) {
                final View child = getChildAt(i);
                if (child instanceof IScalableContent) {
                    ((IScalableContent) child).setScalingFactor(anchorScalingFactor, currentScalingFactor,
                            viewport, isFinalUpdate);
                }
            }
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, boolean viewInMotion) {
        // Cache the state for retrieval later
        _childViewport = viewport;

        // Pass through to all our children
        final int count = getChildCount();
        // Unlike setScalingFactor there is no change check, so every call is forwarded with the
        // cached viewport.
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(_childViewport, viewInMotion);
            }
        }
    }

    @Override
    public void addView(final View child, final int index, final LayoutParams params) {
        // Each new scalable child gets the cached factors as a final update before it is attached,
        // so a child added after a zoom starts at the current scale.
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(
                    _anchorScalingFactor, _scalingFactor, _childViewport, true);
        }

        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Let's proactively lay out the children (we'll do this again in layout)
        for (final IContent child : _children) {
            // Each child is measured EXACTLY at its unscaled params times _scalingFactor; for
            // example, 100×50 at 1.5 becomes 150×75.
            final View childView = child.getView();
            final LayoutParams childParams = childView.getLayoutParams();

            int widthSpec = Math.round(_scalingFactor * childParams.width);
            widthSpec = MeasureSpec.makeMeasureSpec(widthSpec, MeasureSpec.EXACTLY);

            int heightSpec = Math.round(_scalingFactor * childParams.height);
            heightSpec = MeasureSpec.makeMeasureSpec(heightSpec, MeasureSpec.EXACTLY);
            childView.measure(widthSpec, heightSpec);
        }

        // Set our container size
        int width = Math.round(_overlay.parent.bounds.width() * _scalingFactor);
        // The container takes the parent overlay's bounds times the scale and ignores the incoming
        // measure specs; for example, 400×300 at 0.5 gives 200×150.
        int height = Math.round(_overlay.parent.bounds.height() * _scalingFactor);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Place each visible child at its scaled bounds
        for (final IContent child : _children) {
            final View childView = child.getView();
            // GONE children are not laid out. Others are placed at their scaled margins; for
            // example, leftMargin 10 and width 100 at 1.5 give left 15 and right 165.
            if (childView.getVisibility() != View.GONE) {
                final LayoutParams params = childView.getLayoutParams();
                // Children added by initializeChildOverlays carry RelativeLayout params, and any
                // other params type is left unplaced.
                if (params instanceof RelativeLayout.LayoutParams) {
                    final RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) params;
                    int childLeft = Math.round(relativeParams.leftMargin * _scalingFactor);
                    int childTop = Math.round(relativeParams.topMargin * _scalingFactor);
                    int childRight = Math.round((relativeParams.leftMargin + relativeParams.width) * _scalingFactor);
                    int childBottom = Math.round((relativeParams.topMargin + relativeParams.height) * _scalingFactor);
                    childView.layout(childLeft, childTop, childRight, childBottom);
                }
            }
        }
    }

    void resetToInitialState() {
        // Only alpha is restored; a cross-fade may have left it at 0.
        setAlpha(1f);
    }
}
