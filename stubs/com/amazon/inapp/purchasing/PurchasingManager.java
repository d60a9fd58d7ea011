// Stand-in for Amazon's In-App Purchasing API v1, which no registry serves: each request is logged
// and gets a new request id. Nothing answers, for the store client that answers is absent.
package com.amazon.inapp.purchasing;

import android.util.Log;

public final class PurchasingManager {

    private static int lastRequestId;

    /**
     * Keeps no observer. Unlike Amazon's library, no call here ever delivers a response to an
     * observer.
     */
    public static void registerObserver(BasePurchasingObserver observer) {
        Log.i("PurchasingManager", "registerObserver: " + observer.getClass().getName());
    }

    public static String initiateGetUserIdRequest() {
        return request("initiateGetUserIdRequest");
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        return request("initiatePurchaseUpdatesRequest: offset " + offset);
    }

    public static String initiatePurchaseRequest(String sku) {
        return request("initiatePurchaseRequest: sku " + sku);
    }

    private static synchronized String request(String request) {
        String requestId = "request-" + ++lastRequestId;
        Log.i("PurchasingManager", request + ", request id " + requestId);
        return requestId;
    }
}
