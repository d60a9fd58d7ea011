/*
 * Posts one purchase to sdkServerUrl as JSON built from the SDKServerAmazonResponseInfo given to
 * the constructor. It repeats the post one second apart until an HTTP 200 comes back or 30 seconds
 * have passed. callHttpUntilTimeoutOrSuccess blocks its caller for that whole time. Every failure
 * is only logged under MONETIZATION and never reaches the caller.
 */
package com.belvaren.sdk.monetization.amazon;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Sends a charged Amazon purchase to the SDK server, and again after each failure, until the server
 * answers 200 or the timeout runs out.
 */
public class TransactionInfoGetterForAmazon {

    /** The SDK server's address for Amazon purchases. The game sets it. */
    public static String sdkServerUrl = null;

    private static final long RETRY_PAUSE_MILLIS = 1000;
    private static final long TIMEOUT_MILLIS = 30000;

    private final SDKServerAmazonResponseInfo responseInfo;

    public TransactionInfoGetterForAmazon(Context context, SDKServerAmazonResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public void callHttpUntilTimeoutOrSuccess() {
        // The deadline is fixed once, before the first attempt, so slow attempts use up the 30
        // seconds rather than extend them.
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            try {
                // The body is rebuilt on every attempt. org.json's put drops the key when a value
                // is null, so a null metaInfo is sent with no metaInfo key.
                JSONObject body = new JSONObject()
                        .put("amazonUserId", responseInfo.amazonUserId)
                        .put("requestId", responseInfo.requestId)
                        .put("productId", responseInfo.productId)
                        .put("productName", responseInfo.productName)
                        .put("transactionStorageRecordId", responseInfo.transactionStorageRecordId)
                        .put("metaInfo", responseInfo.metaInfo);
                // sdkServerUrl is read on every attempt. If it is null or malformed, new URL
                // throws, and the catch treats that like any other failed attempt.
                HttpURLConnection connection = (HttpURLConnection) new URL(sdkServerUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                int responseCode = connection.getResponseCode();
                // Only 200 ends the loop as a success. Any other status, including other 2xx
                // codes, is logged and retried.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The \A delimiter makes next() return the whole answer as one token. An empty
                    // answer has no token, hence the hasNext check.
                    Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                    Log.i("MONETIZATION", "Amazon transaction " + responseInfo.requestId + " sent, server answered: "
                            + (answer.hasNext() ? answer.next() : ""));
                    return;
                }
                Log.w("MONETIZATION", "Amazon transaction " + responseInfo.requestId + ": server answered " + responseCode);
            } catch (Exception e) {
                Log.w("MONETIZATION", "Amazon transaction " + responseInfo.requestId + ": " + e);
            }
            // If every attempt fails at once, attempts run at 0, 1000, …, 30000 ms. At 30000 the
            // check gives 31000 > 30000, so there are about 31 attempts.
            if (System.currentTimeMillis() + RETRY_PAUSE_MILLIS > deadline) {
                Log.e("MONETIZATION", "Amazon transaction " + responseInfo.requestId + ": server timeout");
                return;
            }
            try {
                Thread.sleep(RETRY_PAUSE_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
