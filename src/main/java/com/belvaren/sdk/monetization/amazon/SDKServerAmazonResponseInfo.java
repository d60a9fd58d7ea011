/*
 * TransactionInfoGetterForAmazon copies each field into a JSON key of the same name.
 */
package com.belvaren.sdk.monetization.amazon;

/** A charged Amazon purchase, as it is sent to the SDK server for verification. */
public class SDKServerAmazonResponseInfo {
    public String amazonUserId;
    public String requestId;
    public String productId;
    public String productName;
    public long transactionStorageRecordId;
    public String metaInfo;
}
