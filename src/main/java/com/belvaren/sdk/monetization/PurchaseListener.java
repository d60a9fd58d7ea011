/*
 * In the tests, transactionId is the purchase's request id and params is the meta info given to
 * purchase.
 */
package com.belvaren.sdk.monetization;

/** The game's own listener for purchase events. */
public interface PurchaseListener {
    void onPurchaseEventReceive(PaymentMethod paymentMethod, PaymentState paymentState, String transactionId, String params);
}
