/*
 * Keeps a bounded history of push messages in the push_msg table. insert first calls
 * delete_last_one, which removes one row once the count has reached MAX_SIZE, so a table that
 * starts at 50 rows or fewer stays at 50 or fewer after each insert. query_all reads the rows back
 * with the highest id first.
 */
package com.garvira.secid.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SQLitePushHistory
{

	public static final String CREATE_TABLE_PUSH_HISTORY = "create table if not exists push_msg("
			+ "id integer primary key,"
			+ "user varchar not null,"
			+ "server_addr varchar not null," + "server_port varchar not null,"
			+ "message text not null," + "action integer," + "more vatchar"
			+ ")";

	public final static String DROP_TABLE_PUSH_HISTORY = "drop table if exists push_msg";

	/**
	 * Cap checked by delete_last_one: with 50 stored rows, one is removed before the next insert,
	 * which leaves 50 afterwards.
	 */
	private static final int MAX_SIZE = 50;

	private static final String LOG = "SQLiteMessage";

	private static final String TABLE = "push_msg";

	private SQLite sqLite = null;

	public SQLitePushHistory(SQLite sqLite)
	{
		this.sqLite = sqLite;
	}

	public long insert(String user, String server_addr, int server_port,
			String msg, int action)
	{
		delete_last_one();
		SQLiteDatabase db = sqLite.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("user", user);
		values.put("server_addr", server_addr);
		// The port is passed as an int, but the column is varchar and query_all reads it back as a
		// string.
		values.put("server_port", server_port);
		values.put("message", msg);
		values.put("action", action);
		// Returns the new row id, or -1 when a not-null column such as user or message gets null.
		return db.insert(TABLE, null, values);
	}

	public List<PushHistory> query_all(Context ctx)
	{
		List<PushHistory> list = new ArrayList<PushHistory>();
		SQLiteDatabase db = sqLite.getReadableDatabase();
		String sql = "select * from push_msg order by id desc";
		Log.d(LOG, "query_all => " + sql);
		try
		{
			Cursor cursor = db.rawQuery(sql, null);
			// Each row maps to one PushHistory; on an exception the rows read so far are still
			// returned, not null.
			while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext())
			{
				PushHistory item = new PushHistory();

				item.user = cursor
						.getString(cursor.getColumnIndex("user"));
				item.server_addr = cursor.getString(cursor
						.getColumnIndex("server_addr"));
				item.server_port = cursor.getString(cursor
						.getColumnIndex("server_port"));
				item.push_msg = cursor.getString(cursor
						.getColumnIndex("message"));
				item.action = cursor
						.getInt(cursor.getColumnIndex("action"));

				list.add(item);
			}
			if (cursor != null)
				cursor.close();
			return list;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

	public void delete_all()
	{
		SQLiteDatabase db = sqLite.getWritableDatabase();
		String sql = "delete from push_msg;";
		Log.d(LOG, "delete_all => " + sql);
		db.execSQL(sql);
	}

	// drops one entry once the history has reached MAX_SIZE entries
	public void delete_last_one()
	{
		SQLiteDatabase db = sqLite.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from push_msg",null);
		if(cursor != null)
		{
			int r = cursor.getCount();
			Log.d(LOG, "push list size is " + r);
			
			// Each call removes at most one row, the one whose id the limit-1 subquery yields, so
			// a table above the cap shrinks by only one row per insert.
			if(r >= MAX_SIZE)
			{
				String sql = "delete from push_msg where id in (select id from push_msg desc limit 1);";
				Log.d(LOG, "delete_all => " + sql);
				db.execSQL(sql);
			}
			
			cursor.close();
		}
	}
	
}
