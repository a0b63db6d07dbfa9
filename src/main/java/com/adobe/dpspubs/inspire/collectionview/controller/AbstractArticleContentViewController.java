/*
 * Base for controllers that host an article's content view, tracking a ready-to-display flag and
 * passing each change of it to registered handlers through a signal. Subclasses call
 * setReadyToDisplay as content becomes ready or stops being ready, and only a real change of the
 * flag dispatches the new value, while callers read the current state with isReadyToDisplay.
 * Handlers are kept in a set alongside the signal so that adds and removes stay paired. The
 * abstract hooks for lifecycle, sizing, memory and visibility are package-private, so only classes
 * in this package can implement or call them.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import android.view.View;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractArticleContentViewController {
    protected final CollectionContext _collectionContext;
    
    /**
     * Mirrors the handlers registered on the signal, and the set's add or remove result decides
     * whether the signal is touched: a handler added twice is registered on the signal once, and
     * one that was never added is never removed from it.
     */
    private final Set<Signal.Handler<Boolean>> _readyToDisplayHandlers = new HashSet<>();
    /**
     * Atomic so that compareAndSet in setReadyToDisplay lets only one caller win a given
     * transition and dispatch it, even if two threads race.
     */
    private final AtomicBoolean _isReadyToDisplay = new AtomicBoolean(false);
    
    /**
     * Stays -1 until setMaxDimensions supplies an index.
     */
    private int _viewableElementIndex = -1;

    protected boolean _visibleToUser = false; // Any part of this article visible to the user on the screen?
    protected boolean _isFragmentAdded = true; // Is this article part of the current fragment?

    private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
    
    public AbstractArticleContentViewController(final CollectionContext collectionContext, final SignalFactory signalFactory) {
        _collectionContext = collectionContext;
        
        _readyToDisplaySignal = signalFactory.createSignal();
    }
    
    public abstract void setContentScaleToDefault();
    
    /**
     * This base class stores only the viewable index, and the dimensions argument is not kept
     * here.
     */
    public void setMaxDimensions(final Dimension dimensions, final int viewableElementIndex) {
        _viewableElementIndex = viewableElementIndex;
    }
    
    public void setFragmentAdded(final boolean isAdded) {
        _isFragmentAdded = isAdded;
    }
    
    public void addReadyToDisplayHandler(final Signal.Handler<Boolean> readyToDisplayHandler) {
        if(_readyToDisplayHandlers.add(readyToDisplayHandler)) // if we actually added it...
            _readyToDisplaySignal.add(readyToDisplayHandler);
    }
    public void removeReadyToDisplayHandler(final Signal.Handler<Boolean> readyToDisplayHandler) {
        if(_readyToDisplayHandlers.remove(readyToDisplayHandler)) // if we actually removed it...
            _readyToDisplaySignal.remove(readyToDisplayHandler);
    }
    
    public boolean isReadyToDisplay() {
        return _isReadyToDisplay.get();
    }
    
    /**
     * Dispatches only on a real transition: with the flag false, setReadyToDisplay(true) swaps
     * false for true and dispatches true, while a second setReadyToDisplay(true) expects false,
     * finds true and does nothing.
     */
    protected void setReadyToDisplay(final boolean newValue) {
        final boolean currentValue = !newValue;
        if(_isReadyToDisplay.compareAndSet(currentValue, newValue))
            _readyToDisplaySignal.dispatch(newValue);
    }
    
    /*
     * ViewController methods to implement: 
     */
    abstract void setImmediateVisibility(boolean isVisible);
    abstract void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean isAdjacent);
    abstract void updateWindowSize(WindowSize windowSize);
    /** 
     * Do a clean shutdown: delete caches, remove view resources, unregister and event handlers and similar.
     * But don't delete the model objects (such as NSDManifest)
     */
    abstract void unloadController();
    abstract boolean addMemoryEstimate(final WindowLocation windowLocation);
    abstract void setContentLifecycle(final WindowLocation location, final IContentLifecycle.LifecycleState lifecycleState);
    abstract View getView();
    abstract void onLifecycleUpdateStarting();
}
