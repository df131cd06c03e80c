/*
 * Declares a callback that receives an integer refresh value.
 */
package com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard;

public interface OnDataClassRefresh {

    public void onRefresh(int refresh);
}
