package com.garvira.secid.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pribevel.common.base.log;
import com.pribevel.common.utils.FileUtil;
import com.pribevel.common.utils.NetUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.garvira.secid.model.GsonGroup;
import com.garvira.secid.model.GsonRetrievePass;
import com.garvira.secid.utils.OkHttpUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConfService extends IntentService {
    private static final String TAG = "GetConfService";
    /**
     * Values for whichUrl; each one selects a suffix and a parsing path in onHandleIntent.
     */
    public static final int URL_BFGY_GROUPCONF = 0;
    public static final int URL_RETRYIEVE_PASS_INFO = 1;
    public static final int URL_STANDARD_CONFIG_INFO = 2;

    private static final String URL_BFGY_GROUPCONF_SUFFIX = "/v1.1/bfgy/organizations";
    private static final String URL_RETRYIEVE_PASS_SUFFIX = "/v1.0/utils/reset_password_methods";
    private static final String URL_STANDARD_CONFIG_SUFFIX = "/v1.1/util/get_config_ID";

    /**
     * Rebuilt at the start of every request; IntentService handles intents one after another, so
     * two requests never share it at the same time.
     */
    private String requestUrl = "";

    public GetConfService() {
        super("GetConfService");
    }

    public static void start(Context context, String address, String port, int whichUrl) {
        // Overload with no data; the empty string is not stored, so onHandleIntent reads a null
        // "datas".
        start(context, address, port, whichUrl, "");
    }

    public static void start(Context context, String address, String port, int whichUrl, String datas) {
        log.d("startService...");

        Intent intent = new Intent(context, GetConfService.class);
        intent.putExtra("address", FileUtil.removeWhitespace(address));
        intent.putExtra("port", FileUtil.removeWhitespace(port));
        intent.putExtra("whichUrl", whichUrl);

        if (!TextUtils.isEmpty(datas)) {
            intent.putExtra("datas", datas);
        }
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String address = null;
        String post = null;
        String port = null;
        int whichUrl;

        Gson gson = new Gson();
        Object retSerialized = null;

        address = intent.getStringExtra("address");
        port = intent.getStringExtra("port");
        // A missing selector reads as -1, which falls to the default branch, and nothing is
        // posted.
        whichUrl = intent.getIntExtra("whichUrl", -1);
        post = intent.getStringExtra("datas");

        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(port)) {
            log.e("input address or port error");
            return;
        }

        if (NetUtil.isValidIPv6(address)) {
            address = NetUtil.toIPv6format(address);
        }

        requestUrl = "https://" + address + ":" + port;
        switch (whichUrl) {
            case URL_BFGY_GROUPCONF:
                requestUrl += URL_BFGY_GROUPCONF_SUFFIX;
                String respData = OkHttpUtil.GetUrl(requestUrl);
                try {
                    // GetUrl returns "" on failure and Gson returns null for empty input, so the
                    // null check below also covers network errors.
                    retSerialized = gson.fromJson(respData, GsonGroup.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (retSerialized == null) {
                    retSerialized = new GsonGroup();
                }
                break;
            case URL_RETRYIEVE_PASS_INFO:
                requestUrl += URL_RETRYIEVE_PASS_SUFFIX;
                JSONObject postData = new JSONObject();
                try {
                    // The username comes from the "datas" extra given to start().
                    postData.put("username", post);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String respData1 = OkHttpUtil.postJson(requestUrl, postData.toString());

                List<GsonRetrievePass> value = null;
                try {
                    value = gson.fromJson(respData1,
                            new TypeToken<List<GsonRetrievePass>>() {
                            }.getType());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                // Only the first method in the reply is forwarded; an empty list or a failed parse
                // leaves retSerialized null.
                if (value != null && value.size() > 0) {
                    retSerialized = value.get(0);
                }
                break;
            case URL_STANDARD_CONFIG_INFO:
                requestUrl += URL_STANDARD_CONFIG_SUFFIX;
                // Posts an empty JSON object; an empty or unparsable reply throws JSONException
                // and an empty JSONObject is posted instead.
                String respData2 = OkHttpUtil.postJson(requestUrl, "{}");
                JSONObject jobject = null;
                try {
                    jobject = new JSONObject(respData2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jobject == null) {
                    jobject = new JSONObject();
                }
                retSerialized = jobject;
                break;
            default:
                break;
        }

        // A plain post, not sticky: only subscribers registered at this moment receive the result.
        if (retSerialized != null) {
            EventBus.getDefault().post(retSerialized);
        }
    }
}
