/*
 * Registration point for listeners that want to hear about account property changes.
 */
package com.bridato.syncdrive.android.model.nab.utils;

public interface AccountPropertiesObservable {
    void addListener(AccountPropertiesChangedListener listener);
    void removeListener(AccountPropertiesChangedListener listener);
}
