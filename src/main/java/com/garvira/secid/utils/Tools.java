/*
 * Static helpers that an Android authenticator app calls for preferences, user records, push
 * payloads, notifications, background jobs, HTTPS calls and package queries. Most methods read or
 * change state held on the TokenApplication object: active_user, user_list, token_list,
 * pull_intent, face_status and sqlite. User records are matched by uidHash, which hashes
 * "username@host:port" with an optional "_authId" suffix, and the token_list methods build their
 * keys the same way. The job scheduler and its job are kept in static fields and built on first
 * use. startJobScheduler, stopJobScheduler and loadPullService do nothing unless the mqtt_enable
 * string resource is exactly "true".
 */
package com.garvira.secid.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.pribevel.common.base.log;
import com.google.zxing.utils.Util;
import com.garvira.comm.net.SPHttpDownloadPopup;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.model.JobSchedulerService;
import com.garvira.secid.model.PushData;
import com.garvira.secid.model.SQLite;
import com.garvira.secid.model.SQLiteUser;
import com.garvira.secid.model.ServerVersionInfo;
import com.garvira.sportal.secid.SPSecIDUID;
import com.garvira.sportal.secid.SPSecIDUserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no instance state. Its only static state is the cached JobScheduler and JobInfo;
 * everything else is reached through the Context passed to each method.
 */
public class Tools {
    /**
     * Name of the private preferences file that savePref and readPref both open, so an int saved
     * by one is read back by the other.
     */
    public static final String PREF_NAME = "qax-id-pref-name";
    public static final String PREF_KEY_BOOT_STEP = "BOOT_STEP";

    public static final String LOCAL_BROADCAST_ACTION = "com.garvira.secid.localbroadcast.pushmsg";

    /**
     * Uses commit, so the write is synchronous and has finished on disk before this returns.
     */
    public static void savePref(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putInt(key, value).commit();
    }

