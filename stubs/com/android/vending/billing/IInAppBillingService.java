/*
 * Stand-in for the store's in-app billing service (the interface the store app hands out when the
 * app binds to it). Only the members the app calls. It answers as for a user who has bought
 * nothing: billing is supported, every product asked about is listed for sale at $0.99 (the
 * offers on the paywall need a price from the store), there are no purchases, and a purchase
 * asked for is not made (the buy request is answered as cancelled by the user, the store's answer
 * when the user does not pay). Only a test's own call to Stub.addPurchase sets a purchase;
 * Stub.holds lets the content server stand-in verify a receipt against it, and Stub.requests
 * tells a test what the app asked.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        static final int RESULT_OK = 0;
        static final int RESULT_USER_CANCELED = 1;
        static final int RESULT_ITEM_ALREADY_OWNED = 7;

        // Purchases set by a test: product ids, purchase data and signatures, in step.
        private static final ArrayList<String> _ownedIds = new ArrayList<>();
        private static final ArrayList<String> _purchaseData = new ArrayList<>();
        private static final ArrayList<String> _signatures = new ArrayList<>();
        // What the app asked, in order: "getSkuDetails <ids>", "getBuyIntent <id>", "getPurchases".
        private static final ArrayList<String> _requests = new ArrayList<>();

        public static IInAppBillingService asInterface(IBinder binder) {
            // Any binder that is not already an IInAppBillingService, null included, gives a fresh
            // Stub here; the generated AIDL asInterface returns null for null and otherwise a
            // proxy to the store app.
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : new Stub();
        }

        /** For tests only: the store now holds this purchase. */
        public static synchronized void addPurchase(String productId, String purchaseData, String signature) {
            _ownedIds.add(productId);
            _purchaseData.add(purchaseData);
            _signatures.add(signature);
        }

        /** Whether the store holds this purchase of the product, its data and signature as the store gave them. */
        public static synchronized boolean holds(String productId, String purchaseData, String signature) {
            for (int i = 0; i < _ownedIds.size(); i++) {
                if (_ownedIds.get(i).equals(productId) && _purchaseData.get(i).equals(purchaseData) && _signatures.get(i).equals(signature)) {
                    return true;
                }
            }
            return false;
        }

        /** For tests only: forget every purchase and every request. */
        public static synchronized void reset() {
            _ownedIds.clear();
            _purchaseData.clear();
            _signatures.clear();
            _requests.clear();
        }

        /** For tests only: what the app asked so far. */
        public static synchronized ArrayList<String> requests() {
            return new ArrayList<>(_requests);
        }

        private static synchronized void record(String request) {
            _requests.add(request);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Always OK, whatever the version or type; the store's service reports what it
            // actually supports.
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
            record("getSkuDetails " + skusBundle.getStringArrayList("ITEM_ID_LIST"));
            ArrayList<String> details = new ArrayList<>();
            try {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    // Every id asked about gets a listing at the same fixed price, even ids the
                    // store would not know; the store's service lists only products it has.
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", type)
                            .put("price", "$0.99")
                            .put("price_amount_micros", "990000")
                            .put("price_currency_code", "USD")
                            .put("title", sku)
                            .put("description", sku)
                            .toString());
                }
            } catch (JSONException e) {
                throw new RemoteException(e.getMessage());
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            record("getBuyIntent " + sku);
            Bundle result = new Bundle();
            synchronized (Stub.class) {
                // No BUY_INTENT is put in the bundle; the store's service answers OK with a
                // PendingIntent that starts the purchase.
                result.putInt("RESPONSE_CODE", _ownedIds.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
            }
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            record("getPurchases");
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            synchronized (Stub.class) {
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(_ownedIds));
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(_purchaseData));
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(_signatures));
            }
            return result;
        }
    }
}
