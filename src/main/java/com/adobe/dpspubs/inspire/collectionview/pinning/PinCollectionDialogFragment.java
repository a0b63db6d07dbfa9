/*
 * Shows a yes/no dialog that lets the user unpin a pinned or still-downloading collection, or
 * retry or abandon a failed pin. showDialog stores the element and collection ids as fragment
 * arguments. onAttach fills the injected fields, and onCreateDialog then reloads both objects from
 * the database and reads the pin state and the PinManager's pin operation. From these it picks the
 * message and what each button does. Re-pinning is started directly from the click handler, while
 * unpinning is handed to the background executor.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.operation.pinning.PinCollectionOperationList;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Dialog used to pin, re-pin or unpin a collection.
 *
 * @see com.adobe.dpspubs.inspire.collectionview.pinning.PinManager
 */
public class PinCollectionDialogFragment extends DialogFragment {
    /**
     * The four injected fields are null until onAttach runs the application graph's inject, and
     * onCreateDialog and the click handlers depend on all of them.
     */
    @Inject
    PinManager _pinManager;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * Both are loaded in onCreateDialog. If the id query throws, _collectionElement stays null and
     * the dialog is still built.
     */
    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;

    /**
     * Shows the dialog for a collection element
     */
    static public void showDialog(Activity activity, CollectionElement collectionElement, FilteredCollection filteredCollection) {
        // A null activity, or one without a fragment manager, means no dialog is shown.
        FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();
        if(fragmentManager!=null) {
            // The tag lookup means that while one pin dialog is attached, later calls do nothing.
            if (fragmentManager.findFragmentByTag("PinCollectionDialog") == null){
                // Create the fragment and show it as a dialog.
                PinCollectionDialogFragment dialogFragment = new PinCollectionDialogFragment();
                // Supply the collection element and collection ids as arguments.
                Bundle args = new Bundle();
                // Only ids go into the arguments, so the fragment can reload both objects if it is
                // recreated. Both parameters must be non-null here.
                args.putInt("collectionElementId", collectionElement.getId());
                args.putString("collectionId", filteredCollection.getId());
                dialogFragment.setArguments(args);

                dialogFragment.show(fragmentManager, "PinCollectionDialog");

                // Committing the show transaction at once registers the tag now, so a second quick
                // call finds it and does not add a duplicate.
                fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The application context must be a MainApplication. Injection happens here, before
        // onCreateDialog reads any injected field.
        super.onAttach(activity);
        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if(args == null)
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        // getInt returns the default -1 when the key is absent, so a stored id of -1 is also
        // treated as missing.
        Integer collectionElementId = args.getInt("collectionElementId", -1);
        if(collectionElementId == -1)
            throw new IllegalStateException("Bundle should contain a CollectionElement Id");

        // The lookup is done while holding the shared CollectionElement lock, so it does not run
        // alongside other code that takes the same lock.
        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                _collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
            } catch (SQLException e) {
            }
        }

        String collectionId = args.getString("collectionId");
        if(collectionId == null)
            throw new IllegalStateException("Bundle should contain a Collection Id");

        // The result is used below without a null check, so the collection must exist in the
        // database.
        _collection = _databaseUtils.getFilteredCollection(collectionId);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String message;
        // When true, Yes re-pins and No unpins. When false, Yes unpins and No only closes. For
        // example, a PINNED collection sets false, so Yes starts an unpin.
        final Boolean actionToApplyOnNo;
        final int positiveBtnCaptionResourceId;
        final int negativeBtnCaptionResourceId;

        // The order matters: a set PINNED flag wins over PINNED_WITH_ERROR, and only when neither
        // is set is the manager's operation consulted.
        if(_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            actionToApplyOnNo = false;
            message = String.format(getResources().getString(R.string.unpin_pinned_collection), _collection.getTitle());
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;
        }
        else if(_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
            actionToApplyOnNo = true;
            message = getResources().getString(R.string.repin_failed_collection_content_not_found);
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;
        }
        else {
            PinCollectionOperationList pinOperationList = _pinManager.getPinOperation(_collection);
            // A null operation or any non-FAILED state falls to the in-progress branch below.
            if((pinOperationList!=null) &&  (OperationState.FAILED == pinOperationList.getState())) {
                Throwable throwable = pinOperationList.getThrowable();

                // Only a DistributionException with NETWORK_UNAVAILABLE gives the no-internet
                // text. Any other throwable, including null, gets the content-not-found text.
                if ((throwable instanceof DistributionException) &&
                        (ViewerExceptionCode.NETWORK_UNAVAILABLE == ((DistributionException) throwable).getErrorCode())) {
                        message = getResources().getString(R.string.repin_failed_collection_no_internet);
                } else {
                        message = getResources().getString(R.string.repin_failed_collection_content_not_found);
                }

                // The error code is logged only for a DistributionException, and null is logged
                // otherwise.
                DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s",
                        message,
                        throwable,
                        throwable instanceof DistributionException ? ((DistributionException) throwable).getErrorCode() : null);


                actionToApplyOnNo = true;
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;
            }
            else {
                // Here the collection is treated as still pinning, and Yes cancels it through an
                // unpin.
                actionToApplyOnNo = false;
                message = getResources().getString(R.string.unpin_inprogress_collection);
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;
            }
        }
        // The message is rendered as HTML, so markup in the strings, or in a title placed by
        // String.format in the PINNED case, is interpreted.
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(positiveBtnCaptionResourceId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked the positive button
                        if(actionToApplyOnNo) {
                            // The re-pin request is made on the calling thread, using the element
                            // and collection loaded above.
                            _pinManager.pinCollection(_collectionElement, _collection, false);
                        }
                        else {
                            _executor.execute(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The state is read when the task runs, not when the
                                        // button is clicked. The user-cancellation event is
                                        // tracked only if a pin is still in progress at that
                                        // moment.
                                        if(_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
                                           || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
                                            _collectionEvents.trackDownloadTerminatedByUserCancellation(_collection);
                                        }
                                        // The unpin runs after the tracking call, so the event
                                        // still sees the in-progress state.
                                        _pinManager.unpinCollection(_collection);
                                    }
                                });
                        }
                        dialog.dismiss();
                    }
                }
        );

        builder.setNegativeButton(negativeBtnCaptionResourceId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked the negative button
                        if(actionToApplyOnNo) {
                            // Declining a retry gives up on the failed pin by unpinning it in the
                            // background.
                            _executor.execute(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        _pinManager.unpinCollection(_collection);
                                    }
                                });
                        }
                        // Both handlers dismiss the dialog whether or not any work was queued.
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog ad = builder.create();
        // The dialog is shown before the message view is looked up. Centring the text needs the
        // android.R.id.message view to exist, and the lookup result is used without a null check.
        ad.show();
        TextView messageTextView = (TextView)ad.findViewById(android.R.id.message);
        messageTextView.setGravity(Gravity.CENTER);
        return ad;
    }
}
