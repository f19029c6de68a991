/*
 * Names the users table, its fourteen text columns, and the statements that create the table when
 * absent and drop it when present.
 */
package com.brabevel.lunchkaki.db;

public class TblUsers {
	
	public static final String TABLE_NAME = "users";
	
	public static final String USER_ID = "user_id";
	public static final String AVATAR_FILE_NAME = "avatar_file_name";
	public static final String ANIMATION_FILE_NAME = "animation_file_name";
	public static final String DISPLAY_NAME = "display_name";
	public static final String DESCRIPTION = "description";
	public static final String AGE_RANGE = "age_range";
	/**
	 * BURGERS, COFFEES and CAKES are stored as text like every other column, so ordering by them
	 * in SQL sorts by characters and puts "10" before "9" unless they are cast.
	 */
	public static final String BURGERS = "burgers";
	public static final String COFFEES = "coffees";
	public static final String CAKES = "cakes";
	public static final String STATUS_MESSAGE = "status_message";
	public static final String USE_APP_FOR = "use_app_for";
	public static final String INTERESTS = "interests";
	public static final String INDUSTRY = "industry";
	public static final String UPFORS = "upfors";

	/**
	 * Because of "if not exists", adding a column here does not alter a table already on the
	 * device. Running TABLE_DROP first makes the new column appear, at the cost of the stored
	 * rows.
	 */
	public static final String TABLE_CREATE = "create table if not exists "
			+ TABLE_NAME + "(" + USER_ID + " text, " + AVATAR_FILE_NAME
			+ " text, " + ANIMATION_FILE_NAME + " text, " + DISPLAY_NAME 
			+ " text, " + DESCRIPTION + " text, " + AGE_RANGE + " text, " 
			+ BURGERS + " text, " + COFFEES + " text, " + CAKES + " text, " 
			+ STATUS_MESSAGE + " text, " + USE_APP_FOR + " text, " 
			+ INTERESTS + " text, " + INDUSTRY + " text, " + UPFORS + " text )";

	public static final String TABLE_DROP = "Drop table if exists "
			+ TABLE_NAME;

}
