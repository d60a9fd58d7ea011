/*
 * Its name() is the text BillingManagerHelper writes to payment_method and later matches on.
 */
package com.belvaren.sdk.monetization;

/** The store that took a payment. */
public enum PaymentMethod {
    AMAZON
}
