/*
 * Contract for saving a string map and loading it as Params.
 */
package com.bridato.syncdrive.android.model.appenrich.param;

import java.util.Map;

/**
 * Parameters store.
 * 
 */
public interface ParamsStore {
    void saveParams(Map<String, String> params);

    Params getParams();
}
