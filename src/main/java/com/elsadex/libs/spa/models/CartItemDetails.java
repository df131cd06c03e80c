/*
 * Holds one mutable quantity for a cart item, 0 until setQuantity is called.
 */
package com.elsadex.libs.spa.models;

public class CartItemDetails {

    private int quantity;

    public final int getQuantity() {
        return quantity;
    }

    public final void setQuantity(int value) {
        quantity = value;
    }

}
