/*
 * A progress bar view that follows one Operation's progress. setOperation moves the two signal
 * handlers from the old operation to the new one and then asks for a refresh. The handlers may
 * fire on any thread. Each sets the shared _needsProgressUpdate flag and posts
 * _updateProgressRunnable to the UI thread only if the flag was clear, so a burst of signals
 * collapses into one pending post. The runnable clears the flag and redraws from whatever
 * _operation holds when it runs.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressBar extends ProgressBar
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Inject Fields
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Inject ThreadUtils _threadUtils;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Instance Fields
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Operation<OperationProgress> _operation;
    /**
     * True while an update is posted but not yet run; getAndSet makes check-and-set a single
     * atomic step between signal threads and the UI thread.
     */
    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public OperationProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Injection has to happen here because both handlers post through _threadUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Signal Handlers
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(final Operation<OperationProgress> source)
        {
            if (!_needsProgressUpdate.getAndSet(true))
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(final Operation<OperationProgress> source)
        {
            // A state change triggers a refresh only once the operation is done, so the runnable
            // can hide the bar; other state changes wait for progress signals.
            if((source.isDone()) && (!_needsProgressUpdate.getAndSet(true)))
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Implementation
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private final Runnable _updateProgressRunnable = new Runnable()
    {
        public void run()
        {
            if (_needsProgressUpdate.getAndSet(false))
            {
                // Reading _operation once into a local keeps the whole update on one reference,
                // even if setOperation swaps it meanwhile.
                final Operation<OperationProgress> operation = _operation;

                if((operation != null) && (!operation.isDone()))
                {
                    final OperationProgress progress = operation.getProgress();
                    // The percent is scaled by 100 and rounded, so 0.456 becomes 46; a null
                    // progress counts as 0.
                    final int newProgress = (progress == null) ? 0 : (int)Math.round(progress.getProgressPercent() * 100.0);

                    // At 0 the bar turns indeterminate, and at 100 or above it is hidden, so 0.999
                    // rounds to 100 and hides the bar.
                    setIndeterminate(newProgress == 0);
                    setVisibility((newProgress >= 100) ? INVISIBLE : VISIBLE);
                    setProgress(newProgress);
                }
                else
                {
                    // A null or finished operation hides the bar.
                    setVisibility(INVISIBLE);
                }
            }
        }
    };

    /**
     * synchronized so that two swaps cannot interleave their removes and adds on the signals.
     */
    public synchronized void setOperation(Operation<OperationProgress> operation)
    {
        if (_operation != null)
        {
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }

        _operation = operation;

        if (_operation != null)
        {
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);
        }

        // Calling the handler directly refreshes the bar at once for the new operation; when the
        // operation is null, the runnable then hides the bar.
        _progressChangeHandler.onDispatch(_operation);
    }
}
