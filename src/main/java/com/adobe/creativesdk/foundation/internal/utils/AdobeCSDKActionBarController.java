/*
 * Static helpers that find the action-bar title TextView by its resource id inside a given view.
 */
package com.adobe.creativesdk.foundation.internal.utils;

import android.view.View;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.R;

public class AdobeCSDKActionBarController {
    /**
     * Does nothing when the view has no title element, since findViewById then returns null.
     */
    public static void setTitle(View current_view,String title){
        TextView textview = (TextView)current_view.findViewById(R.id.adobe_csdk_actionbar_title);
        if(textview != null){
            textview.setText(title);
        }
    }

    public static View getTextView(View current_view){
        return current_view.findViewById(R.id.adobe_csdk_actionbar_title);
    }
}
