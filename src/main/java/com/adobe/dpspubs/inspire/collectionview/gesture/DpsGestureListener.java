package com.adobe.dpspubs.inspire.collectionview.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implementation of the {@link android.view.GestureDetector} and {@link android.view.ScaleGestureDetector} listeners
 * that performs view hit-testing and gesture dispatch in the viewer.
 * <h2>High-Level Access</h2>
 * In general, only the following methods will be relevant to clients:
 * <ul><li>{@link #setRoot}</li>
 * <li>{@link #setExternalOnGestureListener(OnGestureListener.SimpleOnGestureListener)}</li>
 * <li>{@link #onDown(MotionEvent)}</li>
 * <li>{@link #onUp(MotionEvent)}</li>
 * <li>{@link #reset()}</li></ul>
 * All other API is intended for internal use by the gesture handling system.
 * <h2>Gesture handling</h2>
 * The on-down defines which view (along with its ancestors) will receive the subsequent callbacks of the touch
 * sequence.
 * <br/>
 * Candidates are the child views of the root view defined by {@link #setRoot(android.view.View)} that pass both
 * {@link com.adobe.dpspubs.inspire.utils.UiUtils#childViewVisibilityTest(android.view.View)} and
 * {@link com.adobe.dpspubs.inspire.utils.UiUtils#childViewHitTest(android.view.View, float, float)}. Children are
 * searched depth first, from the last child to the first. The first view whose on-down returns true becomes the target
 * and all of its ancestors up to the root then receive the on-down too. If no child accepts it, the root itself may
 * become the target.
 * <br/>
 * After the on-down, the other gestures are sent to the target first and then up its ancestors, until one of them
 * consumes the gesture.
 * <h2>Scroll gestures</h2>
 * For each view of the chain, {@link OnGestureListener#canScroll(OnGestureListener.Vector2D)} is asked for a
 * {@link OnGestureListener.ScrollDescriptor}. Its delta is then passed through
 * {@link OnGestureListener#allowScroll(OnGestureListener.Vector2D)} of the views between that view and the target,
 * and of the target itself, before being applied by {@link OnGestureListener#doScroll(
 * OnGestureListener.Vector2D, OnGestureListener.Vector2D, OnGestureListener.ScrollDescriptor)}, which returns the
 * scrolled amount. The remaining scroll keeps being dispatched until it reaches the zero vector or no view is left.
 */
@Singleton
public class DpsGestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener
{
    /**
     * Root of the hit-test; while it is null, _gesturesEnabled stays false and every callback is
     * ignored.
     */
    private View _root;
    private View _target = null;
    /**
     * Ordered from the target's direct parent up to the root, so index 0 is the nearest ancestor.
     * It is null before the first onDown and after reset().
     */
    private List<ViewGroup> _targetAncestors = null;
    private GestureDetectorType _activeDetector = GestureDetectorType.NORMAL;
    // This flag prevents any interaction from being handled when gestures
    // are not enabled for the parent view container.
    private boolean _gesturesEnabled = false;
    private OnGestureListener.SimpleOnGestureListener _onGestureListener;
    /**
     * Sum of absolute scroll distances on each axis since the last onDown. For example, scrolls of
     * (3, -4) and (-2, 5) give (5, 9).
     */
    private PointF _gestureMagnitude = new PointF();
    private float _gestureHandoffThreshold;

    // Tap flags used to resolve the single-tap and double-tap ambiguity across the chain of listeners,
    // since the standard GestureDetector only dispatches to a single listener.
    // _firstTapConsumed: the first tap of the sequence was consumed.
    // _secondTapConsumed: the second tap of the sequence was consumed.
    // _firstTapCompleted: a double tap has been detected.
    private boolean _firstTapConsumed = false;
    private boolean _secondTapConsumed = false;
    private boolean _firstTapCompleted = false;
    // This boolean serves to disable callbacks that are received after an onUp is dispatched.
    private boolean _onDownReceived = false;

    /**
     * Creates the gesture listener. Instances are provided through the dagger injector.
     * @param context context used to read the scale handoff threshold
     */
    @Inject
    public DpsGestureListener(Context context)
    {
        // Scroll distance beyond which a gesture can no longer turn into a scale.
        _gestureHandoffThreshold = context.getResources().getDimension(R.dimen.scale_threshold);
    }

    /**
     * Passing null does not clear _gesturesEnabled, so a root that was set earlier keeps gestures
     * enabled.
     */
    public void setRoot(View root)
    {
        _root = root;

        // Gestures are enabled once a root is available.
        if (_root != null)
        {
            _gesturesEnabled = true;
        }
    }

    public void setExternalOnGestureListener(OnGestureListener.SimpleOnGestureListener listener)
    {
        _onGestureListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        DpsLog.d(DpsLogCategory.GESTURE, "onDown");
        if (!_gesturesEnabled)
        {
            return false;
        }
        // Ignore new downs while the second tap of a double tap is consumed.
        else
        {
            if (_secondTapConsumed)
            {
                return false;
            }
        }

        // Reset gesture targets
        _target = null;
        _activeDetector = GestureDetectorType.NORMAL;

        // Reset the accumulated scroll magnitude used for the scale handoff.
        _gestureMagnitude.set(0.0f, 0.0f);

        _onDownReceived = true;
        // Notify the external listener first.
        if (_onGestureListener != null)
        {
            _onGestureListener.onDown(e);
        }

        // The list is rebuilt on every down. The root is added first, and deeper ancestors are
        // inserted ahead of it at index 0, so once the search ends the list runs from the nearest
        // parent to the root.
        _targetAncestors = new ArrayList<ViewGroup>();
        if (_root instanceof ViewGroup)
        {
            _targetAncestors.add(0, (ViewGroup) _root);
            // When this returns true, _target is already set and _targetAncestors holds exactly
            // the chain above it.
            if (recursiveOnDownTargetFinder(e, (ViewGroup) _root))
            {
                // Every ancestor receives the on-down whatever its return value, so ancestors that
                // may later consume scrolls or flings already know the gesture started.
                callOnDowns(e);
                return true;
            }
            // Nothing accepted the down, so the root is tried as the target with an empty ancestor
            // list, and later dispatch reaches only the root.
            _targetAncestors.clear();
        }

        if (_root instanceof OnGestureListener)
        {
            if (((OnGestureListener) _root).onDown(e))
            {
                _target = _root;
                return true;
            }
        }
        else if (_root instanceof HasOnGestureListener)
        {
            if (((HasOnGestureListener) _root).getOnGestureListener().onDown(e))
            {
                _target = _root;
                return true;
            }
        }

        return false;
    }

    private void callOnDowns(MotionEvent e)
    {
        for (ViewGroup viewGroup : _targetAncestors)
        {
            if (viewGroup instanceof OnGestureListener)
            {
                ((OnGestureListener) viewGroup).onDown(e);
            }
            else if (viewGroup instanceof HasOnGestureListener)
            {
                ((HasOnGestureListener) viewGroup).getOnGestureListener().onDown(e);
            }
        }
    }

    /**
     * Searches depth first from the topmost child, meaning the last one drawn, so overlapping
     * views are tried in front-to-back order. A ViewGroup is pushed before its children are
     * searched and popped if none of them match.
     */
    private boolean recursiveOnDownTargetFinder(MotionEvent e, ViewGroup root)
    {
        for (int i = root.getChildCount() - 1; i >= 0; i--)
        {
            View childView = root.getChildAt(i);
            // Raw screen coordinates are used, so the hit test has to work in screen space rather
            // than relative to the parent.
            if (UiUtils.childViewVisibilityTest(childView) && UiUtils.childViewHitTest(childView, e.getRawX(), e.getRawY()))
            {
                if (childView instanceof ViewGroup)
                {
                    _targetAncestors.add(0, (ViewGroup) childView);
                    if (recursiveOnDownTargetFinder(e, (ViewGroup) childView))
                    {
                        return true;
                    }
                    // Even if nobody lower in hierarchy has been a match, go on and try the current view before
                    // discarding it, since it may be selected as a target still.
                    _targetAncestors.remove(0);
                }
                if (childView instanceof OnGestureListener)
                {
                    if (((OnGestureListener) childView).onDown(e))
                    {
                        _target = childView;
                        return true;
                    }
                }
                else if (childView instanceof HasOnGestureListener)
                {
                    if (((HasOnGestureListener) childView).getOnGestureListener().onDown(e))
                    {
                        _target = childView;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Unlike the other gestures, this is not an overridden detector callback, so the owner has to
     * call it when the pointer goes up.
     */
    public boolean onUp(MotionEvent e)
    {
        DpsLog.d(DpsLogCategory.GESTURE, "onUp");

        _onDownReceived = false;

        // A detected double tap ends the tap sequence: clear the tap flags for the next one.
        if (_firstTapCompleted)
        {
            resetTapFlags();
        }

        // The up goes to the target and then upward until one view consumes it. After that, every
        // ancestor gets the up as well, so each of them sees the end of the sequence.
        if (_gesturesEnabled && _target != null)
        {
            boolean canceled = false;
            View currentView = _target;
            Iterator<ViewGroup> iterator = _targetAncestors.iterator();
            while (true)
            {
                if (currentView instanceof OnGestureListener)
                {
                    if (((OnGestureListener) currentView).onUp(e))
                    {
                        canceled = true;
                        break;
                    }
                }
                else if (currentView instanceof HasOnGestureListener)
                {
                    if (((HasOnGestureListener) currentView).getOnGestureListener().onUp(e))
                    {
                        canceled = true;
                        break;
                    }
                }
                if (iterator.hasNext())
                {
                    currentView = iterator.next();
                }
                else
                {
                    // No ancestor left.
                    currentView = null;
                    break;
                }
            }

            for (ViewGroup viewGroup : _targetAncestors)
            {
                // Only the ancestor that consumed the up is skipped. If the target itself consumed
                // it, every ancestor still receives it.
                if (canceled && viewGroup == currentView)
                {
                    // This ancestor already received and consumed the onUp.
                    continue;
                }

                if (viewGroup instanceof OnGestureListener)
                {
                    ((OnGestureListener) viewGroup).onUp(e);
                }
                else if (viewGroup instanceof HasOnGestureListener)
                {
                    ((HasOnGestureListener) viewGroup).getOnGestureListener().onUp(e);
                }
            }

            return canceled;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        DpsLog.d(DpsLogCategory.GESTURE, "onScroll");

        // While a scale is active, scrolls are dropped so the two gestures do not both move
        // content.
        if (_activeDetector != GestureDetectorType.NORMAL)
        {
            // Currently handling a different gesture.
            return false;
        }
        else if (!_gesturesEnabled)
        {
            return false;
        }
        else if (_target == null)
        {
            return false;
        }
        // Scrolls are ignored during a double tap sequence.
        else if (_firstTapCompleted)
        {
            return false;
        }
        // Ignore scrolls arriving after onUp.
        else if (!_onDownReceived)
        {
            DpsLog.w(DpsLogCategory.GESTURE, "Received onScroll after onUp. Ignoring gesture.");
            return false;
        }

        updateGestureMagnitude(distanceX, distanceY);

        // The distances are rounded to whole pixels. Sub-pixel movement of less than 0.5 rounds to
        // zero and is lost, because the loop then ends at once.
        OnGestureListener.Vector2D delta = new OnGestureListener.Vector2D(Math.round(distanceX), Math.round(distanceY));

        View currentView = _target;
        ListIterator<ViewGroup> iterator = _targetAncestors.listIterator();
        do
        {
            // Points the ListIterator just past currentView's position so that handleScroll walks
            // backward through the views between currentView and the target. At the target itself
            // the index is 0, which leaves nothing to walk.
            int currentIndex = Math.max(iterator.nextIndex() - 1, 0);

            if (currentView instanceof OnGestureListener)
            {
                // A direct listener that scrolled a non-zero amount restarts from the target; a
                // null or zero result passes the delta on to the next ancestor.
                OnGestureListener.Vector2D scrolled = handleScroll((OnGestureListener) currentView, delta, _targetAncestors.listIterator(currentIndex));
                if (scrolled == null || scrolled.equals(0, 0))
                {
                    // Try again in case one of the ancestors may have identified something
                }
                else
                {
                    // The remaining delta goes back to the target so the inner views get the first
                    // chance at the rest. For example, a delta of (0, 30) with 10 scrolled leaves
                    // (0, 20) to dispatch again.
                    delta.x -= scrolled.x;
                    delta.y -= scrolled.y;
                    currentView = _target;
                    continue;
                }
            }
            else if (currentView instanceof HasOnGestureListener)
            {
                OnGestureListener.Vector2D scrolled = handleScroll(((HasOnGestureListener) currentView).getOnGestureListener(), delta, _targetAncestors.listIterator(currentIndex));
                if (scrolled == null)
                {
                    // Explicitely ingore the scroll
                }
                else if (scrolled.equals(0, 0))
                {
                    // Try again in case one of the ancestors may have identified something
                }
                else
                {
                    delta.x -= scrolled.x;
                    delta.y -= scrolled.y;
                    currentView = _target;
                    continue;
                }
            }

            if (iterator.hasNext())
            {
                currentView = iterator.next();
            }
            else
            {
                // No ancestor left.
                currentView = null;
            }
        }
        while (!delta.equals(0, 0) && currentView != null);

        // The scroll always reports as handled once dispatch begins, even if no view scrolled.
        return true;
    }

    /**
     * Returns null when the view cannot scroll. Otherwise it returns the amount doScroll applied,
     * after every view nearer the target has had a chance to reduce the delta through allowScroll.
     */
    private OnGestureListener.Vector2D handleScroll(OnGestureListener view, OnGestureListener.Vector2D delta, ListIterator<ViewGroup> iterator)
    {
        // Start by asking for a possible scrolling given the base delta
        OnGestureListener.ScrollDescriptor scrollDescriptor = view.canScroll(delta);
        if (scrollDescriptor != null)
        {
            OnGestureListener.Vector2D appliedDelta = scrollDescriptor.delta;

            while (iterator.hasPrevious())
            {
                View currentView = iterator.previous();
                if (currentView == view)
                {
                    // The scrolling view is never limited by itself.
                    continue;
                }

                if (currentView instanceof OnGestureListener)
                {
                    appliedDelta = ((OnGestureListener) currentView).allowScroll(appliedDelta);
                }
                else if (currentView instanceof HasOnGestureListener)
                {
                    appliedDelta = ((HasOnGestureListener) currentView).getOnGestureListener().allowScroll(appliedDelta);
                }
            }

            // The target may limit the scroll too, unless it is the scrolling view itself.
            if (view != _target && _target instanceof OnGestureListener)
            {
                // The target is only checked for OnGestureListener here, so a target that exposes
                // its listener through HasOnGestureListener does not limit the scroll.
                appliedDelta = ((OnGestureListener) _target).allowScroll(appliedDelta);
            }

            // doScroll receives both the limited delta and the original one.
            return view.doScroll(appliedDelta, delta, scrollDescriptor);
        }

        return null;
    }

    private void updateGestureMagnitude(float distanceX, float distanceY)
    {
        _gestureMagnitude.x += Math.abs(distanceX);
        _gestureMagnitude.y += Math.abs(distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        DpsLog.d(DpsLogCategory.GESTURE, "onFling");

        if (_firstTapCompleted)
        {
            return false;
        }
        if (_activeDetector != GestureDetectorType.NORMAL)
        {
            // Currently handling a different gesture.
            return false;
        }
        else if (!_gesturesEnabled)
        {
            return false;
        }
        else if (_target == null)
        {
            return false;
        }
        // Ignore flings arriving after onUp.
        else if (!_onDownReceived)
        {
            DpsLog.w(DpsLogCategory.GESTURE, "Received onFling after onUp. Ignoring gesture.");
            return false;
        }

        View currentView = _target;
        Iterator<ViewGroup> iterator = _targetAncestors.iterator();
        do
        {
            if (currentView instanceof OnGestureListener)
            {
                if (((OnGestureListener) currentView).onFling(e1, e2, velocityX, velocityY))
                {
                    return true;
                }
            }
            else if (currentView instanceof HasOnGestureListener)
            {
                if (((HasOnGestureListener) currentView).getOnGestureListener().onFling(e1, e2, velocityX, velocityY))
                {
                    return true;
                }
            }

            if (iterator.hasNext())
            {
                currentView = iterator.next();
            }
            else
            {
                // No ancestor left.
                currentView = null;
            }
        }
        while (currentView != null);

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        DpsLog.d(DpsLogCategory.GESTURE, "onLongPress");

        if (_activeDetector != GestureDetectorType.NORMAL)
        {
            // Currently handling a different gesture.
            return;
        }
        else if (!_gesturesEnabled)
        {
            return;
        }
        else if (_target == null)
        {
            return;
        }

        // Only the first view in the chain that implements a listener gets the long press, whether
        // or not it uses it.
        View currentView = _target;
        Iterator<ViewGroup> iterator = _targetAncestors.iterator();
        do
        {
            if (currentView instanceof OnGestureListener)
            {
                ((OnGestureListener) currentView).onLongPress(e);
                return;
            }
            else if (currentView instanceof HasOnGestureListener)
            {
                ((HasOnGestureListener) currentView).getOnGestureListener().onLongPress(e);
                return;
            }

            if (iterator.hasNext())
            {
                currentView = iterator.next();
            }
            else
            {
                // No ancestor left.
                currentView = null;
            }
        }
        while (currentView != null);
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
        DpsLog.d(DpsLogCategory.GESTURE, "onShowPress");

        if (_activeDetector != GestureDetectorType.NORMAL)
        {
            // Currently handling a different gesture.
            return;
        }
        else if (!_gesturesEnabled)
        {
            return;
        }
        else if (_target == null)
        {
            return;
        }

        View currentView = _target;
        Iterator<ViewGroup> iterator = _targetAncestors.iterator();
        do
        {
            if (currentView instanceof OnGestureListener)
            {
                ((OnGestureListener) currentView).onShowPress(e);
                return;
            }
            else if (currentView instanceof HasOnGestureListener)
            {
                ((HasOnGestureListener) currentView).getOnGestureListener().onShowPress(e);
                return;
            }

            if (iterator.hasNext())
            {
                currentView = iterator.next();
            }
            else
            {
                // No ancestor left.
                currentView = null;
            }
        }
        while (currentView != null);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        DpsLog.d(DpsLogCategory.GESTURE, "onSingleTapUp");

        if (_activeDetector != GestureDetectorType.NORMAL)
        {
            // Currently handling a different gesture.
            return false;
        }
        else if (!_gesturesEnabled)
        {
            return false;
        }
        else if (_target == null)
        {
            return false;
        }

        View currentView = _target;
        Iterator<ViewGroup> iterator = _targetAncestors.iterator();
        do
        {
            if (currentView instanceof OnGestureListener)
            {
                if (((OnGestureListener) currentView).onSingleTapUp(e))
                {
                    // The tap counts as the first tap unless a double tap has already been
                    // detected in this sequence, in which case it counts as the second.
                    if (!_firstTapCompleted)
                    {
                        _firstTapConsumed = true;
                    }
                    else
                    {
                        _secondTapConsumed = true;
                    }

                    return true;
                }
            }
            else if (currentView instanceof HasOnGestureListener)
            {
                if (((HasOnGestureListener) currentView).getOnGestureListener().onSingleTapUp(e))
                {
                    if (!_firstTapCompleted)
                    {
                        _firstTapConsumed = true;
                    }
                    else
                    {
                        _secondTapConsumed = true;
                    }

                    return true;
                }
            }

            if (iterator.hasNext())
            {
                currentView = iterator.next();
            }
            else
            {
                // No ancestor left.
                currentView = null;
            }
        }
        while (currentView != null);

        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // Confirmation comes only after the double-tap timeout, so it ends the tap sequence. The
        // flags are cleared before any return.
        DpsLog.d(DpsLogCategory.GESTURE, "onSingleTapConfirmed");

        // The tap flags are cleared in every case; a first tap that was already consumed is not confirmed again.
        if (_activeDetector != GestureDetectorType.NORMAL)
        {
            // Currently handling a different gesture.
            resetTapFlags();
            return false;
        }
        else if (!_gesturesEnabled)
        {
            resetTapFlags();
            return false;
        }
        else if (_firstTapConsumed)
        {
            resetTapFlags();
            return false;
        }

        resetTapFlags();

        // With no target, only the external listener is asked.
        if (_target == null)
        {
            return _onGestureListener != null && _onGestureListener.onSingleTapConfirmed(e);
        }

        View currentView = _target;
        Iterator<ViewGroup> iterator = _targetAncestors.iterator();
        do
        {
            if (currentView instanceof GestureDetector.OnDoubleTapListener)
            {
                if (((GestureDetector.OnDoubleTapListener) currentView).onSingleTapConfirmed(e))
                {
                    return true;
                }
            }
            else if (currentView instanceof HasOnDoubleTapListener)
            {
                if (((HasOnDoubleTapListener) currentView).getOnDoubleTapListener().onSingleTapConfirmed(e))
                {
                    return true;
                }
            }

            if (iterator.hasNext())
            {
                currentView = iterator.next();
            }
            else
            {
                // No ancestor left.
                currentView = null;
            }
        }
        while (currentView != null);

        return _onGestureListener != null && _onGestureListener.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        DpsLog.d(DpsLogCategory.GESTURE, "onDoubleTap");

        // Set before any check, so even a rejected double tap blocks scrolls, flings and scales
        // until onUp or a reset clears the flags.
        _firstTapCompleted = true;

        if (_activeDetector != GestureDetectorType.NORMAL)
        {
            // Currently handling a different gesture.
            resetTapFlags();
            return false;
        }
        else if (!_gesturesEnabled)
        {
            resetTapFlags();
            return false;
        }
        else if (_firstTapConsumed)
        {
            // The first tap was already consumed, so no double tap callback is made.
            return false;
        }
        else if (_target == null)
        {
            return _onGestureListener != null && _onGestureListener.onDoubleTap(e);
        }

        View currentView = _target;
        Iterator<ViewGroup> iterator = _targetAncestors.iterator();
        do
        {
            if (currentView instanceof GestureDetector.OnDoubleTapListener)
            {
                if (((GestureDetector.OnDoubleTapListener) currentView).onDoubleTap(e))
                {
                    _firstTapConsumed = true;
                    _secondTapConsumed = true;
                    return true;
                }
            }
            else if (currentView instanceof HasOnDoubleTapListener)
            {
                if (((HasOnDoubleTapListener) currentView).getOnDoubleTapListener().onDoubleTap(e))
                {
                    _firstTapConsumed = true;
                    _secondTapConsumed = true;
                    return true;
                }
            }

            if (iterator.hasNext())
            {
                currentView = iterator.next();
            }
            else
            {
                // No ancestor left.
                currentView = null;
            }
        }
        while (currentView != null);

        return _onGestureListener != null && _onGestureListener.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        DpsLog.d(DpsLogCategory.GESTURE, "onDoubleTapEvent");

        if (_activeDetector != GestureDetectorType.NORMAL)
        {
            // Currently handling a different gesture.
            return false;
        }
        else if (!_gesturesEnabled)
        {
            return false;
        }
        else if (_target == null)
        {
            return _onGestureListener != null && _onGestureListener.onDoubleTapEvent(e);
        }

        // If nothing consumed the second tap yet, its up is re-dispatched as a single tap up.
        // Because onSingleTapUp sets _secondTapConsumed itself, the assignment here only repeats
        // that result.
        if (!_secondTapConsumed && e.getActionMasked() == MotionEvent.ACTION_UP)
        {
            // Forward the second tap's up as a single tap up and record whether it was consumed.
            _secondTapConsumed = onSingleTapUp(e);
        }
        else if (!_firstTapConsumed && !_secondTapConsumed)
        {
            View currentView = _target;
            Iterator<ViewGroup> iterator = _targetAncestors.iterator();
            do
            {
                if (currentView instanceof GestureDetector.OnDoubleTapListener)
                {
                    if (((GestureDetector.OnDoubleTapListener) currentView).onDoubleTapEvent(e))
                    {
                        _secondTapConsumed = true;
                        return true;
                    }
                }
                else if (currentView instanceof HasOnDoubleTapListener)
                {
                    if (((HasOnDoubleTapListener) currentView).getOnDoubleTapListener().onDoubleTapEvent(e))
                    {
                        _secondTapConsumed = true;
                        return true;
                    }
                }

                if (iterator.hasNext())
                {
                    currentView = iterator.next();
                }
                else
                {
                    // No ancestor left.
                    currentView = null;
                }
            }
            while (currentView != null);

            return _onGestureListener != null && _onGestureListener.onDoubleTapEvent(e);
        }

        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        DpsLog.d(DpsLogCategory.GESTURE, "onScale");

        if (!_gesturesEnabled)
        {
            return false;
        }
        else if (_target == null)
        {
            return false;
        }
        else if (_firstTapCompleted)
        {
            return false;
        }
        // Ignore scale callbacks arriving after onUp.
        else if (!_onDownReceived)
        {
            DpsLog.w(DpsLogCategory.GESTURE, "Received onScale after onUp. Ignoring gesture.");
            return false;
        }

        View currentView = _target;
        Iterator<ViewGroup> iterator = _targetAncestors.iterator();
        do
        {
            if (currentView instanceof ScaleGestureDetector.OnScaleGestureListener)
            {
                if (((ScaleGestureDetector.OnScaleGestureListener) currentView).onScale(detector))
                {
                    return true;
                }
            }
            else if (currentView instanceof HasOnScaleGestureListener)
            {
                if (((HasOnScaleGestureListener) currentView).getOnScaleGestureListener().onScale(detector))
                {
                    return true;
                }
            }

            if (iterator.hasNext())
            {
                currentView = iterator.next();
            }
            else
            {
                // No ancestor left.
                currentView = null;
            }
        }
        while (currentView != null);

        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        DpsLog.d(DpsLogCategory.GESTURE, "onScaleBegin");

        if (!_gesturesEnabled)
        {
            return false;
        }
        else if (_target == null)
        {
            return false;
        }
        else if (_firstTapCompleted)
        {
            return false;
        }
        else if (_activeDetector != GestureDetectorType.SCALE && _gestureMagnitude.x > _gestureHandoffThreshold || _gestureMagnitude.y > _gestureHandoffThreshold)
        {
            // A gesture that already scrolled past the handoff threshold cannot turn into a scale.
            return false;
        }
        // Ignore scale callbacks arriving after onUp.
        else if (!_onDownReceived)
        {
            DpsLog.w(DpsLogCategory.GESTURE, "Received onScaleBegin after onUp. Ignoring gesture.");
            return false;
        }

        View currentView = _target;
        Iterator<ViewGroup> iterator = _targetAncestors.iterator();
        do
        {
            if (currentView instanceof ScaleGestureDetector.OnScaleGestureListener)
            {
                if (((ScaleGestureDetector.OnScaleGestureListener) currentView).onScaleBegin(detector))
                {
                    if (_activeDetector != GestureDetectorType.SCALE)
                    {
                        // Changing active gesture detector.
                        // Cancel the ancestors' previous gestures
                        _activeDetector = GestureDetectorType.SCALE;

                        // The view that starts the scale is spared; every other view in the chain
                        // gets onCancel so it can abandon a partial scroll or press.
                        cancelPreviousTargetGestures(currentView);
                    }

                    return true;
                }
            }
            else if (currentView instanceof HasOnScaleGestureListener)
            {
                if (((HasOnScaleGestureListener) currentView).getOnScaleGestureListener().onScaleBegin(detector))
                {
                    if (_activeDetector != GestureDetectorType.SCALE)
                    {
                        // Changing active gesture detector.
                        // Cancel the ancestors' previous gestures
                        _activeDetector = GestureDetectorType.SCALE;

                        cancelPreviousTargetGestures(currentView);
                    }

                    return true;
                }
            }

            if (iterator.hasNext())
            {
                currentView = iterator.next();
            }
            else
            {
                // No ancestor left.
                currentView = null;
            }
        }
        while (currentView != null);

        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        DpsLog.d(DpsLogCategory.GESTURE, "onScaleEnd");

        if (!_gesturesEnabled)
        {
            return;
        }
        else if (_target == null)
        {
            return;
        }
        else if (_firstTapCompleted)
        {
            return;
        }
        // Ignore scale callbacks arriving after onUp.
        else if (!_onDownReceived)
        {
            DpsLog.w(DpsLogCategory.GESTURE, "Received onScaleEnd after onUp. Ignoring gesture.");
            return;
        }

        // Every view in the chain gets onScaleEnd, not only the one that began the scale.
        View currentView = _target;
        Iterator<ViewGroup> iterator = _targetAncestors.iterator();
        do
        {
            if (currentView instanceof ScaleGestureDetector.OnScaleGestureListener)
            {
                ((ScaleGestureDetector.OnScaleGestureListener) currentView).onScaleEnd(detector);
            }
            else if (currentView instanceof HasOnScaleGestureListener)
            {
                ((HasOnScaleGestureListener) currentView).getOnScaleGestureListener().onScaleEnd(detector);
            }

            if (iterator.hasNext())
            {
                currentView = iterator.next();
            }
            else
            {
                // No ancestor left.
                currentView = null;
            }
        }
        while (currentView != null);
    }

    /**
     * Cancels the target and all its ancestors except skip. Nothing happens if there is no target.
     */
    private void cancelPreviousTargetGestures(View skip)
    {
        if (_target == null)
        {
            return;
        }

        if (_target != skip)
        {
            if (_target instanceof OnGestureListener)
            {
                ((OnGestureListener) _target).onCancel();
            }
            else if (_target instanceof HasOnGestureListener)
            {
                ((HasOnGestureListener) _target).getOnGestureListener().onCancel();
            }
        }
        for (ViewGroup viewGroup : _targetAncestors)
        {
            if (viewGroup == skip)
            {
                continue;
            }

            if (viewGroup instanceof OnGestureListener)
            {
                ((OnGestureListener) viewGroup).onCancel();
            }
            else if (viewGroup instanceof HasOnGestureListener)
            {
                ((HasOnGestureListener) viewGroup).getOnGestureListener().onCancel();
            }
        }
    }

    private void resetTapFlags()
    {
        _firstTapConsumed = false;
        _secondTapConsumed = false;
        _firstTapCompleted = false;
    }

    /**
     * Does not clear the tap flags, _root or _gesturesEnabled, so setRoot is not needed again.
     * Callbacks that arrive before the next onDown see a null target and return early.
     */
    public void reset()
    {
        _target = null;
        _targetAncestors = null;
        _onGestureListener = null;
    }

    public enum GestureDetectorType
    {
        NORMAL,
        SCALE
    }
}
