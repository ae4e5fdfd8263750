/*
 * An SQLiteOpenHelper for the secid_db database at schema version 7. Its table statements come
 * from the SQLiteAccount, SQLiteUser, SQLiteAppBind, SQLitePushHistory and SQLiteExternalOtp
 * helpers. A fresh install creates every table in onCreate. onUpgrade applies independent steps
 * keyed on oldVersion, so a database at version 2 runs the steps for 3 through 7 in that order.
 * The step for version 1 also moves a single user kept in SharedPreferences into the user table
 * and the global user list.
 */
package com.garvira.secid.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garvira.secid.TokenApplication;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.secid.SPSecIDUID;

import java.util.List;

public class SQLite extends SQLiteOpenHelper {


    public static final String DB_NAME = "secid_db";

    /**
     * onCreate runs none of the upgrade steps, so its create statements must already describe the
     * schema for this version. A higher number needs a matching oldVersion block in onUpgrade.
     */
    public static final int VERSION = 7;

    private static final String LOG = "SQLite";

    /**
     * Kept so that onUpgrade can read SharedPreferences and the global instance.
     */
    private Context mContext = null;
    private SharedPreferences sp = null;
    /**
     * The user rebuilt from preferences during the version-1 upgrade. It is a field because the
     * background thread reads it after onUpgrade has returned.
     */
    private SPSecIDUID userinfo_upgrade = null;

    public SQLite(Context context, String name, SQLiteDatabase.CursorFactory factory,
                  int version) {
        super(context, name, factory, version);
        mContext = context;
        
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e(LOG, "onCreate");
        db.execSQL(SQLiteAccount.CREATE_TABLE_ACCOUNT);
        db.execSQL(SQLiteUser.CREATE_TABLE_USER);
        db.execSQL(SQLiteAppBind.CREATE_TABLE_APP_BIND);
        db.execSQL(SQLiteAccount.CREATE_TABLE_ACCOUNT);
        db.execSQL(SQLitePushHistory.CREATE_TABLE_PUSH_HISTORY);
        db.execSQL(SQLiteExternalOtp.CREATE_TABLE_EXTERNAL_OTP);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(LOG, "ID database onUpgrade: from oldVersion " + oldVersion + " to newVersion " + newVersion);


        // Version 1 kept its user in SharedPreferences. The account table is dropped and
        // recreated, and the user table is created here from an explicit column list instead of
        // SQLiteUser's statement.
        if (oldVersion < 2) {
            db.execSQL(SQLiteAccount.DROP_TABLE_ACCOUNT);
            db.execSQL("create table if not exists user(id integer primary key,uid integer,username varchar not null,pass varchar not null,addrs varchar,port integer,otp_offline tinyint,gesture_enable tinyint)");
            db.execSQL(SQLiteAppBind.CREATE_TABLE_APP_BIND);
            db.execSQL(SQLiteAccount.CREATE_TABLE_ACCOUNT);


                userinfo_upgrade = new SPSecIDUID();

            sp = mContext.getSharedPreferences(Tools.getApp(mContext).sp_db_name, Context.MODE_PRIVATE);

            userinfo_upgrade.svr_host = sp.getString("addr", "");
            // A missing port falls back to 443. A stored value that is not numeric makes
            // Integer.valueOf throw, which aborts the upgrade.
            userinfo_upgrade.svr_port = Integer.valueOf(sp.getString("port", "443"));
            userinfo_upgrade.username = sp.getString("user", "");
            userinfo_upgrade.upass = "";
            userinfo_upgrade.otp_offline = false;
            userinfo_upgrade.gesture_enable = true;
            userinfo_upgrade.authId = sp.getString("authid", "");
            userinfo_upgrade.authName  = sp.getString("authName", "");
            Log.e(LOG, "copy data from oldversion " + oldVersion + ": " + userinfo_upgrade.username + "@" + userinfo_upgrade.svr_host + ":" +  userinfo_upgrade.svr_port + ", gesture_enable value is " + userinfo_upgrade.gesture_enable + ", otp_offline value is " + userinfo_upgrade.otp_offline);

                // Marks the migrated user as active by storing its uid hash under active_uid.
                sp.edit().putString("active_uid", Tools.uidHash(userinfo_upgrade)).apply();

                // The insert runs on its own thread through a new SQLiteUser on this helper. After
                // a one-second pause, the user is added to the global list only if that list is
                // still empty, so it does not appear twice.
                new Thread(new Runnable() {
                    SQLiteUser user_db = null;
                    List<SPSecIDUID> user_list = null;
                    @Override
                    public void run() {
                        user_db = new SQLiteUser(SQLite.this);
                        user_db.insert(userinfo_upgrade);
                        try {
                            Thread.sleep(1000);
                            user_list = Tools.getGlobalInstance(mContext).user_list;
                            if (user_list.isEmpty()) {
                                Log.d(LOG, "add userinfo to global userlist");
                                user_list.add(userinfo_upgrade);
                            } else {
                                Log.d(LOG, "userinfo is already added to global userlist");
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
        }

        if (oldVersion < 3) {

            // Both statements use "if not exists", so a database that already passed the version-1
            // step keeps its existing app_bind table.
            db.execSQL(SQLitePushHistory.CREATE_TABLE_PUSH_HISTORY);
            db.execSQL(SQLiteAppBind.CREATE_TABLE_APP_BIND);

        }

        if (oldVersion < 4) {
            db.execSQL(SQLiteExternalOtp.CREATE_TABLE_EXTERNAL_OTP);
        }

        if (oldVersion < 5) {
            // The user table statement is executed first only when TokenApplication.isOemBfgy()
            // returns true. The column additions below run in every case.
            if (TokenApplication.isOemBfgy()) {
                db.execSQL(SQLiteUser.DELETE_TABLE_USER);
            }
            db.execSQL(SQLiteUser.ADD_COLUMN_GROUPID);
            db.execSQL(SQLiteUser.ADD_COLUMN_GATEWAY_USERNAME);
        }

        if (oldVersion < 6) {
            db.execSQL(SQLiteUser.ADD_COLUMN_RETRIEVE_PASS);
        }

        if (oldVersion < 7) {
            db.execSQL(SQLiteUser.ADD_COLUMN_AUTHID);
            db.execSQL(SQLiteUser.ADD_COLUMN_AUTH_NAME);
        }

    }


}
