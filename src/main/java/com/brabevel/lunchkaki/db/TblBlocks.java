/*
 * Holds the blocks table name, its three text column names, and create and drop statements built
 * from them; MySQLiteHelper builds its blocks table from the same constants.
 */
package com.brabevel.lunchkaki.db;

public class TblBlocks {
    public static final String TABLE_NAME = "blocks";
    public static final String BLOCK_ID = "block_id";
    public static final String USER_ID = "user_id";
    public static final String CREATED_AT = "created_at";

    public static final String TABLE_CREATE = "create table if not exists "
            + TblBlocks.TABLE_NAME + "("
            + TblBlocks.BLOCK_ID + " text, "
            + TblBlocks.USER_ID + " text, "
            + TblBlocks.CREATED_AT + " text "
            + ")";

    public static final String TABLE_DROP = "Drop table if exists " + TblBlocks.TABLE_NAME;
}
