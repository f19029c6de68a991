/*
 * Opens the older app_db database at version 1 only to read from it and clear it. Its onCreate and
 * onUpgrade do nothing, so it defines no tables and a newly created file stays empty.
 * deleteOldDatabase drops the users table, and the paged select turns rows into JSON the same way
 * MySQLiteHelper does.
 */
package com.brabevel.lunchkaki.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class OldMySQLiteHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "app_db";
    private SQLiteDatabase db;


    public OldMySQLiteHelper(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * IF EXISTS lets the drop run on a file that never had the users table.
     */
    public void deleteOldDatabase(){
        this.db = this.getWritableDatabase();
        this.db.execSQL("DROP TABLE IF EXISTS " + "users");
    }

    public JSONArray selectParamsWithLimitAndConditionsAndOrder(String table, int offset, int limit, String where) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            // where must begin with a space and WHERE, and the table needs a created_at column;
            // the LIMIT takes the offset first, then the count.
            c = db.rawQuery("SELECT * FROM " + table + where + " ORDER BY created_at DESC Limit " + offset + ", " + limit, null);
            db.setTransactionSuccessful();

        } catch (Throwable t) {

        }
        db.endTransaction();
        return cur2Json(c);
    }

    public JSONArray cur2Json(Cursor cursor) {

        // A null cursor, left when the query threw (for example because the table is missing),
        // yields null rather than an empty array, after the database is closed.
        if (cursor == null){
            this.db.close();
            return null;
        }

        JSONArray resultSet = new JSONArray();

        if (cursor.moveToFirst()) {
            do {
                JSONObject returnObj = new JSONObject();
                int totalColumn = cursor.getColumnCount();

                for (int i = 0; i < totalColumn; i++) {
                    if (cursor.getColumnName(i) != null) {
                        try {
                            returnObj.put(cursor.getColumnName(i), cursor.getString(i));
                        } catch (Exception e) {
                        }
                    }
                }
                resultSet.put(returnObj);

            } while (cursor.moveToNext());
        }
        cursor.close();
        this.db.close();

        return resultSet;
    }

}
