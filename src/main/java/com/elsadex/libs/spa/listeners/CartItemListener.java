package com.elsadex.libs.spa.listeners;

import com.elsadex.libs.spa.models.CartItemDetails;

/**
 * Defines a cart item listener which is used to pass item details
 */
public interface CartItemListener {
    /**
     * callback function to pass details around cart item
     * @param cartItemInfo cart item details
     */
    void onCartItemClicked(CartItemDetails cartItemInfo);
}
