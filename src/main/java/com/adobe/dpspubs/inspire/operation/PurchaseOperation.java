/*
 * Buys a product through the purchasing service and records the result with the entitlement
 * service. doWork treats any response other than OK or ITEM_ALREADY_OWNED as a failure. For an
 * already-owned item it looks up the matching stored receipt. The receipt is then added to the
 * entitlement service, after which non-entitlements are cleared and this product's entitlements
 * refreshed. Each failure throws, in some cases after showing a dialog on the activity's UI
 * thread.
 */
package com.adobe.dpspubs.inspire.operation;

import android.app.AlertDialog;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementException;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.purchasing.PurchasingService;
import com.adobe.dpspubs.inspire.purchasing.Receipt;
import com.adobe.dpspubs.inspire.utils.DpsActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class PurchaseOperation extends Operation<Void>
{
    /**
     * Filled by member injection; doWork checks only the purchasing service for null before use.
     */
    @Inject PurchasingService _purchasingService;
    @Inject EntitlementService _entitlementService;

    private final ContentElement<?> _element;
    private final String _productId;
    private final DpsActivity _activity;

    protected PurchaseOperation(ContentElement element, String productId, DpsActivity activity)
    {
        super(true);
        _element = element;
        _productId = productId;
        _activity = activity;
    }

    @Override
    protected void doWork() throws Throwable
    {
        if(_purchasingService == null)
        {
            throw new IllegalStateException("Attempting to purchase without a purchasing service");
        }

        PurchasingService.PurchaseResponse response = _purchasingService.purchase(_activity, _productId);

        if(response == null)
        {
            // A null response fails the operation the same way as an unsuccessful store response.
            throw new IOException("Null purchase response");
        }
        else if(response.response != PurchasingService.Response.ITEM_ALREADY_OWNED
                && response.response != PurchasingService.Response.OK)
        {
            // Only BILLING_UNAVAILABLE shows a dialog; every other failure code throws without
            // one, using the response name as the message.
            if(response.response == PurchasingService.Response.BILLING_UNAVAILABLE)
            {
                alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));
            }
            throw new IOException(response.response.toString());
        }
        else if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
        {
            DpsLog.w(DpsLogCategory.PURCHASING,
                    "Item already owned but no store receipt yet. Calling getReceipts()...");
            // An owned item may come back without a receipt, so the stored receipts are searched
            // and the first whose productId matches is attached.
            List<Receipt> receipts = _purchasingService.getReceipts();
            if (receipts != null)
            {
                for (Receipt rec : receipts)
                {
                    if (_productId.equals(rec.productId))
                    {
                        response.receipt = rec;
                        DpsLog.d(DpsLogCategory.PURCHASING,
                                "Found receipt for %s after ITEM_ALREADY_OWNED response",
                                _productId);
                        break;
                    }
                }
            }
            // Covers both a null receipt list and no match; the operation fails rather than
            // passing a null receipt on.
            if (response.receipt == null)
            {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
                alert(MainApplication.getResourceString(R.string.alert_no_receipt));
                throw new IOException(response.response.toString());
            }
        }

        try
        {
            // For an OK response the receipt carried by the purchase response is used as is.
            _entitlementService.addReceipt(response.receipt);
        }
        catch (EntitlementException e)
        {
            // Invalid-purchase and project-configuration errors carry their own user-facing text;
            // all other codes fall back to the generic invalid-purchase message.
            switch (e.getErrorCode())
            {
                case INVALID_PURCHASE:
                case PROJECT_CONFIGURATION:
                    alert(e.getUserFacingErrorMessage());
                    break;
                default:
                    alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
                    break;
            }
            // Rethrown after the alert so the operation still ends in failure.
            throw e;
        }

        catch (IOException e)
        {
            alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
            throw e;
        }

        // Reached only after the receipt was accepted; the refresh is limited to this one product
        // id.
        _entitlementService.clearNonEntitlements();
        _entitlementService.refreshEntitlements(Arrays.asList(_productId));
    }

    @Override
    protected String getThreadDescription()
    {
        // Element id plus product id, e.g. element "abc" and product "sku1" give "abc -
        // product#sku1".
        return _element.getId() + " - product#" + _productId;
    }

    private void alert(final String message)
    {
        // A null message skips the dialog entirely, e.g. when an EntitlementException has no
        // user-facing text.
        if(message != null)
        {
            // Android dialogs must be built on the UI thread, so the dialog is posted through the
            // activity rather than shown from the thread running doWork.
            _activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A null listener on the OK button means tapping it only dismisses the dialog.
                    new AlertDialog.Builder(_activity)
                            .setMessage(message)
                            .setPositiveButton(R.string.alert_ok, null)
                            .show();
                }
            });
        }
    }
}
