/*
 * Talks to the Play Store's in-app billing service through a bound Android service to look up
 * product details, run purchases and list owned purchases. Every billing call takes _bindLock and
 * calls bindIfNotBound. That starts the bind and waits up to BIND_WAIT_TIMEOUT ms for
 * onServiceConnected to set _billingService and notify. A purchase blocks its caller on
 * _purchaseLock until handleActivityResult, fed by the host activity's result callback, stores the
 * result and wakes it; cancelPurchases resets that state and also wakes the waiter. Service
 * bundles and intents become Response values, and their JSON strings become Product and Receipt
 * objects.
 */
package com.adobe.dpspubs.inspire.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.android.vending.billing.IInAppBillingService;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An in-app purchases service implementation for Google Play Billing v3.
 *
 */
public class GooglePurchasingService extends PurchasingService {

    // Wait time for bindService
    static int BIND_WAIT_TIMEOUT = 5000;

    // Random number generator
    private static final Random _random = new Random();

    // Instance fields
    Context _appContext = MainApplication.getAppContext();
    /**
     * Guards _billingService and is the monitor that bindIfNotBound waits on and
     * onServiceConnected notifies.
     */
    private final Object _bindLock = new Object();
    /**
     * Monitor a pending purchase waits on; handleActivityResult and cancelPurchases notify it.
     */
    private final Object _purchaseLock = new Object();
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; while null,
     * bindIfNotBound binds again.
     */
    private IInAppBillingService _billingService = null;
    /**
     * -1 means no purchase is waiting; otherwise it is the random request code of the latest buy
     * flow, compared with incoming activity results.
     */
    private int _pendingRequestCode = -1;
    /**
     * Result code and data are written by handleActivityResult for the waiting purchase and reset
     * to -1 and null by cancelPurchases.
     */
    private int _activityResultCode = -1;
    private Intent _activityData = null;

    // "Interface" for real service
    IInAppBillingService getInAppBillingService(IBinder IBinder) {
        // Turns the binder handed to onServiceConnected into the billing interface; being
        // non-private and non-final, a subclass in this package can override it.
        return IInAppBillingService.Stub.asInterface(IBinder);
    }