    /**
     * Returns defaultValue when the key was never saved in the PREF_NAME file.
     */
    public static int readPref(Context context, String key, int defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

    /**
     * Asks the PackageManager for this app's own package. If the lookup throws, the result stays
     * "", so callers get an empty string rather than null.
     */
    public static String getSecidPackageName(Context context) {
        String packageNameStr = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            packageNameStr = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        log.i("secid package name is " + packageNameStr);
        return packageNameStr;
    }

    public static void downloadDialog(String downurl, Context context) {
        // The APK goes to a fixed name in the app-specific external files directory, so each new
        // download overwrites the previous file at that path.
        String path = context.getExternalFilesDir(null).getAbsolutePath() + "/secid.apk";
        SPHttpDownloadPopup.download(context, downurl, path, true, null);
    }

    public static String loadConf(Context context) {
        // Returns null rather than an empty string when the asset is missing or empty, so callers
        // only need a null check.
        String json_str = SPFileUtil.readAssetsText(context, "host.conf");

        if (json_str == null || json_str.isEmpty()) {
            log.e("host.conf is not found");
            return null;
        }
        return json_str;
    }

    /**
     * Takes one "key = value" line. If the line starts with where, it returns the text after the
     * first "=", trimmed. For example, "host = a.b" with where "host" gives "a.b". The match is a
     * prefix test, so "hostname=x" also matches "host". A matching line with no "=" gets indexOf
     * -1, so substring(0) returns the whole line trimmed.
     */
    public static String reslove_configure(String json_str, String where) {
        if (TextUtils.isEmpty(json_str) || TextUtils.isEmpty(where)) {
            log.e("input error");
            return null;
        }

        String reture_str = null;
        // Returns null both on bad input and when the line is for another key.
        if (json_str.startsWith(where)) {
            reture_str = json_str.substring(json_str.indexOf("=")+1).trim();
            log.i("reslove line => " + json_str + ", value is " + reture_str);
        }
        return reture_str;
    }

    public static void hindSoftInput(Activity mActivity) {
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the focused view's window token, so nothing happens when
        // no view has focus.
        View view = mActivity.getCurrentFocus();
        if (null == view)
            return;
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static TokenApplication getGlobalInstance(Context mContext) {
        // Both getters cast the application context, so they throw ClassCastException if the
        // application is not a TokenApplication.
        return (TokenApplication)mContext.getApplicationContext();
    }

    public static TokenApplication getApp(Context mContext) {
        return (TokenApplication)mContext.getApplicationContext();
    }

    public static SPSecIDUID getActiveUser(Context context) {
        // A null context yields null. The returned object is the shared instance, so changing its
        // fields changes the active user for every caller.
        if (context == null) {
            log.e("getActiveUser context is null");
            return null;
        }
        SPSecIDUID active_user = getGlobalInstance(context).active_user;
        return active_user;
    }

    public static void setActiveUser(Context mContext, SPSecIDUID user) {
        // A null user means logging out. The shared active_user object is cleared in place rather
        // than replaced, so anyone holding it sees the change. The port resets to 443, while
        // groupId, authId and the OTP and gesture flags keep their old values, and is_online is
        // not touched.
        if (user == null) {
            log.d("setActiveUser offline");
            SPSecIDUID active_user = getGlobalInstance(mContext).active_user;
            active_user.svr_host = "";
            active_user.svr_port = 443;
            active_user.username = "";
            active_user.gateway_username = "";
            active_user.upass = "";
            active_user.retrievePassMethods = "";
        } else {
            log.d("setActiveUser: username "+user.username + ", host "+ user.svr_host+", port "+ user.svr_port + " ,id=" + user.authId);

            // Without a username and host the call changes nothing, not even the stored
            // preferences.
            if (!TextUtils.isEmpty(user.username) && !TextUtils.isEmpty(user.svr_host)) {
                SPSecIDUID active_user = getGlobalInstance(mContext).active_user;

                // Both flags are written with apply, so they reach disk asynchronously. active_uid
                // holds the same uidHash that getUserinfoByUid matches against user_list.
                SharedPreferences.Editor sharedata = mContext.getApplicationContext().getSharedPreferences(getApp(mContext).sp_db_name, Context.MODE_PRIVATE).edit();
                String uid = uidHash(user);

                sharedata.putString("active_uid", uid).apply();
                SharedPreferences.Editor is_online = mContext.getApplicationContext().getSharedPreferences(getApp(mContext).sp_db_name, Context.MODE_PRIVATE).edit();
                is_online.putBoolean("is_online", true).apply();

                active_user.svr_host = user.svr_host;
                active_user.svr_port = user.svr_port;
                active_user.groupId = user.groupId;
                active_user.username = user.username;
                active_user.gateway_username = user.gateway_username;
                // An empty incoming password keeps the stored one, so a user object built without
                // a password does not wipe the saved credential.
                if (!TextUtils.isEmpty(user.upass)) {
                    active_user.upass = user.upass;
                }
                active_user.otp_offline = user.otp_offline;
                active_user.gesture_enable = user.gesture_enable;
                active_user.retrievePassMethods = user.retrievePassMethods;

                active_user.authId = user.authId;
                active_user.authName = user.authName;
                // This has to run after the fields are copied, because queryUserIndex hashes
                // active_user's new values. The index becomes -1 when the user is not in
                // user_list.
                Tools.getGlobalInstance(mContext).active_user_index = Tools.queryUserIndex(mContext, active_user);
            }
        }
    }

    /**
     * Matches host, port and username only and ignores authId, so two accounts that differ only by
     * authId both count as active. An empty active host or username always gives false.
     */
    public static boolean isActiveUser(final String host,final int port,final String username, Context context) {
        SPSecIDUID active_user = getActiveUser(context);

        return !TextUtils.isEmpty(active_user.svr_host) && !TextUtils.isEmpty(active_user.username)
                && active_user.svr_host.equals(host)
                && active_user.svr_port == port
                && active_user.username.equals(username);
    }

    /**
     * Builds one label per entry in user_list, in list order, skipping the entry whose uidHash
     * equals limitUser's. Each label is the name, a space and newline, then "host:port". A null
     * limitUser skips nothing.
     */
    public static List<String> getUsernameList(Context context, SPSecIDUID limitUser) {
        List<String> usernameList = new ArrayList<>();

        List<SPSecIDUID> tokenList = Tools.getGlobalInstance(context).user_list;

        for (int i =0; i < tokenList.size(); i++) {
            SPSecIDUID one = tokenList.get(i);
            if (limitUser != null && uidHash(limitUser).equals(uidHash(one))) {
                continue;
            } else {
                // The OEM build shows displayUsername instead of the raw username.
                if (TokenApplication.isOemBfgy()) {
                    usernameList.add(one.displayUsername() + " \n" +one.svr_host + ":" +one.svr_port);
                } else {
                    usernameList.add(one.username + " \n" +one.svr_host + ":" +one.svr_port);
                }
            }
        }

        return usernameList;
    }

    public static SQLite getSQLite(Context context) {

        // Returns the application's shared SQLite object without creating it, so it is null until
        // the application has set it.
        SQLite sqLite = ((TokenApplication)context.getApplicationContext()).sqlite;

        return sqLite;
    }

    public static int pxToDp(Context context, float pxValue) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest integer. For
        // example, 100 px at density 3 gives 33.33 + 0.5, which truncates to 33.
        return (int) (pxValue / density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction. For example, 10 dp at density 2.75 gives 27.5 +
        // 0.5 = 28.
        return (int) (dp * density + 0.5f);
    }

    /**
     * The result is the diagonal in inches. For 1080×1920 at 420 dpi:
     * sqrt(2.571² + 4.571²) ≈ 5.25.
     */
    public static double getScreenPhysicalSize(Activity ctx) {
        //横向轴与竖向轴分别计算
        DisplayMetrics dm = new DisplayMetrics();
        // Uses the separate x and y dpi, so each axis is converted to inches before the
        // Pythagorean sum.
        ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2)+ Math.pow(dm.heightPixels / dm.ydpi, 2));
    }

