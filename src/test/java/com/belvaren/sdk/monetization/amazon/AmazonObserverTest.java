/*
 * Tests AmazonObserver and AmazonManager together under Robolectric. Each test feeds responses
 * straight into the observer and runs the paused tasks and the main looper. It then checks
 * listener events, PurchasingManager log lines, SharedPreferences, the transactions table or
 * bodies received by SdkServerStandIn. AmazonObserver's static flags and sdkServerUrl are not
 * reset here, so tests that rely on them set them first.
 */
package com.belvaren.sdk.monetization.amazon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.GetUserIdResponse.GetUserIdRequestStatus;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.server.SdkServerStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AmazonObserverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Each listener call becomes one "method state transactionId params" line, so assertions
     * compare whole events as text.
     */
    private final List<String> events = new ArrayList<>();
    private final PurchaseListener listener =
            (method, state, transactionId, params) -> events.add(method + " " + state + " " + transactionId + " " + params);
    private AmazonObserver observer;

    @Before
    public void setUp() {
        // Installed before start, so tasks the observer starts wait in tasks until runTasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        observer = AmazonManager.start(context, listener);
    }

    /**
     * Runs the queued tasks, then the main looper's pending messages, so results posted back to
     * the main thread are in place before any assertion.
     */
    private void runTasks() {
        tasks.runAll();
        shadowOf(getMainLooper()).idle();
    }

    /** What the PurchasingManager stand-in was asked, in order. */
    private List<String> requests() {
        List<String> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PurchasingManager")) {
            // Cuts the ", request id …" suffix, since ids count up over every earlier request.
            // What remains is, for example, "initiatePurchaseUpdatesRequest: offset page-7".
            requests.add(item.msg.replaceAll(", request id .*", ""));
        }
        return requests;
    }

    private String lastRequest() {
        List<String> requests = requests();
        return requests.get(requests.size() - 1);
    }

    /**
     * Writes where the tests expect the observer to find a user's offset: the preferences file
     * named after the user id, under the key offset.
     */
    private void storeOffset(String userId, String offset) {
        context.getSharedPreferences(userId, Context.MODE_PRIVATE).edit().putString("offset", offset).commit();
    }

    /**
     * Binding port 0 makes the OS choose a free port. The socket is closed again so that
     * SdkServerStandIn or a target URL can use that number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Buys coins with meta info level=3, answers at once for user-1 with the given status and a
     * coins receipt, and runs the tasks that follow. It returns the request id so that assertions
     * can name the event.
     */
    private String purchase(PurchaseRequestStatus status) {
        String requestId = AmazonManager.purchase(context, "coins", "level=3");
        observer.onPurchaseResponse(new PurchaseResponse(requestId, "user-1", status,
                new Receipt("coins", Item.ItemType.ENTITLED, null)));
        runTasks();
        return requestId;
    }

    @Test
    public void startRegistersTheObserverWithTheGamesListener() {
        // Expects the registration from setUp to be the first PurchasingManager log line of the
        // test.
        assertEquals("registerObserver: " + AmazonObserver.class.getName(), requests().get(0));
        assertSame(listener, observer.listener);
    }

    @Test
    public void sdkAvailableMirrorsTheSandboxFlagAndAsksForTheUserId() {
        // Both values are checked because a single call could pass if debug already held that
        // value from another test.
        observer.onSdkAvailable(true);
        assertTrue(AmazonObserver.debug);
        assertEquals("initiateGetUserIdRequest", lastRequest());
        observer.onSdkAvailable(false);
        assertFalse(AmazonObserver.debug);
    }

    @Test
    public void userIdAnswerKeepsTheUserAndSyncsFromItsStoredOffset() {
        // Cleared first, so the assertion shows that this answer set the flag rather than an
        // earlier test.
        AmazonObserver.amazonIsAllowed = false;
        observer.onGetUserIdResponse(new GetUserIdResponse("r1", GetUserIdRequestStatus.SUCCESSFUL, "user-1"));
        runTasks();
        assertTrue(AmazonObserver.amazonIsAllowed);
        assertEquals("user-1", observer.getUserId());
        // With no offset stored for user-1, sync is expected to start from Offset.BEGINNING, which
        // is logged as its text.
        assertEquals("initiatePurchaseUpdatesRequest: offset " + Offset.BEGINNING, lastRequest());

        // user-2 has page-7 stored, so the second sync must start there and not at the beginning.
        storeOffset("user-2", "page-7");
        observer.onGetUserIdResponse(new GetUserIdResponse("r2", GetUserIdRequestStatus.SUCCESSFUL, "user-2"));
        runTasks();
        assertEquals("initiatePurchaseUpdatesRequest: offset page-7", lastRequest());
    }

    @Test
    public void failedUserIdAnswerKeepsThePreviousUserAndStartsNoSync() {
        observer.setUserId("user-1");
        AmazonObserver.amazonIsAllowed = false;
        // An unchanged count after the failed answer shows that no purchase-updates request was
        // started.
        int asked = requests().size();
        observer.onGetUserIdResponse(new GetUserIdResponse("r1", GetUserIdRequestStatus.FAILED, null));
        runTasks();
        assertTrue(AmazonObserver.amazonIsAllowed);
        assertEquals("user-1", observer.getUserId());
        assertEquals(asked, requests().size());
    }

    @Test
    public void itemDataLogsUnavailableSkusThenTheItems() {
        // Gives one unavailable SKU and one item, and expects the SKU line to be logged before the
        // item line.
        observer.onItemDataResponse(new ItemDataResponse("r1",
                ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, Collections.singleton("gone"),
                Collections.singletonMap("coins", new Item("coins", Item.ItemType.ENTITLED, "$0.99", "Coins", "100 coins"))));
        runTasks();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MONETIZATION")) {
            if (item.msg.startsWith("Unavailable SKU:") || item.msg.startsWith("Item:")) {
                logged.add(item.msg);
            }
        }
        assertEquals(2, logged.size());
        assertEquals("Unavailable SKU:gone", logged.get(0));
        assertTrue(logged.get(1).contains("SKU: coins"));
    }

    @Test
    public void purchaseAnswersReachTheListenerWithTheGamesMetaInfo() {
        // FAILED is expected to arrive as CANCELLED, ALREADY_ENTITLED as FAILED and INVALID_SKU as
        // no event. Each event carries level=3, stored under its request id.
        String cancelled = purchase(PurchaseRequestStatus.FAILED);
        String entitled = purchase(PurchaseRequestStatus.ALREADY_ENTITLED);
        purchase(PurchaseRequestStatus.INVALID_SKU);
        assertEquals(Arrays.asList("AMAZON CANCELLED " + cancelled + " level=3", "AMAZON FAILED " + entitled + " level=3"),
                events);
        // Unsuccessful purchases save no transaction, so the database file is never created.
        assertFalse(context.getDatabasePath("transactions.db").exists());
    }

    @Test
    public void successfulPurchaseIsChargedSavedAndSentToTheServerOnce() throws Exception {
        // The server runs, and sdkServerUrl is set, before the purchase, so the first post can
        // succeed.
        int port = freePort();
        SdkServerStandIn server = new SdkServerStandIn(port);
        TransactionInfoGetterForAmazon.sdkServerUrl = "http://127.0.0.1:" + port + "/amazon";
        String requestId = purchase(PurchaseRequestStatus.SUCCESSFUL);
        assertEquals(Collections.singletonList("AMAZON MONEY_CHARGED " + requestId + " level=3"), events);

        // Reads the table directly. It expects one row for AMAZON and this request id with
        // payment_state MONEY_CHARGED, which in BillingManagerHelper only setMoneyCharged writes.
        Cursor row = context.openOrCreateDatabase("transactions.db", Context.MODE_PRIVATE, null).rawQuery(
                "SELECT _id, payment_method, transaction_id, meta_info, product_id, payment_state FROM transactions", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(Arrays.asList("AMAZON", requestId, "level=3", "coins", "MONEY_CHARGED"),
                Arrays.asList(row.getString(1), row.getString(2), row.getString(3), row.getString(4), row.getString(5)));

        JSONObject sent = new JSONObject(server.bodies.poll(10, TimeUnit.SECONDS));
        assertEquals("user-1", sent.getString("amazonUserId"));
        assertEquals(requestId, sent.getString("requestId"));
        assertEquals("coins", sent.getString("productId"));
        assertEquals("level=3", sent.getString("metaInfo"));
        // The transactionStorageRecordId sent must equal the row's _id, which links the server's
        // record to the local row.
        assertEquals(row.getLong(0), sent.getLong("transactionStorageRecordId"));
        // No second body within 1.5 seconds, longer than the 1 second retry pause, shows that the
        // first 200 ended the retries.
        assertNull(server.bodies.poll(1500, TimeUnit.MILLISECONDS));
        server.stop();
    }

    @Test
    public void serverThatFirstFailsIsAskedAgainUntilItAnswers() throws Exception {
        int port = freePort();
        TransactionInfoGetterForAmazon.sdkServerUrl = "http://127.0.0.1:" + port + "/amazon";
        String requestId = purchase(PurchaseRequestStatus.SUCCESSFUL);
        // Nothing listens for the first 1.5 seconds, so the early attempts fail to connect. The
        // server then starts on that port, and a later retry within the 30-second timeout must
        // reach it.
        Thread.sleep(1500);
        SdkServerStandIn server = new SdkServerStandIn(port);
        assertEquals(requestId, new JSONObject(server.bodies.poll(10, TimeUnit.SECONDS)).getString("requestId"));
        server.stop();
    }

    @Test
    public void purchaseForAnotherUserSwitchesAndSyncsFromThatUsersOffset() {
        // The answer is for user-1 while user-0 is current. The observer is expected to switch to
        // user-1 and sync from user-1's stored page-3.
        observer.setUserId("user-0");
        storeOffset("user-1", "page-3");
        purchase(PurchaseRequestStatus.FAILED);
        assertEquals("user-1", observer.getUserId());
        assertEquals("initiatePurchaseUpdatesRequest: offset page-3", lastRequest());
    }

    @Test
    public void purchaseUpdatesSaveTheOffsetAndAskForMorePages() {
        observer.setUserId("user-1");
        // One entitlement and one open-ended subscription, plus a revoked SKU, so that both
        // receipt kinds and a revocation are handled.
        HashSet<Receipt> receipts = new HashSet<>(Arrays.asList(new Receipt("coins", Item.ItemType.ENTITLED, null),
                new Receipt("vip", Item.ItemType.SUBSCRIPTION, new SubscriptionPeriod(new Date(0), null))));
        // isMore is true, so page-2 is saved and the next page is requested from it.
        observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("r1", "user-1",
                PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, Collections.singleton("old"), new Offset("page-2"), true));
        runTasks();
        assertEquals("page-2", context.getSharedPreferences("user-1", Context.MODE_PRIVATE).getString("offset", null));
        assertEquals("initiatePurchaseUpdatesRequest: offset page-2", lastRequest());

        observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("r2", "user-1",
                PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, Collections.emptySet(), new Offset("page-3"), false));
        runTasks();
        assertEquals("page-3", context.getSharedPreferences("user-1", Context.MODE_PRIVATE).getString("offset", null));
        // isMore is false, so page-3 is saved but the last request still names page-2, meaning no
        // further page was requested.
        assertEquals("initiatePurchaseUpdatesRequest: offset page-2", lastRequest());
    }

    @Test
    public void purchaseUpdatesForAnotherUserAreDropped() {
        observer.setUserId("user-1");
        int asked = requests().size();
        // A response for user-2 while user-1 is current is expected to change neither user's
        // offset and to start no request.
        observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("r1", "user-2",
                PurchaseUpdatesRequestStatus.SUCCESSFUL, Collections.emptySet(), Collections.emptySet(), new Offset("page-2"), true));
        runTasks();
        assertNull(context.getSharedPreferences("user-1", Context.MODE_PRIVATE).getString("offset", null));
        assertNull(context.getSharedPreferences("user-2", Context.MODE_PRIVATE).getString("offset", null));
        assertEquals(asked, requests().size());
    }

    @Test
    public void tryRemoveListenerRemovesOnlyTheRegisteredOne() {
        // A listener other than the registered one is refused and leaves the registered one in
        // place.
        assertFalse(observer.tryRemoveListener((method, state, transactionId, params) -> { }));
        assertSame(listener, observer.listener);
        assertTrue(observer.tryRemoveListener(listener));
        // After removal the purchase answer reaches no listener, and the observer is expected to
        // log that the listener is null.
        purchase(PurchaseRequestStatus.FAILED);
        assertTrue(events.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("MONETIZATION").stream()
                .anyMatch(item -> item.msg.equals("Amazon, onPurchaseResponse: listener is null")));
    }
}
