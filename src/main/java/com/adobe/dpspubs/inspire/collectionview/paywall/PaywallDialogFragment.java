/*
 * Shows a paywall for one collection as a translucent dialog without a title bar, kept under the
 * tag "PaywallDialog". showDialog adds the dialog only when no fragment with that tag is already
 * present. The collection travels as its id in the arguments bundle and is loaded from the
 * database when the dialog is built. Dependencies are injected in onAttach, before onCreateDialog
 * uses them. While the dialog exists it listens to the sign-in and entitlement signals. It
 * dismisses itself once the user signs in or gains an entitlement to one of the collection's
 * product ids, and it removes both listeners in onDestroyView.
 */
package com.adobe.dpspubs.inspire.collectionview.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class PaywallDialogFragment extends DialogFragment {
    @Inject
    ViewFactory _viewFactory;

    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * Loaded in onCreateDialog; the entitlement handler ignores events while this is null.
     */
    private Collection _collection = null;

    private PaywallView _paywallView = null;

    public static void showDialog(Activity activity, Collection collection) {

        // A null activity yields a null manager, and the method then does nothing.
        FragmentManager fm = null != activity ? activity.getFragmentManager() : null;
        if (null != fm && null == fm.findFragmentByTag("PaywallDialog")) {
            PaywallDialogFragment dialogFragment = new PaywallDialogFragment();
            Bundle args = new Bundle();
            // Only the id is stored, so the framework can rebuild the fragment from its arguments;
            // the Collection itself is reloaded in onCreateDialog.
            args.putString("collectionId", collection.getId());

            dialogFragment.setArguments(args);
            dialogFragment.show(fm, "PaywallDialog");
            // Runs the show transaction at once, so a lookup by tag right afterwards, as in
            // dismissDialog, finds the dialog.
            fm.executePendingTransactions();
        }
    }

    public static void dismissDialog(Activity activity) {

        FragmentManager fm = null != activity ? activity.getFragmentManager() : null;
        if (null != fm) {
            // The lookup yields null when no paywall is showing, and the method then does nothing.
            DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag("PaywallDialog");
            if (null != dialogFragment) {
                dialogFragment.dismiss();
            }
        }
    }

    /**
     * Kept public and without arguments so the framework can recreate the fragment; the collection
     * arrives through the arguments bundle instead.
     */
    public PaywallDialogFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        // Injection follows here using the application's object graph, which fills the @Inject
        // fields before onCreateDialog reads them.
        super.onAttach(activity);
        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing bundle throws IllegalArgumentException, while a bundle without "collectionId"
        // throws IllegalStateException.
        Bundle arguments = getArguments();
        if (arguments != null) {
            String collectionId = arguments.getString("collectionId");
            if (null != collectionId) {
                _collection = _databaseUtils.getCollection(collectionId);
            } else {
                throw new IllegalStateException("Bundle should contain a Collection Id");
            }
        } else {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        _paywallView = _viewFactory
                .createPaywallView(getActivity(), null, _collection, _collection);

        // These registrations pair with the removals in onDestroyView, so the signals stop calling
        // into this fragment once its view is gone.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

        // Brings the view in line with the current sign-in state before it is shown, since the
        // handler above only reacts to later changes.
        _paywallView.updateAuthenticationState();

        dialog.setContentView(_paywallView);
        // Pans the window to keep a focused input field visible when the soft keyboard opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    }

    /**
     * Reacts only to changes of "isSignedIn", and dismisses only when the model now reports signed
     * in; a sign-out leaves the dialog open. dismissAllowingStateLoss lets the dismissal proceed
     * even after the activity has saved its state.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler
            = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                if (change.getPropertyName().equals("isSignedIn")) {
                    if (_authenticationModel.isSignedIn()) {
                        PaywallDialogFragment.this.dismissAllowingStateLoss();
                    }
                }
            }
        }

    };

    /**
     * Dismisses when the changed ids share any element with the collection's product ids. For
     * example, changes ["a", "b"] against products ["b", "c"] dismiss the dialog, while ["a"]
     * leaves it open.
     */
    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> data) {
            if (null != _collection) {
                if (!Collections.disjoint(data, _collection.getProductIds())) {
                    PaywallDialogFragment.this.dismissAllowingStateLoss();
                }
            }
        }
    };
}
