/*
 * Download button for one collection: a circle button, an icon and a progress wheel. Its look
 * follows the pin manager's operation for that collection when one exists, and the collection's
 * stored pin state otherwise. postConstruct must run after inflation and before setCollection,
 * because it finds the child views and stores the manager and thread helper those methods use.
 * Signal handlers for operation added, operation state and collection changes hop to the UI thread
 * and, under the view's lock, check the event still concerns the bound collection. A click starts
 * a download or opens the pin dialog.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.collectionview.view.OperationProgressWheel;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionOperationList;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.List;

public class PinView extends FrameLayout
{

    public PinView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        // The view itself is hidden from accessibility; the circle button carries the spoken state
        // through the delegate set in postConstruct.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, CollectionEvents collectionEvents, ChromeStyleDescriptor styleDescriptor)
    {
        _pinManager = pinManager;
        _threadUtils = threadUtils;
        _collectionEvents = collectionEvents;
        _styleDescriptor = styleDescriptor;

        // Stays subscribed for the view's lifetime, so an operation started elsewhere for the
        // bound collection also updates this view.
        _pinManager.getOperationAddedSignal().add(_collectionAddedHandler);

        _circleButton = (CircleButton)dpsFindViewById(R.id.pin_circle_button);
        _circleButton.setOnClickListener(_pinButtonClickListener);

        _progressWheel = (OperationProgressWheel) dpsFindViewById(R.id.pin_progress_wheel);
        // The wheel starts empty until setCollection picks a look.
        _progressWheel.setImmediateProgress(0);
        
        _imageView = (ImageView)dpsFindViewById(R.id.pin_icon);
        // Each style color is optional; a null color leaves that child view's own color in place.
        if (_styleDescriptor != null)
        {
            if (_styleDescriptor.primaryColor != null)
            {
                _circleButton.setColor(_styleDescriptor.primaryColor);
            }

            if (_styleDescriptor.backgroundColor != null)
            {
                _imageView.setColorFilter(_styleDescriptor.backgroundColor);
            }

            if (_styleDescriptor.secondaryColor != null)
            {
                _progressWheel.setBarColor(_styleDescriptor.secondaryColor);
            }
        }
        
        // Builds the spoken text for the button each time it is requested, from the current
        // operation or pin state, rather than using the fixed content descriptions set by the set*
        // methods.
        ViewCompat.setAccessibilityDelegate(_circleButton, new AccessibilityDelegateCompat()
        {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
            {
                super.onInitializeAccessibilityNodeInfo(host, info);
                
                FilteredCollection localCollection = null;
                synchronized (PinView.this)
                {
                    // Copies the field under the lock, so the rest of this method reads a single
                    // collection even if setCollection rebinds the view meanwhile.
                    localCollection = _collection;
                }
                if (getVisibility() != View.VISIBLE || localCollection == null)
                {
                    return;
                }
                
                PinCollectionOperationList operation = _pinManager.getPinOperation(localCollection);
                CharSequence accessibilityDescription = null;

                Context appContext = MainApplication.getAppContext();
                // With no live operation, the stored pin state decides. Pinned with error still
                // reads as finished, and in progress without an operation reads as 0 percent.
                if (operation == null)
                {
                    if (localCollection.isPinStateSet(FilteredCollection.PinState.PINNED) || localCollection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
                    {
                        accessibilityDescription = appContext.getString(R.string.pin_button_finished_downloading);                        
                    }
                    else if (localCollection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || localCollection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT))
                    {
                        accessibilityDescription = appContext.getString(R.string.pin_button_percent_downloaded, 0);
                    }
                    else if (localCollection.isPinStateSet(FilteredCollection.PinState.NONE))
                    {
                        accessibilityDescription = appContext.getString(R.string.pin_button_download);
                    }
                    else
                    {
                        DpsLog.e(DpsLogCategory.PINNING, "Unable to determine pin state of collection for accessibility");
                    }
                }
                else
                {
                    switch (operation.getState())
                    {
                        case FAILED:
                            accessibilityDescription = appContext.getString(R.string.pin_button_error_downloading_retry);
                            break;
                            
                        case COMPLETED:
                            accessibilityDescription = appContext.getString(R.string.pin_button_finished_downloading);
                            break;
                            
                        default:
                        {
                            OperationProgress progress = operation.getProgress();
                            // Converts the fraction to a whole percent by truncation: progress
                            // 0.427 reads as 42, and a missing progress object reads as 0.
                            int progressInt = progress == null ? 0 : (int)(progress.getProgressPercent() * 100);
                            accessibilityDescription = appContext.getString(R.string.pin_button_percent_downloaded, progressInt);
                            break;                            
                        }
                    }
                }
                
                // When no state matched, the text stays null and the node keeps its default text.
                if (!TextUtils.isEmpty(accessibilityDescription))
                {
                    info.setText(accessibilityDescription);
                }
            }
        });
    }

    /**
     * Package-visible wrapper used for every child lookup in postConstruct.
     */
    View dpsFindViewById(int id)
    {
        return findViewById(id);
    }

    /**
     * Must be called on the main thread, because it ends in updateOperation, which throws on any
     * other thread. Rebinding moves the change subscription from the old collection to the new
     * one, so the old collection no longer updates this view; passing null unbinds it and shows
     * the unpinned look.
     */
    public synchronized void setCollection(CollectionElement collectionElement, FilteredCollection collection)
    {
        _collectionElement = collectionElement;
        if (_collection != null)
        {
            _collection.getChangedSignal().remove(_collectionChangedHandler);
        }
        _collection = collection;
        if (_collection != null)
        {
            DpsLog.d(DpsLogCategory.PINNING, "Setting collection to PinView %s", _collection.getName());
            _collection.getChangedSignal().add(_collectionChangedHandler);
            // A collection stored as in progress is passed to pinCollection again when it is
            // bound, before updateOperation looks for its operation.
            if (_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT))
            {
                _pinManager.pinCollection(collectionElement, collection, false);
            }
        }
        updateOperation();
    }
    
    /**
     * An existing operation takes priority over the stored pin state. The state handler is
     * subscribed and then called at once, so the view shows the operation's current state without
     * waiting for its next change.
     */
    private synchronized void updateOperation()
    {
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must be called from main thread.");
        }
        DpsLog.v(DpsLogCategory.PINNING, "PinView updateOperation");
        if (_collection == null)
        {
            setUnpinned();
        }
        else
        {
            PinCollectionOperationList operation = _pinManager.getPinOperation(_collection);
            if (operation != null)
            {
                operation.getStateChangeSignal().add(_operationStateChangeHandler);
                _operationStateChangeHandler.onDispatch(operation);
            }
            else
            {
                // PIN_IN_PROGRESS with no operation falls through to the unpinned look.
                if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED))
                {
                    setPinned();
                }
                else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
                {
                    setFailed();
                }
                else
                {
                    setUnpinned();
                }
            }
        }
    }
    
    /**
     * Fires when the pin manager adds an operation. Only the bound collection instance matters,
     * and updateOperation is posted to the UI thread because it throws on any other thread.
     */
    private final Signal.Handler<FilteredCollection> _collectionAddedHandler = new Signal.Handler<FilteredCollection>()
    {
        @Override
        public void onDispatch(FilteredCollection value)
        {
            synchronized (PinView.this)
            {
                if(value == _collection)
                {
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateOperation();
                        }
                    });
                }
            }
        }
    };
    
    /**
     * One handler is shared by every operation this view subscribes to. Once an operation is done,
     * the handler unsubscribes itself before the UI update, so finished operations stop calling
     * back.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> value)
        {
            if(value.isDone())
            {
                value.getStateChangeSignal().remove(this);
            }
            final PinCollectionOperationList op = (PinCollectionOperationList)value;
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (PinView.this)
                    {
                        // The view may have been rebound between the dispatch and this run; events
                        // from an operation for another collection are dropped.
                        if(op.getCollection() == _collection)
                        {
                            OperationState state = op.getState();
                            DpsLog.v(DpsLogCategory.PINNING, "PinView Operation state changed to %s", state);
                            switch(state)
                            {
                                case FAILED:
                                    setFailed();
                                    _circleButton.announceForAccessibility(MainApplication.getAppContext().getString(R.string.pin_button_error_downloading));
                                    break;
                                case COMPLETED:
                                    setPinned();
                                    _circleButton.announceForAccessibility(MainApplication.getAppContext().getString(R.string.pin_button_finished_downloading));
                                    break;
                                case CANCELLED:
                                    setUnpinned();
                                    break;
                                // Any state other than failed, completed or cancelled shows the
                                // in-progress look, with the wheel tracking the operation.
                                default:
                                    setPinInProgress(op);
                                    break;
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Each of the four set* methods sets the icon, the wheel and the content description for one
     * look. The wheel follows an operation only in the in-progress look; the other looks detach it
     * and set it to 0, or to 1 when pinned.
     */
    private void setUnpinned()
    {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to unpinned.");
        _imageView.setImageResource(R.drawable.toolbar_download_normal);
        _progressWheel.setOperation(null);
        _progressWheel.setImmediateProgress(0);
        setContentDescription(UNPINNED);
    }
    
    private void setPinInProgress(Operation operation)
    {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to pin in progress.");
        _imageView.setImageResource(R.drawable.toolbar_download_downloading);
        _progressWheel.setOperation(operation);
        setContentDescription(IN_PROGRESS);
    }
    
    private void setPinned()
    {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to pinned.");
        _imageView.setImageResource(R.drawable.toolbar_download_downloaded);
        _progressWheel.setOperation(null);
        _progressWheel.setImmediateProgress(1);
        setContentDescription(PINNED);
    }
    
    private void setFailed()
    {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to failed.");
        _imageView.setImageResource(R.drawable.toolbar_download_error);
        _progressWheel.setOperation(null);
        _progressWheel.setImmediateProgress(0);
        setContentDescription(ERROR);
    }

    /**
     * Reacts only to pinState changes, posting one UI update for each matching entry in the list.
     */
    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> values)
        {
            for (PropertyChange<Collection> propertyChange : values)
            {
                if("pinState".equals(propertyChange.getPropertyName()))
                {
                    _threadUtils.runOnUiThread(new Runnable()
                    {               
                        @Override
                        public void run()
                        {
                            synchronized (PinView.this)
                            {
                                if (_collection != null)
                                {
                                    DpsLog.v(DpsLogCategory.PINNING, "PinView PIN_STATE changed");
                                    if(_collection.isPinStateSet(FilteredCollection.PinState.PINNED))
                                    {
                                        setPinned();
                                    }
                                    else if(_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
                                    {
                                        setFailed();
                                    }
                                    else if(!_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) && !_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT))
                                    {
                                        setUnpinned();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    private final OnClickListener _pinButtonClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Clicks that arrive before a collection is bound are logged and ignored.
            if(_collection == null)
            {
                DpsLog.e(DpsLogCategory.PINNING, "Collection was null when pin icon was clicked.");
                return;
            }
            
            // When NONE isn't set, the dialog is shown; the cast requires this view to have been
            // inflated with an Activity context.
            if (!_collection.isPinStateSet(FilteredCollection.PinState.NONE))
            {
                PinCollectionDialogFragment.showDialog((Activity)_context, _collectionElement, _collection);
            }
            else
            {
                // Starting a download also records the download-start analytics event.
                _pinManager.pinCollection(_collectionElement, _collection, false);
                _collectionEvents.trackDownloadStart(_collection);
            }
        }
    };

    /**
     * Content descriptions for the four looks, applied by the set* methods.
     */
    private final String UNPINNED = "unpinned";
    private final String IN_PROGRESS = "pin in progress";
    private final String ERROR = "error pinning";
    private final String PINNED = "pinned";

    /**
     * All of these except _context stay null until postConstruct and setCollection. _collection
     * and _collectionElement change on each rebind, and the handlers read them under this view's
     * lock.
     */
    private Context _context = null;
    private PinManager _pinManager = null;
    private ThreadUtils _threadUtils = null;
    private ChromeStyleDescriptor _styleDescriptor = null;
    private CollectionEvents _collectionEvents;
    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;
    private CircleButton _circleButton = null;
    private OperationProgressWheel _progressWheel = null;
    private ImageView _imageView = null;
}
