/*
 * Checks when OverlayLifecycleDelegate auto-starts an overlay, with onAutoStart overridden to
 * count calls in _starts. delegate() builds a bare IOverlayView and a delegate that refer to each
 * other. The tests then call the lifecycle, focus and visibility-blocker methods directly and read
 * _starts. With a non-zero delay, the start is handed to the given Executor. Here that executor
 * only queues runnables in _queued, so the test decides when a delayed start runs and in what
 * state the delegate is at that moment.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** When a self-starting overlay starts: in view, focused and shown, once per focus, not after leaving the view. */
@RunWith(RobolectricTestRunner.class)
public class OverlayLifecycleDelegateTest {

    /**
     * Runnables handed to the test executor, run by hand in the order they were queued.
     */
    private final List<Runnable> _queued = new ArrayList<Runnable>();
    private int _starts = 0;

    private OverlayLifecycleDelegate delegate(int autoStartDelay, Executor executor) {
        final View view = new View(RuntimeEnvironment.getApplication());
        // The one-element arrays let the anonymous view and the delegate refer to each other:
        // getLifecycleDelegate reads delegate[0], which is filled in after the view exists.
        final IOverlayView[] content = new IOverlayView[1];
        final OverlayLifecycleDelegate[] delegate = new OverlayLifecycleDelegate[1];
        content[0] = new IOverlayView() {
            @Override
            public Overlay getData() {
                return null;
            }

            @Override
            public DynamicContentContext getContentContext() {
                return null;
            }

            @Override
            public View getView() {
                return view;
            }

            @Override
            public IContentLifecycle getLifecycleDelegate() {
                return delegate[0];
            }

            @Override
            public boolean setLayerType(int layerType) {
                return false;
            }

            @Override
            public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
                return 0;
            }
        };
        // Overriding onAutoStart makes the count in _starts the only effect of a start.
        delegate[0] = new OverlayLifecycleDelegate(content[0], true, autoStartDelay, null, executor, new SignalFactory()) {
            @Override
            public void onAutoStart() {
                _starts++;
            }
        };
        return delegate[0];
    }

    @Test
    public void startsInViewFocusedAndShownOncePerFocus() {
        // Delay 0 with a null executor: the start happens directly inside the triggering call,
        // since no executor exists to defer it.
        final OverlayLifecycleDelegate delegate = delegate(0, null);
        delegate.onInView();
        // In view but not focused is not enough to start.
        assertEquals(0, _starts);
        delegate.onFocus();
        assertEquals(1, _starts);
        // Coming back into view does not start it again while it keeps the focus.
        delegate.onNear(0, null);
        delegate.onInView();
        assertEquals(1, _starts);

        // A new focus starts it again, but only once it is no longer hidden.
        delegate.onUnfocus();
        final Object blocker = new Object();
        // The blocker hides the overlay, so the focus below finds it in view and focused but not
        // shown.
        delegate.addVisibilityBlocker(blocker);
        delegate.onFocus();
        assertEquals(1, _starts);
        // Removing the last blocker runs the pending start at once, within this call.
        delegate.removeVisibilityBlocker(blocker);
        assertEquals(2, _starts);
    }

    @Test
    public void aDelayedStartIsDroppedWhenTheOverlayLeavesTheView() {
        final OverlayLifecycleDelegate delegate = delegate(1, new Executor() {
            @Override
            public void execute(Runnable runnable) {
                _queued.add(runnable);
            }
        });
        delegate.onFocus();
        delegate.onInView();
        // With delay 1, focus plus in-view queues exactly one runnable instead of starting.
        assertEquals(1, _queued.size());
        delegate.onNear(0, null);
        // The old runnable is still queued and does run, but it starts nothing because the overlay
        // has left the view.
        _queued.remove(0).run();
        assertEquals(0, _starts);

        // Back in view it is scheduled afresh and starts when its time comes.
        delegate.onInView();
        _queued.remove(0).run();
        assertEquals(1, _starts);
    }
}
