/*
 * Stores per-user application entries in the account_info table and reads them back as
 * SPSecIDAppInfo objects. Rows are identified by username plus app_id. insert first deletes the
 * row for that pair, then writes the named columns, a Base64 copy of the app's full JSON, and the
 * icon as PNG bytes. The query methods rebuild each object from the columns, decode the icon at
 * half size, and refill the remaining fields from the stored JSON through parseJsonToApp. Every
 * method gets its connection from the shared SQLite helper passed to the constructor.
 */
package com.garvira.secid.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.pribevel.common.base.log;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPPasswordPolicy;
import com.garvira.sportal.secid.SPSecIDAppInfo;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteAccount {

    public static final String DROP_TABLE_ACCOUNT = "drop table if exists account_info";
    /**
     * 建表语句 表：account_info
     * <br> 字段: 序号,用户名,应用ID,应用名称,图标名,图标,账号,密码,json信息,保存时间
     */
    public static final String CREATE_TABLE_ACCOUNT = "create table if not exists account_info("
            + "id integer primary key,"
            + "username varchar not null,"
            + "app_id varchar not null,"
            + "app_name varchar,"
            + "icon_name varchar,"
            + "icon_resource blob,"
            + "account_name varchar,"
            + "account_pass varchar,"
            + "json_info varchar,"
            + "save_time datetime not null)";
    private static final String LOG = "SQLiteAccount";
    /**
     * 表名 : account_info
     */
    private static final String TABLE = "account_info";
    /**
     * The helper passed in by the caller; each call opens its database through it.
     */
    private SQLite sqLite = null;

    public SQLiteAccount(SQLite sqLite) {
        this.sqLite = sqLite;
    }

    /**
     * 保存应用, 先删除同appid的旧记录
     *
     * @param appInfo 应用信息
     * @param username 用户名
     * @return 新记录的行id
     * <br> 0 appid为空
     * <br> -1 保存失败
     */
    public long insert(SPSecIDAppInfo appInfo, String username) {
        log.d("insert appid:" + appInfo.appid);
        // delete_by_appid returns -1 only for a blank appid and 0 otherwise, so this check stops
        // blank ids before anything is written. A null appid throws inside trim() instead.
        // Deleting first means a repeated insert for the same appid and username replaces the row
        // rather than adding a second one.
        if (delete_by_appid(appInfo.appid, username) != 0) {
            return 0;
        }
            //保存
            SQLiteDatabase db = sqLite.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("username", username);
            values.put("app_id", appInfo.appid);
            values.put("app_name", appInfo.name);
            values.put("icon_name", appInfo.icon);
            // Without a bitmap, icon_resource is left out of the insert and stays NULL. The query
            // methods read that back as a null app_bitmap.
            if (appInfo.app_bitmap != null) {
                values.put("icon_resource", Bitmap2Byte(appInfo.app_bitmap));
            }
            values.put("account_name", appInfo.account_name);
            values.put("account_pass", appInfo.account_pass);
            //当前时间
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            values.put("save_time", time);
            //存到db的json数据做base64编码
            String json = SPJSONUtil.toString(appInfo.toJSON());
            // NO_WRAP keeps the encoding on one line, and both query methods decode with the same
            // flag. getBytes() here and new String(...) on the read side both use the platform
            // default charset, so they must stay in step.
            String json64 = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            values.put("json_info", json64);
            // SQLiteDatabase.insert reports a failed write as -1 rather than throwing, which is
            // what this method returns in that case.
            long id = db.insert(TABLE, null, values);
            if (db != null) {
                db.close();
            }
            return id;
    }

    /**
     * 删除应用
     */
    public int delete_by_appid(String appid, String username) {
        // Returns -1 for an appid that is empty after trimming. Otherwise it returns 0 whether or
        // not a row matched.
        if (appid.trim().isEmpty()) {
            log.e("delete_by_appid appid is empty");
            return -1;
        }
        SQLiteDatabase db = sqLite.getWritableDatabase();
        String sql = "delete from " + TABLE + " where app_id=? and username=?;";
        log.d("execsql => " + sql);
        // appid and username are passed as bound arguments, so their text never becomes part of
        // the SQL.
        db.execSQL(sql, new Object[]{appid, username});
        if (db != null) {
            db.close();
        }

        return 0;
    }

    /**
     * Removes the rows of every user, not just one username.
     */
    public void delete_all() {
        SQLiteDatabase db = sqLite.getWritableDatabase();
        String sql = "delete from " + TABLE + ";";
        log.d("execsql => " + sql);
        db.execSQL(sql);
        if (db != null) {
            db.close();
        }
    }

    /**
     * 根据appid查询
     */
    public SPSecIDAppInfo query_by_appid(String appid, String username) {
        SQLiteDatabase db = sqLite.getReadableDatabase();
        SPSecIDAppInfo app = null;
        Cursor cursor;
        log.d("execsql => query_by_appid: " + appid);
        try {
            // Only the first matching row is read. insert keeps at most one row per appid and
            // username.
            cursor = db.rawQuery("select * from " + TABLE + " where app_id=? and username=?",
                    new String[]{appid, username});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    app = new SPSecIDAppInfo();
                    app.appid = appid;
                    app.icon = cursor.getString(cursor.getColumnIndex("icon_name"));
                    app.name = cursor.getString(cursor.getColumnIndex("app_name"));
                    app.save_time = cursor.getString(cursor.getColumnIndex("save_time"));
                    app.account_name = cursor.getString(cursor.getColumnIndex("account_name"));
                    app.account_pass = cursor.getString(cursor.getColumnIndex("account_pass"));
                    String json64 = cursor.getString(cursor.getColumnIndex("json_info"));
                    byte[] info = Base64.decode(json64, Base64.NO_WRAP);
                    app.db_json = new String(info);
                    byte[] bt = cursor.getBlob(cursor.getColumnIndex("icon_resource"));
                    if (bt != null) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        // An inSampleSize of 2 decodes the stored PNG at half width and half
                        // height: a 96x96 icon comes back as 48x48.
                        opt.inSampleSize = 2;
                        app.app_bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length, opt);
                    } else {
                        app.app_bitmap = null;
                    }
                    // Must run after db_json is set, because parseJsonToApp parses that string.
                    parseJsonToApp(app);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return app;
    }


    /**
     * 查询全部应用
     */
    public List<SPSecIDAppInfo> query_all(String username) {
        SQLiteDatabase db = sqLite.getReadableDatabase();
        Cursor cursor;
        List<SPSecIDAppInfo> appList = new ArrayList<SPSecIDAppInfo>();
        String sql = "select * from " + TABLE + " where username=?";
        log.d("execsql => " + sql);
        try {
            cursor = db.rawQuery(sql, new String[]{username});
            if (cursor != null && cursor.getCount() > 0) {
                SPSecIDAppInfo app;
                // getCount() > 0 skips empty results. moveToNext() starts before the first row and
                // ends the loop after the last one.
                while (cursor.moveToNext()) {
                    app = new SPSecIDAppInfo();
                    app.appid = cursor.getString(cursor.getColumnIndex("app_id"));
                    app.name = cursor.getString(cursor.getColumnIndex("app_name"));
                    app.icon = cursor.getString(cursor.getColumnIndex("icon_name"));
                    String json64 = cursor.getString(cursor.getColumnIndex("json_info"));
                    byte[] info = Base64.decode(json64, Base64.NO_WRAP);
                    app.db_json = new String(info);
                    app.save_time = cursor.getString(cursor.getColumnIndex("save_time"));
                    app.account_name = cursor.getString(cursor.getColumnIndex("account_name"));
                    app.account_pass = cursor.getString(cursor.getColumnIndex("account_pass"));

                    byte[] bt = cursor.getBlob(cursor.getColumnIndex("icon_resource"));
                    if (bt != null) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inSampleSize = 2;
                        app.app_bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length, opt);
                    } else {
                        app.app_bitmap = null;
                    }
                    log.e("add list appid " + app.appid);
                    parseJsonToApp(app);
                    appList.add(app);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            // An empty list means the user has no rows. Null is returned only when an exception
            // was caught.
            return appList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Bitmap转Byte
     */
    private byte[] Bitmap2Byte(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output bytes.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Missing keys take the opt defaults, an empty string or 0. A parse error is logged and leaves
     * these fields as they were.
     */
    private void parseJsonToApp(SPSecIDAppInfo m) {
        try {
            JSONObject jo = new JSONObject(m.db_json);
            m.auth_hint = jo.optString("auth_hint");
            m.bind_hint = jo.optString("bind_hint");
            m.bind_uname = jo.optInt("bind_uname");
            m.bind_passw = jo.optInt("bind_passw");
            m.bind_passw_policy = SPPasswordPolicy.fromBrokerRsp(jo.optJSONObject("bind_passw_policy"));
            m.sid = jo.optString("sid");
            m.type = SPStringUtil.parseInt(jo.optString("type"));
        } catch (JSONException e) {
            log.e("new json err");
            e.printStackTrace();
        }
    }
}
