/*
 * Fetches a description of the newest app version in the background and publishes it as a sticky
 * EventBus event. start() puts the address and port, with whitespace removed, into the intent.
 * onHandleIntent checks them and calls getServerVersionInfo, which picks one source: a JSON POST
 * for the Bfgy OEM build, a JSON POST for the Tianqin OEM build, or otherwise an XML file on the
 * given server. Each reply becomes a ServerVersionInfo; when the fetch or the parse yields null,
 * an empty ServerVersionInfo is posted in its place.
 */
package com.garvira.secid.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.pribevel.common.base.log;
import com.pribevel.common.utils.FileUtil;
import com.pribevel.common.utils.NetUtil;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.model.ServerVersionInfo;
import com.garvira.secid.utils.Constants;
import com.garvira.secid.utils.OkHttpUtil;
import com.garvira.secid.utils.XMLParser;
import com.garvira.sportal.secid.SPSecID;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateService  extends IntentService {
    private static final String TAG = "CheckUpdateService";
    private static final String ID_APK_PATH = "/download/mobile/software/SecID.apk";
    private static final String BFGY_UPDATE_SERVER_URL = "https://update.example/secmail/upgrade";
    private static final String TIANQIN_UPDATE_SERVER_URL = "https://appstore.example/api/app/lookup";

    public CheckUpdateService() {
        super("CheckUpdateService");
    }

    /**
     * IntentService runs onHandleIntent on its own worker thread, one intent at a time, so callers
     * may start this from the UI thread.
     */
    public static void start(Context context, String address, String port) {
        log.d("startService...");

        Intent intent = new Intent(context, CheckUpdateService.class);
        intent.putExtra("address", FileUtil.removeWhitespace(address));
        intent.putExtra("port", FileUtil.removeWhitespace(port));
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String addr = null;
        String port = null;

        if (intent != null) {
            addr = intent.getStringExtra("address").trim();
        }

        if (intent != null) {
            port = intent.getStringExtra("port").trim();
        }

        // The OEM builds post to fixed update URLs, so they pass even with an empty address or
        // port; the standard build needs both, since they form the XML URL.
        if ((!TextUtils.isEmpty(addr) && !TextUtils.isEmpty(port))
                || TokenApplication.isOemBfgy() || TokenApplication.isOemTianqin()) {
            getServerVersionInfo(addr, port);
        } else {
            log.e("input address or port error");
        }
    }

    private void getServerVersionInfo(String addr, String port) {
        ServerVersionInfo sinfo = null;
        String respData;

        // An IPv6 literal is reformatted by NetUtil.toIPv6format before it is used as the URL
        // host.
        if (NetUtil.isValidIPv6(addr)) {
            addr = NetUtil.toIPv6format(addr);
        }

        // Bfgy is tested before Tianqin, so if both OEM flags were true the Bfgy server would be
        // asked.
        if (TokenApplication.isOemBfgy()) {
            respData = OkHttpUtil.postJson(BFGY_UPDATE_SERVER_URL, initBfgyPostData());
            if (!TextUtils.isEmpty(respData)) {
                sinfo = parseBfgyResponse(respData);
            } else {
                log.e("get bfgy version info failed : no response");
            }
        } else if (TokenApplication.isOemTianqin()) {
            respData = OkHttpUtil.postJson(TIANQIN_UPDATE_SERVER_URL, initTianQinPostData());
            if (!TextUtils.isEmpty(respData)) {
                sinfo = parseTianQinResponse(respData);
            } else {
                log.e("get tianqin version info failed : no response");
            }
        } else {
            InputStream inputStream = OkHttpUtil.GetUrlInputStream("https://" + addr + ":" + port + Constants.SOFTWARE_DOWNLOAD_DIR + Constants.SECTOKEN_VERSION_XML);
            if (inputStream != null) {
                sinfo = XMLParser.getUpdateInfo(inputStream);
                if (TextUtils.isEmpty(sinfo.getDownloadURL())) {
                    sinfo.setDownloadURL("https://" + addr + ":" + port + ID_APK_PATH);
                }

                // GetUrlInputStream leaves the 200 response open for its caller, so closing the
                // stream here releases that connection.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.e("get version info error: %s", e.toString());
                }
            } else {
                log.e("get version info failed : inputStream is null");
            }
        }

        // A null result is replaced with an empty ServerVersionInfo, so a subscriber gets an event
        // even when the server could not be reached or read.
        if (sinfo == null) {
            sinfo = new ServerVersionInfo();
        }
        // A sticky post is kept by EventBus, so a subscriber that registers after the check
        // finishes still receives the latest result.
        EventBus.getDefault().postSticky(sinfo);
    }

    /**
     * Builds the Bfgy body as {"sn": random, "req": {platform, version, uniq_id, customer_id}}; sn
     * comes from nextInt(99999999), so it lies in 0..99999998. Returns "" if building the JSON
     * throws.
     */
    private String initBfgyPostData() {
        Random random = new Random();
        String sn;
        try {
            JSONObject post = new JSONObject();
            JSONObject req = new JSONObject();

            sn = String.valueOf(random.nextInt(99999999));

            String ime = SPDeviceUtil.getIMEI(getApplicationContext());
            // When no IMEI can be read, a fixed uniq_id is sent instead.
            if (TextUtils.isEmpty(ime)) {
                ime = "876543562";
            }

            req.put("platform", 1);
            // The version sent is fixed at 278 / "v278", the same values the Tianqin request uses.
            req.put("version_code", 278);
            req.put("version_name", "v278");
            req.put("uniq_id", ime);
            req.put("customer_id", 30000002);

            post.put("sn", sn);
            post.put("req", req);

            return post.toString();
        } catch (Exception e) {
            log.e("init request data error");
            e.printStackTrace();
        }

        return "";
    }

    /**
     * For this server err == 1 means success. Invalid JSON or any other err value returns null,
     * which the caller turns into an empty object. A missing "res" leaves a fresh
     * ServerVersionInfo with nothing set.
     */
    private ServerVersionInfo parseBfgyResponse(String respData) {
        int err = 0;
        ServerVersionInfo sinfo = null;

        log.d("bfgy server data " + respData);

        JSONObject response;
        try {
            response = new JSONObject(respData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        err = response.optInt("err");
        if (err == 1) {
            sinfo = new ServerVersionInfo();

            try {
                JSONObject result = response.getJSONObject("res");
                sinfo.setIsUpdate(result.optInt("forceupdate"));
                sinfo.setDownloadURL(result.optString("url"));
                String desc = result.optString("description");
                if (TextUtils.isEmpty(desc)) {
                    desc = "有新版本可以升级";
                }

                // The message is stored Base64 encoded on one line (NO_WRAP), from the platform's
                // default charset bytes; the Tianqin parser stores it the same way.
                sinfo.setUpdateMessage(Base64.encodeToString(desc.getBytes(), Base64.NO_WRAP));

                // The Bfgy reply carries no version number, so versionCode is set to the fixed
                // 65535.
                sinfo.setVersionCode(65535);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return sinfo;
    }

    /**
     * Builds the Tianqin lookup body. A JSONException is only printed, and whatever fields were
     * already added are still sent.
     */
    private String initTianQinPostData() {
        JSONObject postData = new JSONObject();

        try {
            postData.put("platform", 2);
            postData.put("oem", "standard");
            postData.put("app_identifier", "com.garvira.secid");
            postData.put("version", "v278");
            postData.put("version_no", String.valueOf(278));
            postData.put("device_id", SPSecID.devid(getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postData.toString();
    }

    /**
     * error_code 0 means success. Any other code still returns a fresh ServerVersionInfo with
     * nothing set and logs the error; only unparsable JSON returns null.
     */
    private ServerVersionInfo parseTianQinResponse(String respData) {
        JSONObject response;

        log.d("tianqin server data " + respData);
        try {
            response = new JSONObject(respData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        ServerVersionInfo sinfo = new ServerVersionInfo();

        int errCode = response.optInt("error_code");
        String errMsg = response.optString("error_desc");
        if (errCode == 0) {
            JSONObject info = response.optJSONObject("results");
            // version_no is read as a string and then parsed: "279" gives 279, and a missing field
            // falls back to "0", giving 0.
            sinfo.setVersionCode(Integer.valueOf(info.optString("version_no", "0")));

            String desc = info.optString("release_notes");
            if (TextUtils.isEmpty(desc)) {
                desc = "有新版本可以升级";
            }

            sinfo.setUpdateMessage(Base64.encodeToString(desc.getBytes(), Base64.NO_WRAP));
            sinfo.setDownloadURL(info.optString("url"));

            // force_update from the server is copied into isUpdate, matching Bfgy's forceupdate
            // field.
            sinfo.setIsUpdate(info.optInt("force_update"));
        } else {
            log.d("Check update failed: errCode "  + errCode + ", errMsg " + errMsg);
        }

        return sinfo;
    }
}
