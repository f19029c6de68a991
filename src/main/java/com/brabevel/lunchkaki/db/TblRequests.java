/*
 * Names the requests table, its five text columns, and the create and drop statements built from
 * them.
 */
package com.brabevel.lunchkaki.db;

public class TblRequests {
	
	public static final String TABLE_NAME = "requests";
	
	public static final String REQUEST_ID = "request_id";
	public static final String TYPE = "type";
	public static final String USER_ID = "user_id";
	public static final String STATUS = "status";
	public static final String CREATED_AT = "created_at";

	/**
	 * With no key declared, repeated request_id values are all kept, and status compares as text.
	 */
	public static final String TABLE_CREATE = "create table if not exists "
			+ TABLE_NAME + "(" + REQUEST_ID + " text, " + TYPE + " text, "
			+ USER_ID + " text, " 
			+ STATUS + " text, " + CREATED_AT + " text )";

	public static final String TABLE_DROP = "Drop table if exists "
			+ TABLE_NAME;

}
