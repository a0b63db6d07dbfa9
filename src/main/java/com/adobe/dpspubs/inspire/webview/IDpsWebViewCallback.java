/*
 * Host hooks for a web view: touch rejection, page-load completion and scroll changes.
 */
package com.adobe.dpspubs.inspire.webview;

import android.view.MotionEvent;

public interface IDpsWebViewCallback {

    public boolean rejectOnTouchEvent(MotionEvent ev);
    public void onPageFinished();
    public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
