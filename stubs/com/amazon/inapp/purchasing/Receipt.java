// Stand-in for Amazon's In-App Purchasing API v1, which no registry serves: the receipt of a
// purchase.
package com.amazon.inapp.purchasing;

/**
 * Unlike Amazon's Receipt, this one has no purchase token.
 */
public final class Receipt {

    private final String sku;
    private final Item.ItemType itemType;
    private final SubscriptionPeriod subscriptionPeriod;

    public Receipt(String sku, Item.ItemType itemType, SubscriptionPeriod subscriptionPeriod) {
        this.sku = sku;
        this.itemType = itemType;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    public Item.ItemType getItemType() {
        return itemType;
    }

    public SubscriptionPeriod getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
