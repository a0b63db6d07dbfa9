/*
 * Holds one purchase record: the signed JSON and its signature as received, plus fields parsed
 * from that JSON. Construction throws IOException for malformed JSON and IllegalArgumentException
 * for a purchaseState outside 0 to 2. toString wraps the original JSON and signature in a small
 * JSON object instead of printing the parsed fields.
 */
package com.adobe.dpspubs.inspire.purchasing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Date;

public class Receipt {
    // Purchase states
    public enum State {
        PURCHASED(0),
        CANCELLED(1),
        REFUNDED(2);

        private final int _state;

        State(int state) {
            _state = state;
        }

        public int toInt() {
            return _state;
        }

        public static State fromInt(int state) {
            for (State s : State.values()) {
                if (s.toInt() == state) {
                    return s;
                }
            }
            throw new IllegalArgumentException("Unknown purchase state");
        }
    }

    // Fields
    // TODO: Is there a duplicate orderId and transaction? And maybe a purchase/sale
    // and subscription date field?
    public final String originalJson;
    public final String signature;

    public final String productId;
    public final String purchaseToken;
    public final String orderId;
    public final Product.Type type;
    public final String packageName;
    public final Date purchaseTime;
    public final State purchaseState;
    public final String payload;

    // Constructor
    public Receipt(String originalJson, String signature) throws IOException {
        this.originalJson = originalJson;
        this.signature = signature;

        // Parsed once; text fields become null when their key is missing or not a string.
        JsonNode jsonNode = new ObjectMapper().readTree(this.originalJson);

        this.productId = jsonNode.path("productId").textValue();
        this.purchaseToken = jsonNode.path("purchaseToken").textValue();

        this.orderId = jsonNode.path("orderId").textValue();
        this.packageName = jsonNode.path("packageName").textValue();
        // Date takes milliseconds; a missing purchaseTime reads as 0, giving the Unix epoch start.
        this.purchaseTime = new Date(jsonNode.path("purchaseTime").longValue());
        // A missing purchaseState reads as 0 and maps to PURCHASED.
        this.purchaseState = State.fromInt(jsonNode.path("purchaseState").intValue());
        this.payload = jsonNode.path("developerPayload").textValue();

        // Always SINGLE, whatever the JSON holds.
        this.type = Product.Type.SINGLE;
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        // The signed data is stored as a string value, not nested JSON, so the original text is
        // kept character for character.
        node.put("signedData", this.originalJson);
        node.put("signature", this.signature);
        return node.toString();
    }
}
