/*
 * Stores login accounts in the user table, where the uid column holds Tools.uidHash of an
 * SPSecIDUID and serves as the lookup key. insert calls query_user_by_uid to skip accounts already
 * stored, and update and update_attribute find rows by the same hash. All four query methods map a
 * row back onto an SPSecIDUID the same way, reading the later-added columns through getStringExist
 * so older tables still load. query_all refills the app-wide user list held by Tools' global
 * instance instead of building a new list.
 */
package com.garvira.secid.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pribevel.common.base.log;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.secid.SPSecIDUID;

import java.util.List;

public class SQLiteUser
{
	public static final String CREATE_TABLE_USER = "create table if not exists user("
			+ "id integer primary key,"
			+ "uid integer,"
			+ "groupId varchar,"
			+ "username varchar not null,"
			+ "gateway_username varchar,"
			+ "pass varchar not null,"
			+ "addrs varchar," 
			+ "port integer,"
			+ "otp_offline tinyint,"
			+ "gesture_enable tinyint,"
			+ "retrieve_pass varchar," 
			+ "authid varchar,"
			+ "authName varchar"
			+ ")";

	/**
	 * These alter statements add the later columns to a user table created without them;
	 * CREATE_TABLE_USER already includes all five.
	 */
	public final static String ADD_COLUMN_GROUPID = "alter table user add groupId varchar";
	public final static String ADD_COLUMN_GATEWAY_USERNAME = "alter table user add gateway_username varchar";
	public final static String ADD_COLUMN_RETRIEVE_PASS = "alter table user add retrieve_pass varchar";
	public final static String ADD_COLUMN_AUTHID = "alter table user add authid varchar";
	public final static String ADD_COLUMN_AUTH_NAME = "alter table user add authName varchar";
	public final static String DROP_TABLE_USER = "drop table if exists user";
	/**
	 * Unlike DROP_TABLE_USER, this empties the table but keeps its schema.
	 */
	public final static String DELETE_TABLE_USER = "delete from user";

	private static final String TABLE = "user";

	private SQLite sqLite = null;

	public SQLiteUser(SQLite sqLite)
	{
		this.sqLite = sqLite;
	}

	public long insert(SPSecIDUID uid)
	{
		String hash_uid = Tools.uidHash(uid);
		// Returns 0 without writing when a row with this hash exists, so repeated inserts of one
		// account leave a single row.
		SPSecIDUID result = query_user_by_uid(hash_uid);
		if (result != null) {
			log.d("insert user " + uid.username + "@" + uid.svr_host
					+ ":" + uid.svr_port + " otp_offline " + uid.otp_offline
					+ " is already in database");
			return 0;
		}

		log.d("insert user: " + uid.username + " , id=" + uid.authId);

		SQLiteDatabase db = sqLite.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Integer.valueOf throws NumberFormatException, which is not caught here, unless the hash
		// string is a decimal number within int range.
		values.put("uid", Integer.valueOf(hash_uid));
		values.put("username", uid.username);
		values.put("groupId", uid.groupId);
		values.put("gateway_username", uid.gateway_username);
		// pass is declared not null, so with an empty upass the column is left out, the insert
		// fails that constraint and -1 is returned.
		if (!TextUtils.isEmpty(uid.upass))
			values.put("pass", uid.upass);
		else
			log.e("inset user pass is null");
		values.put("addrs", uid.svr_host);
		values.put("port", uid.svr_port);
		values.put("otp_offline", uid.otp_offline);
		values.put("gesture_enable", uid.gesture_enable);
		values.put("retrieve_pass", uid.retrievePassMethods);
		values.put("authid", uid.authId);
		values.put("authName", uid.authName);

		return db.insert(TABLE, null, values);
	}

	/**
	 * Changes only the offline OTP, gesture and retrieve-password settings of the row matching the
	 * hash; returns the number of rows updated, 0 when the account is not stored.
	 */
	public long update_attribute(SPSecIDUID uid) {
		log.v("update user tag " + uid.username + "@" + uid.svr_host
				+ ":" + uid.svr_port + " otp_offline to " + uid.otp_offline
				+ ", gesture enable to " + uid.gesture_enable);
		String hash_uid = Tools.uidHash(uid);
		ContentValues values = new ContentValues();
		values.put("otp_offline", uid.otp_offline);
		values.put("gesture_enable", uid.gesture_enable);
		values.put("retrieve_pass", uid.retrievePassMethods);
		
		String[] args = { hash_uid };
		return sqLite.getWritableDatabase().update(TABLE, values, "uid=?", args);
	}

