/*
 * Opens a store rating page from a parameter map and supplies fallback text.
 */
package com.bridato.syncdrive.android.ui.appenrich;

import android.content.Context;

import java.util.Map;

public interface RatingProvider {
    String getFallbackMessage(Context context);

    void openRatingStore(Context context, Map<String, String> forUri) throws IllegalArgumentException;
}
