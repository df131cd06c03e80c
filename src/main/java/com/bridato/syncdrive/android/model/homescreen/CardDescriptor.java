/*
 * Describes one home-screen card by name, an integer enabled value and an integer order, which
 * CompareByEnable uses as its sort keys; active is a public, freely writable flag.
 */
package com.bridato.syncdrive.android.model.homescreen;

public class CardDescriptor {

    private int enabled;
    private int order;
    private final String cardName;
    public boolean active;

    public CardDescriptor(int enable, int cardOrder, String cardName) {
        this.enabled = enable;
        this.order = cardOrder;
        this.cardName = cardName;
    }


    public final int getEnabled() {
        return enabled;
    }

    public final void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public final int getOrder() {
        return this.order;
    }

    public final String getCardName() {
        return cardName;
    }

}
