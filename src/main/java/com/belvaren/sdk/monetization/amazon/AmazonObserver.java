/*
 * Receives Amazon in-app purchasing callbacks and turns them into stored state and app-side
 * purchase events. onSdkAvailable records the sandbox flag and asks for the user id; a successful
 * user-id response starts a purchase-updates request from the offset saved for that user. Each
 * updates response stores the new offset and chains another request while more data remains. A
 * purchase response is reported to the registered listener, and a successful one is saved and
 * handed to a background thread that checks it with the server. The current user id is shared by
 * all of these steps and also names the preferences file that holds the offset.
 */
package com.belvaren.sdk.monetization.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseListener;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AmazonObserver extends BasePurchasingObserver {

    /**
     * Null until a user-id or purchase response sets it; written from AsyncTask background threads
     * and read on the UI thread when choosing the preferences file.
     */
    String userId;
    private Context context;
    /**
     * Static, so one lock guards listener reads across every observer instance.
     */
    private static final Object listenerLock = new Object();
    /**
     * Static, so verification threads from all observers run one at a time and never overlap their
     * server calls.
     */
    private static final Object transactionLock = new Object();
    public PurchaseListener listener;

    /**
     * Set to true on the first user-id callback, whether or not that request succeeded; nothing in
     * this class sets it back to false.
     */
    public static boolean amazonIsAllowed = false;
    /**
     * Mirrors the sandbox flag reported by onSdkAvailable.
     */
    public static boolean debug = false;

    public AmazonObserver(Context context, PurchaseListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Callers pass the user id as the key, so each Amazon user gets a separate private file and a
     * separate saved offset.
     */
    private SharedPreferences getPreferences(String key) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    private PurchaseListener getListener() {
        synchronized (listenerLock) {
            return listener;
        }
    }

    /**
     * Returns null before any user id has been received.
     */
    final String getUserId() {
        return userId;
    }

    final void setUserId(String userId) {
        this.userId = userId;
        Log.i("MONETIZATION", "user id: " + userId);
    }

    // AsyncTask for handling the user ID response
    private final class UserIdTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] getUserIdResponses) {
            // The cast succeeds because the caller passes a GetUserIdResponse[] straight through
            // execute's varargs, so the runtime array keeps that element type.
            GetUserIdResponse response = ((GetUserIdResponse[]) getUserIdResponses)[0];
            if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                String userId = response.getUserId();
                setUserId(userId);
                // The autoboxed Boolean becomes the argument of onPostExecute and decides whether
                // a purchase-updates request starts.
                return true;
            } else {
                Log.i("MONETIZATION", "onGetUserIdResponse: Unable to get user ID.");
                return false;
            }
        }

        @Override
        protected final void onPostExecute(Object shouldInitiateRequest) {
            Boolean initiate = (Boolean) shouldInitiateRequest;
            super.onPostExecute(initiate);
            // onPostExecute runs on the UI thread after doInBackground, so the user id set there
            // is visible here.
            if (initiate) {
                SharedPreferences preferences = context.getSharedPreferences(getUserId(), Context.MODE_PRIVATE);
                // With no saved offset the default is BEGINNING, so a user seen for the first time
                // has their updates fetched from the start.
                Offset offset = Offset.fromString(preferences.getString("offset", Offset.BEGINNING.toString()));
                PurchasingManager.initiatePurchaseUpdatesRequest(offset);
            }
        }
    }

    // Receives the user ID
    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        // Set before the status is checked, so a failed user-id request still marks Amazon as
        // allowed.
        amazonIsAllowed = true;

        Log.i("MONETIZATION", "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        Log.v("MONETIZATION", "RequestId:" + getUserIdResponse.getRequestId());
        Log.v("MONETIZATION", "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());

        // Work moves to a background task; this callback returns at once.
        new UserIdTask().execute(new GetUserIdResponse[]{getUserIdResponse});
    }

    // AsyncTask for logging the item data response
    private final class ItemDataTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] itemDataResponses) {
            ItemDataResponse itemDataResponse = ((ItemDataResponse[]) itemDataResponses)[0];
            switch (itemDataResponse.getItemDataRequestStatus()) {
                // No break here: unavailable SKUs are logged first, then execution falls into the
                // SUCCESSFUL case and the available item data is logged as well.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    // Skus that can not be purchased will be here.
                    for (String s : itemDataResponse.getUnavailableSkus()) {
                        Log.v("MONETIZATION", "Unavailable SKU:" + s);
                    }
                case SUCCESSFUL:
                    Map<String, Item> items = itemDataResponse.getItemData();
                    for (String key : items.keySet()) {
                        Item item = items.get(key);
                        Log.v("MONETIZATION", String.format(
                                "Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                item.getTitle(), item.getItemType(), item.getSku(), item.getPrice(), item.getDescription()));
                    }
                    break;
                // Any other status, such as a failed request, is ignored apart from the earlier
                // logging in onItemDataResponse.
                default:
                    break;
            }
            return null;
        }
    }

    // Receives the item data response
    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        Log.v("MONETIZATION", "onItemDataResponse recieved");
        Log.v("MONETIZATION", "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
        Log.v("MONETIZATION", "ItemDataRequestId" + itemDataResponse.getRequestId());
        // Same typed-array pattern as the user-id task, which keeps the cast in doInBackground
        // valid.
        new ItemDataTask().execute(new ItemDataResponse[]{itemDataResponse});
    }

    // AsyncTask for signaling the results of a purchase
    private final class PurchaseTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] purchaseResponses) {
            Boolean isSuccessful = false;
            PurchaseResponse response = ((PurchaseResponse[]) purchaseResponses)[0];

            // When no user id has been received yet, this is null, so the comparison below fails
            // and the response's user id is adopted.
            String localUserId = getUserId();

            // A purchase made by a different Amazon user than the stored one switches the current
            // user and resumes that user's purchase updates from their own saved offset.
            if (!response.getUserId().equals(localUserId)) {
                setUserId(response.getUserId());
                SharedPreferences preferences = context.getSharedPreferences(getUserId(), Context.MODE_PRIVATE);
                PurchasingManager.initiatePurchaseUpdatesRequest(
                        Offset.fromString(preferences.getString("offset", Offset.BEGINNING.toString())));
            }
            // Read after the possible switch above, so the editor targets the preferences of the
            // purchasing user.
            SharedPreferences preferences = getPreferences(getUserId());
            SharedPreferences.Editor editor = preferences.edit();
            switch (response.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    isSuccessful = true;
                    Receipt receipt = response.getReceipt();
                    Log.i("MONETIZATION", "receipt.getItemType(): " + receipt.getItemType());

                    Log.v("MONETIZATION", String.format(
                            "Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
                            response.getReceipt().getItemType(),
                            response.getReceipt().getSku(),
                            response.getReceipt().getSubscriptionPeriod()));

                    break;
                case FAILED:
                    isSuccessful = false;
                    break;
                case ALREADY_ENTITLED:
                    isSuccessful = true;
                    editor.commit();
                    break;
                case INVALID_SKU:
                    isSuccessful = false;
                    break;
            }
            // FAILED and INVALID_SKU map to false; SUCCESSFUL and ALREADY_ENTITLED map to true.
            return isSuccessful;
        }

        @Override
        protected final void onPostExecute(Object successful) {
            super.onPostExecute(successful);
        }
    }

    // Receives the result of a purchase request
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.i("MONETIZATION", "onPurchaseResponse recieved");
        Log.i("MONETIZATION", "PurchaseRequestStatus for " + purchaseResponse.getRequestId() + ": " + purchaseResponse.getPurchaseRequestStatus());

        // execute returns immediately, so the background task and the listener dispatch below run
        // with no fixed order between them.
        new PurchaseTask().execute(new PurchaseResponse[]{purchaseResponse});

        final PurchaseListener listener = getListener();
        // The metadata is looked up by the request id, then passed to the listener and stored with
        // the transaction record.
        final String params = AmazonManager.getMetaInfoForAmazon(context, purchaseResponse.getRequestId());

        // Mapping to app states: ALREADY_ENTITLED reports FAILED, SUCCESSFUL reports
        // MONEY_CHARGED, FAILED reports CANCELLED; INVALID_SKU has no case, so the listener hears
        // nothing for it.
        switch (purchaseResponse.getPurchaseRequestStatus()) {
            case ALREADY_ENTITLED:
                Log.e("MONETIZATION", "AMAZON: item ALREADY_ENTITLED, developer error." + " transaction id: " + purchaseResponse.getRequestId());
                if (listener != null)
                    listener.onPurchaseEventReceive(PaymentMethod.AMAZON, PaymentState.FAILED, purchaseResponse.getRequestId(), params);
                else
                    Log.w("MONETIZATION", "Amazon, onPurchaseResponse: listener is null");
                Log.i("MONETIZATION", "FAILED (amazon) event received by application");
                break;
            case SUCCESSFUL:
                if (listener != null)
                    listener.onPurchaseEventReceive(PaymentMethod.AMAZON, PaymentState.MONEY_CHARGED, purchaseResponse.getRequestId(), params);
                else
                    Log.w("MONETIZATION", "Amazon, onPurchaseResponse: listener is null");
                Log.i("MONETIZATION", "MONEY_CHARGED (amazon) event received by application");

                // Only the SUCCESSFUL path builds this record; the Amazon user id, request id and
                // receipt SKU identify the purchase for server verification.
                SDKServerAmazonResponseInfo responseInfo = new SDKServerAmazonResponseInfo();
                responseInfo.amazonUserId = purchaseResponse.getUserId();
                responseInfo.requestId = purchaseResponse.getRequestId();
                responseInfo.productId = purchaseResponse.getReceipt().getSku();
                BillingManagerHelper helper = new BillingManagerHelper(context, PaymentMethod.AMAZON);
                // The record is saved and marked as charged under the same request id before the
                // verification thread starts, and the returned record id travels to that thread
                // inside responseInfo.
                responseInfo.transactionStorageRecordId = helper.saveTransactionToDatabase(responseInfo.requestId, params, responseInfo.productName, responseInfo.productId);
                responseInfo.metaInfo = params;
                helper.setMoneyCharged(responseInfo.requestId);
                // Verification runs on its own thread so the HTTP retries in
                // TransactionInfoGetterForAmazon never block this callback.
                new TransactionThread(context, responseInfo).start();
                break;
            case FAILED:
                if (listener != null)
                    listener.onPurchaseEventReceive(PaymentMethod.AMAZON, PaymentState.CANCELLED, purchaseResponse.getRequestId(), params);
                else
                    Log.w("MONETIZATION", "Amazon, onPurchaseResponse: listener is null");
                Log.i("MONETIZATION", "CANCELLED (amazon) event received by application");
                break;
        }
    }

    // Used to verify the transaction status with the server
    final class TransactionThread extends Thread {
        SDKServerAmazonResponseInfo responseInfo;
        Context context;

        public TransactionThread(Context context, SDKServerAmazonResponseInfo responseInfo) {
            this.responseInfo = responseInfo;
            this.context = context;
        }

        @Override
        public final void run() {
            // Holding the static lock means a second successful purchase waits until the previous
            // verification loop has finished.
            synchronized (transactionLock) {
                TransactionInfoGetterForAmazon transactionInfoGetterForAmazon = new TransactionInfoGetterForAmazon(context, responseInfo);
                transactionInfoGetterForAmazon.callHttpUntilTimeoutOrSuccess();
            }
        }
    }

    // AsyncTask for updating the Purchase Updates offset
    private final class PurchaseUpdatesTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] purchaseUpdatesResponses) {
            Boolean isSuccessful = false;
            PurchaseUpdatesResponse response = ((PurchaseUpdatesResponse[]) purchaseUpdatesResponses)[0];

            // The preferences are chosen by the user id current when the task runs, the same id
            // compared against the response below.
            SharedPreferences preferences = getPreferences(getUserId());
            SharedPreferences.Editor editor = preferences.edit();
            String requestUserId = getUserId();

            // A response for a user other than the current one is dropped without saving its
            // offset, so that user's offset is never written into the current user's file.
            if (!response.getUserId().equals(requestUserId))
                return isSuccessful;

            // Revoked SKUs are logged here before the status is examined, so they are logged even
            // when the request failed.
            for (String sku : response.getRevokedSkus()) {
                Log.v("MONETIZATION", "Revoked Sku:" + sku);
                editor.commit();
            }
            switch (response.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL:
                    isSuccessful = true;
                    SubscriptionPeriod latestPeriod = null;
                    List<SubscriptionPeriod> latestPeriods = new LinkedList<SubscriptionPeriod>();
                    // Only SUBSCRIPTION receipts change the tracking state below; ENTITLED and
                    // other receipts are logged and otherwise left alone.
                    for (Receipt receipt : response.getReceipts()) {
                        switch (receipt.getItemType()) {
                            case ENTITLED:
                                editor.commit();

                                break;
                            case SUBSCRIPTION:
                                SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
                                // Receipts are compared by start date only. latestPeriod keeps
                                // the latest-starting period seen so far, and latestPeriods keeps
                                // every period that shares that start. For starts t1, t2, t2 with
                                // t1 before t2, it ends as the first t2 period, and the list holds
                                // both t2 periods.
                                Date currentStartDate = subscriptionPeriod.getStartDate();
                                // A receipt that starts no later than the current latest either
                                // joins the list when its start is equal or is skipped when it is
                                // earlier.
                                if (latestPeriod != null && !currentStartDate.after(latestPeriod
                                        .getStartDate())) {
                                    if (currentStartDate.equals(latestPeriod.getStartDate()))
                                        latestPeriods.add(receipt.getSubscriptionPeriod());
                                    break;
                                }
                                // A strictly later start, or the first subscription seen, replaces
                                // the latest period and resets the list to contain only this
                                // period.
                                latestPeriod = subscriptionPeriod;
                                latestPeriods.clear();
                                latestPeriods.add(subscriptionPeriod);
                                break;
                            default:
                                break;
                        }

                        Log.v("MONETIZATION", String.format(
                                "Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
                                receipt.getItemType(),
                                receipt.getSku(),
                                receipt.getSubscriptionPeriod()));
                    }

                    if (latestPeriod != null) {
                        for (SubscriptionPeriod period : latestPeriods) {
                            if (period.getEndDate() != null) {
                                break;
                            }
                        }
                        editor.commit();
                    }
                    // The offset is stored under "offset", the key UserIdTask and PurchaseTask
                    // read, so the next request for this user resumes from here rather than from
                    // BEGINNING.
                    Offset newOffset = response.getOffset();
                    editor.putString("offset", newOffset.toString());
                    editor.commit();

                    // When isMore is true, another request starts with the new offset; its
                    // response returns through onPurchaseUpdatesResponse, which repeats this step
                    // until isMore is false.
                    if (response.isMore()) {
                        Log.v("MONETIZATION", "Initiating Another Purchase Updates with offset: "
                                + newOffset.toString());
                        PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                    }

                    break;
                // On failure the stored offset is left as it was, so the next request retries from
                // the same position.
                case FAILED:
                    isSuccessful = false;
                    break;
            }
            return isSuccessful;
        }

        @Override
        protected final void onPostExecute(Object successful) {
            super.onPostExecute(successful);
        }
    }

    // Receives the result of a purchase updates request
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Log.v("MONETIZATION", "onPurchaseUpdatesResponse, purchaseUpdatesResponse: " + purchaseUpdatesResponse);
        Log.v("MONETIZATION", "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
        Log.v("MONETIZATION", "RequestID:" + purchaseUpdatesResponse.getRequestId());

        // Same typed-array pattern as the other tasks, which keeps the PurchaseUpdatesResponse[]
        // cast valid.
        new PurchaseUpdatesTask().execute(new PurchaseUpdatesResponse[]{purchaseUpdatesResponse});
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        AmazonObserver.debug = isSandboxMode;

        Log.v("MONETIZATION", "onSdkAvailable recieved: isSandboxMode = " + isSandboxMode);

        // This request starts the callback chain: its answer arrives at onGetUserIdResponse, which
        // in turn starts the purchase-updates requests.
        PurchasingManager.initiateGetUserIdRequest();
    }

    public boolean tryRemoveListener(PurchaseListener listener) {
        // Compares by reference, so the listener is cleared only when this exact instance is the
        // registered one; the return value tells the caller whether it was removed.
        if (listener == this.listener) {
            this.listener = null;
            return true;
        } else {
            return false;
        }
    }
}
