/*
 * Sends simulated touches to an activity's window and runs the main looper between events, reading
 * SystemClock for each event's time. Every gesture reuses its first down time as the down time of
 * its later events, as a real gesture does. dispatch is the one path to the window: it recycles
 * the event after sending it and runs pending main-looper work. The class also finds views by
 * class in drawing order and reads the colour the window draws at a point.
 */
package com.adobe.dpspubs.inspire.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Touches sent to an activity's window the way the screen sends them, with the main looper's
 * clock moved on between the events; finding views by class; the colour shown at a point.
 */
public final class Touch {

    private Touch() {
    }

    /** A tap at window coordinates, confirmed as a single tap (the double-tap timeout passes). */
    public static void tap(Activity activity, float x, float y) {
        // The down time is captured once and passed with both events, so they form one gesture.
        final long down = SystemClock.uptimeMillis();
        send(activity, down, down, MotionEvent.ACTION_DOWN, x, y);
        idle(60);
        send(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
        idle(400);
    }

    /** A tap at the centre of the view. */
    public static void tap(View view) {
        final int[] location = centre(view);
        tap((Activity) view.getContext(), location[0], location[1]);
    }

    /**
     * Two taps 100 ms apart, each held 50 ms, close enough together to count as a double tap; the
     * final 400 ms lets the resulting zoom run.
     */
    public static void doubleTap(Activity activity, float x, float y) {
        final long first = SystemClock.uptimeMillis();
        send(activity, first, first, MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        send(activity, first, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
        idle(100);
        final long second = SystemClock.uptimeMillis();
        send(activity, second, second, MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        send(activity, second, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
        idle(400);
    }

    /**
     * A one-finger drag from (x0, y0) to (x1, y1) in the given time, in steps of 10 ms; the finger
     * lifts at the end, so a quick swipe ends in a fling.
     */
    public static void swipe(Activity activity, float x0, float y0, float x1, float y1, long millis) {
        final long down = SystemClock.uptimeMillis();
        send(activity, down, down, MotionEvent.ACTION_DOWN, x0, y0);
        // At least 2 steps. 80 ms gives 8 steps of 10 ms, and 15 ms gives 2 steps of 7 ms, since
        // the division is on longs.
        final int steps = (int) Math.max(2, millis / 10);
        for (int i = 1; i <= steps; i++) {
            idle(millis / steps);
            send(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        send(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1);
        idle(50);
    }

    /** Two fingers moving apart (factor > 1) or together around the point. */
    public static void pinch(Activity activity, float x, float y, float startSpan, float factor) {
        final long down = SystemClock.uptimeMillis();
        // Pointer ids 0 and 1 stay the same across every event, so the events are read as one
        // two-finger gesture.
        final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The first finger goes down alone at the left end of the span, where pinchEvent places
        // pointer 0.
        dispatch(activity, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - startSpan / 2, y, 0));
        idle(10);
        // The pointer index is shifted into the action bits, so the down belongs to pointer 1.
        dispatch(activity, pinchEvent(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                props, x, y, startSpan));
        final int steps = 10;
        for (int i = 1; i <= steps; i++) {
            idle(16);
            // The span moves linearly over 10 steps; for 200 and 1.5 it runs 210, 220, up to 300.
            dispatch(activity, pinchEvent(down, MotionEvent.ACTION_MOVE, props, x, y,
                    startSpan + (startSpan * factor - startSpan) * i / steps));
        }
        idle(16);
        // Pointer 1 lifts first, and then pointer 0 lifts at its final position.
        dispatch(activity, pinchEvent(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                props, x, y, startSpan * factor));
        idle(10);
        dispatch(activity, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x - startSpan * factor / 2, y, 0));
        idle(50);
    }

    private static MotionEvent pinchEvent(long down, int action, MotionEvent.PointerProperties[] props, float x, float y,
                                          float span) {
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            // Both fingers sit on one horizontal line, span/2 either side of (x, y).
            coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event carries both pointers with zero meta and button state, a precision of 1, and
        // zero device, edge flags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The colour the window shows at window coordinates, as 0xRRGGBB. */
    public static int colourAt(Activity activity, int x, int y) {
        final View decor = activity.getWindow().getDecorView();
        // The whole decor view is drawn into a new bitmap on every call.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The mask drops alpha, leaving 0xRRGGBB.
        final int colour = bitmap.getPixel(x, y) & 0xffffff;
        bitmap.recycle();
        return colour;
    }

    /** The colour the window shows at a point of the view, as 0xRRGGBB. */
    public static int colourAt(View view, int x, int y) {
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        // The view-relative point is shifted by the view's position in the window.
        return colourAt((Activity) view.getContext(), location[0] + x, location[1] + y);
    }

    /** Runs the main looper with its clock moved on by the time. */
    public static void idle(long millis) {
        // Robolectric's paused looper moves its clock on by the given time and runs what falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The centre of the view in window coordinates. */
    public static int[] centre(View view) {
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        // Integer halves, so an odd width of 101 gives an offset of 50.
        location[0] += view.getWidth() / 2;
        location[1] += view.getHeight() / 2;
        return location;
    }

    /** Every view of the class under the root, in drawing order. */
    public static <T> List<T> find(View root, Class<T> type) {
        final List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found;
    }

    /**
     * Visits depth first, each parent before its children, which is drawing order.
     */
    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    private static void send(Activity activity, long down, long time, int action, float x, float y) {
        // A single-pointer event with no meta state.
        dispatch(activity, MotionEvent.obtain(down, time, action, x, y, 0));
    }

    private static void dispatch(Activity activity, MotionEvent event) {
        // Dispatching through the activity routes the event as the window would. The event is
        // recycled afterwards, so it must not be used again, and posted work then runs without
        // moving the clock.
        activity.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
