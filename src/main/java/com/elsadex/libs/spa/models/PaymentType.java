package com.elsadex.libs.spa.models;

/**
 * Has no custom fields, so toString and name() both give the constant name, e.g. "PAYPALEXPRESS".
 */
public enum PaymentType {
    /**
     * Cc payment type.
     */
    CC,
    /**
     * Cod payment type.
     */
    COD,
    /**
     * Po payment type.
     */
    PO,
    /**
     * Free payment type.
     */
    FREE,

    PREPAID,

    PAYPALEXPRESS,

    PAYPALREDIRECT
}
