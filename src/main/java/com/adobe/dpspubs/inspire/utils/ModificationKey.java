package com.adobe.dpspubs.inspire.utils;

/**
 * A token that allows changing a model object. Keys are compared by identity: only the very
 * instance that an owner issued validates.
 */
public class ModificationKey {
}
