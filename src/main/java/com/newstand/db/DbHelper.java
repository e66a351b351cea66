/*
 * Keeps the signed-in user and the synced purchases in a local SQLite database with two tables.
 * The user table has no key, so getUserDetails reads at most one row. The purchases table is keyed
 * on order id, so savePurchase either inserts or replaces. SyncUserData reads the user and writes
 * purchases through the same helper, and callers may call open first so the file and tables exist
 * before any query.
 */
package com.newstand.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newstand.model.UserDetails;

/**
 * The signed-in user and the purchases synced from the magazine server.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "newstand.db";
    /**
     * Raising this number runs onUpgrade on existing installs, which drops both tables and loses
     * the stored user and purchases.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_USER = "user_details";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_STORE_ID = "store_id";

    public static final String TABLE_PURCHASES = "purchases";
    public static final String COLUMN_ORDER_ID = "order_id";
    public static final String COLUMN_MAGAZINE_ID = "magazine_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_SKU = "sku";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The user table has no primary key, so a second insert adds a second row instead of
        // replacing the first.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (" + COLUMN_USER_ID + " TEXT, " + COLUMN_EMAIL + " TEXT, "
                + COLUMN_STORE_ID + " TEXT)");
        // Order id is the primary key, which lets savePurchase replace a purchase that is synced
        // again.
        db.execSQL("CREATE TABLE " + TABLE_PURCHASES + " (" + COLUMN_ORDER_ID + " TEXT PRIMARY KEY, "
                + COLUMN_USER_ID + " TEXT, " + COLUMN_MAGAZINE_ID + " TEXT, " + COLUMN_TYPE + " TEXT, "
                + COLUMN_SKU + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASES);
        onCreate(db);
    }

    public DbHelper open() {
        // Opening the writable database is what runs onCreate on first use; SQLiteOpenHelper
        // caches the opened database, so the return value is not kept here.
        getWritableDatabase();
        return this;
    }

    /** The stored user, or null when nobody is stored. */
    public UserDetails getUserDetails() {
        // The limit of 1 reads only the first row returned, and no order is given. Columns are
        // read by position, in the order listed.
        try (Cursor cursor = getReadableDatabase().query(TABLE_USER,
                new String[]{COLUMN_USER_ID, COLUMN_EMAIL, COLUMN_STORE_ID}, null, null, null, null, null, "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new UserDetails(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
    }

    /** Stores a purchase; one already stored under the same order id is replaced. */
    public void savePurchase(String orderId, String userId, String magazineId, String type, String sku) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ORDER_ID, orderId);
        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_MAGAZINE_ID, magazineId);
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_SKU, sku);
        getWritableDatabase().insertWithOnConflict(TABLE_PURCHASES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
