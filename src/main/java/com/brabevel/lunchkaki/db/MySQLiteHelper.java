/*
 * Owns the local SQLite database lunchkaki_db at schema version 4, which has five tables whose
 * columns are all text. It offers generic insert, update, delete and select helpers that take
 * table and column names as strings. Every helper opens the writable database, wraps its one
 * statement in a transaction and swallows exceptions. Select helpers run the query, end the
 * transaction and hand the cursor to cur2Json or cur2JsonWithKey. Those methods turn rows into
 * JSON of column names mapped to string values, then close both the cursor and the database held
 * in the shared db field. Because each call overwrites that field, calls on one instance should
 * not overlap.
 */
package com.brabevel.lunchkaki.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MySQLiteHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "lunchkaki_db";

    /**
     * Last database handle opened by any helper method; the cursor converters close it through
     * this field.
     */
    private SQLiteDatabase db;

    /**
     * Table definitions run by onCreate. None declares a key or constraint, so updates and deletes
     * act on every matching row.
     */
    private static final String column_users = "create table if not exists "
            + "users" + "("
            + "user_id" + " text, "
            + "avatar_file_name" + " text, "
            + "animation_file_name" + " text, "
            + "display_name" + " text, "
            + "description" + " text, "
            + "age_range" + " text, "
            + "burgers" + " text, "
            + "coffees" + " text, "
            + "cakes" + " text, "
            + "status_message" + " text, "
            + "use_app_for" + " text, "
            + "interests" + " text, "
            + "industry" + " text, "
            + "upfors" + " text "
            + ")";

    /**
     * A fresh install gets the group_* columns here directly, while older databases receive them
     * through onUpgrade.
     */
    private static final String column_chats = "create table if not exists "
            + "chats" + "("
            + "chat_id" + " text, "
            + "user_id" + " text, "
            + "conversation" + " text, "
            + "label" + " text, "
            + "unread_message" + " text, "
            + "updated_at" + " text, "
            + "is_group" + " text, "
            + "group_id" + " text, "
            + "group_title" + " text, "
            + "group_activity" + " text, "
            + "group_expired_date" + " text, "
            + "group_owner" + " text, "
            + "group_ids" + " text, "
            + "group_names" + " text, "
            + "group_avatars" + " text, "
            + "group_description" + " text, "
            + "group_picture_1" + " text, "
            + "group_picture_2" + " text, "
            + "group_picture_3" + " text, "
            + "group_picture_4" + " text "
            + ")";

    /**
     * Same text as TblBlocks.TABLE_CREATE, built from the same constants.
     */
    private static final String column_blocks = "create table if not exists "
            + TblBlocks.TABLE_NAME + "("
            + TblBlocks.BLOCK_ID + " text, "
            + TblBlocks.USER_ID + " text, "
            + TblBlocks.CREATED_AT + " text "
            + ")";


    private static final String column_perkies = "create table if not exists "
            + "perkies" + "("
            + "perkie_id" + " text, "
            + "type" + " text, "
            + "user_id" + " text, "
            + "perkie_type" + " text, "
            + "see_profile" + " text, "
            + "created_at" + " text "
            + ")";

    private static final String column_requests = "create table if not exists "
            + "requests" + "("
            + "request_id" + " text, "
            + "type" + " text, "
            + "user_id" + " text, "
            + "status" + " text, "
            + "created_at" + " text "
            + ")";

    public MySQLiteHelper(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs for a new database file, and again after the upgrade branch that drops all tables.
        sqLiteDatabase.execSQL(column_users);
        sqLiteDatabase.execSQL(column_chats);
        sqLiteDatabase.execSQL(column_blocks);
        sqLiteDatabase.execSQL(column_perkies);
        sqLiteDatabase.execSQL(column_requests);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Each branch matches one exact old/new pair, or 1→4 and 2→4, which step to 3 and then run
        // 3→4. These keep data; any other pair reaches the drop-and-recreate branch.
        if (oldVersion == 1 && newVersion == 2) {
            sqLiteDatabase.execSQL("ALTER TABLE " + "users" + " ADD COLUMN " + "upfors" + " TEXT DEFAULT ''");
        } else if (oldVersion == 2 && newVersion == 3) {
            sqLiteDatabase.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "group_description" + " TEXT DEFAULT ''");
            sqLiteDatabase.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "group_picture_1" + " TEXT DEFAULT ''");
            sqLiteDatabase.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "group_picture_2" + " TEXT DEFAULT ''");
            sqLiteDatabase.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "group_picture_3" + " TEXT DEFAULT ''");
            sqLiteDatabase.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "group_picture_4" + " TEXT DEFAULT ''");
        } else if (oldVersion == 1 && newVersion == 3) {
            sqLiteDatabase.execSQL("ALTER TABLE " + "users" + " ADD COLUMN " + "upfors" + " TEXT DEFAULT ''");
            sqLiteDatabase.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "group_description" + " TEXT DEFAULT ''");
            sqLiteDatabase.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "group_picture_1" + " TEXT DEFAULT ''");
            sqLiteDatabase.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "group_picture_2" + " TEXT DEFAULT ''");
            sqLiteDatabase.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "group_picture_3" + " TEXT DEFAULT ''");
            sqLiteDatabase.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "group_picture_4" + " TEXT DEFAULT ''");
        } else if (oldVersion == 3 && newVersion == 4) {
            sqLiteDatabase.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "group_activity" + " TEXT DEFAULT ''");
        } else if (oldVersion < 3 && newVersion == 4) {
            onUpgrade(sqLiteDatabase, oldVersion, 3);
            onUpgrade(sqLiteDatabase, 3, 4);
        } else {
            // Drops all five tables and recreates them empty, so stored rows are lost on this
            // path.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "users");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "chats");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TblBlocks.TABLE_NAME);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "perkies");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "requests");
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * Tells whether a table has a column by reading at most one row and asking the cursor for the
     * column's index, which is -1 when the column is absent. It also returns false when the query
     * throws, for example when the table does not exist. Closes the database before returning.
     */
    public boolean checkColumn(String tableName, String columnName) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            String selectQuery = "SELECT * FROM " + tableName + " LIMIT 0,1";
            Cursor c = db.rawQuery(selectQuery, null);
            int index = c.getColumnIndex(columnName);
            c.close();

            db.setTransactionSuccessful();
            if (index == -1) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {

        } finally {
            db.endTransaction();
            db.close();
        }

        return false;
    }

    /**
     * Adds a nullable TEXT column, so existing rows read NULL in it. Errors such as the column
     * already existing are ignored; checkColumn is how a caller learns whether the column is
     * there.
     */
    public void addColumn(String tableName, String columnName) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            String selectQuery = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " TEXT";
            db.execSQL(selectQuery);

            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns false when the insert fails; it then skips setTransactionSuccessful, so endTransaction
     * rolls it back.
     */
    public boolean postParams(String table, ContentValues values) {
        boolean saved = false;
        db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // insertOrThrow, unlike insert, turns a failed insert into an exception, so the catch
            // skips the commit.
            db.insertOrThrow(table, null, values);
            db.setTransactionSuccessful();
            saved = true;
        } catch (Throwable t) {
        }
        db.endTransaction();
        db.close();

        return saved;
    }

    /**
     * Updates every row whose key column equals the value that values holds for that same column,
     * so the key must be present in values and is rewritten with its own value. For values
     * {user_id=42, display_name=Ann} and column user_id, display_name is set on all rows with
     * user_id 42. Returns true in every case; a failed update is only rolled back.
     */
    public boolean updateParams(String table, ContentValues values, String column) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.update(table, values, column + "= ?", new String[]{values.getAsString(column)});
            db.setTransactionSuccessful();
        } catch (Throwable t) {
        }
        db.endTransaction();
        db.close();

        return true;
    }

    /**
     * Deletes the rows whose key column equals the entry values holds for that column; the other
     * entries are ignored. Returns true in every case.
     */
    public boolean deleteParams(String table, ContentValues values, String column) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table, column + "= ?", new String[]{values.getAsString(column)});
            db.setTransactionSuccessful();
        } catch (Throwable t) {
        }
        db.endTransaction();
        db.close();

        return true;
    }

    /**
     * userId and typeId are the values, and user_id and type are the column names they are matched
     * against; both must match for a row to be deleted. Returns true in every case.
     */
    public boolean deleteByUserIdAndType(String table, String userId, String user_id, String typeId, String type) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table, user_id + "= ? and " + type + " = ? ", new String[]{userId, typeId});
            db.setTransactionSuccessful();
        } catch (Throwable t) {
        }
        db.endTransaction();
        db.close();

        return true;
    }

    /**
     * Removes every row whose column named by user_id equals userId.
     */
    public boolean deleteByUserId(String table, String userId, String user_id) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table, user_id + "= ?", new String[]{userId});
            db.setTransactionSuccessful();
        } catch (Throwable t) {
        }
        db.endTransaction();
        db.close();

        return true;
    }

    /**
     * Empties the table but keeps its schema.
     */
    public boolean deleteAllParams(String table) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("delete from " + table);
            db.setTransactionSuccessful();
        } catch (Throwable t) {
        }
        db.endTransaction();
        db.close();


        return true;
    }


    /**
     * Returns the rows whose column equals id, which is bound as a parameter. The read helpers
     * start a transaction although they only read. The converter walks the cursor after
     * endTransaction and then closes the database.
     */
    public JSONArray selectByKey(String table, String column, String id) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + table + " WHERE " + column + "=?", new String[]{id});
            db.setTransactionSuccessful();

        } catch (Throwable t) {

        }
        db.endTransaction();
        return cur2Json(c);
    }

    /**
     * Returns the newest row of the given type. Rows are sorted by created_at descending, which
     * for text compares character by character, and cut to one row, so the array holds zero or one
     * object.
     */
    public JSONArray selectByKeyOrderCreate(String table, String id) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + table + " WHERE type=? ORDER BY created_at DESC LIMIT 1 OFFSET 0", new String[]{id});
            db.setTransactionSuccessful();

        } catch (Throwable t) {

        }
        db.endTransaction();
        return cur2Json(c);
    }

    /**
     * Both conditions must hold; the values are bound, while the column names are joined into the
     * SQL as given.
     */
    public JSONArray selectBy2Key(String table, String col1, String id1, String col2, String id2) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + table + " WHERE " + col1 + "=? AND " + col2 + "=?", new String[]{id1, id2});
            db.setTransactionSuccessful();

        } catch (Throwable t) {

        }
        db.endTransaction();
        return cur2Json(c);
    }

    /**
     * All three conditions must hold, with the values bound and the column names joined into the
     * SQL as given.
     */
    public JSONArray selectBy3Key(String table, String col1, String id1, String col2, String id2, String col3, String id3) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + table + " WHERE " + col1 + "=? AND " + col2 + "=? AND " + col3 + "=?", new String[]{id1, id2, id3});
            db.setTransactionSuccessful();

        } catch (Throwable t) {

        }
        db.endTransaction();
        return cur2Json(c);
    }

    /**
     * Returns the whole table in storage order.
     */
    public JSONArray selectAll(String table) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + table, null);
            db.setTransactionSuccessful();

        } catch (Throwable t) {

        }
        db.endTransaction();

        return cur2Json(c);
    }

    /**
     * SQLite reads LIMIT a, b as offset a and count b, so offset 20 with limit 10 gives the 21st
     * to 30th newest rows by created_at.
     */
    public JSONArray selectParamsWithLimitAndOrder(String table, int offset, int limit) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + table + " ORDER BY created_at DESC Limit " + offset + ", " + limit, null);
            db.setTransactionSuccessful();

        } catch (Throwable t) {

        }
        db.endTransaction();
        return cur2Json(c);
    }

    /**
     * Same paging, newest updated_at first, for tables that have an updated_at column, such as
     * chats.
     */
    public JSONArray selectParamsWithLimitAndOrderByUpdated(String table, int offset, int limit) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + table + " ORDER BY updated_at DESC Limit " + offset + ", " + limit, null);
            db.setTransactionSuccessful();

        } catch (Throwable t) {

        }
        db.endTransaction();
        return cur2Json(c);
    }


    /**
     * where is appended right after the table name, so it must start with a space and its own
     * WHERE, as in " WHERE user_id='7'"; an empty string applies no filter.
     */
    public JSONArray selectParamsWithLimitAndConditionsAndOrder(String table, int offset, int limit, String where) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + table + where + " ORDER BY created_at DESC Limit " + offset + ", " + limit, null);
            db.setTransactionSuccessful();

        } catch (Throwable t) {

        }
        db.endTransaction();
        return cur2Json(c);
    }

    /**
     * Same filter and paging as the previous method, sorted by updated_at instead of created_at.
     */
    public JSONArray selectParamsWithLimitAndConditionsAndOrderForChatOnly(String table, int offset, int limit, String where) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + table + where + " ORDER BY updated_at DESC Limit " + offset + ", " + limit, null);
            db.setTransactionSuccessful();

        } catch (Throwable t) {

        }
        db.endTransaction();
        return cur2Json(c);
    }

    /**
     * Same filter and paging with no ORDER BY, so rows come back in storage order.
     */
    public JSONArray selectParamsWithLimitAndConditions(String table, int offset, int limit, String where) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + table + where + " Limit " + offset + ", " + limit, null);
            db.setTransactionSuccessful();

        } catch (Throwable t) {

        }
        db.endTransaction();
        return cur2Json(c);
    }


    /**
     * Builds one JSONObject per row, mapping each column name to its value read as a string. A
     * NULL column is passed to put as null, which removes the key, so an absent key means NULL.
     * Ends by closing the cursor and the database in the db field.
     */
    public JSONArray cur2Json(Cursor cursor) {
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

    /**
     * Uses the same row conversion, but stores each row in one object under its user_id value, so
     * when two rows share a user_id the later row replaces the earlier one. Returns null if
     * anything throws, including a missing user_id column.
     */
    public JSONObject cur2JsonWithKey(Cursor cursor) {
        try {
            JSONObject jsonObject = new JSONObject();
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

                    // Rows are keyed by their user id
                    jsonObject.put(cursor.getString(cursor.getColumnIndex("user_id")), returnObj);
                } while (cursor.moveToNext());
            }
            cursor.close();
            this.db.close();

            return jsonObject;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds the rows whose column is in a comma-separated list. Each item is trimmed, skipped if
     * empty, stripped of one pair of matching single or double quotes, and bound as its own
     * parameter. For example, 'a', "b" , , c gives IN (?,?,?) with a, b and c.
     */
    public JSONObject selectUsersByIds(String table, String column, String ids) {
        db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;

        try {
            List<String> args = new ArrayList<String>();
            StringBuilder placeholders = new StringBuilder();
            for (String part : ids.split(",")) {
                String value = part.trim();
                if (value.isEmpty()) {
                    continue;
                }
                // A lone quote character has length 1 and is kept as it is.
                if (value.length() >= 2
                        && ((value.startsWith("'") && value.endsWith("'"))
                        || (value.startsWith("\"") && value.endsWith("\"")))) {
                    value = value.substring(1, value.length() - 1);
                }
                if (placeholders.length() > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
                args.add(value);
            }
            c = db.rawQuery("SELECT * FROM " + table + " WHERE " + column + " IN (" + placeholders + ")", args.toArray(new String[0]));
            db.setTransactionSuccessful();

        } catch (Throwable t) {

        }
        db.endTransaction();
        return cur2JsonWithKey(c);
    }
}
