package com.bridato.syncdrive.android.model.util.sync.dv;

/**
 * Names of the storage server's system attributes, shared by the parsers and the local cache
 * that implement it.
 */
public interface SystemAttributeKeys {
}
