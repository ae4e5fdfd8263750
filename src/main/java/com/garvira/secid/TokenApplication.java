/*
 * Application object that sets up logging and crash reporting, picks database names, and creates
 * the shared state that other components read from its public fields. onCreate runs these steps in
 * order: logging, the optional crash handler, the release log tree, storage names, the SQLite
 * helper and empty collections, the etotp flag, then a background user load and the locale. Most
 * OEM predicates return fixed constants, but three compare OEM_NAME instead. The OEM name is set
 * when the class is initialised and set again to "standard" in attachBaseContext, which runs
 * before onCreate.
 */
package com.garvira.secid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.pribevel.common.base.CrashHandler;
import com.pribevel.common.base.LogReleaseTree;
import com.pribevel.common.base.log;
import com.pribevel.common.utils.DeviceUtil;
import com.pribevel.common.utils.ThreadUtil;
import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.secid.model.DeviceEntity;
import com.garvira.secid.model.PullService;
import com.garvira.secid.model.PushData;
import com.garvira.secid.model.SQLite;
import com.garvira.secid.model.SQLiteUser;
import com.garvira.secid.utils.LocaleUtil;
import com.garvira.sportal.secid.SPSecIDUID;
import com.garvira.sportal.secid.SPSecIDUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class TokenApplication extends SPApplication
{

    static
    {
        setOEMName(oemName());
    }

    /**
     * Values for face_status; these are plain mutable statics, not constants.
     */
    public static int FACE_STATUS_UNAVAILABLE = -1;
    public static int FACE_STATUS_INIT    = 0;
    public static int FACE_STATUS_WORKING = 1;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        setOEMName("standard");
    }

    private static final String CUR_CHOSE_INFO = "_choseInfo";
    private String sqlite_db_name = "";
    public String  sp_db_name = "";

    SharedPreferences spInitSecrecy = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        PLog.i("onCreate");
        log.init("id","standard",getDevInfo(),getApplicationContext());
        PLog.i(" cur oem : " + oemName());
        // isOemStandard returns true, so in this build the crash handler is installed only once
        // the stored choice differs from its default "0". The else branch runs only when both
        // predicates return false.
        if(isOemStandard() || isOemDongAo())
        {
             spInitSecrecy =  getSharedPreferences(
                    getPackageName() + CUR_CHOSE_INFO, Context.MODE_PRIVATE);
            String st =  spInitSecrecy.getString("standard" + CUR_CHOSE_INFO,"0");
            if(!st.equals("0"))
            {
                //Once the choice has been made, install the crash handler
                CrashHandler.getInstance().setDefault(getApplicationContext());
            }
        }
        else
        {
            CrashHandler.getInstance().setDefault(getApplicationContext());
        }
        //close the Android P warning dialog
        DeviceUtil.closeAndroidPWarningDialog();
        PLog.i("plant release tree");
        Timber.plant(new LogReleaseTree());

        // isOldPackage returns true, so "login" and "secid_db" are the names used here.
        if (isOldPackage())
        {
            sp_db_name = "login";
            sqlite_db_name = "secid_db";
        }
        else
        {
            sp_db_name = "com.garvira.secid.sp_db";
            sqlite_db_name = "com.garvira.secid.sqlite_db";
        }

        // The collections are created before the background load is submitted, so they are
        // non-null from then on. push_data_list is static and is replaced on each onCreate.
        sqlite = new SQLite(this.getApplicationContext(), sqlite_db_name, null, 7);
        active_user = new SPSecIDUID();
        user_list = new ArrayList<SPSecIDUID>();
        token_list = new HashMap<String, SPSecIDUserInfo>();
        device_list = new ArrayList<DeviceEntity>();
        push_data_list = new HashMap<String, PushData>();
        pull_intent = new Intent(getApplicationContext(), PullService.class);

        // Any resource value other than exactly "false" turns etotp on.
        etotpEnable = !getString(R.string.etotp_enable).equals("false");

        // The user load runs on a pooled thread, and onCreate returns without waiting for it.
        ThreadUtil.getCachedThreadPool().execute(new Runnable()
        {
            @Override
            public void run()
            {
                SQLiteUser suser = new SQLiteUser(sqlite);
                suser.query_all(getApplicationContext());
                log.i("load user list end");
            }
        });

        setLocale(LocaleUtil.getPhoneLocale(appContext()));

    }

    /**
     * Builds a fixed-format banner of device properties and build constants, which log.init
     * receives along with the other logging settings.
     */
    private String getDevInfo()
    {
        StringBuilder stbDevInfo = new StringBuilder();
        stbDevInfo.append("======================================");
        stbDevInfo.append("\nDISPLAY ").append(Build.DISPLAY);
        stbDevInfo.append("\nPRODUCT ").append(Build.PRODUCT);
        stbDevInfo.append("\nMODEL ").append(Build.MODEL);
        stbDevInfo.append("\nDEVICE ").append(Build.DEVICE);
        stbDevInfo.append("\nMANUFACTURER ").append(Build.MANUFACTURER);
        stbDevInfo.append("\nANDROID_VERSION ").append(Build.VERSION.SDK_INT);
        stbDevInfo.append("\nAPPLICATION_ID ").append("com.garvira.secid");
        stbDevInfo.append("\nFLAVOR ").append("standard");
        stbDevInfo.append("\nVERSION_CODE ").append(278);
        stbDevInfo.append("\nVERSION_NAME ").append("v278");
        stbDevInfo.append("\nBUILD_TIME ").append("2201272111");
        stbDevInfo.append("\n======================================\n\n");
        return stbDevInfo.toString();
    }


    public static boolean isOemTlfzf()
    {
        return false;
    }
    public static boolean isOemCetc55()
    {
        return false;
    }
    public static boolean isOemStandard()
    {
        return true;
    }
    public static boolean isOemChd()
    {
        return false;
    }
    public static boolean isOemJtyh()
    {
        return false;
    }
    public static boolean isOemDongAo()
    {
        return false;
    }
    public static boolean isOemBfgy()
    {
        return false;
    }
    public static boolean isOemPbc() { return false; }
    public static boolean isOemAsbank() { return false; }
    public static boolean isOemCbhb() { return false; }
    /**
     * Unlike the fixed predicates, these three depend on the value of OEM_NAME at call time.
     */
    public static boolean isOemGxgj() { return OEM_NAME.equals("gxgj"); }
    public static boolean isOemBDGov() { return false; }
    public static boolean isOemScfz() { return false; }
    public static boolean isOemXgzf() { return OEM_NAME.equals("xgzf"); }
    public static boolean isOemTianqin() { return false; }
    public static boolean isOemXyzf() { return OEM_NAME.equals("xyzf"); }

    public static boolean isOldPackage()
    {
        return true;
    }

    public static String OEM_NAME =  "";


    public String sdk_popup_enable = "";
    public SQLite             sqlite           = null;
    public SPSecIDUID         active_user      = null;
    /**
     * -1 lies outside any list index.
     */
    public int                active_user_index = -1;
    public String             gateway_username = "";
    public List<SPSecIDUID>   user_list        = null;
    public   HashMap<String, SPSecIDUserInfo>  token_list  = null;
    public List<DeviceEntity> device_list      = null;
    public   static HashMap<String, PushData>  push_data_list = null;
    public static boolean                        push_notify_in_service = false;
    public Intent     pull_intent  = null;
    public boolean    face_auth_on = false;
    /**
     * Starts as FACE_STATUS_UNAVAILABLE until other code changes it.
     */
    public int        face_status  = FACE_STATUS_UNAVAILABLE;
    public boolean    need_real_update = false;
    public static boolean safeMode = false;
    public boolean etotpEnable = true;
}
