/*
 * Callback invoked with the SKU of the plan a user chose.
 */
package com.bridato.syncdrive.android.ui.vzselect;

public interface VzSelectPlanSelectionHandler {

    void selectedUserPlanAction(String sku);
}
