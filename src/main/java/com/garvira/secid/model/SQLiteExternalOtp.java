/*
 * Stores externally added OTP entries in the SQLite table external_otp, reached through the SQLite
 * helper passed to the constructor. Each method gets its own database handle and closes it before
 * returning, so the calls need no set order. The uri is kept Base64-encoded and decoded on read.
 * params holds a local timestamp, set by insert and refreshed by updateTime, and query_all sorts
 * on it so the most recent entries come first.
 */
package com.garvira.secid.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLiteExternalOtp
{
	public static final String CREATE_TABLE_EXTERNAL_OTP = 
			"create table if not exists external_otp("
			+"id integer primary key,"
			+"uri varchar,"
			+"type varchar,"
			+"label varchar,"
			+"issuser varchar,"
			+"accountname varchar,"
			+"params varchar"
			+")";
	
	public final static String DROP_TABLE_EXTERNAL_OTP = "drop table if exists external_otp";

	private static final String LOG = "SQLiteExternalOtp";

	private static final String TABLE = "external_otp";

	private SQLite sqLite = null;

	public SQLiteExternalOtp(SQLite sqLite)
	{
		this.sqLite = sqLite;
	}
	
	public void delete_all()
	{
		SQLiteDatabase db = sqLite.getWritableDatabase();
		String sql = "delete from external_otp;";
		Log.d(LOG,"execsql => "+sql);
		db.execSQL(sql);
		if(db != null)
			db.close();
	}
	
	public List<ExternalOtp> query_all(){
		
		SQLiteDatabase db = sqLite.getReadableDatabase();
        List<ExternalOtp> list = new ArrayList<ExternalOtp>();
		
		// Descending params puts the newest timestamp first: getTime's zero-padded, year-first
		// format makes text order match time order, so a row stamped 10:05 sorts before one
		// stamped 09:59 on the same day.
		String sql = "select * from external_otp order by params desc";
		Log.d(LOG,"query_all execsql => "+sql);
		
		try
		{
			Cursor cursor = db.rawQuery(sql,null);
			// The getCount check covers the empty table, where nothing is added and an empty list
			// comes back; an exception while reading returns null instead.
			while(cursor != null && cursor.getCount() > 0 && cursor.moveToNext())
			{
				// the uri column is stored Base64-encoded
				String uri = new String(Base64.decode(cursor.getString(cursor.getColumnIndex("uri")), Base64.NO_WRAP));
				ExternalOtp item = new ExternalOtp();
				
				item.id = cursor.getInt(cursor.getColumnIndex("id"));
				item.uri = uri;
				item.type = cursor.getString(cursor.getColumnIndex("type"));
				item.label = cursor.getString(cursor.getColumnIndex("label"));
				item.issuser = cursor.getString(cursor.getColumnIndex("issuser"));
				item.accountname = cursor.getString(cursor.getColumnIndex("accountname"));
				item.params = cursor.getString(cursor.getColumnIndex("params"));
				
				list.add(item);
			}
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();
			return list;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
  /**
   * Counts rows by stepping through the whole result set; returns 0 for an empty table and also
   * when the query throws.
   */
  public int query_size(){
		
		SQLiteDatabase db = sqLite.getReadableDatabase();
		String sql = "select * from external_otp order by id desc";
		Log.d(LOG,"query_all execsql => "+sql);
		int r = 0;
		
		try
		{
			Cursor cursor = db.rawQuery(sql,null);
			while(cursor != null && cursor.getCount() > 0 && cursor.moveToNext())
			{
				r++;
			}
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();
			return r;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return r;
	}
	
	public long insert(ExternalOtp item)
	{
		 // NO_WRAP keeps the encoded uri on one line; getBytes uses the platform default charset,
		 // as does the new String call in query_all.
		 String uri = Base64.encodeToString(item.uri.getBytes(), Base64.NO_WRAP);
		
		Log.d(LOG,"insert otp item: time_left "+item.time_left);
		
		SQLiteDatabase db = sqLite.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("uri", uri);
		values.put("label", item.label);
		values.put("issuser", item.issuser);
		values.put("accountname", item.accountname);
		// The timestamp goes into params so the new row sorts first in query_all.
		values.put("params", getTime());
		// Returns the new row id, or -1 when the insert fails.
		long r = db.insert(TABLE, null, values);
		if(db != null)
			db.close();
		return r;
	}
	
	public int delete_by_id(int id)
	{
		 // Ids below 1 are rejected with -1; otherwise 0 is returned whether or not a row matched.
		 if(id < 1)
		 {
			 Log.e(LOG,"delete_by_id id is "+id);
			 return -1;
		 }
		 
		 SQLiteDatabase db = sqLite.getWritableDatabase();
		 String sql = "delete from external_otp where id='"+id+"';";
         Log.d(LOG, "execsql => "+sql);
         db.execSQL(sql);
         if(db != null)
        	 db.close();
        	 return 0;
	}
	
	public long update(ExternalOtp item)
	{
		Log.d(LOG,"update otp id "+item.id);
		
		SQLiteDatabase db = sqLite.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("issuser", item.issuser);
		values.put("accountname", item.accountname);
		
		String args[] = { String.valueOf(item.id)};
		// Only issuser and accountname change; returns the number of rows updated, 0 when no row
		// has that id.
		long r = db.update(TABLE, values, "id=?", args);
		if(db != null)
			 db.close();
		return r;
	}
	
	public long updateTime(ExternalOtp item)
	{
		Log.d(LOG,"updatetime id "+item.id);
		
		SQLiteDatabase db = sqLite.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Restamping params moves this row to the top of query_all's ordering without touching its
		// other columns.
		values.put("params", getTime());
		
		String args[] = { String.valueOf(item.id)};
		long r = db.update(TABLE, values, "id=?", args);
		if(db != null)
			 db.close();
		return r;
	}
	
	
	/**
	 * Local time as yyyy-MM-dd HH:mm:ss on a 24-hour clock; fixed width and zero padding keep
	 * string comparison in time order.
	 */
	private String getTime() {
    	SimpleDateFormat f= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return f.format(new Date());
	}
	
}