	/**
	 * Rewrites every column of the row whose uid equals the hash, and writes that same hash back
	 * into uid.
	 */
	public long update(SPSecIDUID uid)
	{
		log.d("update all userinfo: " + uid.username + "@" + uid.svr_host
				+ ":" + uid.svr_port);

		String hash_uid = Tools.uidHash(uid);
		ContentValues values = new ContentValues();
		values.put("uid", Integer.valueOf(hash_uid));
		values.put("username", uid.username);
		values.put("groupId", uid.groupId);
		values.put("gateway_username", uid.gateway_username);
		// With an empty upass the pass column is left out, so the stored password is kept, not
		// cleared.
		if (!TextUtils.isEmpty(uid.upass))
			values.put("pass", uid.upass);
		else
			log.e("update user pass is null");
		values.put("addrs", uid.svr_host);
		values.put("port", uid.svr_port);
		values.put("otp_offline", uid.otp_offline);
		values.put("gesture_enable", uid.gesture_enable);
		values.put("retrieve_pass", uid.retrievePassMethods);
		values.put("authid", uid.authId);
		values.put("authName", uid.authName);

		String[] args = { hash_uid };
		return sqLite.getWritableDatabase().update(TABLE, values, "uid=?", args);
	}

	/**
	 * Deletes every row with this exact username; returns -1 for a blank name and 0 otherwise,
	 * even when nothing matched.
	 */
	public int delete(String username) {
		if (username.trim().isEmpty()) {
			log.e("username is empty");
			return -1;
		}
		SQLiteDatabase db = sqLite.getWritableDatabase();
		String sql = "delete from user where username=?;";
		log.d("delete => " + sql + " " + username);
		if (db != null) {
			db.execSQL(sql, new Object[] { username });
		}
		return 0;
	}

	/**
	 * Expects the hash string as produced by Tools.uidHash; returns -1 when it is blank, else 0
	 * whether or not a row was removed.
	 */
	public int delete_by_uid(String uid) {
		if (uid.trim().isEmpty()) {
			log.e("uid is empty");
			return -1;
		}
		SQLiteDatabase db = sqLite.getWritableDatabase();
		String sql = "delete from user where uid=?;";
		log.d("delete => " + sql + " " + uid);
		if (db != null) {
			db.execSQL(sql, new Object[] { uid });
		}
		return 0;
	}

	public void delete_all() {
		SQLiteDatabase db = sqLite.getWritableDatabase();
		String sql = "delete from user;";
		log.d("delete_all => " + sql);
		if (db != null) {
			db.execSQL(sql);
		}
	}

