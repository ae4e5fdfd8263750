/*
 * Records which stored user each Android package is bound to, in the app_bind table keyed by
 * package_name. insert works as an upsert: it queries by package name, updates the row if one is
 * found, and inserts a new row otherwise. The user is stored both as a Tools.uidHash value and as
 * username, host and port. Bindings can be removed by package, by user (matching that hash) or all
 * at once, and read back as AppBind objects singly or as a list.
 */
package com.garvira.secid.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvira.secid.utils.Tools;
import com.garvira.sportal.secid.SPSecIDUID;

import java.util.ArrayList;
import java.util.List;

public class SQLiteAppBind {

    /**
     * 建表语句 表：app_bind
     */
    public static final String CREATE_TABLE_APP_BIND = "create table if not exists app_bind("
            + "id integer primary key,"
            + "package_name varchar not null,"
            + "bind_uid varchar,"
            + "bind_user varchar not null,"
            + "bind_addr varchar,"
            + "bind_port integer)";
    private static final String LOG = "SQLiteAppBind";

    /**
     * 表名 : app_bind
     */
    private static final String TABLE = "app_bind";
    /**
     * The helper passed in by the caller; every method opens its database through it.
     */
    private SQLite sqLite = null;

    public SQLiteAppBind(SQLite sqLite) {
        this.sqLite = sqLite;
    }

    /**
     * Returns 0 when an existing binding was updated, so 0 does not mean failure here. A new row
     * returns its id, or -1 if the write failed.
     */
    public long insert(String pkg_name, SPSecIDUID user) {
        AppBind app = query(pkg_name);
        if (app != null) {
            update(pkg_name, user);
            return 0;
        }

        Log.d(LOG, "add app_bind : " + pkg_name + " => " + user);

        SQLiteDatabase db = sqLite.getWritableDatabase();
        ContentValues values = new ContentValues();
        // delete_by_uid matches on this hash, so both places must compute it with Tools.uidHash
        // from the same user fields.
        String uid = Tools.uidHash(user);
        values.put("package_name", pkg_name);
        values.put("bind_uid", uid);
        values.put("bind_user", user.username);
        values.put("bind_addr", user.svr_host);
        values.put("bind_port", user.svr_port);
        long id = db.insert(TABLE, null, values);
        if (db != null) {
            db.close();
        }
        return id;

    }


    public long update(String pkg_name, SPSecIDUID user) {
        Log.d(LOG, "update app_bind : " + pkg_name + " => " + user);

        SQLiteDatabase db = sqLite.getWritableDatabase();
        ContentValues values = new ContentValues();
        String uid = Tools.uidHash(user);
        values.put("package_name", pkg_name);
        values.put("bind_uid", uid);
        values.put("bind_user", user.username);
        values.put("bind_addr", user.svr_host);
        values.put("bind_port", user.svr_port);
        // Rewrites every row with this package name. The result is the number of rows changed, for
        // example 1 for a single existing binding.
        long id = db.update(TABLE, values, "package_name=?", new String[]{pkg_name});

        if (db != null)
            db.close();

        return id;
    }


    /**
     * 根据packagename删除
     */
    public int delete_by_pkg_name(String pkg_name) {
        // Package names that are empty after trimming return -1. A null name throws inside trim().
        if (pkg_name.trim().isEmpty()) {
            Log.e(LOG, "username is empty");
            return -1;
        }
        SQLiteDatabase db = sqLite.getWritableDatabase();
        String sql = "delete from " + TABLE + " where package_name=?;";
        Log.d(LOG, "execsql => " + sql);
        db.execSQL(sql, new Object[]{pkg_name});
        if (db != null) {
            db.close();
        }

        return 0;
    }

    /**
     * 根据uid删除
     */
    public int delete_by_uid(SPSecIDUID user) {
        // Removes every binding whose stored hash equals this user's hash, so all packages bound
        // to the user are cleared at once.
        String uid = Tools.uidHash(user);
        SQLiteDatabase db = sqLite.getWritableDatabase();
        String sql = "delete from " + TABLE + " where bind_uid=?;";
        Log.d(LOG, "execsql => " + sql);
        db.execSQL(sql, new Object[]{uid});
        if (db != null) {
            db.close();
        }

        return 0;
    }


    public void delete_all() {
        SQLiteDatabase db = sqLite.getWritableDatabase();
        String sql = "delete from " + TABLE + ";";
        Log.d(LOG, "execsql => " + sql);
        db.execSQL(sql);
        if (db != null) {
            db.close();
        }
    }


    /**
     * 根据packagename查询
     */
    public AppBind query(String pkg_name) {
        SQLiteDatabase db = sqLite.getReadableDatabase();
        AppBind app = null;
        Cursor cursor;
        Log.d(LOG, "execsql => query bind by package_name : " + pkg_name);
        try {
            cursor = db.rawQuery("select * from " + TABLE + " where package_name=?",
                    new String[]{pkg_name});
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first row for the package is read.
                if (cursor.moveToFirst()) {
                    app = new AppBind();
                    app.package_name = cursor.getString(cursor.getColumnIndex("package_name"));
                    app.bind_uid = cursor.getString(cursor.getColumnIndex("bind_uid"));
                    app.bind_user = cursor.getString(cursor.getColumnIndex("bind_user"));
                    app.bind_addr = cursor.getString(cursor.getColumnIndex("bind_addr"));
                    app.bind_port = cursor.getInt(cursor.getColumnIndex("bind_port"));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means no binding exists for the package or an exception was caught.
        return app;
    }


    /**
     * 查询全部应用绑定
     */
    public List<AppBind> query_all() {
        SQLiteDatabase db = sqLite.getReadableDatabase();
        Cursor cursor;
        List<AppBind> appList = new ArrayList<AppBind>();
        String sql = "select * from " + TABLE;
        Log.d(LOG, "execsql => " + sql);
        try {
            cursor = db.rawQuery(sql, null);
            // getCount() > 0 stops an empty result at once, and moveToNext() ends the loop after
            // the last row.
            while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                AppBind app = new AppBind();
                app.package_name = cursor.getString(cursor.getColumnIndex("package_name"));
                app.bind_uid = cursor.getString(cursor.getColumnIndex("bind_uid"));
                app.bind_user = cursor.getString(cursor.getColumnIndex("bind_user"));
                app.bind_addr = cursor.getString(cursor.getColumnIndex("bind_addr"));
                app.bind_port = cursor.getInt(cursor.getColumnIndex("bind_port"));
                appList.add(app);
            }
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            // An empty list means there are no bindings. Null is returned only after an exception.
            return appList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