    public static void startAppByPkgName(Context context, String pkgName) {
        PackageManager manager=context.getPackageManager();
        Intent intent=new Intent();
        // getLaunchIntentForPackage returns null for packages that are not installed or have no
        // launcher activity, and then nothing is started.
        intent=manager.getLaunchIntentForPackage(pkgName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Blocking HTTPS call that returns the response body only for status 200. Every other status,
     * a null connection and any exception yield "".
     */
    public static String HttpRequest(String url, String method, String data) {
        log.i(method + " " + url + " data => " + data);

        HttpsURLConnection urlConnection = UrlConnection.httpsConnect(url);

        if (urlConnection == null) {
            return "";
        }

        String result = "";
        try {
            // Timeouts are 2 s to connect and 1 s between reads, so slow servers surface as an
            // empty result.
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(1000);
            if (method == "POST") {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is set from the character count of data, which equals the byte
                // count only for ASCII form data.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length()));

                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(data);
                out.flush();
                out.close();
            } else if (method == "GET") {
                urlConnection.setRequestMethod("GET");
            } else {
                log.e("method type error " + method);
                urlConnection.disconnect();
                return "";
            }
            if (urlConnection.getResponseCode() == 200) {
                InputStream in = urlConnection.getInputStream();
                result = readInput(in);
                in.close();
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        // Runs on both success and failure, but the early returns above disconnect on their own.
        urlConnection.disconnect();
        return result;
    }

    /**
     * Reads to end of stream in 10 KB chunks. It does not close the input stream, so the caller
     * must. The bytes are decoded with the platform default charset.
     */
    public static String readInput(InputStream in) throws IOException{
        ByteArrayOutputStream out= new ByteArrayOutputStream();
        byte[] buff= new byte[10240];
        int len;
        while((len= in.read(buff))!=-1){
            out.write(buff,0, len);
        }
        out.close();
        return out.toString();
    }

    /**
     * Does a blocking DNS lookup, so it must run off the Android main thread, where network access
     * throws. It returns "" for an unknown host.
     */
    public static String domain2Ip(String domain_str) {
        String ip_str = "";
        try {
            ip_str = InetAddress.getByName(domain_str).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        log.i("domain to ip: " + domain_str + " => " + ip_str);
        return ip_str;
    }

    /**
     * One fixed job id, so scheduling again replaces the earlier job instead of adding a second
     * one.
     */
    private static final int jobId = 1;

    private static JobScheduler jobScheduler;
    private static JobInfo jobInfo;

    /**
     * Builds the scheduler and job once and caches them in static fields. Later contexts are
     * ignored once both are set.
     */
    private static void initJobScheduler(Context context) {
        if (jobScheduler == null || jobInfo == null) {
            log.d("init jobScheduler...");
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            // 任务需要任意网络连接
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N the job runs once, at least 20 s after it is scheduled, whenever
                // any network is available.
                jobInfo = new JobInfo.Builder(jobId, new ComponentName(context.getPackageName(), JobSchedulerService.class.getName()))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(20 * 1000)
                        .build();
            } else {
                // Below N the job repeats every 20 s while a network is available.
                jobInfo = new JobInfo.Builder(jobId, new ComponentName(context.getPackageName(), JobSchedulerService.class.getName()))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(20*1000)
                        .build();
            }
        }
    }

    public static void startJobScheduler(Context context) {
        if (!context.getResources().getString(R.string.mqtt_enable).equals("true")) {
            log.d("mqtt is not enable, stop startJobScheduler");
            return;
        }
        // JobScheduler exists only from Lollipop, so older devices skip scheduling entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initJobScheduler(context);
            jobScheduler.schedule(jobInfo);
        }
    }

    public static void stopJobScheduler(Context context) {

        if (!context.getResources().getString(R.string.mqtt_enable).equals("true")) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            log.d("stopJobScheduler, sdk version is " + Build.VERSION.SDK_INT);

            initJobScheduler(context);

            // cancelAll removes every job this app has scheduled, not only the one with jobId.
            jobScheduler.cancelAll();
        }
    }


    /**
     * All times are in seconds. For example, expires_time 1000, otp_offset 10 and now 995 give
     * timeup -5, which counts as expired. A timeup of exactly 0 also counts as expired.
     */
    public static boolean isPushExpire(long expires_time, long otp_offset) {
        long current_time = System.currentTimeMillis() / 1000;
        long timeup = expires_time - otp_offset - current_time;
        log.i("timeup is " + timeup + ", expires_time " + expires_time + ", offset " + otp_offset + ", current_time " + current_time);
        return timeup <= 0 ? true : false;
    }


    /**
     * The key is the decimal String hashCode of "username@host:port", plus "_secAuthId" when that
     * field is set. This is the same form uidHash builds from an SPSecIDUID, so equal fields give
     * equal keys. put replaces any existing entry for that key.
     */
    public static void updateTokenList(final SPSecIDUserInfo singal, Context context) {
        if (singal == null) {
            return;
        }

        String key_other;

        if (TextUtils.isEmpty(singal.secAuthId)) {
            key_other = singal.username + "@" + singal.host + ":"+ singal.port;
        } else {
            key_other = singal.username + "@" + singal.host + ":"+ singal.port+"_"+singal.secAuthId;
        }

        String key = String.valueOf(key_other.hashCode());

        getGlobalInstance(context).token_list.put(key, singal);
        log.d("updateTokenList: key["+key_other+"], value[gesture "+ singal.gesture+ ", otp_offline "+ singal.otp_offline + ", otp_offset " + singal.otp_offset +"]");
    }

    /**
     * Builds the same key as updateTokenList, so it removes the entry that call stored. A missing
     * key is a no-op.
     */
    public static void removeTokenByUid(final SPSecIDUserInfo singal, Context context) {

        if (singal == null) {
            return;
        }
        String key_other;
        if (TextUtils.isEmpty(singal.secAuthId)) {
            key_other = singal.username + "@" + singal.host + ":"+ singal.port;
        } else {
            key_other = singal.username + "@" + singal.host + ":"+ singal.port+"_"+singal.secAuthId;
        }

        String key = String.valueOf(key_other.hashCode());
        getGlobalInstance(context).token_list.remove(key);
        log.d("removeTokenByUid: key["+key_other+"], value[gesture "+ singal.gesture+ ", otp_offline "+ singal.otp_offline + ", otp_offset " + singal.otp_offset +"]");
    }

    /**
     * Same key form, built from the SPSecIDUID field names, so it can remove an entry that
     * updateTokenList stored from an SPSecIDUserInfo with matching values.
     */
    public static void removeTokenBySecIDUid(final SPSecIDUID singal, Context context) {

        if (singal == null) {
            return;
        }
        String key_other;
        if (TextUtils.isEmpty(singal.authId)) {
            key_other = singal.username + "@" + singal.svr_host + ":"+ singal.svr_port;
        } else {
            key_other = singal.username + "@" + singal.svr_host + ":"+ singal.svr_port+"_"+singal.authId;
        }

        String key = String.valueOf(key_other.hashCode());

        getGlobalInstance(context).token_list.remove(key);
        log.d("removeTokenByUid: key["+key_other+"]");
    }

    public static void loadPullService(Boolean open, Context context) {
        if (!context.getResources().getString(R.string.mqtt_enable).equals("true")) {
            log.d("mqtt is not enable, stop loadPullService");
            return;
        }

        // The intent comes from the application object, so starting it fails with only a log line
        // if the application never set it.
        Intent pull_intent = getGlobalInstance(context).pull_intent;

        if (open) {
            if (pull_intent != null) {
                log.d("start pull service");
                // From Android O a background start needs startForegroundService, and the service
                // then has to call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(pull_intent);
                } else {
                    context.startService(pull_intent);
                }
            } else {
                log.e("reloadPullService error, pull intent is null");
            }
        } else {
            log.d("stop pullService");
            if (pull_intent != null) {
                context.stopService(pull_intent);
            }
        }
    }

    public static void startNotify(String push_message, Context context) {
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
        // Creating a channel that already exists does not add a second one, so calling this on
        // every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // from API 26 a notification shows only in a channel
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("push", "推送通知", NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId("push");
        }

        if (TextUtils.isEmpty(push_message)) {
            // An empty message falls back to a fixed default text.
            push_message = "登录确认";
        }

        builder.setSmallIcon(R.drawable.ic_launcher); //状态栏显示图标
        builder.setContentTitle("推送通知");
        builder.setContentText(push_message);

        Intent nfIntent = new Intent(context.getApplicationContext(), HomeActivity.class);
        nfIntent.putExtra("isNotify", true);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
        // overwrites its extras.
        builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0, nfIntent , PendingIntent.FLAG_UPDATE_CURRENT)); // 设置PendingIntent

