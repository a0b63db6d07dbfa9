/*
 * Parses one product-details JSON string into public final fields and keeps the raw JSON for
 * logging. The type field must be inapp or subs, or construction throws IllegalArgumentException.
 * Type maps its constants to those strings, which the billing calls pass as the item type.
 */
package com.adobe.dpspubs.inspire.purchasing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;

public class Product {
    // Store the JSON for later centralized debugging
    private String _json;

    // Fields
    public final String id;
    public final Type type;
    public final String price;
    public final String priceAmountMicros;
    public final String priceCurrencyCode;
    public final String title;
    public final String description;


    /**
     * Constructor from SkuDetails JSON.
     */
    public Product(String jsonSkuDetails) throws IOException {
        // Store the JSON for later centralized debugging
        this._json = jsonSkuDetails;

        // readTree throws IOException on malformed JSON; getProducts catches it and skips the
        // entry.
        JsonNode detailsNode = new ObjectMapper().readTree(_json);

        // path never returns null, so a missing key gives a missing node whose textValue is null;
        // each field is null when its key is absent or not a JSON string.
        this.id = detailsNode.path("productId").textValue();
        this.type = Type.fromString(detailsNode.path("type").textValue());
        this.price = detailsNode.path("price").textValue();
        this.priceAmountMicros = detailsNode.path("price_amount_micros").textValue();
        this.priceCurrencyCode = detailsNode.path("price_currency_code").textValue();
        this.title = detailsNode.path("title").textValue();
        this.description = detailsNode.path("description").textValue();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("type", type)
                .add("price", price)
                .add("title", title)
                .add("description", description)
                .add("priceAmountMicros", priceAmountMicros)
                .add("priceCurrencyCode", priceCurrencyCode)
                .toString();
    }

    /**
     * toString returns the store string, so SINGLE prints as inapp and SUBSCRIPTION as subs.
     */
    public enum Type {
        SINGLE("inapp"),
        SUBSCRIPTION("subs");

        private String _type;

        Type(String type) {
            _type = type;
        }

        public String toString() {
            return _type;
        }

        /**
         * Compares by content, so any CharSequence works; null or an unmatched value such as INAPP
         * (case matters) throws IllegalArgumentException.
         */
        public static Type fromString(CharSequence type) {
            if (type != null) {
                for (Type t : Type.values()) {
                    if (t.toString().contentEquals(type)) {
                        return t;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown product type");
        }
    }
}
