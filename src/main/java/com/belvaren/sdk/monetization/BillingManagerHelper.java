/*
 * Keeps one row per purchase, tagged with the constructor's PaymentMethod.
 * saveTransactionToDatabase inserts the row with payment_state left null, and setMoneyCharged
 * later sets it to MONEY_CHARGED. Each call opens the database, creating the table if it is
 * absent, and closes it before returning, so nothing is held open between calls.
 */
package com.belvaren.sdk.monetization;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps the SDK's purchase transactions in an SQLite database in the app's own storage.
 */
public class BillingManagerHelper {

    private final Context context;
    private final PaymentMethod paymentMethod;

    public BillingManagerHelper(Context context, PaymentMethod paymentMethod) {
        this.context = context;
        this.paymentMethod = paymentMethod;
    }

    /**
     * The CREATE TABLE IF NOT EXISTS runs on every open, so on a fresh install whichever method
     * runs first makes the table.
     */
    private SQLiteDatabase openDatabase() {
        SQLiteDatabase database = context.openOrCreateDatabase("transactions.db", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " payment_method TEXT, transaction_id TEXT, meta_info TEXT, product_name TEXT, product_id TEXT,"
                + " payment_state TEXT)");
        return database;
    }

    /** Returns the new row's id. */
    public long saveTransactionToDatabase(String transactionId, String params, String productName, String productId) {
        ContentValues values = new ContentValues();
        values.put("payment_method", paymentMethod.name());
        values.put("transaction_id", transactionId);
        values.put("meta_info", params);
        values.put("product_name", productName);
        values.put("product_id", productId);
        SQLiteDatabase database = openDatabase();
        try {
            // SQLiteDatabase.insert gives -1 instead of a row id when the row cannot be written.
            return database.insert("transactions", null, values);
        } finally {
            database.close();
        }
    }

    public void setMoneyCharged(String transactionId) {
        ContentValues values = new ContentValues();
        values.put("payment_state", PaymentState.MONEY_CHARGED.name());
        SQLiteDatabase database = openDatabase();
        try {
            // Every row with this method and transaction id is changed, duplicates included. With
            // no match nothing changes, and no error is raised.
            database.update("transactions", values, "payment_method = ? AND transaction_id = ?",
                    new String[]{paymentMethod.name(), transactionId});
        } finally {
            database.close();
        }
    }
}
