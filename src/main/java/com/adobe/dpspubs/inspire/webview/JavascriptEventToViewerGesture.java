/*
 * Decides, from touch events reported by page JavaScript, whether a gesture belongs to the web
 * content or to the viewer's central gesture detector, and replays the web view's saved native
 * events to that detector. A touchmove that is consumed or that canScroll accepts claims the
 * gesture for the web view. An unconsumed move while the target is still UNKNOWN hands the gesture
 * to the central detector on the main thread. End events post main-thread work that either cancels
 * the gesture in the detector or replays the saved down and up. Nothing happens unless viewer
 * navigation is enabled on the web view.
 */
package com.adobe.dpspubs.inspire.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    private final DpsSystemWebView _webView;
    /**
     * Viewer-level detector supplied by injection; isDpsHandlingPointer gates the hand-off to it.
     */
    @Inject DpsGestureDetector _centralGestureDetector;

    
    public JavascriptEventToViewerGesture(DpsSystemWebView webView) {
        
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        _webView = webView;
    }

    @Override
    public void onJSEvent(final String eventType, final int scrollX, final int scrollY, final int dX, final int dY, final boolean consumed) {
        // With viewer navigation off, every event is dropped and the gesture target is left as it
        // is.
        if (_webView.isViewerNavigationEnabled()) {
            // touchstart only logs; target decisions wait for the first touchmove.
            if ("touchstart".equals(eventType)) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            }

            if ("touchmove".equals(eventType)) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
                // Either signal claims the gesture for the web view. Once WEBVIEW is set, the
                // UNKNOWN check below skips the hand-off.
                if (consumed || canScroll(scrollX, scrollY, dX , dY)) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                    _webView.setGestureTarget(GestureTarget.WEBVIEW);
                }
                // The hand-off runs as a task on the main thread, since this method is reached
                // from the bridge thread. isDpsHandlingPointer is read only inside that task, so
                // the decision uses the detector's state at the moment the task runs.
                if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            final MotionEvent lastDown = _webView.retrieveLatestDownEventForConsumption();
                            if (_centralGestureDetector.isDpsHandlingPointer()) {
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                                _webView.setGestureTarget(GestureTarget.CENTRAL);
                                if (lastDown != null) {
                                    // Setting the location to the raw coordinates makes getX and
                                    // getY screen-based. For example, raw (300, 500) in a web view
                                    // whose top is at y=200 is replayed as (300, 500), not the
                                    // local (300, 300).
                                    lastDown.setLocation(lastDown.getRawX(), lastDown.getRawY());
                                    DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                                    lastDown.hashCode(), lastDown.getAction(), lastDown.getX(), lastDown.getY(),
                                                    lastDown.getRawX(), lastDown.getRawY());
                                    _centralGestureDetector.onTouchEvent(lastDown);
                                    lastDown.recycle();
                                }
                                // A synthetic move follows the down, at the web view's latest
                                // pointer position, with zero down and event times and no meta
                                // state.
                                MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                                                _webView.getLatestX(), _webView.getLatestY(), 0);
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                                move.hashCode(), move.getAction(), move.getX(), move.getY(), move.getRawX(), move.getRawY());
                                _centralGestureDetector.onTouchEvent(move);
                                // A copy of the move, turned into ACTION_CANCEL, goes to the web
                                // view's consumeTouchEvent so that side treats the gesture as
                                // aborted.
                                final MotionEvent cancelEvent = MotionEvent.obtain(move);
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                _webView.consumeTouchEvent(cancelEvent);
                                // Both synthetic events were obtained in this task, so both are
                                // recycled here.
                                cancelEvent.recycle();
                                move.recycle();
                            } else {
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                            }
                        }
                    });
                }
            } else if ("touchend".equals(eventType) || "touchcancel".equals(eventType) || "touchleave".equals(eventType)) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);
                // Handling of touchend, touchcancel and touchleave is posted to the main thread,
                // where the MotionEvents and the detector are used.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the web view owned the gesture, the saved up event reaches the
                        // central detector as ACTION_CANCEL, so the detector drops whatever
                        // partial gesture it tracked.
                        if (consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                            final MotionEvent lastUp = _webView.retrieveLatestUpEventForConsumption();
                            if (lastUp != null) {
                                lastUp.setAction(MotionEvent.ACTION_CANCEL);
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                                lastUp.hashCode(), lastUp.getAction(), lastUp.getX(), lastUp.getY(), lastUp.getRawX(), lastUp.getRawY());
                                _centralGestureDetector.onTouchEvent(lastUp);
                            }
                        } else {
                            // Otherwise the saved down and up are replayed in order, in screen
                            // coordinates. Posting once more puts this work behind any task
                            // already queued, such as a pending hand-off.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    final MotionEvent lastDown = _webView.retrieveLatestDownEventForConsumption();
                                    if (lastDown != null) {
                                        lastDown.setLocation(lastDown.getRawX(), lastDown.getRawY());
                                        _centralGestureDetector.onTouchEvent(lastDown);
                                        lastDown.recycle();
                                    }
                                    
                                    final MotionEvent lastUp = _webView.retrieveLatestUpEventForConsumption();
                                    if (lastUp != null) {
                                        lastUp.setLocation(lastUp.getRawX(), lastUp.getRawY());
                                        _centralGestureDetector.onTouchEvent(lastUp);
                                        lastUp.recycle();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Also reached from page script through api15CanScroll, and used by onJSEvent on each
     * touchmove.
     */
    @Override
    public boolean canScroll(int scrollX, int scrollY, int dX, int dY) {
        boolean canscroll = false;
        
        // A dX of zero leaves slope at Integer.MAX_VALUE, which counts as vertical. Integer
        // division truncates: dX=4, dY=2 gives 0 (horizontal); dX=3, dY=-5 gives abs(-1)=1
        // (vertical); dX=2, dY=5 gives 2.
        int slope = Integer.MAX_VALUE;
        if (dX != 0) {
            slope = Math.abs(dY / dX);
        }
        // A horizontal move counts only when the web view reports an X offset and both scrollX and
        // dX are positive; a vertical move likewise needs the Y offset and positive scrollY and
        // dY.
        if (slope < 1 && _webView.isOffsetX() && scrollX > 0 && dX > 0) {
            //  delta being swiped in X dir & web view can be scrolled in x axis
            canscroll = true;
        } else if (slope >= 1 && _webView.isOffsetY() && scrollY > 0 && dY > 0) {
            //  delta being swiped in Y dir & web view can be scrolled in Y axis
            canscroll = true; 
        } else if (_webView.getWebViewType() == IDpsWebViewSetting.WebViewType.ARTICLE) {
            // Article web views fall back to claiming any move whose vertical delta is larger in
            // magnitude: dX=3, dY=-5 gives true, and dX=5, dY=5 gives false.
            canscroll = Math.abs(dY) > Math.abs(dX);
        } else {
            canscroll = false;
        }
        
        return canscroll;
    }
}
