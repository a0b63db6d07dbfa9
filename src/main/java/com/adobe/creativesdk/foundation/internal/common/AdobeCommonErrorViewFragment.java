/*
 * Fragment that inflates an error-view layout and lets callers put a message into its text view.
 * setMessage finds that text view through the container recorded in onCreateView, so before the
 * view is created it does nothing.
 */
package com.adobe.creativesdk.foundation.internal.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.R;

public class AdobeCommonErrorViewFragment  extends Fragment {
    ViewGroup _fragmentContainer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.adobe_common_errorview, container, false);

        // Kept so setMessage can search it later; the search finds the message view only once the
        // inflated root view has been added to this container.
        _fragmentContainer = container;

        return rootView;
    }

    public void setMessage(String message) {
        if (_fragmentContainer != null) {
            TextView textview = (TextView) _fragmentContainer.findViewById(R.id.adobe_common_view_error_message);
            textview.setText(message.toCharArray(), 0, message.length());
        }
    }


}
