package com.bridato.syncdrive.android.ui.gui.fragments;

/**
 * Posted to the UI thread so the options menu is rebuilt with the new item count.
 */
class AbstractDataFragment$5$1 implements Runnable {

	final AbstractDataFragment$5 parent;

	AbstractDataFragment$5$1(AbstractDataFragment$5 abstractdatafragment_5) {
		super();
		this.parent = abstractdatafragment_5;
	}//end method init

	@Override
	public void run() {
		parent.activity.supportInvalidateOptionsMenu();
	}//end method run
}//end class
