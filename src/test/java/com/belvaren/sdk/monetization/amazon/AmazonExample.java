/*
 * Drives one AmazonObserver by hand through a session: the SDK becomes available, then the user
 * id, item data, a failed purchase and a last page of purchase updates arrive. It prints the
 * listener's events and the Android log, then the offset saved for player-1. AsyncTask work waits
 * on a paused executor, so each response is followed by runTasks before the next step relies on
 * its effects.
 */
package com.belvaren.sdk.monetization.amazon;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.belvaren.sdk.monetization.PurchaseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;

/**
 * The example, run by `mvn -q test -Dtest=AmazonExample`: it plays the game, whose listener prints
 * each event, and the store, which answers the registered observer with responses built here. The
 * store answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonExample {

    /**
     * Queued tasks wait here until runAll, so the example decides when background work happens.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();

    /**
     * Runs the queued tasks first, then idles the main looper. This way, work they post back to
     * the main thread also finishes before the next step.
     */
    private void runTasks() {
        tasks.runAll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void run() {
        // Sends Log output to stdout, so the MONETIZATION lines print alongside the listener's
        // lines.
        ShadowLog.stream = System.out;
        // This is set before start, so every task the observer starts lands in tasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Context context = RuntimeEnvironment.getApplication();
        PurchaseListener listener = (method, state, transactionId, params) ->
                System.out.println("Game listener: " + method + " " + state + " " + transactionId + " " + params);

        AmazonObserver observer = AmazonManager.start(context, listener);
        observer.onSdkAvailable(true);
        observer.onGetUserIdResponse(new GetUserIdResponse("store-1",
                GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, "player-1"));
        runTasks();
        observer.onItemDataResponse(new ItemDataResponse("store-2",
                ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, Collections.singleton("old_pack"),
                Collections.singletonMap("gold_pack", new Item("gold_pack", Item.ItemType.ENTITLED, "$1.99", "Gold", "500 gold"))));
        runTasks();
        // The returned request id ties the stored meta info level=3 to the FAILED response below.
        // AmazonObserverTest expects that response to reach the listener as CANCELLED, with those
        // params.
        String requestId = AmazonManager.purchase(context, "gold_pack", "level=3");
        observer.onPurchaseResponse(new PurchaseResponse(requestId, "player-1",
                PurchaseResponse.PurchaseRequestStatus.FAILED, null));
        runTasks();
        // isMore is false, so no further page is requested. page-1 is what the next print reads
        // back from player-1's preferences.
        observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("store-3", "player-1",
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Collections.emptySet(),
                Collections.emptySet(), new Offset("page-1"), false));
        runTasks();
        System.out.println("Saved offset: "
                + context.getSharedPreferences("player-1", Context.MODE_PRIVATE).getString("offset", null));
        // AmazonObserverTest expects true here, since this is the listener given to start.
        System.out.println("tryRemoveListener: " + observer.tryRemoveListener(listener));
    }
}
