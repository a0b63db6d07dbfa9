/*
 * Defines the platform-neutral purchasing contract: product lookup, receipt listing, a purchase
 * call, activity-result handling and cancellation. It also holds the Response codes and the
 * PurchaseResponse result that implementations share.
 */
package com.adobe.dpspubs.inspire.purchasing;

import android.content.Intent;

import com.adobe.dpspubs.inspire.utils.DpsActivity;

import java.util.List;

/**
 * Interface and common types for platform implementations of in-app purchases.
 *
 */
abstract public class PurchasingService {
    // Public fields
    public enum Response {
        /**
         * Values are the integers read from RESPONSE_CODE; 2 has no constant, so fromInt(2) throws
         * IllegalArgumentException.
         */
        OK(0), // RESULT_OK integer value
        USER_CANCELLED(1), // RESULT_USER_CANCELED integer value
        BILLING_UNAVAILABLE(3),
        ITEM_UNAVAILABLE(4),
        DEVELOPER_ERROR(5),
        ERROR(6),
        ITEM_ALREADY_OWNED(7),
        ITEM_NOT_OWNED(8);

        private final int _response;

        Response(int response) {
            _response = response;
        }

        public int toInt() {
            return _response;
        }

        /**
         * Linear search over the eight constants; any value without a constant throws.
         */
        public static Response fromInt(int response) {
            for (Response r : Response.values()) {
                if (r.toInt() == response) {
                    return r;
                }
            }
            throw new IllegalArgumentException("Unknown response");
        }
    }

    /**
     * Both fields start null; GooglePurchasingService sets response once the service answers and
     * receipt only on a successful purchase.
     */
    public static class PurchaseResponse {
        public Receipt receipt;
        public Response response;

        public PurchaseResponse() {
            this.receipt = null;
            this.response = null;
        }
    }

    // Public "interface"
    abstract public List<Product> getProducts(List<String> ids);

    /**
     * Queries IAP receipts for all purchases.
     *
     * @return A list of receipts or null on error. The list will be empty if no purchases were found.
     */
    abstract public List<Receipt> getReceipts();

    abstract public PurchaseResponse purchase(DpsActivity activity, String sku);

    // Default implementations
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The default claims every result and returns true without reading it;
        // GooglePurchasingService overrides it to match its pending request.
        return true;
    }

    abstract public void cancelPurchases();
}
