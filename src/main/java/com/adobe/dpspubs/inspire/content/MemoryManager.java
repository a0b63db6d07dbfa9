package com.adobe.dpspubs.inspire.content;

import android.graphics.Bitmap;
import android.view.accessibility.AccessibilityManager;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryManager
{
    /**
     * Shared by every instance because it is static; while accessibility is on, every window
     * except IN_VIEW is disabled, and turning it off re-enables them.
     */
    private static final AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener()
    {
        @Override
        public void onAccessibilityStateChanged(boolean enabled)
        {
            for (WindowLocation l : WindowLocation.values())
            {
                if (l != WindowLocation.IN_VIEW)
                    l.setEnabled(!enabled);
            }
        }
    };

    @Inject BitmapUtils _bitmapUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject PreferencesService _preferencesService;

    private boolean _memoryUpdateActive = false;
    private boolean _loadWindowsDecreased = false;
    private int _reservedMemory = 0;
    private boolean _inViewContentCanFit = true;

    private final List<Bitmap> _simulateLowMemoryList = new ArrayList<Bitmap>();
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            MemoryManager.this._invalidateReservedMemorySignal.dispatch(null);
        }
    };

    private final Runnable _lowMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            MemoryManager.this._lowMemorySignal.dispatch(null);
        }
    };

    //_outOfMemoryRunnable is used to dispatch the _outOfMemorySignal
    //It is posted to the UI thread from onOutOfMemory
    private final Runnable _outOfMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            MemoryManager.this._outOfMemorySignal.dispatch(null);
        }
    };

    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
    private final SignalFactory.SignalImpl<Void> _outOfMemorySignal;
    private final SignalFactory.SignalImpl<Void> _lowMemorySignal;
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;
    private final int _maxInUseMemory;

    @Inject
    public MemoryManager(SignalFactory signalFactory)
    {
        // Field injection happens here, before the fields below are read; _deviceUtils must
        // already be set when _maxDeviceMemory is computed.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();
        _outOfMemorySignal = signalFactory.createSignal();
        _lowMemorySignal = signalFactory.createSignal();

        //Use all available memory for memory estimates, but limit the reserved memory to 40% of it
        //Try to use no more than 80% of the max memory
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        // Reserved-memory ceiling is 40% of the max heap, e.g. a 256 MB limit gives 268435456
        // bytes and a cap of about 107374182 bytes.
        _maxReservedMemory = (int) (_maxDeviceMemory * .4f);
        // In-use ceiling is 80% of the same heap, about 214748364 bytes for 256 MB; isLowMemory
        // and simulateLowMemoryCondition both compare against it.
        _maxInUseMemory = (int) (_deviceUtils.getMaxMemory() * 1024 * 1024 * .8f);

        // Setup our check for when accessibility is enabled. Update the enable state if this feature is already being used at init
        AccessibilityManager am = _deviceUtils.getAccessibilityManager();
        if (am != null)
        {
            am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
            // Apply the current state right away, since the listener only fires on later changes.
            _accessibilityStateChangeListener.onAccessibilityStateChanged(am.isEnabled());
        }
    }

    public Signal<Void> getInvalidateReservedMemorySignal()
    {
        return _invalidateReservedMemorySignal;
    }

    public Signal<Void> getOutOfMemorySignal()
    {
        return _outOfMemorySignal;
    }

    public Signal<Void> getLowMemorySignal()
    {
        return _lowMemorySignal;
    }

    /**
     * Passes cannot nest; a second start before endMemoryPass throws, and the estimate restarts
     * from zero.
     */
    public synchronized void startMemoryPass()
    {
        if (_memoryUpdateActive)
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");

        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    /**
     * Adds the estimate even when it does not fit, so the caller must call removeContent to undo
     * it; once IN_VIEW content overflows, only IN_VIEW content may still be added until the next
     * pass.
     */
    public boolean addContent(IContent content, WindowLocation windowLocation, IContentLifecycle.LifecycleState requestedState)
    {
        // Throws for non-IN_VIEW content after an IN_VIEW overflow in this pass; startMemoryPass
        // clears the flag.
        if (!_inViewContentCanFit && requestedState != IContentLifecycle.LifecycleState.IN_VIEW)
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");

        int memory = content.getMemoryEstimate(requestedState);
        _reservedMemory += memory;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, windowLocation, requestedState, content.getClass().getSimpleName(), memory);

        boolean fitsInMemory = true;
        // Strictly greater, so landing exactly on the cap still fits.
        if (_reservedMemory > _maxReservedMemory)
        {
            if (requestedState == IContentLifecycle.LifecycleState.IN_VIEW)
                _inViewContentCanFit = false;

            fitsInMemory = false;
        }

        return fitsInMemory;
    }

    // Remove the content from the memory estimate.
    public void removeContent(IContent content, WindowLocation windowLocation, IContentLifecycle.LifecycleState requestedState)
    {
        int memory = content.getMemoryEstimate(requestedState);
        _reservedMemory -= memory;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, windowLocation, requestedState, content.getClass().getSimpleName(), memory);
    }

    public synchronized void endMemoryPass()
    {
        if (!_memoryUpdateActive)
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
        _memoryUpdateActive = false;

        if (isLowMemory())
        {
            // Memory in use has reached the in-use limit, so we dispatch the low memory signal to allow
            // listeners to react appropriately.
            DpsLog.w(DpsLogCategory.MEMORY, "Low memory signal is dispatched.");
            // The signal is dispatched on the UI thread, not the caller's thread.
            _threadUtils.postOnUiThread(_lowMemoryRunnable, 0, true);
        }
    }

    public synchronized boolean isMemoryPassActive()
    {
        return _memoryUpdateActive;
    }

    public boolean isLowMemory()
    {
        int inUseMemory = _deviceUtils.getCurrentMemoryUsage();
        return inUseMemory >= _maxInUseMemory;
    }

    /**
     * Reacts only once per content object until onLifecycleWindowsInvalidated clears the set; the
     * first error shrinks the load windows and repeats only retry for IN_VIEW.
     */
    public synchronized void onOutOfMemory(Object content, IContentLifecycle.LifecycleState state)
    {
        // Check if this is the first out of memory error for this content. If it's not, the content has already
        // received this error and no further action is required.
        if (_outOfMemoryContent.contains(content))
        {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", state, content);
        }
        else
        {
            // Add the content in our set of content that have received an out of memory error.
            _outOfMemoryContent.add(content);

            // If we have not already decreased the load windows, decrease.
            if (!_loadWindowsDecreased)
            {
                // Set _loadWindowsDecreased so that we don't handle subsequent out of memory errors the same way. We
                // do not reset this flag until the lifecycle windows are invalidated.
                _loadWindowsDecreased = true;
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", state, content);

                // We reset our load window. This allow the lifecycle to purge some of our preloaded content
                // and free up some memory.
                for (WindowLocation location : WindowLocation.values())
                {
                    // The IN_VIEW window is left untouched.
                    if (location != WindowLocation.IN_VIEW)
                        location.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
                }

                // We use our _outOfMemoryRunnable to initiate the "retry" logic on the UI thread.
                _threadUtils.postOnUiThread(_outOfMemoryRunnable, 0, true);
            }
            else if (state == IContentLifecycle.LifecycleState.IN_VIEW)
            {
                // We have encountered an out of memory error for the IN_VIEW content. Retry after a delay.
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", state, content.getClass().getSimpleName(), 3000);
                // A repeat failure on IN_VIEW content after the windows are already reduced
                // retries after 3000 ms rather than at once.
                _threadUtils.postOnUiThread(_outOfMemoryRunnable, 3000, true);
            }
            else
            {
                DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", state, content);
            }
        }
    }

    /**
     * Undoes what onOutOfMemory changed: restores the windows, re-arms the first-error handling
     * and forgets which content already failed.
     */
    public synchronized void onLifecycleWindowsInvalidated()
    {
        for (WindowLocation location : WindowLocation.values())
            location.reset();

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();

        DpsLog.d(DpsLogCategory.MEMORY, "onLifecycleWindowsInvalidated");
        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }

    public void simulateLowMemoryCondition(boolean lowMemory)
    {
        if(lowMemory)
        {
            int width = 500;
            int height = 500;
            // Negative or zero when usage is already at the limit, in which case nothing is
            // allocated.
            int memToAllocate = _maxInUseMemory - _deviceUtils.getCurrentMemoryUsage();
            Bitmap.Config config = Bitmap.Config.ARGB_8888;  
            int estimatedSize = _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config);
            // Each iteration keeps a 500x500 ARGB_8888 bitmap (about 1000000 bytes at 4 bytes per
            // pixel) until the gap to the limit is covered; the last one may overshoot it.
            while(memToAllocate > 0)
            {
                _simulateLowMemoryList.add(Bitmap.createBitmap(width, height, config));
                memToAllocate -= estimatedSize;
            }
        }
        else 
            _simulateLowMemoryList.clear();
    }
}
