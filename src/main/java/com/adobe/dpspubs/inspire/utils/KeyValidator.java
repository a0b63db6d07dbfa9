/*
 * Interface a model owner implements to accept or refuse a modification key.
 */
package com.adobe.dpspubs.inspire.utils;

/**
 * Decides whether a modification key may change the object that owns this validator.
 */
public interface KeyValidator {
    boolean validateKey(ModificationKey key);
}
