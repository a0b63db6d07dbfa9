/*
 * Draws a button overlay as a stack of up to four AssetViews, one per state image, with all but
 * one blocked from showing. Touches from the gesture listener set the pressed flag and, when the
 * button is enabled, send CLICK and DOUBLECLICK on the event signal; entering view sends
 * ENTERVIEW. Match bindings set the selected or enabled property on the main thread. That redraws
 * the state, stores the selected flag in the overlay data store and reports the change on the
 * property signal. Lifecycle, scaling, viewport and memory calls go to every asset view, while
 * readiness follows the normal image alone.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.dpspubs.inspire.analytics.OverlayTracker;
import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.articlemodel.ButtonOverlay;
import com.adobe.dpspubs.inspire.articlemodel.MatchOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.content.AssetView;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.content.IScalableContent;
import com.adobe.dpspubs.inspire.content.LoadPriority;
import com.adobe.dpspubs.inspire.content.RendererFactory;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.overlays.binding.IBindableOverlayView;
import com.adobe.dpspubs.inspire.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A button overlay (also made from hyperlink overlays): it shows the image of its state (normal,
 * down while pressed, selected, disabled) and sends click and double click events to the overlay
 * bindings, which run the actions bound to them. Its "selected" and "enabled" properties can be
 * set by match bindings.
 */