        // 设置Notification的优先级
        builder.setPriority(Notification.PRIORITY_MAX);

        // 设置铃声
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // get an instance
        NotificationManager mNManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();

        // DEFAULT_ALL adds the default sound, vibration and lights, and AUTO_CANCEL removes the
        // notification when it is tapped.
        notification.defaults |= Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // A fixed notification id, so a new push replaces the one already shown instead of
        // stacking.
        mNManager.notify(343, notification);
    }

    public static boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at no more than 100 running services. Since Android 8 the platform lists only the
        // caller's own services here.
        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(100);
        if (myList.size() <= 0) {
            return false;
        }

        for (int i = 0; i < myList.size(); i++) {
            // serviceName must be the fully qualified class name, because the comparison is exact.
            String mName = myList.get(i).service.getClassName().toString();
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }


    /**
     * Expects a JSON array and reads only its first object. A parse error or an empty array gives
     * null. Missing keys become "" or 0 through the opt getters. The key "os" feeds device_type,
     * and "hint" feeds push_title.
     */
    public static PushData pushJson2Data(String mstr, SPSecIDUID userinfo) {
        PushData data = null;
        try {
            JSONArray jobject = new JSONArray(mstr);

            JSONObject jarray = jobject.getJSONObject(0);

            data = new PushData();
            // The whole input string is kept, including any array elements after the first.
            data.json_message = mstr;
            data.sid = jarray.optString("sid");
            data.create_time = jarray.optLong("create_time");
            data.expires_in = jarray.optLong("expires_in");
            data.username = jarray.optString("username");
            data.appname = jarray.optString("appname");
            data.device_type = jarray.optString("os");
            data.push_title = jarray.optString("hint");
            data.push_action = jarray.optString("action");
            data.userinfo = userinfo;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * The result is never null, because the list is created before parsing. If an element fails,
     * the elements already parsed are returned. Each item keeps its own element, as a one-element
     * array (the form pushJson2Data reads), in json_message.
     */
    public static List<PushData> pushJson2Datas(String mstr, SPSecIDUID userinfo) {
        List<PushData> datas = null;
        try {
            datas = new ArrayList<>();
            JSONArray jobject = new JSONArray(mstr);
            // Each element must be a JSON object. Otherwise getJSONObject throws and the loop
            // stops at that element.
            for (int i = 0; i <jobject.length(); i++) {
                JSONObject obj = jobject.getJSONObject(i);
                PushData data = new PushData();
                data.json_message = new JSONArray().put(obj).toString();
                data.sid = obj.optString("sid");
                data.create_time = obj.optLong("create_time");
                data.expires_in = obj.optLong("expires_in");
                data.username = obj.optString("username");
                data.appname = obj.optString("appname");
                data.device_type = obj.optString("os");
                data.push_title = obj.optString("hint");
                data.push_action = obj.optString("action");
                data.userinfo = userinfo;

                datas.add(data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return datas;
    }

    /**
     * Enables or disables the HomeActivity component. If it is the launcher entry, disabling it
     * removes its icon. DONT_KILL_APP keeps the running process alive through the change.
     */
    public static void hideAppIcon(Context context, boolean hide){
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ComponentName cn = new ComponentName(context, HomeActivity.class);
        if (hide) {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private static String long2Date(long time) {
        // The input is in seconds. It is multiplied to milliseconds and formatted in the device's
        // default time zone.
        long timeStamp = time * 1000;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(timeStamp);
        String sd = sdf.format(date);
        return sd;
    }

    public static String display_push(PushData data) {
        // Builds the confirmation text from the push's user, host:port, action, device type and
        // creation time. data.userinfo must be non-null.
        return "用户" + data.userinfo.username + "(" + data.userinfo.svr_host + ":"+ data.userinfo.svr_port +")请求" + data.push_action + "\n操作来自"+data.device_type + ", " + long2Date(data.create_time);
    }

    public static boolean isScreenOff(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // isScreenOn reports whether the device is in an interactive state.
        boolean isScreenOff = !pm.isScreenOn();
        log.e("isScreenOff " + isScreenOff);

        return isScreenOff;
    }

    public static void setFaceStatus(Context context, int status) {
        // The setter skips a null context, but getFaceStatus does not check, so the getter needs a
        // valid context.
        if (context != null && context.getApplicationContext() != null) {
            getApp(context).face_status = status;
        }
    }

    public static int getFaceStatus(Context context) {
        return getApp(context).face_status;
    }

    /**
     * Returns "" when the package is not installed.
     */
    public static String getAppName(Context context, String packageName) {
        String appName = "";
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            appName = ai.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Returns null when the package is not installed, so callers must check before drawing the
     * icon.
     */
    public static Drawable getAppDrawable(Context context, String packageName) {
        Drawable appIcon = null;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            appIcon = ai.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIcon;
    }


    /**
     * Unlike uidHash, this ignores authId. It is null-safe for a and b, but their username and
     * svr_host must be non-null.
     */
    public static boolean compareSPSecIDUID(SPSecIDUID a, SPSecIDUID b) {
        return a != null && b != null
                && a.username.equals(b.username)
                && a.svr_host.equals(b.svr_host)
                && a.svr_port == b.svr_port;
    }

    /**
     * Returns the first position in user_list whose uidHash equals the user's, or -1 for a null or
     * missing user.
     */
    public static int queryUserIndex(Context context, SPSecIDUID user) {
        if (user == null) {
            log.d("queryUserIndex input userinfo is null");
            return -1;
        }
        List<SPSecIDUID> mlist = getGlobalInstance(context).user_list;
        for (int i = 0; i < mlist.size(); i++) {
            if (uidHash(mlist.get(i)).equals(Tools.uidHash(user))) {
                log.d("find userinfo[" + user.username + "] index: "+ i);
                return i;
            }
        }

        log.e("do not find userinfo[" + user.username + "] index, set it to -1");
        return -1;
    }

    /**
     * Counts exact username matches across all servers, so one name registered on two hosts gives
     * 2.
     */
    public static int getUserCountByName(Context context, String username) {
        // 根据username 返回user_list中的数量
        log.d("getUserCountByName: " + username);
        List<SPSecIDUID> mlist = getGlobalInstance(context).user_list;

        int count = 0;

        for (int i = 0; i < mlist.size(); i++) {
            if (mlist.get(i).username.equals(username)) {
                count += 1;
            }
        }

        log.d("user " + username + " count is " + count);

        return count;
    }

    /**
     * Returns the first match in list order, so when one name exists on several servers, the later
     * entries are never returned.
     */
    public static SPSecIDUID getUserinfoByName(Context context, String username) {
        log.d("getUserinfoByName: " + username);
        List<SPSecIDUID> mlist = getGlobalInstance(context).user_list;
        for (int i = 0; i < mlist.size(); i++) {
            SPSecIDUID userinfo = mlist.get(i);

            if (userinfo.username.equals(username)) {
                return userinfo;
            }
        }

        return null;
    }

    /**
     * uid must be in uidHash form, as stored by setActiveUser under "active_uid".
     */
    public static SPSecIDUID getUserinfoByUid(Context context, String uid) {
        log.d("getUserinfoByUid: " + uid);
        List<SPSecIDUID> mlist = getGlobalInstance(context).user_list;
        for (int i = 0; i < mlist.size(); i++) {
            SPSecIDUID userinfo = mlist.get(i);

            if (uidHash(userinfo).equals(uid)) {
                return userinfo;
            }
        }

        return null;
    }

    /*
     * 用户管理界面，展示用户列表时可使用，点击脚标可用于切换用户
     * 如果active_user已登出，则选中的select_index的用户直接返回
     * 如果active_user在线，则应剔除active_user，select_index肯定在剔除后的位置
     */
    public static SPSecIDUID getUserinfoByLocation(Context context, int except_index, int select_index) {
        // select_index counts positions in a list with the except_index entry removed. For
        // example, except 2 and select 2 map to list index 3, and select 1 stays at 1. A negative
        // except_index leaves select_index unchanged.
        log.d("getUserinfoByLocation: select_index is " + select_index + ", except_index is "+ except_index);
        if (except_index < 0) {
            log.d("activeuser is logout");
        }

        List<SPSecIDUID> mlist = getGlobalInstance(context).user_list;

        int index = select_index;

        if (except_index >= 0 && select_index >= except_index) {
            index = select_index + 1;
        }

        // There is no bounds check, so an index past the end of user_list throws.
        SPSecIDUID userinfo = mlist.get(index);
        log.d("find userinfo " + userinfo.username + "@" + userinfo.svr_host + ":" +userinfo.svr_port+ " in index "+ index);

        return userinfo;
    }

    /**
     * Builds the same string as uidHash so the lookup can match stored users. The suffix is added
     * only when exactly one authId is passed; none, or two or more, are ignored.
     */
    public static SPSecIDUID getUserInfo(String host, int port, String username, Context context, String... authId) {
        String uidString;

        // 只有传入一个authId时才带上"_authId"后缀
        if (authId != null && authId.length == 1) {
            uidString = username + "@" + host + ":" + port + "_" + authId[0];
        } else {
            uidString = username + "@" + host + ":" + port;
        }

        return getUserinfoByUid(context, String.valueOf(uidString.hashCode()));
    }

    /**
     * The uid is the decimal String hashCode of "username@host:port" with "_authId" appended when
     * authId is non-empty, so it can be negative. Changing this format makes stored active_uid
     * values and token_list keys stop matching. user must be non-null.
     */
    public static String uidHash(final SPSecIDUID user) {


        String uidString = "";

        if (TextUtils.isEmpty(user.authId)) {
            uidString = user.username + "@" + user.svr_host + ":" + user.svr_port;
        } else {
            uidString = user.username + "@" + user.svr_host + ":" + user.svr_port + "_" + user.authId;
        }

        String uid = String.valueOf(uidString.hashCode());
        return uid;
    }

    /**
     * Always hashes without authId, so it equals uidHash for users that have no authId.
     */
    public static String oldUidHashSelect(final SPSecIDUID user) {

        String uidString = user.username + "@" + user.svr_host + ":" + user.svr_port;

        String uid = String.valueOf(uidString.hashCode());
        return uid;
    }

    /*
     * 返回一个新的copy
     */
    public static SPSecIDUID cloneUserinfo(SPSecIDUID user) {
        // Copies only connection and identity fields. upass, retrievePassMethods and offset_time
        // stay at their defaults. A null user yields a default-constructed object, never null.
        SPSecIDUID cloneUser = new SPSecIDUID();

        if (user != null) {
            cloneUser.svr_host = user.svr_host;
            cloneUser.svr_port = user.svr_port;
            cloneUser.username = user.username;
            cloneUser.otp_offline = user.otp_offline;
            cloneUser.gesture_enable = user.gesture_enable;
            cloneUser.gateway_username = user.gateway_username;
            cloneUser.groupId = user.groupId;
            cloneUser.authId = user.authId;
            cloneUser.authName = user.authName;
        }
        return cloneUser;
    }

    /*
     * 把from_user的字段填充到to_user
     */
    public static void fillUserinfo(SPSecIDUID from_user, SPSecIDUID to_user) {
        // Overwrites to_user's fields in place, including upass and offset_time, so entries held
        // in user_list change without being replaced. Both arguments must be non-null.
        to_user.svr_host = from_user.svr_host;
        to_user.svr_port = from_user.svr_port;
        to_user.groupId = from_user.groupId;
        to_user.username = from_user.username;
        to_user.gateway_username = from_user.gateway_username;
        to_user.upass = from_user.upass;
        to_user.otp_offline = from_user.otp_offline;
        to_user.gesture_enable = from_user.gesture_enable;
        to_user.offset_time = from_user.offset_time;

        to_user.authId = from_user.authId;
        to_user.authName = from_user.authName;
    }

    public static void updateUserDB(Context mContext, SPSecIDUID userinfo_add) {
        List<SPSecIDUID> mlist = getGlobalInstance(mContext).user_list;
        // Decides between update and insert by uidHash, so a user with the same name, host and
        // port but a different authId is treated as new.
        String uid = Tools.uidHash(userinfo_add);

        for (int i = 0; i < mlist.size(); i++) {
            SPSecIDUID current = mlist.get(i);

            if (Tools.uidHash(current).equals(uid)) {
                log.d("update userinfo " + userinfo_add.username + "@" + userinfo_add.svr_host + ":" +userinfo_add.svr_port);
                // The in-memory entry is updated synchronously, so readers see the change at once,
                // while the database write runs later on its own thread.
                fillUserinfo(userinfo_add, current);

                new Thread(new Runnable() {
                    private SQLiteUser user_db = null;
                    @Override
                    public void run() {
                        user_db = new SQLiteUser(getSQLite(mContext));
                        user_db.update(userinfo_add);
                    }
                }).start();
                return;
            }
        }

        log.d("add userinfo " + userinfo_add.username + "@" + userinfo_add.svr_host + ":" +userinfo_add.svr_port + (TextUtils.isEmpty(userinfo_add.authId) ? "" : "_"+userinfo_add.authName));
        // The caller's object itself goes into user_list, so later changes to it also change the
        // list entry.
        mlist.add(userinfo_add);

        new Thread(new Runnable() {
            private SQLiteUser user_db = null;
            @Override
            public void run() {
                user_db = new SQLiteUser(getSQLite(mContext));
                user_db.insert(userinfo_add);
            }
        }).start();
    }

    // 判断是否安装某个应用
    public static boolean isAppInstalled(Context context, String uri) {
        if ((uri==null) || "".equals(uri)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        boolean installed =false;
        try {
            // GET_UNINSTALLED_PACKAGES also finds packages that were removed but kept their data.
            pm.getApplicationInfo(uri, PackageManager.GET_UNINSTALLED_PACKAGES);
            installed =true;
        } catch(PackageManager.NameNotFoundException e) {
            installed =false;
        }
        return installed;
    }

    /**
     * This is false when this app itself is com.garvira.secid. If the own name cannot be read, it
     * becomes "", and the check still runs.
     */
    public static boolean isOldAppInstalled(Context context) {
        String packageName = getSecidPackageName(context);
        // Compares against the fixed package name that isAppInstalled is then asked about.
        if (packageName.equals("com.garvira.secid")) {
            return false;
        }

        return isAppInstalled(context, "com.garvira.secid");
    }

    public static void openApk(Context context, String savePath) {
        try {
            File apkfile = new File(savePath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N a file URI cannot be shared with other apps, so the file goes
                // through a FileProvider. The authority must match the provider declared in the
                // manifest, and the read grant lets the installer open it.
                uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.garvira.secid.fileProvider", apkfile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apkfile);
            }

            intent.setDataAndType(uri,
                    Util.getMimeType(uri.toString()));
            // Any failure, including a missing file or no handling activity, is logged and not
            // rethrown.
            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
            log.e("can not open apk file");
        }
    }

    public static PackageInfo getPkgInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        PackageInfo packInfo = null;
        try {
            // Returns null on failure, so callers must check before reading versionCode.
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packInfo;
    }

    public static boolean updateConfirm(final Activity mContext, ServerVersionInfo serverVersionInfo, SPPopupClosedListener listener) {

        if (serverVersionInfo == null) {
            log.i("serverVersionInfo is null");
            return false;
        }

        // The local version is a fixed number, not read from the package. For example, a server
        // code of 280 is greater than 278 and triggers the upgrade branch.
        final int localVerCode = 278;
        final int serverVerCode = serverVersionInfo.getVersionCode();
        final int updateTag = serverVersionInfo.getIsUpdate();
        // getUpdateMessage must be valid Base64, because decode throws on bad input. The bytes are
        // turned into text with the default charset.
        String mUpdateMessage = new String(Base64.decode(serverVersionInfo.getUpdateMessage(), Base64.NO_WRAP));

        log.d("local version " + localVerCode + ", server version " + serverVerCode + ", updateTag " + updateTag);

        // An empty server package name passes. A different, non-empty name returns false before
        // any version is compared.
        if (!TextUtils.isEmpty(serverVersionInfo.package_name_gateway)
                && !"com.garvira.secid".equals(serverVersionInfo.package_name_gateway)) {
            log.e("packagename is dismatch local[com.garvira.secid], server[" + serverVersionInfo.package_name_gateway + "]");
            return false;
        }

        if (localVerCode < serverVerCode) {
            // Tag 2 shows both an upgrade-now and a later button. Tag 1 shows only upgrade-now.
            // Any other tag shows no dialog but still returns true.
            if (updateTag == 2) {
                SPPopupMsgBox.msgbox(mContext, mContext.getResources().getText(R.string.title_info), mUpdateMessage, listener, mContext.getResources().getText(R.string.upgrade_now), mContext.getResources().getText(R.string.upgrade_later), "");
            } else if (updateTag == 1) {
                SPPopupMsgBox.msgbox(mContext, mContext.getResources().getText(R.string.title_info), mUpdateMessage, listener, mContext.getResources().getText(R.string.upgrade_now), "", "");

            }
            return true;
        }
        return false;
    }

    public static String UrlDecode(String content) {
        String newStrUrl = null;
        try {
            // Decodes "+" to a space and %XX escapes as UTF-8, so "a%20b+c" becomes "a b c".
            // Malformed escapes are caught and yield null.
            newStrUrl = new String(URLDecoder.decode(content, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newStrUrl;
    }

    public static void registerEventBus(Object object) {
        // The isRegistered check skips objects that are already registered, and the catch absorbs
        // the exception EventBus throws for objects with no @Subscribe methods.
        if (!EventBus.getDefault().isRegistered(object)) {
            try {
                EventBus.getDefault().register(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void unRegisterEventBus(Object object) {
        // Unlike registerEventBus, there is no registration check before unregistering.
        EventBus.getDefault().unregister(object);
    }

    /**
     * Same request logic as HttpRequest: 2 s connect and 1 s read timeouts, a form-encoded POST or
     * a GET, and a body only for status 200, otherwise "".
     */
    public static String HttpsRequest(String url, String method, String data) {
        log.i(method + " " + url + " data => " + data);

        HttpsURLConnection urlConnection = UrlConnection.httpsConnect(url);

        if (urlConnection == null) {
            return "";
        }

        String result = "";
        try {
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(1000);
            if (method == "POST") {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length()));

                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(data);
                out.flush();
                out.close();
            } else if (method == "GET") {
                urlConnection.setRequestMethod("GET");
            } else {
                log.e("method type error " + method);
                urlConnection.disconnect();
                return "";
            }
            if (urlConnection.getResponseCode() == 200) {
                InputStream in = urlConnection.getInputStream();
                result = readInput(in);
                in.close();
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        urlConnection.disconnect();
        return result;
    }

    /**
     * The background and the enabled state are always set together, so the button's look matches
     * whether it can be clicked.
     */
    public static void btnCilckedEnable(Button button, boolean enabled) {
        if (enabled) {
            button.setBackgroundResource(R.drawable.bg_btn_blue);
        } else {
            button.setBackgroundResource(R.drawable.bg_btn_gray);
        }
        button.setEnabled(enabled);
    }

    public static boolean isTabletDevice(Context context) {
        // Size classes are ordered values inside the mask, so >= LARGE is true for both large and
        // xlarge screens.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