    /*
     * PurchasingService implementation
     */

    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Android delivers this on the main thread once the bind started in bindIfNotBound
            // succeeds.
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service connected.");
            // Setting the service under _bindLock makes it visible to the thread woken in
            // bindIfNotBound.
            synchronized (_bindLock) {
                _billingService = getInAppBillingService(service);

                try {
                    // The one-time item and subscription support checks only log their outcome;
                    // _billingService is kept either way. Response.fromInt throws
                    // IllegalArgumentException for a code outside Response, which the
                    // RemoteException catch does not cover.
                    Response response = Response.fromInt(_billingService.isBillingSupported(
                            3, _appContext.getPackageName(), Product.Type.SINGLE.toString()));
                    if (response != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 in-app billing not supported. Response: %s", response);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 in-app billing supported.");
                    }

                    response = Response.fromInt(_billingService.isBillingSupported(
                            3, _appContext.getPackageName(), Product.Type.SUBSCRIPTION.toString()));
                    if (response != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 subscriptions not supported. Response: %s", response);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 subscriptions supported.");
                    }
                } catch (RemoteException exception) {
                    DpsLog.e(DpsLogCategory.PURCHASING, exception, "Error while checking for billing support.");
                }

                // Wakes the thread blocked in bindIfNotBound, also after a RemoteException from
                // the support checks.
                _bindLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service disconnected.");
            synchronized (_bindLock) {
                // With the reference cleared, the next billing call binds again through
                // bindIfNotBound.
                _billingService = null;
            }
        }
    };

    /**
     * Fetches details for the given one-time product ids in chunks of 20 and returns every entry
     * that parsed. It returns null if the service fails, if a chunk's response is not OK, or if a
     * chunk's response lacks DETAILS_LIST, and products collected from earlier chunks are then
     * dropped.
     */
    public List<Product> getProducts(List<String> ids) {
        // Sanity check. There is a limit on number of skus requested at one time, so request
        // them in chunks.
        // TODO: What about subscriptions?
        final int SkuChunkSize = 20;

        try {
            // Ceiling division: 45 ids give 45 / 20 = 2, plus 1 for the remainder 5, so 3 chunks;
            // an empty list gives 0 chunks and an empty result.
            final int chunkCount = ids.size() / SkuChunkSize + (ids.size() % SkuChunkSize > 0 ? 1 : 0);

            // Construct and return results
            List<Product> results = new ArrayList<>();

            // TODO: Can this just be a single call for subscriptions?

            for (int i = 0; i < chunkCount; i++) {
                Bundle skusBundle = null;
                Bundle responseBundle = null;

                int fromIndex = i * SkuChunkSize;
                // The last chunk is cut at the list end: with 45 ids, chunk 2 covers indexes 40 up
                // to 45, exclusive.
                int toIndex = Math.min(fromIndex + SkuChunkSize, ids.size());

                skusBundle = new Bundle();
                // Copied into an ArrayList because putStringArrayList takes that type, not a
                // subList view.
                ArrayList<String> subset = new ArrayList<>(ids.subList(fromIndex, toIndex));
                skusBundle.putStringArrayList("ITEM_ID_LIST", subset);

                // Binding and the call share one hold of _bindLock, so onServiceDisconnected
                // cannot null _billingService between the bind check and the call.
                synchronized (_bindLock) {
                    // Ensure IAB service is bound
                    bindIfNotBound();

                    //
                    // Get purchase data. Request contains a list of product ids, response contains
                    // a list of matching products with details
                    //
                    responseBundle = _billingService.getSkuDetails(
                            3, _appContext.getPackageName(), Product.Type.SINGLE.toString(), skusBundle);
                }

                // A missing RESPONSE_CODE counts as OK; an unknown code throws
                // IllegalArgumentException from Response.fromInt.
                Response responseCode = getResponseCodeFromIntentOrBundle(responseBundle);

                if (responseCode != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getSkuDetails() failed with response %s", responseCode);
                    return null;
                }

                // Ensure response has a DETAILS_LIST
                if (!responseBundle.containsKey("DETAILS_LIST")) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Invalid getSkuDetails() response");
                    return null;
                }

                ArrayList<String> detailsJsonList = responseBundle.getStringArrayList("DETAILS_LIST");

                if (detailsJsonList.isEmpty()) {
                    DpsLog.d(DpsLogCategory.PURCHASING, "getSkuDetails() returned empty list.");
                }

                // An entry with malformed JSON is logged and skipped, so results can hold fewer
                // products than ids. An unknown type field throws IllegalArgumentException from
                // Product, which this catch does not cover.
                for (String detailsJson : detailsJsonList) {
                    try {
                        Product details = new Product(detailsJson);
                        DpsLog.d(DpsLogCategory.PURCHASING, "Got sku details: %s", details);
                        results.add(details);
                    } catch (IOException exception) {
                        DpsLog.e(DpsLogCategory.PURCHASING, exception, "Error parsing product from getSkuDetails JSON: %s", detailsJson);
                    }
                }
            }

            return results;
        } catch (RemoteException exception) {
            // Also reached when bindIfNotBound is interrupted or times out, since it reports both
            // as RemoteException.
            DpsLog.e(DpsLogCategory.PURCHASING, exception, "Billing service error");
            return null;
        }
    }

    /**
     * Runs the buy flow for one one-time product and blocks the calling thread until the purchase
     * activity reports back, so it can't run on the thread that delivers handleActivityResult. It
     * first calls cancelPurchases, which wakes any older waiting purchase and clears its request
     * code so that purchase's late result is ignored. It returns a PurchaseResponse with the
     * service response and, on success, a Receipt. It returns null on a service or intent error,
     * an interrupted wait, missing result data, or unparsable purchase data.
     */
    public PurchaseResponse purchase(DpsActivity activity, String productId) {
        // Drop any pending purchase first
        cancelPurchases();

        PurchaseResponse purchaseResponse = new PurchaseResponse();

        try {
            Bundle activityResponseBundle = null;

            synchronized (_bindLock) {
                // Start purchase call. The purchase starts here but ends when the purchase
                // activity completes.

                // Ensure IAB service is bound
                bindIfNotBound();

                //
                // Get intent of purchase in Google Play.
                //
                DpsLog.d(DpsLogCategory.PURCHASING, "Constructing buy intent for %s", productId);
                // The final argument is the developer payload, passed empty.
                activityResponseBundle = _billingService.getBuyIntent(3, _appContext.getPackageName(), productId, Product.Type.SINGLE.toString(), "");

            }

            // Check for errors
            purchaseResponse.response = getResponseCodeFromIntentOrBundle(activityResponseBundle);

            // A non-OK buy intent response goes back to the caller as is, with a null receipt.
            if (purchaseResponse.response != Response.OK) {
                DpsLog.e(DpsLogCategory.PURCHASING, "getBuyIntent() for %s failed with response %s", productId, purchaseResponse.response);
                return purchaseResponse;
            }

            // Start Google Play activity from the PendingIntent in the bundle.
            PendingIntent pendingIntent = activityResponseBundle.getParcelable("BUY_INTENT");

            // Generate a random request code
            _pendingRequestCode = _random.nextInt(Integer.MAX_VALUE);

            // Start the purchase and wait for purchase activity to start and then exit
            synchronized (_purchaseLock) {
                // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE - 1, never the -1 no-purchase
                // marker. The code is set before the activity starts so handleActivityResult can
                // match it.
                DpsLog.d(DpsLogCategory.PURCHASING, "Starting buy intent for %s. Request code: %s", productId, _pendingRequestCode);

                // The activity starts while this thread holds _purchaseLock, and wait releases it.
                // The notify in handleActivityResult therefore runs only once this thread is
                // waiting.
                activity.startIntentSenderForResult(
                        pendingIntent.getIntentSender(), _pendingRequestCode, new Intent(), 0, 0, 0);

                // Wait for purchase activity. Response code and data in the _activityResultCode and
                // _activityData.
                try {
                    // No timeout: the thread stays here until handleActivityResult or
                    // cancelPurchases notifies. A wake from cancelPurchases leaves _activityData
                    // null, so the check below returns null.
                    _purchaseLock.wait();
                } catch (InterruptedException exception) {
                    DpsLog.e(DpsLogCategory.PURCHASING, exception, "Purchase wait interrupted");
                    return null;
                }
            }

            if (_activityData == null) {
                DpsLog.e(DpsLogCategory.PURCHASING, "Null data in purchase activity result for %s", productId);
                return null;
            }

            // The response code inside the result intent is read even for a cancelled activity; a
            // missing code counts as OK.
            purchaseResponse.response = getResponseCodeFromIntentOrBundle(_activityData);

            // Get purchase data and signature from result.
            String purchaseData = _activityData.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = _activityData.getStringExtra("INAPP_DATA_SIGNATURE");

            // Success needs both RESULT_OK from the activity and an OK response code; anything
            // else only logs below.
            if (_activityResultCode == Activity.RESULT_OK && purchaseResponse.response == Response.OK) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Got successful purchase response for %s", productId);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data: %s", purchaseData);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature: %s", dataSignature);

                if (purchaseData == null || dataSignature == null) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Null purchase data or signature for %s", productId);
                    return null;
                }


                //
                // Parse and return purchase data
                //
                try {
                    // Receipt parses the purchase JSON and keeps it together with its signature.
                    purchaseResponse.receipt = new Receipt(purchaseData, dataSignature);
                } catch (IOException exception) {
                    DpsLog.e(DpsLogCategory.PURCHASING, exception, "Error parsing purchase data JSON: %s", purchaseData);
                    return null;
                }

            } else {
                // These branches only log; the PurchaseResponse still goes back with its response
                // code and a null receipt.
                switch (_activityResultCode) {
                    case Activity.RESULT_OK:
                        DpsLog.e(DpsLogCategory.PURCHASING, "Purchase result not OK. Response: %s", purchaseResponse.response);
                        break;

                    case Activity.RESULT_CANCELED:
                        DpsLog.d(DpsLogCategory.PURCHASING, "Purchase cancelled. Response: %s", purchaseResponse.response);
                        break;

                    default:
                        DpsLog.e(DpsLogCategory.PURCHASING, "Unknown purchase activity result: %s, response: %s", _activityResultCode, purchaseResponse.response);
                        break;
                }

            }

            return purchaseResponse;

        } catch (RemoteException exception) {
            DpsLog.e(DpsLogCategory.PURCHASING, exception, "Billing service error");
            return null;
        } catch (IntentSender.SendIntentException exception) {
            DpsLog.e(DpsLogCategory.PURCHASING, exception, "Billing service intent error");
            return null;
        }

    }

    /**
     * Takes the host activity's result and returns true only when the request code matches the
     * pending purchase, after storing the result and waking that purchase. Other results return
     * false and are logged only while a purchase is pending.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;

        if (requestCode == _pendingRequestCode) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Waking pending purchase with result %s", requestCode);

            // Note result and data and let pending purchase wake
            _activityResultCode = resultCode;
            _activityData = data;

            // The result fields are set before the notify so the woken purchase reads them; only
            // the notify needs the monitor.
            synchronized (_purchaseLock) {
                _purchaseLock.notifyAll();
            }

            handled = true;

        } else if (_pendingRequestCode != -1) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Disregarding activity result %s: expected %s", requestCode, _pendingRequestCode);
        }

        return handled;
    }

    /**
     * Resets the pending request and result and wakes any blocked purchase, which then finds null
     * _activityData and returns null. Results carrying the old request code no longer match.
     */
    public void cancelPurchases() {
        // Unwind any pending purchase.
        synchronized (_purchaseLock) {
            _pendingRequestCode = -1;
            _activityResultCode = -1;
            _activityData = null;

            _purchaseLock.notifyAll();
        }
    }

    /**
     * Queries IAP receipts for all purchases.
     *
     * @return A list of receipts or null on error. The list will be empty if no purchases were found.
     */
    public List<Receipt> getReceipts() {

        // Receipts build up across all pages; an error on any page discards them and returns null.
        List<Receipt> allPurchases = new ArrayList<>();

        try {
            //
            // Get purchase data. All IAPs are returned and must be paged through.
            //
            String continuationToken = null;
            Bundle responseBundle = null;

            // TODO: Need to handle pending transactions?
            do {
                synchronized (_bindLock) {
                    // Ensure IAB service is bound
                    bindIfNotBound();
                    // The token is null for the first page, then the one returned by the previous
                    // page.
                    responseBundle = _billingService.getPurchases(3, _appContext.getPackageName(), Product.Type.SINGLE.toString(), continuationToken);
                }

                Response responseCode = getResponseCodeFromIntentOrBundle(responseBundle);

                if (responseCode != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() failed with response %s", responseCode);
                    return null;
                }

                // Ensure response has a list of product ids orders, and signatures for the current page
                if (!(responseBundle.containsKey("INAPP_PURCHASE_ITEM_LIST") &&
                        responseBundle.containsKey("INAPP_PURCHASE_DATA_LIST") &&
                        responseBundle.containsKey("INAPP_DATA_SIGNATURE_LIST"))) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() response doesn't contain required fields.");
                    return null;
                }

                ArrayList<String> purchaseProductIds = responseBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = responseBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> dataSignatureList = responseBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // A null or empty token ends the do-while loop; otherwise the next pass requests
                // the following page.
                continuationToken = responseBundle.getString("INAPP_CONTINUATION_TOKEN");

                DpsLog.d(DpsLogCategory.PURCHASING, "Got purchases with ids: %s", purchaseProductIds);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data list: %s", purchaseDataList);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature list: %s", dataSignatureList);
                DpsLog.d(DpsLogCategory.PURCHASING, "Continuation token: %s", continuationToken);

                // The data and signature lists are parallel: entry i of one pairs with entry i of
                // the other.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    String dataSignature = dataSignatureList.get(i);

                    try {
                        // A purchase whose JSON fails to parse is logged and left out. An unknown
                        // purchaseState throws IllegalArgumentException from Receipt, which this
                        // catch does not cover.
                        Receipt purchase = new Receipt(purchaseData, dataSignature);

                        // Add valid purchase
                        allPurchases.add(purchase);
                    } catch (IOException exception) {
                        DpsLog.e(DpsLogCategory.PURCHASING, exception, "Error parsing purchase data JSON: %s", purchaseData);
                    }

                }
            } while (!Strings.isNullOrEmpty(continuationToken));

        } catch (RemoteException exception) {
            DpsLog.e(DpsLogCategory.PURCHASING, exception, "Billing service error");
            return null;
        }

        return allPurchases;
    }

    /*
     * Private helper functions
     */
    private void bindIfNotBound() throws RemoteException {
        // Callers already hold _bindLock; the lock is reentrant, and wait releases it fully so
        // onServiceConnected can take it, set the service and notify. Throws RemoteException on
        // interruption, or when the service is still null after BIND_WAIT_TIMEOUT ms (5000 unless
        // changed), so callers handle a failed bind in their RemoteException path.
        synchronized (_bindLock) {
            if (_billingService == null) {
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                // Setting the package restricts the bind intent to the Play Store app.
                intent.setPackage("com.android.vending");
                _appContext.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);

                try {
                    // One timed wait; whether it ends by notify, timeout or spurious wake-up, the
                    // null check below decides the outcome.
                    _bindLock.wait(BIND_WAIT_TIMEOUT);
                } catch (InterruptedException exception) {
                    throw new RemoteException("_billingService bind interrupted");
                }

                if (_billingService == null) {
                    throw new RemoteException("_billingService bind timed out");
                }
            }
        }
    }

    /**
     * Reads RESPONSE_CODE from an Intent's extras or from a Bundle and maps it to a Response. A
     * missing code counts as OK. Integer and Long values go through Response.fromInt, which throws
     * IllegalArgumentException for codes outside the enum, such as 2. Other value types throw
     * RuntimeException, and an argument that is neither Intent nor Bundle throws
     * IllegalArgumentException.
     */
    private Response getResponseCodeFromIntentOrBundle(Object data) {
        // Takes the buy intent bundle or purchase result data and returns the corresponding Response.

        String type;
        Object rc;
        if (data instanceof Intent) {
            type = "Intent";
            Bundle extras = ((Intent) data).getExtras();
            rc = extras.get("RESPONSE_CODE");
        } else if (data instanceof Bundle) {
            type = "Bundle";
            rc = ((Bundle) data).get("RESPONSE_CODE");
        } else {
            throw new IllegalArgumentException("data must be an Intent or a Bundle.");
        }

        Response response;
        if (rc == null) {
            DpsLog.w(DpsLogCategory.PURCHASING, "%s with no response code, assuming OK (known issue)", type);
            response = Response.OK;
        } else if (rc instanceof Integer) {
            response = Response.fromInt((Integer) rc);
        } else if (rc instanceof Long) {
            // The Long is narrowed to int, so 7L becomes 7 and then ITEM_ALREADY_OWNED.
            response = Response.fromInt((int) (long) rc);
        } else {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unexpected type for %s response code: %s", type, rc.getClass().getName());
            throw new RuntimeException("Unexpected type for " + type + " response code: " + rc.getClass().getName());
        }

        return response;
    }
}