	/**
	 * Looks up by hash and maps only the first matching row; returns null when nothing matches or
	 * the query throws.
	 */
	public SPSecIDUID query_user_by_uid(String uid) {
		String sql = "select * from user where uid=?";
		log.d("query_exist => " + sql + " " + uid);
		SPSecIDUID item = null;
		SQLiteDatabase db = sqLite.getReadableDatabase();

		try {
			Cursor cursor = db.rawQuery(sql, new String[] { uid });
			if ((cursor != null) && (cursor.getCount() > 0)
					&& (cursor.moveToFirst())) {
				item = new SPSecIDUID();

				item.svr_host = cursor.getString(cursor
						.getColumnIndex("addrs"));
				item.svr_port = cursor.getInt(cursor.getColumnIndex("port"));

				item.username = cursor.getString(cursor
						.getColumnIndex("username"));
				item.groupId = getStringExist("groupId", cursor);
				item.gateway_username = getStringExist("gateway_username",
						cursor);
				item.upass = cursor.getString(cursor.getColumnIndex("pass"));
				// The flags are stored as 1 or 0; any value other than 1 reads back as false.
				item.otp_offline = (cursor.getInt(cursor
						.getColumnIndex("otp_offline")) == 1 ? true : false);
				item.gesture_enable = (cursor.getInt(cursor
						.getColumnIndex("gesture_enable")) == 1 ? true : false);
				item.retrievePassMethods = getStringExist("retrieve_pass",
						cursor);
				item.authId = getStringExist("authid", cursor);
				item.authName = getStringExist("authName", cursor);
			}

			if (cursor != null) {
				cursor.close();
			}

			return item;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Same mapping as query_user_by_uid but matched on username; if several accounts share a name
	 * on different servers, only the first row returned is used.
	 */
	public SPSecIDUID query_user_by_name(String username) {
		String sql = "select * from user where username=?";
		log.d("query_exist_name => " + sql + " " + username);
		SPSecIDUID item = null;
		SQLiteDatabase db = sqLite.getReadableDatabase();

		try {
			Cursor cursor = db.rawQuery(sql, new String[] { username });

			if ((cursor != null) && (cursor.getCount() > 0)
					&& (cursor.moveToFirst())) {
				item = new SPSecIDUID();

				item.svr_host = cursor.getString(cursor
						.getColumnIndex("addrs"));
				item.svr_port = cursor.getInt(cursor.getColumnIndex("port"));

				item.username = cursor.getString(cursor
						.getColumnIndex("username"));

				item.groupId = getStringExist("groupId", cursor);
				item.gateway_username = getStringExist("gateway_username",
						cursor);
				item.upass = cursor.getString(cursor.getColumnIndex("pass"));
				item.otp_offline = (cursor.getInt(cursor
						.getColumnIndex("otp_offline")) == 1 ? true : false);
				item.gesture_enable = (cursor.getInt(cursor
						.getColumnIndex("gesture_enable")) == 1 ? true : false);
				item.retrievePassMethods = getStringExist("retrieve_pass",
						cursor);
				item.authId = getStringExist("authid", cursor);
				item.authName = getStringExist("authName", cursor);
			}

			if (cursor != null) {
				cursor.close();
			}

			return item;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Never returns null: with an empty table or an exception it returns a new SPSecIDUID with no
	 * fields filled from the database, so callers must test its fields.
	 */
	public SPSecIDUID query_first_one(Context ctx) {
		SPSecIDUID item = new SPSecIDUID();
		SQLiteDatabase db = sqLite.getReadableDatabase();
		String sql = "select * from user";
		log.d("query_first_one => " + sql);
		try {
			Cursor cursor = db.rawQuery(sql, null);
			// moveToNext on a fresh cursor lands on the first row, and with no order by this is
			// the first row in the table's scan order.
			if ((cursor != null) && (cursor.getCount() > 0)
					&& (cursor.moveToNext())) {
				item.svr_host = cursor.getString(cursor
						.getColumnIndex("addrs"));
				item.svr_port = cursor.getInt(cursor.getColumnIndex("port"));

				item.username = cursor.getString(cursor
						.getColumnIndex("username"));
				item.groupId = getStringExist("groupId", cursor);

				item.gateway_username = getStringExist("gateway_username",
						cursor);
				item.upass = cursor.getString(cursor.getColumnIndex("pass"));
				item.otp_offline = (cursor.getInt(cursor
						.getColumnIndex("otp_offline")) == 1 ? true : false);
				item.gesture_enable = (cursor.getInt(cursor
						.getColumnIndex("gesture_enable")) == 1 ? true : false);
				item.retrievePassMethods = getStringExist("retrieve_pass",
						cursor);
				item.authId = getStringExist("authid", cursor);
				item.authName = getStringExist("authName", cursor);
			}

			if (cursor != null) {
				cursor.close();
			}

			return item;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Synchronized on this instance so that two calls cannot interleave their clear and refill of
	 * the shared list; every call returns that same list object, so references returned earlier
	 * see the new contents.
	 */
	public synchronized List<SPSecIDUID> query_all(Context ctx) {
		SQLiteDatabase db = sqLite.getReadableDatabase();
		// results go into the shared global user list
		List<SPSecIDUID> list = Tools.getGlobalInstance(ctx).user_list;
		// Clearing first makes deleted accounts drop out; if the query throws, the list comes back
		// empty or only partly filled.
		list.clear();

		String sql = "select * from user";
		log.d("query_all => " + sql);

		try {
			Cursor cursor = db.rawQuery(sql, null);
			while ((cursor != null) && (cursor.getCount() > 0)
					&& (cursor.moveToNext())) {
				SPSecIDUID item = new SPSecIDUID();

				item.svr_host = cursor.getString(cursor
						.getColumnIndex("addrs"));
				item.svr_port = cursor.getInt(cursor.getColumnIndex("port"));

				item.username = cursor.getString(cursor
						.getColumnIndex("username"));
				item.groupId = getStringExist("groupId", cursor);
				item.gateway_username = getStringExist("gateway_username",
						cursor);
				item.upass = cursor.getString(cursor.getColumnIndex("pass"));
				item.otp_offline = (cursor.getInt(cursor
						.getColumnIndex("otp_offline")) == 1 ? true : false);
				item.gesture_enable = (cursor.getInt(cursor
						.getColumnIndex("gesture_enable")) == 1 ? true : false);
				item.retrievePassMethods = getStringExist("retrieve_pass",
						cursor);
				item.authId = getStringExist("authid", cursor);
				item.authName = getStringExist("authName", cursor);

				list.add(item);
			}

			if (cursor != null) {
				cursor.close();
			}

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	// returns "" when the column is missing (older database versions)
	private String getStringExist(String key, Cursor cursor) {
		// Checking the index first keeps -1 from being passed to getString.
		int index = cursor.getColumnIndex(key);
		if (index != -1) {
			return cursor.getString(index);
		}
		return "";
	}
}
