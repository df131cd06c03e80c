/*
 * Copies the call count from a MessagesCounts value into the "Calls" entry of the fragment's
 * connections card, reached through the callback. If the card has no such entry, nothing happens.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.lcc.mm.model.MessagesCounts;

class CallsCountRunnable implements Runnable {
	final SlidesHomeScreenCardFragment.MMCountDataAbstractGuiCallback callback;
	final MessagesCounts counts;

	CallsCountRunnable(SlidesHomeScreenCardFragment.MMCountDataAbstractGuiCallback callback, final MessagesCounts counts) {
		this.callback = callback;
		this.counts = counts;
	}

	@Override
    public void run() {
        if (callback.fragment.connectionsCardView.getDataClass("Calls") != null) {
			callback.fragment.connectionsCardView.getDataClass("Calls").setCount(counts.getCall()
					.intValue());
        }
    }
}
