/*
 * Gathers the SQL names for the chats table: the table name, one constant per column, and the
 * create and drop statements built from them. Referring to columns through these constants keeps a
 * rename in one place.
 */
package com.brabevel.lunchkaki.db;

public class TblChats {

	public static final String TABLE_NAME = "chats";

	/**
	 * Changing a name here changes the statements below, but it renames the column only in newly
	 * created databases, because "if not exists" leaves an existing table as it is.
	 */
	public static final String CHAT_ID = "chat_id";
	public static final String USER_ID = "user_id";
	public static final String CONVERSATION = "conversation";
    public static final String LABEL = "label";
	public static final String UNREAD_MESSAGE = "unread_message";
	public static final String UPDATED_AT = "updated_at";
	public static final String IS_GROUP = "is_group";
	public static final String GROUP_ID = "group_id";
	public static final String GROUP_TITLE = "group_title";
	public static final String GROUP_ACTIVITY = "group_activity";
	public static final String GROUP_EXPIRED_DATE = "group_expired_date";
	public static final String GROUP_OWNER = "group_owner";
	/**
	 * GROUP_IDS, GROUP_NAMES and GROUP_AVATARS are each one text column, so several members of a
	 * group must be packed into a single string by whatever writes them.
	 */
	public static final String GROUP_IDS = "group_ids";
	public static final String GROUP_NAMES = "group_names";
	public static final String GROUP_AVATARS = "group_avatars";
	public static final String GROUP_DESCRIPTION = "group_description";
	public static final String GROUP_PICTURE_1 = "group_picture_1";
	public static final String GROUP_PICTURE_2 = "group_picture_2";
	public static final String GROUP_PICTURE_3 = "group_picture_3";
	public static final String GROUP_PICTURE_4 = "group_picture_4";

	/**
	 * Every column is text, including UNREAD_MESSAGE, IS_GROUP and UPDATED_AT, so SQL comparisons
	 * on them compare strings. No key or uniqueness is declared, so inserting the same chat_id
	 * twice keeps both rows.
	 */
	public static final String TABLE_CREATE = "create table if not exists "
			+ TABLE_NAME + "(" + CHAT_ID + " text, " + USER_ID + " text, "
			+ CONVERSATION + " text, "
            + LABEL + " text, "
			+ UNREAD_MESSAGE + " text, "
            + UPDATED_AT + " text, "
            + IS_GROUP + " text, "
            + GROUP_ID + " text, "
            + GROUP_TITLE + " text, "
            + GROUP_ACTIVITY + " text, "
            + GROUP_EXPIRED_DATE + " text, "
            + GROUP_OWNER + " text, "
            + GROUP_IDS + " text, "
            + GROUP_NAMES + " text, "
            + GROUP_AVATARS + " text, "
            + GROUP_DESCRIPTION + " text, "
            + GROUP_PICTURE_1+ " text, "
            + GROUP_PICTURE_2+ " text, "
            + GROUP_PICTURE_3+ " text, "
            + GROUP_PICTURE_4+ " text"
            + " )";

	/**
	 * Running this before TABLE_CREATE rebuilds the table empty; "if exists" lets it run on a
	 * database that never had the table.
	 */
	public static final String TABLE_DROP = "Drop table if exists "
			+ TABLE_NAME;
}