public class ButtonOverlayView extends FrameLayout implements IBindableOverlayView, IScalableContent,
        HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * Property names accepted from match bindings by setProperty, and the names reported on the
     * property change signal.
     */
    public static final String PROPERTY_SELECTED = "selected";
    public static final String PROPERTY_ENABLED = "enabled";

    private final DynamicContentContext _contentContext;
    private final ButtonOverlay _overlay;
    private final IOverlayDataStore _store;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<Event> _eventSignal;

    private final AssetView _normalView;
    private final AssetView _downView;
    private final AssetView _selectedView;
    private final AssetView _disabledView;
    /**
     * Every non-null state view, in creation order. Lifecycle, scaling and memory calls loop over
     * this list, and updateStateViews blocks all but one of its entries.
     */
    private final List<AssetView> _assetViews = new ArrayList<AssetView>();

    /**
     * Pressed is cleared on up and on cancel, and selected is restored from the store. Enabled
     * starts true and only a binding can change it.
     */
    private boolean _pressed = false;
    private boolean _selected = false;
    private boolean _enabled = true;

    public ButtonOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext,
                             ButtonOverlay overlay, IOverlayDataStore store, RendererFactory rendererFactory,
                             SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils) {
        super(collectionContext.getActivity());
        if (overlay == null) {
            throw new IllegalArgumentException("Overlay is null");
        }
        _contentContext = contentContext;
        _overlay = overlay;
        _store = store;
        _threadUtils = threadUtils;
        // The dynamic content is cast to Article, so any other kind of content throws
        // ClassCastException here.
        _tracker = new OverlayTracker(overlay, (Article) contentContext.getDynamicContent(),
                collectionContext.getCollectionElement());
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // Creation order is normal, down, selected, disabled, which is also the FrameLayout
        // stacking order. Missing assets give null fields and no child.
        _normalView = createAssetView(collectionContext, overlay.normalAsset, rendererFactory, signalFactory);
        _downView = createAssetView(collectionContext, overlay.downAsset, rendererFactory, signalFactory);
        _selectedView = createAssetView(collectionContext, overlay.selectedAsset, rendererFactory, signalFactory);
        _disabledView = createAssetView(collectionContext, overlay.disabledAsset, rendererFactory, signalFactory);

        // Each override calls super first and then passes the same call on to every asset view, so
        // the state images load and unload together with the button.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, collectionContext.getOverlayBindingActionService(),
                signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                for (AssetView view : _assetViews) {
                    view.getLifecycleDelegate().onInView();
                }
                // ENTERVIEW is dispatched only after every asset view has received onInView.
                dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                for (AssetView view : _assetViews) {
                    view.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                for (AssetView view : _assetViews) {
                    view.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (AssetView view : _assetViews) {
                    view.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (AssetView view : _assetViews) {
                    view.getLifecycleDelegate().onExitFar();
                }
            }
        };

        // The button is as ready as its normal image; without one there is nothing to wait for.
        if (_normalView != null) {
            _normalView.getLifecycleDelegate().addReadyToDisplayHandler(_normalReadyHandler);
        } else {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }

        // Only Boolean.TRUE restores selection; a null store, no stored value or any other object
        // leaves the button unselected. updateStateViews must run here so that only the initial
        // image is unblocked from the start.
        final Object storedSelected = store != null ? store.retrieveDataForOverlay(overlay) : null;
        _selected = Boolean.TRUE.equals(storedSelected);
        updateStateViews();
    }

    private AssetView createAssetView(CollectionContext collectionContext, Asset asset, RendererFactory rendererFactory,
                                      SignalFactory signalFactory) {
        // A null asset gives no view and no list entry, so updateStateViews falls back to the
        // normal image for that state.
        if (asset == null) {
            return null;
        }
        final AssetView view = new AssetView(collectionContext, asset, rendererFactory.rendererForAsset(asset),
                LoadPriority.ContentType.OVERLAY, 1f, 1f, signalFactory);
        _assetViews.add(view);
        // Each image fills the whole button.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Kept in a field: signals hold their handlers weakly.
     */
    private final Signal.Handler<IContent> _normalReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent content) {
            // Copies the normal image's ready state to the button every time it is dispatched; the
            // other images never affect readiness.
            _lifecycleDelegate.setReadyState(content.getLifecycleDelegate().getReadyState());
        }
    };

    /**
     * Shows the image of the current state, falling back to the normal image.
     */
    private void updateStateViews() {
        // Checked in the order disabled, pressed, selected, each only if its image exists. For
        // example, a selected, pressed button with no down image shows the selected image, and a
        // disabled button with no disabled image falls through to the later checks.
        AssetView shown = _normalView;
        if (!_enabled && _disabledView != null) {
            shown = _disabledView;
        } else if (_pressed && _downView != null) {
            shown = _downView;
        } else if (_selected && _selectedView != null) {
            shown = _selectedView;
        }
        // Blockers are keyed by this view, so each pass adds or removes exactly one blocker per
        // asset view. If shown is null, meaning there is no normal image and no match, every view
        // is blocked.
        for (AssetView view : _assetViews) {
            if (view == shown) {
                view.getLifecycleDelegate().removeVisibilityBlocker(this);
            } else {
                view.getLifecycleDelegate().addVisibilityBlocker(this);
            }
        }
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        final Event event = new Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    private void setProperty(String name, String value) {
        // Any value other than "true" (ignoring case), including null, parses to false. An unknown
        // name or an unchanged value returns before any redraw or signal, so repeated bindings
        // send no duplicate changes.
        final boolean flag = Boolean.parseBoolean(value);
        if (PROPERTY_SELECTED.equals(name) && _selected != flag) {
            _selected = flag;
            if (_store != null) {
                // Only true is stored; false clears the entry, which the constructor reads back as
                // unselected.
                _store.storeDataForOverlay(_overlay, flag ? Boolean.TRUE : null);
            }
        } else if (PROPERTY_ENABLED.equals(name) && _enabled != flag) {
            _enabled = flag;
        } else {
            return;
        }
        updateStateViews();

        final PropertyChange change = new PropertyChange();
        change.name = name;
        // The raw value string is reported as it was given, not the parsed flag.
        change.value = value;
        change.view = this;
        _propertyChangeSignal.dispatch(change);
    }

    private void setButtonDown(boolean down) {
        // Redraws only when the flag actually changes, for example not on an up that follows a
        // cancel.
        if (_pressed != down) {
            _pressed = down;
            updateStateViews();
        }
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    //region - IBindableOverlayView

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService actionService) {
        // A button has no child overlays.
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService actionService) {
    }

    /**
     * @param isMatch whether the watched attribute has the value to match
     */
    @Override
    public void handleMatch(final MatchOverlayBinding binding, final boolean isMatch) {
        // Bindings may call from another thread, so the property change and the view updates are
        // posted to the main thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProperty(binding.attributeToSet, isMatch ? binding.valueToSetIfMatch : binding.valueToSetIfNoMatch);
            }
        });
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    //endregion

    //region - IContent

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Sums every state image, not only the shown one, since all of them receive the same
        // lifecycle calls.
        int bytes = 0;
        for (AssetView view : _assetViews) {
            bytes += view.getMemoryEstimate(lifecycleState);
        }
        return bytes;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport,
                                 boolean isScalingComplete) {
        for (AssetView view : _assetViews) {
            view.setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, isScalingComplete);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean viewInMotion) {
        for (AssetView view : _assetViews) {
            view.setViewportWhenScaled(viewport, viewInMotion);
        }
    }

    //endregion

    //region - Gestures

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A disabled button does not claim the touch and never shows its down image.
            if (!_enabled) {
                return false;
            }
            setButtonDown(true);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            // Clears the pressed image on every up, whether the button is enabled or not.
            setButtonDown(false);
            return false;
        }

        @Override
        public void onCancel() {
            setButtonDown(false);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Single taps are confirmed only when no second tap follows, so a double tap sends
            // DOUBLECLICK without a CLICK before it.
            if (!_enabled) {
                return false;
            }
            dispatchEvent(OnEventOverlayBinding.Type.CLICK);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!_enabled) {
                return false;
            }
            dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
            return true;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        // The same listener object serves both as the gesture listener and as the double tap
        // listener.
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    //endregion
}
