/*
 * Keeps no state in memory. start hands the game's listener to a new AmazonObserver and registers
 * that observer. purchase keeps the game's meta info in private SharedPreferences under the
 * request id, and getMetaInfoForAmazon, visible only in this package, reads it back by that id.
 */
package com.belvaren.sdk.monetization.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.belvaren.sdk.monetization.PurchaseListener;

/**
 * The game's entry to Amazon purchasing: registers the observer, starts purchases and keeps the
 * meta info that the game gives with each one, under the purchase's request id.
 */
public class AmazonManager {

    private static final String META_INFO_PREFERENCES = "amazon_meta_info";

    /** The game keeps the returned observer, for tryRemoveListener. */
    public static AmazonObserver start(Context context, PurchaseListener listener) {
        AmazonObserver observer = new AmazonObserver(context, listener);
        PurchasingManager.registerObserver(observer);
        return observer;
    }

    /** Returns the purchase's request id. */
    public static String purchase(Context context, String sku, String metaInfo) {
        // The request id exists only once initiatePurchaseRequest returns, so the meta info is
        // stored after it. commit writes synchronously, so the entry is in place when this method
        // returns.
        String requestId = PurchasingManager.initiatePurchaseRequest(sku);
        context.getSharedPreferences(META_INFO_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(requestId, metaInfo).commit();
        return requestId;
    }

    /**
     * Gives null for a request id that purchase never stored.
     */
    static String getMetaInfoForAmazon(Context context, String requestId) {
        return context.getSharedPreferences(META_INFO_PREFERENCES, Context.MODE_PRIVATE).getString(requestId, null);
    }
}
