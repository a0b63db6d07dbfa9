/*
 * Checks ContentLifecycleDelegate against a bare IContent whose view is a plain View and whose
 * lifecycle delegate is the delegate under test. Each test calls the delegate directly. Window
 * callbacks move it through lifecycle states and load priorities. Visibility blockers toggle the
 * view's visibility and dispatch on the changing-visibility signal. setReadyState notifies the
 * ready-to-display handlers. JUnit builds a new instance for each test method, so every test
 * starts with a fresh view, content, delegate and SignalFactory, and handlers added in one test
 * never reach another.
 */
package com.adobe.dpspubs.inspire.content.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.content.LoadPriority;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle.LifecycleState;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle.ReadyState;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lifecycle pages and overlays pass through: states and load priorities, visibility blockers, readiness signal. */
@RunWith(RobolectricTestRunner.class)
public class ContentLifecycleDelegateTest {

    private final View _view = new View(RuntimeEnvironment.getApplication());
    /**
     * getLifecycleDelegate reads _delegate only when it is called, and by then the initialiser
     * below has assigned it, so the forward reference never yields null during the tests.
     */
    private final IContent _content = new IContent() {
        @Override
        public View getView() {
            return _view;
        }

        @Override
        public IContentLifecycle getLifecycleDelegate() {
            return _delegate;
        }

        @Override
        public boolean setLayerType(int layerType) {
            return false;
        }

        @Override
        public int getMemoryEstimate(LifecycleState lifecycleState) {
            // A zero estimate for every state, since nothing here asserts on memory.
            return 0;
        }
    };
    /**
     * The priority comparison below is checked only for the OVERLAY content type given here.
     */
    private final ContentLifecycleDelegate _delegate =
            new ContentLifecycleDelegate(_content, LoadPriority.ContentType.OVERLAY, new SignalFactory());

    @Test
    public void statesFollowTheWindow() {
        // A new delegate is OUTSIDE before any window callback arrives.
        assertEquals(LifecycleState.OUTSIDE, _delegate.getLifecycleState());
        // onFar records the window location as well as the state; the numeric argument is not
        // checked anywhere in this test.
        _delegate.onFar(2, WindowLocation.FAR_RIGHT);
        assertEquals(LifecycleState.FAR, _delegate.getLifecycleState());
        assertEquals(WindowLocation.FAR_RIGHT, _delegate.getWindowLocation());
        // Leaving the view only moves content that is in view.
        _delegate.onExitInView();
        assertEquals(LifecycleState.FAR, _delegate.getLifecycleState());
        // The delegate steps through NEAR before IN_VIEW so the priority can be captured at NEAR
        // and compared with the in-view one.
        _delegate.onNear(1, WindowLocation.NEAR_RIGHT);
        assertEquals(WindowLocation.NEAR_RIGHT, _delegate.getWindowLocation());
        final LoadPriority near = _delegate.getLoadPriority();
        _delegate.onInView();
        assertEquals(LifecycleState.IN_VIEW, _delegate.getLifecycleState());
        // Closer content loads first.
        assertTrue(_delegate.getLoadPriority().compareTo(near) > 0);
        // Leaving the view falls back to NEAR, the state held before onInView, not to FAR or
        // OUTSIDE.
        _delegate.onExitInView();
        assertEquals(LifecycleState.NEAR, _delegate.getLifecycleState());
        // onExitFar ends in EXIT_FAR rather than OUTSIDE, so content that has left the window
        // differs from content that was never near it.
        _delegate.onExitFar();
        assertEquals(LifecycleState.EXIT_FAR, _delegate.getLifecycleState());

        // Focus is tracked apart from the lifecycle state: the delegate takes focus even while it
        // is EXIT_FAR.
        assertFalse(_delegate.isFocused());
        _delegate.onFocus();
        assertTrue(_delegate.isFocused());
        _delegate.onUnfocus();
        assertFalse(_delegate.isFocused());
    }

    @Test
    public void blockersHideTheContentUntilTheLastGoes() {
        // Records every value dispatched on the changing-visibility signal, in order.
        final List<Integer> visibilities = new ArrayList<Integer>();
        final Signal.Handler<Integer> handler = new Signal.Handler<Integer>() {
            @Override
            public void onDispatch(Integer visibility) {
                visibilities.add(visibility);
            }
        };
        _delegate.getChangingVisibilitySignal().add(handler);
        final Object page = new Object();
        final Object state = new Object();

        // Only the first blocker returns true, because only the change from no blockers to some
        // hides the view.
        assertTrue(_delegate.addVisibilityBlocker(page));
        assertEquals(View.INVISIBLE, _view.getVisibility());
        // A second distinct blocker and a repeat of the first both return false and leave the view
        // hidden.
        assertFalse(_delegate.addVisibilityBlocker(state));
        assertFalse(_delegate.addVisibilityBlocker(page));
        // Blockers form a set: page was added twice, but this single removal takes it out, leaving
        // only state.
        assertFalse(_delegate.removeVisibilityBlocker(page));
        assertEquals(View.INVISIBLE, _view.getVisibility());
        // A blocker that was never set changes nothing.
        assertFalse(_delegate.removeVisibilityBlocker(new Object()));
        // Worked through: {page, state}, then page is removed, leaving {state}; state is removed,
        // leaving {}. This returns true and shows the view again.
        assertTrue(_delegate.removeVisibilityBlocker(state));
        assertEquals(View.VISIBLE, _view.getVisibility());
        assertFalse(_delegate.removeVisibilityBlocker(state));
        // Only the two real transitions dispatch, with none for calls that returned false, and the
        // second value is VISIBLE.
        assertEquals(2, visibilities.size());
        assertEquals(View.VISIBLE, (int) visibilities.get(1));
    }

    @Test
    public void readinessIsSignalledOnlyWhenItChanges() {
        final List<IContent> ready = new ArrayList<IContent>();
        final Signal.Handler<IContent> handler = new Signal.Handler<IContent>() {
            @Override
            public void onDispatch(IContent content) {
                ready.add(content);
            }
        };
        // The handler is added before the state first changes, so it sees every dispatch.
        _delegate.addReadyToDisplayHandler(handler);
        assertEquals(ReadyState.NONE, _delegate.getReadyState());
        _delegate.setReadyState(ReadyState.FULL);
        // Setting the same state again does not dispatch, so the count stays at one.
        _delegate.setReadyState(ReadyState.FULL);
        assertEquals(1, ready.size());
        // The handler receives the IContent passed to the delegate's constructor, not the
        // delegate.
        assertEquals(_content, ready.get(0));
        // FULL to PARTIAL dispatches too, so any change notifies, not only the move into FULL.
        _delegate.setReadyState(ReadyState.PARTIAL);
        _delegate.removeReadyToDisplayHandler(handler);
        // After removal the handler misses the change to NONE, and the count stays at two.
        _delegate.setReadyState(ReadyState.NONE);
        assertEquals(2, ready.size());
    }
}
