/*
 * BillingManagerHelper stores a constant's name() as payment_state text, and only MONEY_CHARGED is
 * written there.
 */
package com.belvaren.sdk.monetization;

/** What became of a purchase, as the game is told and the transaction store keeps it. */
public enum PaymentState {
    FAILED,
    MONEY_CHARGED,
    CANCELLED
}
