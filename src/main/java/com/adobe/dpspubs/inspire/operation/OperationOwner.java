/*
 * Contract for an owner that registers its operations, exposes the one changing its state, and
 * learns of completion.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.utils.KeyValidator;

public interface OperationOwner extends KeyValidator {
    public void registerOperation(Operation<?> operation);
    public Operation<?> getCurrentStateChangingOperation();
    public void operationComplete(Operation<?> operation);
}
