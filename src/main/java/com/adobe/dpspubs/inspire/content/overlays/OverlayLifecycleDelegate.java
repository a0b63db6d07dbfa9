package com.adobe.dpspubs.inspire.content.overlays;

import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.content.LoadPriority;
import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegate;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import java.util.concurrent.Executor;

/**
 * The lifecycle delegate for overlays.
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {

    private boolean _autoStart;
    private int _autoStartDelay;
    private DelayedStarter _starter;
    private OverlayBindingActionService _bindingService;
    private Executor _executor;
    /**
     * Kept as a field so the same handler instance can later be removed from the stopped signal in
     * onExitFar.
     */
    private final Signal.Handler<Void> _fragmentPausedHandler;
    private final CollectionContext _context;

    /**
     * Class used to start an overlay after the provided amount of time.
     * <p/>
     * If the timer is canceled, or the overlay is not in view and focused when the time is up,
     * the overlay won't start.
     * This class must implements <code>Runnable</code> in order to be added to the Executor.
     */
    private class DelayedStarter implements Runnable {

        private int _delay;
        private boolean _canceled = false;
        private boolean _hasStarted = false;

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        @Override
        synchronized public void run() {
            // Waits on its own monitor so cancel can wake it early through notifyAll instead of
            // leaving it to sleep out the full delay.
            if (_delay > 0) {
                try {
                    // An interrupt or an early wakeup simply ends the wait; the checks below still
                    // decide whether to start.
                    wait(_delay);
                } catch (InterruptedException e) {
                }
            }

            // State and focus are rechecked after the delay because the overlay may have left view
            // or lost focus while waiting.
            if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
                _hasStarted = true;
                onAutoStart();
            }
        }

        /**
         * Returns false once onAutoStart has run, telling callers the start already happened and
         * the starter should be kept.
         */
        public synchronized boolean cancel() {
            _canceled = true;
            notifyAll();
            return !_hasStarted;
        }
    }

    public OverlayLifecycleDelegate(final IOverlayView content, OverlayBindingActionService bindingService,
                                    boolean shouldAutoStart, int autoStartDelay,
                                    CollectionContext context,
                                    Executor executor,
                                    SignalFactory signalFactory) {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
        _bindingService = bindingService;
        _autoStart = shouldAutoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;
        _context = context;

        // Cancel a pending auto start when the fragment is stopped, unless the activity
        // is only changing its configuration.
        if (_context != null) {
            _fragmentPausedHandler = new Signal.Handler<Void>() {
                @Override
                public void onDispatch(Void val) {
                    // A configuration change such as rotation stops the fragment too, but should
                    // not cancel a pending start.
                    if (!_context.getActivity().isChangingConfigurations()) {
                        cancelAutoStart();
                    }
                }
            };
            _context.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
        } else {
            _fragmentPausedHandler = null;
        }
    }

    public OverlayLifecycleDelegate(final IOverlayView content,
                                    boolean shouldAutoStart,
                                    int autoStartDelay,
                                    CollectionContext context,
                                    Executor executor,
                                    SignalFactory signalFactory) {
        // Without a binding service, registration and unregistration are skipped.
        this(content, null, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
    }

    public OverlayLifecycleDelegate(final IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        // Auto start is off and no context is given, so no stopped-signal handler is registered.
        this(content, bindingService, false, 0, null, null, signalFactory);
    }


    @Override
    public void onInView() {
        // Registration happens before the base transition so bindings can reach this overlay's
        // view as soon as it is in view.
        registerWithBindingService();

        super.onInView();

        // Check for auto start of overlay.
        autoStart();
    }

    /**
     * Auto start the overlay.
     * <p/>
     *
     * Does nothing by default; subclasses override it to start their content.
     */
    public void onAutoStart() {

    }

    /**
     * Manually start the overlay. This cancels any pending auto start; an error is logged
     * if the overlay is not in view.
     */
    public void manuallyStart() {
        // Only valid while in view; in any other state it just logs and leaves a pending auto
        // start in place.
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",
                    _content.getClass().getSimpleName(), _state);
        } else {
            cancelAutoStart();
        }
    }

    @Override
    public void onNear(int newPriority, WindowLocation newLocation) {
        registerWithBindingService();
        super.onNear(newPriority, newLocation);

        // Leaving view cancels a pending start; a start that already ran keeps its starter, so
        // auto start is not repeated on return.
        cancelAutoStart();
    }

    @Override
    public void onFar(int newPriority, WindowLocation newLocation) {
        registerWithBindingService();
        super.onFar(newPriority, newLocation);

        cancelAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();

        cancelAutoStart();
        // Unregistering and removing the stopped handler here ends the delegate's links to outside
        // services once it is far out of range.
        unregisterWithBindingService();
        if (_context != null) {
            _context.getFragment().getStoppedSignal().remove(_fragmentPausedHandler);
        }
    }

    /**
     * Override onFocus to auto start the overlay if needed.
     */
    @Override
    public void onFocus() {
        super.onFocus();

        autoStart();
    }

    /**
     * Override onUnfocus to reset the auto start properties.
     */
    @Override
    public void onUnfocus() {
        super.onUnfocus();

        // Unlike cancelAutoStart this always drops the starter, so the overlay can auto start
        // again when it regains focus.
        resetAutoStart();
    }

    /**
     * Override to auto start the overlay after removing the blocker.
     */
    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean setVisible = super.removeVisibilityBlocker(blocker);

        // Removing the last blocker may be exactly what allows a pending auto start, so the check
        // is rerun here.
        autoStart();

        return setVisible;
    }

    /**
     * Returns true if the overlay can be auto started, false otherwise.
     * <p/>
     *
     * By default the overlay can be auto started only when its content is
     * <code>IN_VIEW</code>, focused and has no blockers.
     */
    protected boolean canAutoStart() {
        return (_state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty());
    }

    /**
     * Auto start the overlay if required to do so.
     * This method is called to check if the overlay can be started.
     */
    private void autoStart() {
        // A non-null starter means a start is pending or already done, which keeps each overlay
        // from being scheduled twice.
        if (_autoStart && _starter == null && canAutoStart()) {
            // No auto start delay: run on the executor if there is one, otherwise on the current thread.
            if (_autoStartDelay <= 0) {
                _starter = new DelayedStarter(0);
                if (_executor != null) {
                    _executor.execute(_starter);
                } else {
                    // With no executor the start runs synchronously on the calling thread.
                    _starter.run();
                }

            } else { // Schedule the start of the overlay.
                _starter = new DelayedStarter(_autoStartDelay);
                // A delayed start needs an executor; only the constructor's convenience form
                // passes null, and that one disables auto start.
                _executor.execute(_starter);
            }
        }
    }

    /**
     * Reset the auto start timer - this will cancel the overlay starter.
     */
    protected void resetAutoStart() {
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    /**
     * Cancel the auto start of the overlay if possible.
     */
    private void cancelAutoStart() {
        if (_starter != null) {
            // The starter is cleared only when the start had not yet run, so a finished start is
            // not repeated.
            if (_starter.cancel()) {
                _starter = null;
            }
        }
    }

    /**
     * Registers the overlay with the binding service
     */
    private void registerWithBindingService() {
        if (_bindingService != null) {
            // Assumes the content is an IOverlayView whose dynamic content is an Article; anything
            // else fails with a ClassCastException.
            Article dynamicContent = (Article) ((IOverlayView)_content).getContentContext().getDynamicContent();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.registerOverlay(dynamicContent, overlay, _content.getView());
        }
    }

    /**
     * Unregisters the overlay with the binding service
     */
    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article dynamicContent = (Article) ((IOverlayView)_content).getContentContext().getDynamicContent();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.unregisterOverlay(dynamicContent, overlay);
        }
    }
}
