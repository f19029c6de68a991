/*
 * Names the perkies table, its six text columns, and the statements that create the table when
 * absent and drop it when present.
 */
package com.brabevel.lunchkaki.db;

public class TblPerkies {
	
	public static final String TABLE_NAME = "perkies";
	public static final String PERKIE_ID = "perkie_id";
	public static final String TYPE = "type";
	public static final String USER_ID = "user_id";
	public static final String PERKIE_TYPE = "perkie_type";
	public static final String SEE_PROFILE = "see_profile";
	public static final String CREATED_AT = "created_at";

	/**
	 * No key is declared, so repeated perkie_id rows are all kept, and created_at sorts as text.
	 */
	public static final String TABLE_CREATE = "create table if not exists "
			+ TABLE_NAME + "(" + PERKIE_ID + " text, " + TYPE + " text, "
			+ USER_ID + " text, " 
			+ PERKIE_TYPE + " text, " + SEE_PROFILE + " text, "
			+ CREATED_AT + " text )";

	public static final String TABLE_DROP = "Drop table if exists "
			+ TABLE_NAME;

}
