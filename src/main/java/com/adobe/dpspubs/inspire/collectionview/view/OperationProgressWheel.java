/*
 * A ProgressWheel that tracks an Operation and takes colours and opacity from a chrome style
 * descriptor. setOperation moves the progress and state signal handlers to the new operation,
 * raises both update flags and runs _updateProgressRunnable through runOnUiThread. Later signals
 * set _needsProgressUpdate and post the runnable only if the flag was clear, so repeated signals
 * collapse into one pending update. The runnable works out a progress value from the operation's
 * state. It applies the first value after a new operation through setImmediateProgress and every
 * later value through setProgress.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeView;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressWheel extends ProgressWheel implements ChromeView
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
     * True while an update is pending; getAndSet keeps the check and the set atomic across signal
     * threads and the UI thread.
     */
    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);
    /**
     * Only setOperation sets this, and the runnable clears it when it draws a value, so just the
     * first value for a new operation goes through setImmediateProgress.
     */
    private AtomicBoolean _needsImmediateProgressUpdate = new AtomicBoolean(false);

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public OperationProgressWheel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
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
            // A state change triggers a refresh only once the operation is done; ongoing progress
            // comes from the progress signal.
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
                final Operation<OperationProgress> operation = _operation;

                if(operation != null)
                {
                    final float newProgress;

                    // A completed operation shows 1.0 only while the wheel is determinate. An
                    // active operation shows its progress percent. Every other case yields -1.
                    if((operation.getState() == OperationState.COMPLETED) && (isDeterminate()))
                    {
                        newProgress = 1.0f;
                    }
                    else if(operation.isActive())
                    {
                        final OperationProgress progress = operation.getProgress();
                        // A missing progress object also yields -1.
                        newProgress = (progress == null) ? -1.0f : (float)progress.getProgressPercent();
                    }
                    else
                    {
                        newProgress = -1.0f;
                    }

                    // A negative value draws nothing and the wheel keeps its last progress. For
                    // example, an active operation with null progress gives -1 and is skipped, and
                    // _needsImmediateProgressUpdate then stays set for the next real value.
                    if(newProgress >= 0.0f)
                    {
                        if (_needsImmediateProgressUpdate.getAndSet(false))
                            setImmediateProgress(newProgress);
                        else
                            setProgress(newProgress);
                    }
                }
            }
        }
    };

    /**
     * synchronized so that two swaps cannot interleave their signal removes and adds.
     */
    public synchronized void setOperation(Operation<OperationProgress> operation)
    {
        if (_operation != null)
        {
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }

        _operation = operation;

        // With a null operation the handlers are only detached, no update runs, and the wheel
        // keeps whatever it last showed.
        if (_operation != null)
        {
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);
            // Setting the flag directly means the update runs even if a post is already pending;
            // that pending post later finds the flag cleared and does nothing.
            _needsProgressUpdate.set(true);
            _needsImmediateProgressUpdate.set(true);
            _threadUtils.runOnUiThread(_updateProgressRunnable);
        }
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils)
    {
        // A null descriptor, or any null field in it, leaves the matching bar colour, rim colour
        // or alpha unchanged.
        if(ccsd != null)
        {
            if(ccsd.primaryColor != null)
                super.setBarColor(ccsd.primaryColor);

            if(ccsd.secondaryColor != null)
                super.setRimColor(ccsd.secondaryColor);

            if(ccsd.primaryOpacity != null)
                super.setAlpha(ccsd.primaryOpacity);
        }
    }
}
