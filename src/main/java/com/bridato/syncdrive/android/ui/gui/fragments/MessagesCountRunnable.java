/*
 * Sets the "Messages" entry of the fragment's connections card, reached through the callback, to
 * the given count; if the card has no such entry, nothing happens.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

class MessagesCountRunnable implements Runnable {
	final SlidesHomeScreenCardFragment.MMCountDataAbstractGuiCallback callback;
	final int count;

	MessagesCountRunnable(SlidesHomeScreenCardFragment.MMCountDataAbstractGuiCallback callback, final int count) {
		this.callback = callback;
		this.count = count;
	}

	@Override
    public void run() {
        if (callback.fragment.connectionsCardView.getDataClass("Messages") != null) {
            callback.fragment.connectionsCardView.getDataClass("Messages").setCount(count);
        }
    }
}
