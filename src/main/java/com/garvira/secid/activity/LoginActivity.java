/*
 * Drives the token app's login screen: it collects a server host, port, user name (or a
 * certificate file path) and password, checks them, and sends them to SPSecID.loginServer on a
 * background LoginAsyncTask. processLoginMsg reads each reply's req_code and either opens
 * HomeActivity, repeats the request after a scan, or opens a bind or password screen whose result
 * comes back through onActivityResult into the same dispatcher. TokenApplication OEM flags pick
 * the layout, fixed servers, username shaping and whether a privacy agreement plus runtime
 * permissions must come first. The edit fields are the shared state that every intent builder and
 * the background task read. enable_click, isCheckUpdate, access_token and scan_result carry state
 * from one attempt to the next. An optional update check runs first, with the login resumed from
 * the sticky ServerVersionInfo event.
 */
package com.garvira.secid.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.CrashHandler;
import com.pribevel.common.base.log;
import com.pribevel.common.utils.FileUtil;
import com.pribevel.common.utils.OnQuickClickListener;
import com.pribevel.common.utils.ViewUtil;
import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.DropupView;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.model.SQLiteAppBind;
import com.garvira.secid.model.SQLiteExternalOtp;
import com.garvira.secid.model.SQLiteUser;
import com.garvira.secid.model.ServerVersionInfo;
import com.garvira.secid.service.CheckUpdateService;
import com.garvira.secid.service.GetConfService;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.sdk.app.SPLoginBaseActivity;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDUID;
import com.garvira.sportal.secid.SPSecIDUserInfo;
import com.yanzhenjie.permission.AndPermission;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved configuration, the SQLite user list, intent extras and resource defaults can all write the
 * same four edit fields; the last writer wins, so the order of calls in onCreate and the 200 ms
 * delayed checkSdkRequest matters.
 */
public class LoginActivity extends Activity {
    /**
     * Static, so it is shared by every instance; onResume clears it and jumps to the home view
     * when it is set and the screen is not in add-user mode.
     */
    public static boolean sdk_login_ok = false;
    private String[] spArr;
    private EditText addr_et = null;
    private EditText port_et = null;
    private EditText user_et = null;
    private EditText pass_et = null;
    private CheckBox save_cb = null;
    private CheckBox auto_login_cb = null;
    private Button login_btn = null;
    private LinearLayout linear_addr = null;
    private LinearLayout linear_user = null;
    private LinearLayout linear_pass = null;
    private LinearLayout linear_title = null;
    private LinearLayout linear_addr_port = null;
    private ImageView pass_eye = null;
    private ImageView dropup = null;
    private TextView reset_pass_tv = null;
    private TextView title_text = null;
    private RelativeLayout logo = null;
    private TextView user_add_tv = null;
    private ImageView back_img = null;
    private TextView cert_select_tv = null;
    private TextView version = null;
    private TextView tv_menu_totp = null;
    private TextView tv_menu_pre = null;
    private DropupView dv_group = null;
    /**
     * Click guard for the login button; it is cleared on click and set again when realLogin bails
     * out early, when an update check starts, or when processLoginMsg handles a reply. The
     * Standard OEM ignores it.
     */
    private boolean enable_click = true;
    /**
     * When true, gotoHomeView returns without opening the home screen; realLogin resets it to
     * false at the start of every attempt.
     */
    private boolean cancle_tag = false;
    /**
     * Sent as the "virus" property of the next login request; loginScan sets it to 1 and
     * doInBackground puts it back to 0 right after building the request, so only one request
     * carries it.
     */
    private int scan_result = 0;
    /**
     * Token taken from a server reply and sent back with the next login request and to the bind
     * screen, which ties multi-step logins together; gotoHomeView and onDestroy clear it.
     */
    private String access_token = "";
    /**
     * True while onCreate restores saved values, so processParams fails on an empty password
     * without showing a popup; the first tap on login clears it.
     */
    private boolean first_start = false;
    /**
     * Set when the calling intent asks for "login": checkSdkRequest then logs in by itself, and
     * setCheckUpdate refuses to turn the update check on.
     */
    private boolean request_login = false;
    private String sdk_request = "";
    private String sdk_addrs = "";
    private String sdk_port = "443";
    private String sdk_username = "";
    private String sdk_password = "";
    private String qr_data = "";
    private String sdk_pkg_name = "";
    private String vcode_email = "";
    private String vcode_phone = "";

    private static final String USER_NAME_PARAM = "username";
    public static final String AUTH_ID_PARAM = "authid";
    public static final String AUTH_NAME_PARAM = "authName";

    /**
     * Read from the "isAddUser" extra; it switches the screen to add-user mode, blanks the
     * restored username, turns on the duplicate-user check and changes how gotoHomeView launches
     * HomeActivity.
     */
    private boolean call_by_add_user = false;
    private PopupWindow user_popup_window = null;
    /**
     * When this extra carries a non-empty username, setLoginInfo shows its host, port, user and
     * group instead of the stored ones.
     */
    private SPSecIDUID userinfo_display = null;
    /**
     * Filled by FillUserItemTask.onPostExecute; until then the dropup arrow does nothing.
     */
    private List<SPSecIDUID> users = null;
    /**
     * When true, a login tap only starts CheckUpdateService, and the real login is sent from
     * onGetVersionInfoEvent once the server version reply arrives.
     */
    private boolean isCheckUpdate = false;

    /**
     * loadConfigure points this at the app's configuration file; for the Standard and DongAo OEMs
     * onCreate later points it at the "_choseInfo" file. Any later read or write, such as the Bfgy
     * group name, goes to whichever file was assigned last.
     */
    SharedPreferences sp = null;
    private final static String SP_BFGY_GROUP_NAME = "bfgyGroupName";

    private String bfgyGroupName = "";
    private String bfgyGroupId = "";

    private static final String LOGIN_HOST_PARAM = "loginHost";
    private static final String LOGIN_PORT_PARAM = "loginPort";

    /**
     * Request codes that route results in onActivityResult; they must stay distinct from one
     * another.
     */
    private static final int REQUEST_CHG_PASS = 5678;
    private static final int REQUEST_BIND = 5679;
    private static final int REQUEST_FILE_CHOSER = 5680;
    private static final int REQUEST_SELECT_GROUP = 5681;

    private LinearLayout linear_authList = null;
    private Spinner spinner_authLists;
    private ImageView ima_authList;
    /**
     * Auth method chosen in the Standard OEM spinner; it is sent as "authid"/"authName" with the
     * login, saved by loginDatas and passed to the password and home screens.
     */
    private String curUserAuthId = "";
    private String curUserAuthName = "";
    /**
     * Maps auth display names to ids from the "authLists" extra; if two entries share a name, the
     * later id wins, while spArr still lists both.
     */
    private HashMap<String, String> authMaps= new HashMap<String,String>();
    private LinearLayout linear_back = null;
    /**
     * Host and port passed in the intent; when both are non-empty they overwrite the address
     * fields, and for the Standard OEM setLoginInfo prefers them over stored values.
     */
    String postHost = "";
    String postPort = "";
    private RelativeLayout relative_logo_title = null;
    private TextView tv_menu_totp_dongao = null;
    private EditText etUserEmailSuffix = null;
    /**
     * Whether the user has accepted the privacy agreement, mirrored in the "standard_choseInfo"
     * preference ("1" accepted, "0" not); the login button requires it for the Standard and DongAo
     * OEMs.
     */
    private   Boolean userChoseFlag = false;
    /**
     * True while the "standard_launchInfo" preference is still "0", meaning the agreement dialog
     * has not yet been recorded as answered; it makes onCreate open that dialog.
     */
    private   Boolean userLaunchFlag = false;
    private  CheckBox checkBoxChoseSecrecy = null;


    /**
     * Permission request codes; onRequestPermissionsResult reacts only to these two.
     */
    private final int readPhoneCode = 1230;
    private final int readExternalCode = 1231;
    /**
     * Agreement dialog; only initShowDialog creates it, and that runs only for the Standard and
     * DongAo OEMs, so showAlertDialog and the content dialog's return path depend on that branch.
     */
    private AlertDialog alert;

    /**
     * Screen setup order matters: views are looked up, saved settings are loaded, the mode is
     * chosen, intent and OEM overrides are applied, listeners are attached, and finally the user
     * list load and the delayed SDK check are queued.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d("onCreate!");

        // On a rooted device the popup only finishes the activity once the user confirms it; setup
        // below keeps running while the popup is open.
        if (SPDeviceUtil.isRooted()) {
            SPPopupMsgBox.popup(LoginActivity.this,
                    getResources().getString(R.string.title_info),
                    "检测到当前设备已Root，禁止使用", new SPPopupClosedListener(){
                        @Override
                        public void onDismissPositive(DialogInterface dialog) {
                            LoginActivity.this.finish();
                        }
                    }, getResources().getString(R.string.btn_confirm));

        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (TokenApplication.isOemDongAo()){
            setContentView(R.layout.activity_login_dongao);
        }else{
            setContentView(R.layout.activity_login);
        }
        // Portrait is locked unless the OEM is "gxcz" running on a tablet.
        if (!(TokenApplication.oemName().equals("gxcz") && Tools.isTabletDevice(getApplicationContext()))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        this.call_by_add_user = getIntent().getBooleanExtra("isAddUser", false);

        // The extra key is spelled as the callers send it. An "authorize_app" request also keeps
        // the QR payload, forced to "" when absent, so gotoHomeView's non-empty check can read it.
        sdk_request = getIntent().getStringExtra("secid_requset_cmd");
        request_login = sdk_request != null && sdk_request.equals("login");
        this.userinfo_display = (SPSecIDUID) getIntent().getSerializableExtra("userinfo_display");
        if (sdk_request != null) {
            log.d("sdk request: " + sdk_request);
            sdk_pkg_name = getIntent().getStringExtra("package_name");
            if (sdk_request.equals("authorize_app")) {
                qr_data = getIntent().getStringExtra("secid_app_qrcode");
                if (qr_data == null) {
                    qr_data = "";
                }
            }
        }
        addr_et = (EditText) findViewById(R.id.addr_et);
        port_et = (EditText) findViewById(R.id.port_et);
        user_et = (EditText) findViewById(R.id.user_et);
        pass_et = (EditText) findViewById(R.id.passwd_et);
        save_cb = (CheckBox) findViewById(R.id.save_cb);
        auto_login_cb = (CheckBox) findViewById(R.id.auto_connect_cb);
        login_btn = (Button) findViewById(R.id.login_btn);
        linear_addr = (LinearLayout) findViewById(R.id.linear_addr);
        linear_user = (LinearLayout) findViewById(R.id.linear_user);
        linear_pass = (LinearLayout) findViewById(R.id.linear_pass);
        linear_title = (LinearLayout) findViewById(R.id.title_bar);
        linear_addr_port = (LinearLayout) findViewById(R.id.linear_addr_port);
        pass_eye = (ImageView) findViewById(R.id.pass_eye);
        dropup = (ImageView) findViewById(R.id.user_dropup);
        dropup.setVisibility(View.GONE);
        reset_pass_tv = (TextView) findViewById(R.id.reset_passwd_tv);
        title_text = (TextView) findViewById(R.id.title_text);
        logo = (RelativeLayout) findViewById(R.id.relative_logo);
        user_add_tv = (TextView) findViewById(R.id.user_add_tip);
        back_img = (ImageView) findViewById(R.id.title_back);
        cert_select_tv = (TextView) findViewById(R.id.cert_select_tv);
        version = (TextView) findViewById(R.id.version);
        tv_menu_totp =  (TextView) findViewById(R.id.tv_menu_totp);
        tv_menu_pre = (TextView) findViewById(R.id.tv_menu_pre);
        if (TokenApplication.isOemCetc55()){
            etUserEmailSuffix =  (EditText) findViewById(R.id.user_et_email);
            etUserEmailSuffix.setVisibility(View.VISIBLE);
        }
        // The TOTP menu stays visible only when the app object has etotpEnable set.
        if (!Tools.getApp(LoginActivity.this).etotpEnable) {
            tv_menu_totp.setVisibility(View.INVISIBLE);
        }

        dv_group = (DropupView) findViewById(R.id.dv_group);
        if (TokenApplication.isOemBfgy()) {
            dv_group.setVisibility(View.VISIBLE);
        }
        // For Bfgy, a tap first starts GetConfService for the group config of the host and port
        // currently typed, then opens BfgyGroupActivity; the chosen group arrives under
        // REQUEST_SELECT_GROUP.
        dv_group.setDropupListener(new DropupView.DropupClickListener() {
            @Override
            public void onClick(View view) {
                if (TokenApplication.isOemBfgy()) {
                    GetConfService.start(LoginActivity.this.getApplicationContext(),
                            addr_et.getText().toString().trim(),
                            port_et.getText().toString().trim(), GetConfService.URL_BFGY_GROUPCONF);
                }
                Intent intent = new Intent(LoginActivity.this, BfgyGroupActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_GROUP);
            }
        });

        cert_select_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);// 下划线、加粗

        // The version label doubles as the log-sharing trigger set up further down.
        version.setText(getVersion() + " Build 2201272111");

        // loadConfigure runs before postHost/postPort and the auth list are read below; on its
        // synchronous path those values are still empty, and only the asynchronous
        // fillLoginInfoTask path can see them.
        this.first_start = true;
        this.loadConfigure();
        this.setViewFocus();
        this.switchView(call_by_add_user);

           // The back row starts hidden; the Standard branch still gives it a listener.
           linear_back = (LinearLayout)findViewById(R.id.back);
           linear_back.setVisibility(View.GONE);

        postHost = getIntent().getStringExtra("host");
        postPort = getIntent().getStringExtra("port");
        if (!TextUtils.isEmpty(postHost) && !TextUtils.isEmpty(postPort)){
                addr_et.setText(postHost);
                port_et.setText(postPort);
            }

        // DongAo fills in a fixed host and port when either field is empty, hides the address row,
        // and shows the extra menus only outside add-user mode.
        if (TokenApplication.isOemDongAo()) {
            if (TextUtils.isEmpty(addr_et.getText().toString()) || TextUtils.isEmpty(port_et.getText().toString())) {
                addr_et.setText("iam.games.example");
                port_et.setText("8000");
            }
            relative_logo_title = (RelativeLayout) findViewById(R.id.relative_logo_title);
            relative_logo_title.setVisibility(call_by_add_user ? View.GONE : View.VISIBLE);
            tv_menu_totp.setVisibility(call_by_add_user ? View.GONE : View.VISIBLE);
            tv_menu_pre.setVisibility(call_by_add_user ? View.GONE : View.VISIBLE);
            linear_addr_port.setVisibility(View.GONE);

            tv_menu_pre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent launchIntent = new Intent();
                    launchIntent.setClassName(LoginActivity.this, LoginGetConfig.class.getCanonicalName());
                    launchIntent.putExtra(LOGIN_HOST_PARAM, TextUtils.isEmpty(addr_et.getText().toString())
                            ? "iam.games.example": addr_et.getText().toString());
                    launchIntent.putExtra(LOGIN_PORT_PARAM, TextUtils.isEmpty(port_et.getText().toString())
                            ? "8000" : port_et.getText().toString());
                    startActivity(launchIntent);

                        if(TokenApplication.isOemDongAo()) {
                            LoginActivity.this.finish();
                        }
                }
            });
        }

        // Standard and DongAo get the agreement flow: the dialog is built, and two parts of the
        // read_and_agree text are made clickable to open the policy or the license.
        if (TokenApplication.isOemStandard() || TokenApplication.isOemDongAo()) {
                    initShowDialog();

            LinearLayout lineraLayoutSecrecy = (LinearLayout)findViewById(R.id.linear_secrecy);
                    lineraLayoutSecrecy.setVisibility(View.VISIBLE);
                    TextView tvSecrecyContent = (TextView)findViewById(R.id.tv_secrecy_content);
                    int index1, index2;
                    String html = getResources().getString(R.string.read_and_agree);
                    tvSecrecyContent.setText(html);
                    // Text without the "《" bracket gets a smaller font, 8 instead of the layout's
                    // size.
                    if (!html.contains("《")) {
                        tvSecrecyContent.setTextSize(8);
                    }
                    SpannableStringBuilder style = new SpannableStringBuilder();
                    style.append(html);
                    // With brackets the first link spans 6 characters from the first "《";
                    // otherwise it spans 16 characters from the first double quote. For example, a
                    // first "《" at 5 gives a span from 5 up to 11 (end exclusive).
                    if (html.contains("《")){
                        index1 = html.indexOf("《");
                    }else{
                        index1 = html.indexOf("\"");
                    }
                    //设置可点击文字部分
                    style.setSpan(new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }

                        @Override
                        public void onClick(View widget) {
                            showContentAlertDialog("示例令牌隐私政策", false);
                            if (widget instanceof TextView) {
                                TextView tv = (TextView) widget; // 解决点击后文字颜色变成蓝色
                                tv.setTextColor(getResources().getColor(R.color.font_hint));
                                tv.setHighlightColor(
                                        getResources().getColor(android.R.color.transparent));
                            }
                        }
                    }, index1,  html.contains("《")? (index1 + 6): (index1 + 16), 0);

                    //设置文字的前景色
                    style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_hint)), index1,
                            html.contains("《")? (index1 + 6): (index1 + 16),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    // The second link starts at the last "《" and covers 8 characters. Without
                    // brackets it ends one past the last quote and starts 24 characters before
                    // that quote, so a last quote at 60 gives the span 36 to 61.
                    if (html.contains("《")){
                        index2 = html.lastIndexOf("《");
                    }else{
                        index2 = html.lastIndexOf("\"");
                    }
                    int index2End = html.contains("《")? (index2 + 8): (index2 + 1);
                    if (!html.contains("《")){
                        index2 = index2 - 24;
                    }
                    style.setSpan(new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                        @Override
                        public void onClick(View widget) {
                            showContentAlertDialog("示例令牌用户许可协议", false);
                            if (widget instanceof TextView) {
                                TextView tv = (TextView) widget; // 解决点击后文字颜色变成蓝色
                                tv.setHighlightColor(getResources().getColor((android.R.color.transparent)));
                            }

                        }
                    },index2 , index2End , 0);

                    //设置文字的前景色
                    style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_hint)), index2,  index2End , Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    tvSecrecyContent.setMovementMethod(LinkMovementMethod.getInstance());
                    tvSecrecyContent.setText(style, TextView.BufferType.SPANNABLE);
            // The current acceptance value is written straight back with ifInitial false, so the
            // launch record is left unchanged.
            sp = getSharedPreferences(getPackageName() + "_choseInfo", Context.MODE_PRIVATE);
                    upgradeUserChoseInfo(sp.getString("standard_choseInfo", "0"), false);
             userChoseFlag = sp.getString("standard_choseInfo", "0").equals("0") ? false : true;
           checkBoxChoseSecrecy = (CheckBox) findViewById(R.id.checkBox_chose_secrecy);
            userLaunchFlag = sp.getString("standard_launchInfo", "0").equals("0") ? true : false;
            if ( userLaunchFlag ) {
                showAlertDialog();
            }
           // The box is ticked before its listener is attached below, so restoring the saved state
           // neither rewrites preferences nor asks for permissions.
           if (userChoseFlag) {
               checkBoxChoseSecrecy.setChecked(true);
           }

            // Ticking records acceptance and the launch (when the first-launch flag is still set)
            // and then starts the permission chain; it does nothing when already accepted, which
            // stops showAlertDialog's own setChecked(true) from repeating the work. Unticking
            // stores "0".
            checkBoxChoseSecrecy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    PLog.i("cur chose isChecked: " + isChecked);
                    if (isChecked) {
                        if (userChoseFlag == false) {
                            upgradeUserChoseInfo("1", userLaunchFlag);
                            userLaunchFlag = false;
                            userChoseFlag = true;
                            requestPermission();
                        }
                    }
                    else {
                        upgradeUserChoseInfo("0", userLaunchFlag);
                        userChoseFlag = false;
                    }
                }

            });

        }
             // Standard shows an auth-method spinner instead of the address row; the row comes
             // back when no auth list arrives or the list cannot be parsed.
             if (TokenApplication.isOemStandard()){
                 curUserAuthId = "";
                 curUserAuthName = "";
                 linear_authList = (LinearLayout)findViewById(R.id.linear_authList);
                 linear_authList.setVisibility(View.VISIBLE);
                 linear_addr_port.setVisibility(View.GONE);

                 spinner_authLists = (Spinner) findViewById(R.id.spinner_authLists);
                 ima_authList = (ImageView) findViewById(R.id.ima_authList);
                 version.setVisibility(View.GONE);

                 // Returns to LoginGetConfig with the typed host and port (and the add-user flag)
                 // before closing.
                 linear_back.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         if (TokenApplication.isOemStandard()){
                             Intent intent = new Intent();
                             intent.setPackage(getPackageName());
                             intent.setClass(LoginActivity.this, LoginGetConfig.class);
                             intent.putExtra(LOGIN_HOST_PARAM, addr_et.getText().toString());
                             intent.putExtra(LOGIN_PORT_PARAM, port_et.getText().toString());
                             if (call_by_add_user) {
                                 intent.putExtra("isAddUser", true);
                             }

                             startActivity(intent);
                         }
                         finish();
                     }
                 });

                 // Expects JSON shaped as {"auth_list":[{"name":…,"authid":…},…]}; a missing key
                 // or field throws JSONException and falls back to the address row.
                 try {
                   String authLists =  getIntent().getStringExtra("authLists");
                   if (TextUtils.isEmpty(authLists)){
                       linear_authList.setVisibility(View.GONE);
                       linear_addr_port.setVisibility(View.VISIBLE);
                   }else{
                      JSONObject authListJson = new JSONObject(authLists);
                       JSONArray jsonAuthList = authListJson.getJSONArray("auth_list");
                              spArr = new String[jsonAuthList.length()];
                              authMaps = new HashMap<>();
                       for (int i = 0; i < jsonAuthList.length(); i++) {
                           authMaps.put(jsonAuthList.getJSONObject(i).getString("name"), jsonAuthList.getJSONObject(i).getString("authid"));
                           spArr[i] = jsonAuthList.getJSONObject(i).getString("name");
                       }
                           ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spArr);
                           aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//设置下拉的样子
                           spinner_authLists.setAdapter(aa);//绑定数据适配器
                           spinner_authLists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                               // Picking a different auth method clears the username because
                               // accounts differ per method; choosing the same name again keeps
                               // it.
                               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                   String authName = (String) spinner_authLists.getItemAtPosition(position);
                                   if (!TextUtils.isEmpty(authName)){
                                                if (!authName.equals(curUserAuthName)){
                                                      user_et.setText("");
                                        }
                                         curUserAuthName = authName;
                                         curUserAuthId = authMaps.get(authName);
                                   }
                               }
                               public void onNothingSelected(AdapterView<?> parent){
                                        log.i(" ");

                          }
                         });

                   ima_authList.setOnClickListener(new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   spinner_authLists.performClick();
                               }
                           });

                   }
                   } catch (JSONException e) {
                       log.e("  authList failed : " + e.toString());
                       linear_authList.setVisibility(View.GONE);
                       linear_addr_port.setVisibility(View.VISIBLE);
                   }
            }

        // checkParams(false) checks the fields without requiring a password; it may also append
        // the Pbc mail domain to the field or refuse a duplicate user in add-user mode.
        reset_pass_tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!checkParams(false)) {
                    return;
                }
                Intent intent = new Intent(LoginActivity.this, PasswordActivity.class);
                intent.putExtra("addrs", addr_et.getText().toString().trim());
                intent.putExtra("port", Integer.valueOf(port_et.getText().toString().trim()));
                // Bfgy prefixes the group id, Cetc55 appends the suffix field and the rest use the
                // field as typed, with all whitespace removed in every case.
                String userN = TokenApplication.isOemBfgy() ?
                        FileUtil.removeWhitespace(bfgyGroupId + user_et.getText().toString()) :
                        TokenApplication.isOemCetc55() ?("" +FileUtil.removeWhitespace(user_et.getText().toString().trim()+ etUserEmailSuffix.getText().toString())):
                        FileUtil.removeWhitespace(user_et.getText().toString());
                intent.putExtra(AUTH_ID_PARAM,  curUserAuthId);
                intent.putExtra(AUTH_NAME_PARAM, curUserAuthName);
                intent.putExtra("user", userN);
                intent.putExtra("is_reset", true);
                startActivity(intent);
            }
        });

        // Input type 145 is treated as the visible state and 129 as the hidden one; the cursor
        // position is saved first and restored afterwards because changing the input type moves
        // the selection.
        pass_eye.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int index = pass_et.getSelectionEnd();
                boolean isPassVisible = (pass_et.getInputType() == 145);
                pass_et.setInputType(isPassVisible ? 129 : 145);
                if(!isPassVisible){
                    pass_eye.setBackgroundResource(R.drawable.eye_open);
                }else{
                    pass_eye.setBackgroundResource(R.drawable.eye_close);
                }

                pass_et.setSelection(index);
            }
        });

        // The arrow's selected state tracks whether the user popup is showing, so each tap toggles
        // between showing and dismissing it.
        dropup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (users == null || users.isEmpty()) {
                    return;
                }
                if (!dropup.isSelected()) {
                    dropup.setSelected(true);
                    user_popup_window.showAsDropDown(linear_user, 0, 0);
                }else{
                    dropup.setSelected(false);
                    user_popup_window.dismiss();
                }
            }
        });

        // Standard and DongAo need both permissions granted and the agreement accepted; other OEMs
        // skip this gate. With an update check pending, only the busy state and CheckUpdateService
        // start here, and the login waits for onGetVersionInfoEvent.
        login_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ((hasCurPermissions(Manifest.permission.READ_PHONE_STATE) && hasCurPermissions(Manifest.permission.READ_EXTERNAL_STORAGE) && userChoseFlag)
                        || !(TokenApplication.isOemDongAo() || TokenApplication.isOemStandard())) {
                    if (isCheckUpdate) {
                        waittingDialog();
                        CheckUpdateService.start(getApplicationContext(), addr_et.getText().toString().trim(),
                                port_et.getText().toString().trim());
                    } else {
                        if (enable_click || TokenApplication.isOemStandard()) {
                            enable_click = false;
                            first_start = false;
                            startLogin();
                        } else {
                            log.d("already clicked");
                        }
                    }
                }else {
                    // A user who has accepted the agreement is asked for the missing permissions;
                    // otherwise the agreement dialog opens again.
                    if (userChoseFlag) {
                        requestPermission();
                    } else {
                        showAlertDialog();
                    }
                }
            }
        });

        back_img.setVisibility(View.VISIBLE);
        // Outside the Standard OEM, going back reopens LoginGetConfig with the typed host and
        // port; this screen closes in every case.
        back_img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!TokenApplication.isOemStandard()){
                    Intent intent = new Intent();
                    intent.setPackage(getPackageName());
                    intent.setClass(LoginActivity.this, LoginGetConfig.class);
                    if (call_by_add_user) {
                        intent.putExtra("isAddUser", true);
                    }
                    intent.putExtra(LOGIN_HOST_PARAM, addr_et.getText().toString());
                    intent.putExtra(LOGIN_PORT_PARAM, port_et.getText().toString());
                    startActivity(intent);
                }
                finish();
            }
        });

        cert_select_tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenFile();
            }
        });

        // Opens the TOTP list when any external OTP entries are stored, otherwise the screen for
        // adding one.
        tv_menu_totp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SQLiteExternalOtp sqlite = new SQLiteExternalOtp(Tools.getSQLite(getApplicationContext()));
                Intent intent;
                if (sqlite.query_size() > 0) {
                    intent = new Intent(LoginActivity.this, TotpActivity.class);
                }else{
                    intent = new Intent(LoginActivity.this, TotpAddActivity.class);
                }
                startActivity(intent);
            }
        });

        // 获取日志
        version.setOnClickListener(new OnQuickClickListener(new Runnable() {
            @Override
            public void run() {
                // Merges the logs and shares the result through the app's FileProvider authority.
                FileUtil.shareFile(LoginActivity.this, "com.garvira.secid.fileProvider", FileUtil.mergeLog(),
                        LoginActivity.this.getString(R.string.title_share_log));
            }
        }));

        // The saved user list loads in the background for the dropup. checkSdkRequest is posted to
        // run after onCreate returns, so intent-supplied host, port, user and password overwrite
        // anything restored above.
        new FillUserItemTask().execute("");
        new Handler().postDelayed(new Runnable() {
            public void run() {
                checkSdkRequest();
            }
        }, 200);

            // OEMs without the agreement flow ask for storage access directly; those with it ask
            // only after acceptance. The pull service is not loaded in add-user mode.
            uiOem();
            if (!call_by_add_user){
                String[] reqPer= {Manifest.permission.READ_EXTERNAL_STORAGE};
                if((!TokenApplication.isOemStandard() && !TokenApplication.isOemDongAo())){
                    requestPermission(reqPer);
                }
                Tools.loadPullService(false, getApplicationContext());
            }
    }

    /**
     * AlertDialog.Builder.setView(int) is only available from API 21, so older versions inflate
     * the layout themselves.
     */
    private void initShowDialog(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            alert = new AlertDialog.Builder(this).setView(R.layout.dialog_view).create();
        }else{
            alert = new AlertDialog.Builder(this).setView(View.inflate(this, R.layout.dialog_view, null)).create();
        }
    }
    /**
     * Asks for one permission at a time: phone state first, then external storage, each behind an
     * explanation box. Each grant calls back here through onRequestPermissionsResult, and once
     * both are held the SDK is initialised.
     */
    private void requestPermission() {
        PLog.i( "requestPermission");
       if (!hasCurPermissions(Manifest.permission.READ_PHONE_STATE)) {
           requestSPPopupMsgBox(getResources().getString(R.string.device_hint), Manifest.permission.READ_PHONE_STATE, readPhoneCode);
        } else if (!hasCurPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
           requestSPPopupMsgBox(getResources().getString(R.string.save_hint), Manifest.permission.READ_EXTERNAL_STORAGE, readExternalCode);
        } else {
           initApp();
           if (!enable_click && !TokenApplication.isOemStandard()) {
               log.d("already clicked");
           }
       }

    }

    /**
     * Runs whenever requestPermission finds both permissions granted, so it can run more than once
     * per screen.
     */
    private void initApp() {
        SPLoginBaseActivity.initSecurePortal(this);
        CrashHandler.getInstance().setDefault(getApplicationContext());

 }
  /**
   * Synchronized because it is reached from both dialog and checkbox callbacks. ifInitial also
   * sets the launch record to "1", which stops onCreate from opening the agreement dialog on later
   * starts; apply() writes asynchronously.
   */
  private synchronized void upgradeUserChoseInfo(String choseInfo , boolean ifInitial ){
        SharedPreferences.Editor sharedPreferences_edit = sp.edit();
        sharedPreferences_edit.putString("standard_choseInfo", choseInfo);
      if (ifInitial) {
          sharedPreferences_edit.putString("standard_launchInfo", "1");
      }
      PLog.i(" upgradeUserChoseInfo: " + ifInitial);
        sharedPreferences_edit.apply();
  }



    /**
     * The buffer is sized by available(), and the asset is read once and decoded as UTF-8; any
     * failure is logged and "" is returned.
     */
    private String getAssetsContent( String  filePath) {
        String content = "";
        InputStream inputStream = null;
        try {

            inputStream = getAssets().open(filePath);
            byte[] buffer = new byte[inputStream.available()];

            inputStream.read( buffer);
            inputStream.close();
            content = new String(buffer, StandardCharsets.UTF_8);


        } catch (Exception e) {
           PLog.e(" cur assets not file " + filePath + " , exception " + e.toString());

        } finally{
            try{
                inputStream.close();
            }catch (Exception e){
               PLog.e(" cur InputStream close failed " + e.toString());
            }
        }
         return content;
    }

    /**
     * Shows either the privacy policy or the license agreement in a dialog; which one depends on
     * showInfo matching one of the two literal keys also used by the span click handlers. With
     * agreeBtn true, closing it reopens the agreement dialog so the user can still accept or
     * refuse.
     */
    private void showContentAlertDialog(String showInfo, final boolean  agreeBtn) {

            AlertDialog alertContent = new AlertDialog.Builder(this).create();

            alertContent.setCanceledOnTouchOutside(false);
        if ("示例令牌隐私政策".equals(showInfo)) {
            alertContent.setTitle(getResources().getString(R.string.privacy_hint));
        }
        if ("示例令牌用户许可协议".equals(showInfo)) {
            alertContent.setTitle(getResources().getString(R.string.agree_hint));
        }

        // Default text used when showInfo matches neither key; both locale branches below load the
        // same resource names, since the locale already decides which HTML asset name the
        // resources return.
        String  content = getResources().getString(R.string.agreeAll);

        if (SPApplication.isLocale_En()) {

            switch (showInfo) {

                case "示例令牌隐私政策":
                    content = getAssetsContent(getResources().getString(R.string.privacy_html));
                    break;
                case "示例令牌用户许可协议":

                    content = getAssetsContent(getResources().getString(R.string.agree_html));
                    break;

            }

        } else {
            switch (showInfo) {

                case "示例令牌隐私政策":

                    content = getAssetsContent(getResources().getString(R.string.privacy_html));

                    break;

                case "示例令牌用户许可协议":

                    content = getAssetsContent(getResources().getString(R.string.agree_html));

                    break;

            }

        }
            // Removes a bold heading that repeats the dialog key before rendering the HTML, since
            // the title already shows it.
            alertContent.setMessage(Html.fromHtml(content.replaceAll("<b>" + showInfo + "</b>", "")));

            alertContent.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.read), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertContent.cancel();
                    if (agreeBtn) {
                       alert.show();
                    }
                }
            });
            alertContent.show();


        // Works only after show(), when the dialog's internal views exist; it reaches into private
        // AlertDialog fields to shrink the message text, blacken and centre the title and hide the
        // divider. A missing field or view is printed and skipped.
        try {
            int titleDividerId = alertContent.getContext().getResources().
                    getIdentifier("android:id/titleDivider", null, null);
            View titleDivider = alertContent.findViewById(titleDividerId);
            titleDivider.setBackgroundColor(getResources().getColor(R.color.transparent));

            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(alertContent);


            Field tvMsg = mAlertController.getClass().getDeclaredField("mMessageView");
            tvMsg.setAccessible(true);
            TextView tvMessageView = (TextView) tvMsg.get(mAlertController);
            tvMessageView.setTextSize(10);

            Field mTitle = mAlertController.getClass().getDeclaredField("mTitleView"); mTitle.setAccessible(true);
            TextView mTitleView = (TextView) mTitle.get(mAlertController);
            mTitleView.setTextColor(getResources().getColor(R.color.black));
            mTitleView.setGravity(Gravity.CENTER);

        } catch (IllegalAccessException| NoSuchFieldException| NullPointerException  e) {
            e.printStackTrace();
        }
            // The dialog height is set to 70% of the display height, so a 1920-pixel display gives
            // 1344 pixels.
            Window window = alertContent.getWindow();

            Display display = getWindowManager().getDefaultDisplay();

            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.height = (int) (display.getHeight()*0.7);
            window.setAttributes(attributes);

        }

    /**
     * The roles are swapped compared with the labels' usual slots: the negative button is "agree"
     * and the positive one is "disagree".
     */
    private void showAlertDialog(){
        alert.setCanceledOnTouchOutside(false);
        // Accepting saves "1" and marks the launch when it is the first one, then ticks the box
        // (already counted as accepted, so its listener does nothing) and starts the permission
        // chain.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                upgradeUserChoseInfo("1", userLaunchFlag);
                userLaunchFlag = false;
                userChoseFlag = true;
               checkBoxChoseSecrecy.setChecked(true);
                alert.dismiss();
               requestPermission();
            }
        });
        // Refusing saves "0" and passes !userLaunchFlag, so on a first launch the launch record
        // stays "0" and the dialog opens again on the next start.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.disagree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                upgradeUserChoseInfo("0", !userLaunchFlag);
                userChoseFlag = false;
                checkBoxChoseSecrecy.setChecked(false);
                alert.dismiss();
            }
        });
        alert.show();
        try {
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(alert);


            Field tvMsg = mAlertController.getClass().getDeclaredField("mMessageView");
            tvMsg.setAccessible(true);
            TextView tvMessageView = (TextView) tvMsg.get(mAlertController);
            tvMessageView.setTextSize(14);

        } catch (IllegalAccessException| NoSuchFieldException  e) {
            e.printStackTrace();
        }
        Window window = alert.getWindow();

        window.setGravity(Gravity.CENTER_VERTICAL);

        Display display = getWindowManager().getDefaultDisplay();

        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.height = (int) (display.getHeight()*0.7);
        window.setAttributes(attributes);

        // The dialog view is looked up through the window only after show() has inflated it.
        TextView tvContent = (TextView) window.findViewById(R.id.tv_content);
        String html = getResources().getString(R.string.briefStatement);
        int index1, index2;

        tvContent.setText(html);
        if (!html.contains("《")) {
            TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);
            tvTitle.setTextSize(15);
        }

        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append(html);
        // With brackets, the first link covers 6 characters from the first "《"; otherwise 16
        // characters from the first double quote.
        if (html.contains("《")){
            index1 = html.indexOf("《");
        }else{
            index1 = html.indexOf("\"");
        }
        //设置可点击文字部分
        style.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                // The agreement dialog is closed first; the content dialog is opened with agreeBtn
                // true, so its read button brings the agreement back.
                alert.cancel();
                showContentAlertDialog("示例令牌隐私政策", true);

            }
        }, index1,  html.contains("《")? (index1 + 6): (index1 + 16), 0);

        //设置文字的前景色
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_hint)), index1,
                html.contains("《")? (index1 + 6): (index1 + 16),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Without brackets, the second link is the first quote found at least 20 characters after
        // the first quote, so a first quote at 10 starts the search at 30. The link then covers 24
        // characters, against 6 with brackets.
        if (html.contains("《")){
            index2 = html.lastIndexOf("《");
        }else{
            index2 = html.indexOf("\"", html.indexOf("\"") + 20);
        }
        style.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                alert.cancel();
                showContentAlertDialog("示例令牌用户许可协议", true);
            }
        },index2 , html.contains("《")? (index2 + 6): (index2 + 24) , 0);

        //设置文字的前景色
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_hint)), index2,  html.contains("《")? (index2 + 6): (index2 + 24) , Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(style, TextView.BufferType.SPANNABLE);
    }

    /**
     * EventBus registration is tied to onStart/onStop, so the sticky ServerVersionInfo is
     * delivered while the screen is visible, including one posted while it was stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        log.d("onStart!");
        Tools.registerEventBus(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        log.d("onStop!");
        Tools.unRegisterEventBus(this);
    }

    /**
     * In safe mode, leaving the screen clears any typed password and shows a hijack warning.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (TokenApplication.safeMode) {
            if (!TextUtils.isEmpty(pass_et.getText().toString())) {
                pass_et.setText("");
            }
            Toast.makeText(getApplicationContext(), getString(R.string.app_name) + "已切换到后台运行，注意劫持风险!", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Picks up a login completed elsewhere, as flagged through sdk_login_ok, and opens the home
     * view with no user info.
     */
    @Override
    protected void onResume() {
        super.onResume();
        log.d("onResume!");
        if (sdk_login_ok && !call_by_add_user) {
            sdk_login_ok = false;
            gotoHomeView(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.d("onDestroy!");
        log.i("flush");

        access_token = "";
    }

    /**
     * Back closes this screen, and for the Standard OEM first reopens LoginGetConfig with the
     * typed host and port; the key is still passed on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            log.d("KEYCODE_BACK clicked: " + call_by_add_user);
            if (TokenApplication.isOemStandard()){
                Intent intent = new Intent();
                intent.setPackage(getPackageName());
                intent.setClass(LoginActivity.this, LoginGetConfig.class);
                if (call_by_add_user) {
                    intent.putExtra("isAddUser", true);
                }
                intent.putExtra(LOGIN_HOST_PARAM, addr_et.getText().toString());
                intent.putExtra(LOGIN_PORT_PARAM, port_et.getText().toString());
                startActivity(intent);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A result without data is ignored, whatever its request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            log.d("onActivityResult data is null");
            return;
        }

        // Results other than RESULT_OK are dropped, except for the password change, which reports
        // through RESULT_CANCELED.
        if (resultCode != RESULT_OK && requestCode != REQUEST_CHG_PASS) {
            log.e("result code is not ok, result " + resultCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_CHG_PASS:
                // RESULT_CANCELED with a non-empty "new_pass" fills the password and retries the
                // login; any other result (for example RESULT_OK) only shows the need_change_pass
                // popup.
                if (resultCode == RESULT_CANCELED) {
                    String pass = data.getStringExtra("new_pass");
                    if (pass != null && !pass.isEmpty()) {
                        this.pass_et.setText(pass);
                        connectServer("-1", null);
                    }
                } else {
                    SPPopupMsgBox.popup(this, getResources().getText(R.string.title_info),
                            getResources().getText(R.string.need_change_pass));
                }
                break;
            case REQUEST_BIND:
                log.d("resultCode is " + resultCode);
                bindResult(data);
                break;
            case REQUEST_FILE_CHOSER:
                // The chosen file's path goes into the username field; at login, isCertAuth treats
                // a path with four or more slashes as a certificate file.
                Uri uri = data.getData();
                String path = getRealPathByUri(uri);
                log.d("choice path is " + path);
                this.user_et.setText(path);
                break;
            case REQUEST_SELECT_GROUP:
                bfgyGroupName = data.getStringExtra("groupName");
                bfgyGroupId = data.getStringExtra("groupID");
                dv_group.setText(bfgyGroupName);
                dv_group.setSelected(false);
                break;
            default:
                break;
        }
    }

    /**
     * These OEMs log in against fixed servers (see oemSetLogin), so the address row is hidden;
     * Gxgj also relabels the button.
     */
    private void uiOem() {
        if (TokenApplication.isOemGxgj()) {
            linear_addr_port.setVisibility(View.GONE);
            login_btn.setText("下一步");
        } else if (TokenApplication.isOemAsbank()) {
            linear_addr_port.setVisibility(View.GONE);

        } else if (TokenApplication.isOemBDGov()) {
            linear_addr_port.setVisibility(View.GONE);
        } else if (TokenApplication.isOemTlfzf()) {
            linear_addr_port.setVisibility(View.GONE);
        }
    }

    /**
     * Cetc55 always uses its fixed host and port; the others take them from the intent. Each value
     * replaces the field only when non-empty, and the same applies to user and password.
     */
    private void checkSdkRequest() {
        // 如果请求登录，则尝试自动登录
        sdk_addrs = TokenApplication.isOemCetc55() ? "mail.agency.example" : getIntent().getStringExtra("secid_svr_host");
        if (!TextUtils.isEmpty(sdk_addrs)) {
            addr_et.setText(sdk_addrs);
        }

        sdk_port = TokenApplication.isOemCetc55()? "8443":getIntent().getStringExtra("secid_svr_port");
        if (!TextUtils.isEmpty(sdk_port)) {
            port_et.setText(sdk_port);
        }

        sdk_username = getIntent().getStringExtra("secid_username");
        if (!TextUtils.isEmpty(sdk_username)) {
            user_et.setText(sdk_username);
        }

        sdk_password = getIntent().getStringExtra("secid_password");
        if (!TextUtils.isEmpty(sdk_password)) {
            pass_et.setText(sdk_password);
        }

        // Only a "login" request logs in by itself; a missing port falls back to 443 first.
        if (request_login) {
            log.d("sdk request login, do auto login");
            if (TextUtils.isEmpty(sdk_port)) {
                sdk_port = "443";
                port_et.setText(sdk_port);
            }

            startLogin();
        }
    }

    /**
     * Splits the URI path on ":" and, when the part before the colon contains "primary", maps the
     * rest onto external storage. For example "/document/primary:Download/a.p12" becomes the
     * external storage directory plus "/Download/a.p12"; other paths are returned unchanged.
     */
    private String getRealPathByUri(Uri uri) {
        String type;
        String path = uri.getPath();
        String[] str = path.split(":");
        type = str[0];
        if (type.contains("primary")) {
            return Environment.getExternalStorageDirectory() + "/" + str[1];
        } else {
            return path;
        }
    }

    /**
     * Decides between certificate and name login by counting "/" characters; four or more mean a
     * file path. For example "/storage/emulated/0/a.p12" has 4 and counts as a certificate, while
     * a plain account name has 0.
     */
    private boolean isCertAuth(String uri) {
        boolean result = false;
        int total = 0;

        Pattern p = Pattern.compile("/");
        Matcher m = p.matcher(uri);
        while (m.find()) {
            total++;
        }

        log.d("find / " + total + " times");

        if (total >= 4) {
            result = true;
        }

        return result;
    }

    /**
     * Opens a file picker for any openable type; the pick comes back under REQUEST_FILE_CHOSER,
     * and a device without a picker gets a toast.
     */
    public void OpenFile() {
        Intent intentFile = new Intent("android.intent.action.GET_CONTENT");// 打开方式可以打开全部类型
        intentFile.setType("*/*");// 设置类型
        intentFile.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intentFile, REQUEST_FILE_CHOSER);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "请安装文件管理器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the first entry of the addresses array is used, since the loop breaks after it; it is
     * split at the first colon. "h:8443" gives host "h" and port 8443, while an entry without a
     * port gets 443.
     */
    private void loadParamsAddrs() {
        String[] addresses = getResources().getStringArray(R.array.addresses);
        if (addresses != null) {
            for (String addr : addresses) {
                String[] a = addr.split(Pattern.quote(":"), 2);
                if (a == null || a.length <= 0) {
                    continue;
                }
                String host = a[0].trim();
                if (!TextUtils.isEmpty(host)) {
                    this.addr_et.setText(host);
                    if (TokenApplication.isOemGxgj()) {
                        this.pass_et.setHint("初始密码123456");
                    }
                }
                int port = 443;
                if (!TextUtils.isEmpty(host)) {
                    if (a.length > 1) {
                        port = SPStringUtil.parseInt(a[1]);
                    }
                    this.port_et.setText(String.valueOf(port));
                }
                break;
            }
        }
    }

    /**
     * on=true greys out and disables the button with a loading label. on=false restores it, using
     * the add-user label when the title bar is visible (add-user mode) and the plain login label
     * otherwise.
     */
    private void loginStatus(boolean on) {
        if (!on) {
            this.login_btn.setBackgroundResource(R.drawable.bg_btn_blue);
            if (this.linear_title.getVisibility() == View.GONE) {
                if (TokenApplication.isOemGxgj()) {
                    linear_addr_port.setVisibility(View.GONE);
                    login_btn.setText("下一步");
                } else {
                    this.login_btn.setText(getResources().getString(R.string.login));
                }
            } else {
                this.login_btn.setText(getResources().getString(R.string.login_add));
            }
            this.login_btn.setEnabled(true);
        } else {
            this.login_btn.setEnabled(false);
            this.login_btn.setBackgroundResource(R.drawable.bg_btn_gray);
            this.login_btn.setText(getResources().getString(R.string.loading_userdata));
        }
    }

    /**
     * A missing errcode defaults to 0x0FFFFFFF, so processLoginMsg treats it as a failure; without
     * userInfo the result is only logged and the dispatcher is not run.
     */
    private void bindResult(Intent data) {
        log.d("bindResult...");
        if (data == null) {
            log.d("input data is null");
            return;
        }
        int errcode = data.getIntExtra("errcode", 0x0FFFFFFF);
        SPSecIDUserInfo userInfo = (SPSecIDUserInfo) data.getSerializableExtra("userInfo");
        if (userInfo == null) {
            log.d("bindResult: userInfo is null");
            return;
        }
        processLoginMsg(userInfo, errcode);
    }

    /**
     * Checks a group of permissions through AndPermission; the single-permission version below
     * uses ContextCompat.
     */
    private boolean hasCurPermissions(String[]  perms){
                return AndPermission.hasPermissions(this,perms);
    }

       private  boolean hasCurPermissions(String  perms){
           return ContextCompat.checkSelfPermission(getApplicationContext(),perms)==PackageManager.PERMISSION_GRANTED;
       }


    /**
     * Standard and DongAo below API 23 must hold both permissions before logging in; a missing one
     * opens its explanation box and the login tap has to be repeated. Every other case goes
     * straight to realLogin.
     */
    private void startLogin() {

        if (TokenApplication.isOemStandard() || TokenApplication.isOemDongAo()){

        if (  (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    &&((ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED ))) {
            if (!hasCurPermissions(Manifest.permission.READ_PHONE_STATE)) {
                requestSPPopupMsgBox(getResources().getString(R.string.device_hint),Manifest.permission.READ_PHONE_STATE,readPhoneCode);
            }else if(!hasCurPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestSPPopupMsgBox(getResources().getString(R.string.save_hint), Manifest.permission.READ_EXTERNAL_STORAGE, readExternalCode);
            }else{
                startLogin();
            }
        }else{
            realLogin();
        }
        }else {
            realLogin();
        }
    }

    /**
     * Runs one login attempt: it needs a network and valid fields, and each failure re-enables the
     * button. The request is sent now or after the update check. Host, port, user and auth are
     * saved as the defaults for next time before any reply arrives.
     */
    private  void realLogin(){
        log.v("login imei " + SPDeviceUtil.getIMEI(this) + ", wifi " + SPNetUtil.getWifiMac(this)
                + ", android.os.Build.SERIAL " + android.os.Build.SERIAL + ", devid " + SPSecID.devid(getApplicationContext()));

        if (!SPNetUtil.isNetworkAvailable(getApplicationContext())) {
            log.d("NetWork unAvailable");
            enable_click = true;
            return;
        }

        if (!checkParams(true)) {
            enable_click = true;
            return;
        }
        if (TokenApplication.isOemCetc55()) {
            setCheckUpdate(false);
        }
        this.cancle_tag = false;
        // On the update-check path the busy state shows but clicks are allowed again, because the
        // login itself starts later from onGetVersionInfoEvent.
        if (isCheckUpdate) {
            CheckUpdateService.start(this, addr_et.getText().toString().trim(), port_et.getText().toString().trim());
            waittingDialog();
            enable_click = true;
        } else {
            connectServer("-1", null);
        }
        SPSecIDUID uid = new SPSecIDUID();
        uid.svr_host = FileUtil.removeWhitespace(addr_et.getText().toString());
        uid.svr_port = Integer.parseInt(FileUtil.removeWhitespace(port_et.getText().toString()));
        uid.authName = curUserAuthName;
        uid.authId = curUserAuthId;
        if (TokenApplication.isOemCetc55()) {
            uid.username = FileUtil.removeWhitespace(user_et.getText().toString().trim() + etUserEmailSuffix.getText().toString());
        }else {
            uid.username = FileUtil.removeWhitespace(user_et.getText().toString());
        }
        loginDatas(uid, false);
    }


    /**
     * Each request carries a single permission, so only the first grant result is checked; a grant
     * moves the chain on, and a refusal offers the app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        log.e("  reqCode:" + requestCode + " permission:" + permissions.toString() + " grant:" + grantResults.toString());
        if (requestCode == readPhoneCode || requestCode == readExternalCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermission();
            } else {
                log.e("device not support or Never ask again selected");
                showDialog(this);
            }
        }
    }

        /**
         * Static so any context can show it; the positive button opens this app's system settings
         * page.
         */
        public static void showDialog(final Context context) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("您目前还没有给应用授予权限， 请开启权限");
        builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        simpleSetting(context);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        log.v("showDialog cancel");
                    }
                });
        android.support.v7.app.AlertDialog mDialog = builder.show();
        mDialog.setCanceledOnTouchOutside(false);
    }
    /**
     * Opens the app-details settings screen as a new task; if that throws, general settings open
     * instead.
     */
    public static void  simpleSetting(Context context) {
        Intent intent = new Intent();
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        } catch (Exception e) {
            intent = new Intent("android.settings.SETTINGS");
            context.startActivity(intent);
        }
    }

    /**
     * Explains why a permission is needed before asking for it; cancelling only logs, which ends
     * the chain until the next login tap.
     */
    private void  requestSPPopupMsgBox(String message, final String reqPermission, final int reqPermissionCode) {
        log.e("  message" + message + " req:" + reqPermission);
        SPPopupMsgBox.msgbox(LoginActivity.this,
                getResources().getText(R.string.title_info),
                message, new SPPopupClosedListener() {
                    @Override
                    public void onDismissPositive(DialogInterface dialog) {
                        // Runtime requests exist only from API 23; earlier versions, or a
                        // permission already held, continue the chain at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            log.d("build version sdk is > 23, need request permission camera.");
                            if (ContextCompat.checkSelfPermission(getApplicationContext(), reqPermission) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(LoginActivity.this,new String[]{ reqPermission}, reqPermissionCode);
                            } else {
                                log.d(reqPermission + " permission is configured");
                                requestPermission();
                            }
                        } else {
                            requestPermission();
                        }
                    }
                    @Override
                    public void onDismissNegative(DialogInterface dialog) {
                        log.v(" box cancel");
                    }
                }, getString(R.string.yes), getString(R.string.cancle), "");
    }

    /**
     * 设置输入框焦点切换状态
     */
    private void setViewFocus() {
        // Each field's listener marks its own row (for the port, the field itself) as selected and
        // clears the others, so the highlighted row follows the focused field; hasFocus is not
        // read.
        this.addr_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                LoginActivity.this.linear_addr.setSelected(true);
                LoginActivity.this.port_et.setSelected(false);
                LoginActivity.this.linear_user.setSelected(false);
                LoginActivity.this.linear_pass.setSelected(false);
            }
        });
        this.port_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                LoginActivity.this.linear_addr.setSelected(false);
                LoginActivity.this.port_et.setSelected(true);
                LoginActivity.this.linear_user.setSelected(false);
                LoginActivity.this.linear_pass.setSelected(false);
            }
        });
        this.user_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                LoginActivity.this.linear_addr.setSelected(false);
                LoginActivity.this.port_et.setSelected(false);
                LoginActivity.this.linear_user.setSelected(true);
                LoginActivity.this.linear_pass.setSelected(false);
            }
        });
        this.pass_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                LoginActivity.this.linear_addr.setSelected(false);
                LoginActivity.this.port_et.setSelected(false);
                LoginActivity.this.linear_user.setSelected(false);
                LoginActivity.this.linear_pass.setSelected(true);
            }
        });
    }

    /**
     * 切换到添加用户界面
     */
    private void switchView(boolean add) {
        // Normal login hides the title bar, and loginStatus reads that visibility to choose the
        // button label. Add-user mode hides the logo and the dropup and shows the add-user title,
        // tip and label.
        if (!add) {
            this.linear_title.setVisibility(View.GONE);
        } else {
            this.logo.setVisibility(View.GONE);
            this.dropup.setVisibility(View.INVISIBLE);

            this.login_btn.setText(this.getResources().getString(R.string.login_add));
            this.user_add_tv.setVisibility(View.VISIBLE);

            if (TokenApplication.isOemCetc55()) {
                this.dropup.setVisibility(View.GONE);
            }

            title_text.setText(getResources().getString(R.string.add_user));
        }
    }

    /**
     * Checks the fields in the order address, port, user, password and stops at the first empty
     * one (whitespace-only counts as empty), showing its popup. During first_start an empty
     * password fails without a popup.
     */
    private boolean processParams(boolean checkPwd) {
        if (this.addr_et.getText().toString().trim().isEmpty()) {
            SPPopupMsgBox.popup(LoginActivity.this,
                    getResources().getText(R.string.title_info),
                    getResources().getText(R.string.addr_empty));
            return false;
        }
        if (this.port_et.getText().toString().trim().isEmpty()) {
            SPPopupMsgBox.popup(LoginActivity.this,
                    getResources().getText(R.string.title_info),
                    getResources().getText(R.string.port_empty));
            return false;
        }
        if (this.user_et.getText().toString().trim().isEmpty()) {
            SPPopupMsgBox.popup(LoginActivity.this,
                    getResources().getText(R.string.title_info),
                    getResources().getText(R.string.user_empty));
            return false;
        }
        // The password is checked only when asked for, so the reset-password path can proceed
        // without one.
        if (checkPwd && this.pass_et.getText().toString().trim().isEmpty()) {
            if (first_start) {
                return false;
            }
            SPPopupMsgBox.popup(LoginActivity.this,
                    getResources().getText(R.string.title_info),
                    getResources().getText(R.string.pass_empty));
            return false;
        }

        return true;
    }

    private boolean checkParams(boolean checkPwd) {
        if (!processParams(checkPwd)) {
            return false;
        }

        // append the mail domain when the user name has no @
        if (TokenApplication.isOemPbc()) {
            String user = FileUtil.removeWhitespace(user_et.getText().toString());
            if (!user.contains("@")) {
                user_et.setText(user + "@bank.example");
            }
        }

        // Bfgy cannot proceed until a group has been chosen in the dropup.
        if (TokenApplication.isOemBfgy()) {
            if (TextUtils.isEmpty(dv_group.getText())) {
                SPPopupMsgBox.popup(LoginActivity.this,
                        getResources().getText(R.string.title_info),
                        getResources().getText(R.string.tip_select_group));
                return false;
            }
        }

        SPSecIDUID uid = new SPSecIDUID();
        uid.svr_host = FileUtil.removeWhitespace(this.addr_et.getText().toString());
        uid.svr_port = Integer.valueOf(FileUtil.removeWhitespace(this.port_et.getText().toString()));
        if (TokenApplication.isOemCetc55()) {
            uid.username = FileUtil.removeWhitespace(user_et.getText().toString().trim() + etUserEmailSuffix.getText().toString());
        }else {
            uid.username = FileUtil.removeWhitespace(user_et.getText().toString());
        }

        //check user repetition
        if (call_by_add_user && !TokenApplication.isOemBfgy()) {
            // Hashes host, port and username the same way stored users are keyed, and refuses a
            // match so the same account cannot be added twice; Bfgy skips this check.
            Context context = getApplicationContext();
            String uidHash = Tools.uidHash(uid);
            SPSecIDUID suid = Tools.getUserinfoByUid(context, uidHash);

            if (suid != null) {
                SPPopupMsgBox.popup(LoginActivity.this,
                        getResources().getText(R.string.title_info),
                        getResources().getText(R.string.userinfo_repeat));
                return false;
            }
        }

        return true;
    }

    /**
     * An active_uid of "0" means no active user: values come from preferences, except for Bfgy,
     * which starts empty. Otherwise the stored user is loaded asynchronously and setLoginInfo runs
     * when it arrives.
     */
    private void loadConfigure() {
        SPSecIDUID uid = new SPSecIDUID();

        sp = getSharedPreferences(Tools.getApp(getApplicationContext()).sp_db_name,
                Context.MODE_PRIVATE);
        String activeUid = sp.getString("active_uid", "0");
        if (activeUid.equals("0")) {
            if (!(TokenApplication.isOemBfgy())) {
                log.d("load login configure from sharedPreferences");
                loginDatas(uid, true);
            }
            // For Standard the values just loaded, or the empty ones for a Bfgy build, are saved
            // back straight away.
            if (TokenApplication.isOemStandard()) {
                log.d(" isOemStandard load login configure from sharedPreferences");
                loginDatas(uid, false);
            }
            setLoginInfo(uid);
            if (!TokenApplication.isOemDongAo() && !TokenApplication.isOemStandard()) {
                setCheckUpdate(true);
            }
        } else {
            log.d("load login configure by active uid:" + activeUid);
            new fillLoginInfoTask().execute(activeUid);
        }
    }

    /**
     * Adjusts restored values for each OEM and returns them under the keys "host", "port" and
     * "username"; OEMs with a fixed server replace host and port whatever was stored.
     */
    private HashMap<String, String> oemSetLogin(String host , String port  , String user,String groupID) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        String svr_host = host;
        String svr_port = port;
        String username = user;

        if (TokenApplication.isOemPbc()) {
            svr_host = "mail.bank.example";
            svr_port = "8443";
        }
        if (TokenApplication.isOemTlfzf()) {
            svr_host = "203.0.113.45";
            svr_port = "8080";
        }
        if (TokenApplication.isOemBDGov()) {
            svr_host = "203.0.113.111";
            svr_port = "8081";
        }
        // The username field holds only the part before the separately shown suffix, so a stored
        // full address has the suffix removed.
        if (TokenApplication.isOemCetc55()) {
            String suffix  =  FileUtil.removeWhitespace(etUserEmailSuffix.getText().toString());
            if (username.contains(suffix)) {
                username = username.replace(suffix, "");
            }
            svr_host = "mail.agency.example";
            svr_port = "8443";
        }
        // Restores the saved group name, or the default name, and uses group id "00" only when no
        // id is stored and the default name is in use.
        if (TokenApplication.isOemBfgy()) {
            bfgyGroupName = sp.getString(SP_BFGY_GROUP_NAME, "示例集团");

            if (TextUtils.isEmpty(groupID) && bfgyGroupName.equals("示例集团")) {
                bfgyGroupId = "00";
            } else {
                bfgyGroupId = groupID;
            }
            dv_group.setText(bfgyGroupName);

            // Stored Bfgy usernames begin with the group id, so with id "00" the name "00alice" is
            // shown as "alice"; names of two characters or fewer are left as they are.
            if (username.length() > 2) {
                username = username.substring(bfgyGroupId.length());
            }
 }
        hashMap.put("host", svr_host);
        hashMap.put("port", svr_port);
        hashMap.put("username", username);

        return hashMap;
        }
    /**
     * Selects the previously used auth method only when the fields already hold the same host and
     * port and that method is in the current list.
     */
    private boolean standardSetLoginInfo(String host , String port , SPSecIDUID uid){
        // 地址、端口与上次相同且认证方式存在时，选中上次使用的认证方式
        if (addr_et.getText().toString().equals(host) && port_et.getText().toString().equals(port)
                && authMaps.containsKey(uid.authName)){
                  curUserAuthId =uid.authId;
                  curUserAuthName = uid.authName;

            // If a name appears twice the last match is kept, and the spinner selection fires its
            // listener, which keeps the username because the name is unchanged.
            int authIndex = -1;
            for (int i = 0; i < spArr.length; i++) {
                if (spArr[i].equals(uid.authName)) {
                    authIndex = i;
                }
            }
            if (authIndex > -1 && authIndex < spArr.length) {
                spinner_authLists.setSelection(authIndex, true);
                return true;
            }
            return false;
        }

        return true;
    }
    /**
     * Picks what to show: the stored user, or userinfo_display when that has a username, with the
     * username left blank in add-user mode. OEM rules then adjust it, and an empty host falls back
     * to the resource default address.
     */
    private void setLoginInfo(SPSecIDUID uid) {
        String host = uid.svr_host;
        String port= String.valueOf(uid.svr_port);
        String user = call_by_add_user ? "" : uid.username;
        String groupID =  uid.groupId;
        if (userinfo_display != null && !TextUtils.isEmpty(userinfo_display.username)) {
            host = userinfo_display.svr_host;
            port = String.valueOf(userinfo_display.svr_port);
            user = userinfo_display.username;
            groupID = userinfo_display.groupId;
        }
        HashMap<String, String> loginDatas = oemSetLogin(host , port , user, groupID);
        String loginHost = loginDatas.get("host");
        String viewPort = loginDatas.get("port");
        String viewUsername = loginDatas.get("username");

        // For Standard, an intent-supplied host and port win over stored ones; the auth selection
        // is restored only when no intent values were given.
        if (TokenApplication.isOemStandard()){
            if (TextUtils.isEmpty(postHost)||TextUtils.isEmpty(postPort)){
                standardSetLoginInfo(loginHost, viewPort, uid);
            }else{
                //将扫码或输入的信息放入界面
                loginHost = postHost;
                viewPort = postPort;
            }

        }

        if (!TextUtils.isEmpty(loginHost)) {
            addr_et.setText(loginHost);
            port_et.setText(viewPort);
            user_et.setText(viewUsername);
        } else {
            loadParamsAddrs();
        }

    }

    /**
     * Hides the keyboard and puts the button into its busy state.
     */
    private void waittingDialog() {
        ViewUtil.hideSoftKeyboard(this);
        this.loginStatus(true);
    }

    private void closeDialog() {
        this.loginStatus(false);
    }

    /**
     * The first argument becomes the request's req_code: "-1" for a normal login and "2" after a
     * scan.
     */
    private void connectServer(String req_code_index, String req_code_data) {
        new LoginAsyncTask().execute(req_code_index, req_code_data);
    }

    /**
     * 跳转到HomeActivity界面
     */
    private void gotoHomeView(SPSecIDUserInfo userInfo) {
        // Builds the HomeActivity intent from the current field values, the server reply and any
        // SDK request extras, then closes this screen. userInfo is null when arriving from
        // onResume, so "fromLoginView" is set only after a real login here.
        log.d("gotoHomeView");

        if (cancle_tag) { // 取消登录，无需加载主界面了
            return;
        }

        access_token = "";
        scan_result = 0;
        final Intent intent = new Intent(this, HomeActivity.class);

        // FLAG_ACTIVITY_FORWARD_RESULT passes this screen's caller on to HomeActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        if (userInfo != null) {
            intent.putExtra("fromLoginView", true);
        }

        // 把认证返回的数据带入主界面
        log.d("putExtra params.");
        intent.putExtra("keyinfo", userInfo);
        if (TokenApplication.isOemBfgy()) {
            intent.putExtra("groupId", bfgyGroupId);
            intent.putExtra("username", bfgyGroupId + FileUtil.removeWhitespace(user_et.getText().toString()));
        } else if (TokenApplication.isOemCetc55()) {
            intent.putExtra("username", FileUtil.removeWhitespace(user_et.getText().toString().trim() + etUserEmailSuffix.getText().toString()));
        } else {
            intent.putExtra("username", FileUtil.removeWhitespace(user_et.getText().toString()));
        }
        if (TokenApplication.isOemStandard()) {
            if (!TextUtils.isEmpty(curUserAuthId)&&!TextUtils.isEmpty(curUserAuthName)) {
                intent.putExtra(AUTH_ID_PARAM, curUserAuthId);
                intent.putExtra(AUTH_NAME_PARAM, curUserAuthName);
            }
        }
        intent.putExtra("pass", pass_et.getText().toString().trim());
        intent.putExtra("addr", FileUtil.removeWhitespace(addr_et.getText().toString().trim()));
        intent.putExtra("port", Integer.valueOf(FileUtil.removeWhitespace(port_et.getText().toString())));
        if (TokenApplication.isOemCetc55()) {
            intent.putExtra("secid_username", FileUtil.removeWhitespace(user_et.getText().toString() + etUserEmailSuffix.getText().toString()));
        } else {
            intent.putExtra("secid_username", FileUtil.removeWhitespace(user_et.getText().toString()));
        }
        intent.putExtra("secid_svr_host", FileUtil.removeWhitespace(addr_et.getText().toString().trim()));
        intent.putExtra("secid_svr_port", FileUtil.removeWhitespace(port_et.getText().toString().trim()));
        if (sdk_request != null && !sdk_request.isEmpty()) {
            log.d("putExtra sdk_request " + sdk_request);
            intent.putExtra("secid_requset_cmd", sdk_request);
            intent.putExtra("package_name", sdk_pkg_name);
            intent.putExtra("secid_app_pkgname", getIntent().getStringExtra("secid_app_pkgname"));
        }
        if (qr_data != null && !qr_data.isEmpty()) {
            log.d("putExtra qr_data " + qr_data);
            intent.putExtra("secid_app_qrcode", qr_data);
        }

        // In add-user mode, an SDK request records the calling package's binding to this user on a
        // worker thread. Without one, setFlags replaces the earlier flags with CLEAR_TOP, so
        // forwarding the result no longer applies.
        if (call_by_add_user) {
            intent.putExtra("add_user", true);
            if (!TextUtils.isEmpty(sdk_request)) {
                new Thread(new Runnable() {
                    SQLiteAppBind bind = null;
                    SPSecIDUID user = new SPSecIDUID();

                    @Override
                    public void run() {
                        if (TokenApplication.isOemCetc55()) {
                            user.username = FileUtil.removeWhitespace(user_et.getText().toString().trim() + etUserEmailSuffix.getText().toString());
                        }else {
                            user.username = FileUtil.removeWhitespace(user_et.getText().toString());
                        }
                        user.svr_host = FileUtil.removeWhitespace(addr_et.getText().toString());
                        user.svr_port = Integer
                                .valueOf(FileUtil.removeWhitespace(port_et.getText().toString()));
                        bind = new SQLiteAppBind(Tools.getSQLite(getApplicationContext()));
                        bind.insert(sdk_pkg_name, user);
                    }
                }).start();
            } else {
                // 添加用户，直接跳转主页面
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * Resends the login as request "2" with the scan marker set, in reply to req_code 2.
     */
    private void loginScan() {
        this.scan_result = 1;
        this.connectServer("2", null);
    }

    /**
     * Opens BindActivity with the extra that matches the bind type plus the current credentials
     * and token; its result returns through REQUEST_BIND to bindResult and then processLoginMsg
     * again.
     */
    private void startBindActivity(int bind_type, String param) {
        Intent intent = new Intent();
        intent.putExtra("req_code", bind_type);

        if (bind_type == 3) {
            log.d("need sms bind.");
            intent.putExtra("phone", param);
        } else if (bind_type == 4) {
            log.d("need email bind.");
            intent.putExtra("email", param);
        } else if (bind_type == 6) {
            log.d("need lanxin bind.");
            intent.putExtra("lanxin_hint", param);
        } else if (bind_type == 101 && SPOEM.isOEM_dongao()){
            log.d("need next bind");
            intent.putExtra("phone", param.split(" ")[0]);
            intent.putExtra("email", param.split(" ")[1]);
        }
        intent.putExtra("addr", FileUtil.removeWhitespace(addr_et.getText().toString().trim()));
        intent.putExtra("port", Integer.valueOf(FileUtil.removeWhitespace(port_et.getText().toString())));
        String uid = TokenApplication.isOemBfgy() ?
                bfgyGroupId + FileUtil.removeWhitespace(user_et.getText().toString()) :
                TokenApplication.isOemCetc55() ? (FileUtil.removeWhitespace(user_et.getText().toString().trim() + etUserEmailSuffix.getText().toString())) :
                        FileUtil.removeWhitespace(user_et.getText().toString());
        intent.putExtra("user", uid);
        intent.putExtra("pass", pass_et.getText().toString());

        intent.putExtra("access_token", access_token);
        intent.setClass(this, BindActivity.class);

        startActivityForResult(intent, REQUEST_BIND);
    }

    /**
     * Always restores the button and click guard first, then branches on req_code: 0 finishes, 2
     * rescans, 3/4/6/101 open binding, 5 forces a password change. Any other code ends here. A
     * failure, or errcode 0 with no userInfo, shows the error text.
     */
    private void processLoginMsg(SPSecIDUserInfo userInfo, int errcode) {
        log.d("processLoginMsg, errcode is " + errcode);
        closeDialog();
        enable_click = true;
        if (errcode == 0 && userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.notice_msg) && userInfo.req_code != 6) {
                Toast.makeText(getApplicationContext(), userInfo.notice_msg, Toast.LENGTH_LONG).show();
            }

            // The token is replaced only by a non-empty one, so a reply without a token keeps the
            // previous token for the next step.
            if (userInfo.access_token != null && !userInfo.access_token.isEmpty()) {
                access_token = userInfo.access_token;
            }
            log.d("login_step is " + userInfo.req_code);
            // The Bfgy group name is saved only after a fully successful login.
            if (userInfo.req_code == 0) {
                // start home view
                if (TokenApplication.isOemBfgy()) {
                    sp.edit().putString(SP_BFGY_GROUP_NAME, bfgyGroupName).commit();
                }
                gotoHomeView(userInfo);
            } else if (userInfo.req_code == 2) {
                // start scan av activity
                log.d("need to scan av");
                loginScan();
            } else if (userInfo.req_code == 3) {
                vcode_phone = userInfo.vcode_phone;
                if (vcode_phone.isEmpty()) {
                    SPPopupMsgBox.popup(LoginActivity.this,
                            getResources().getString(R.string.title_info),
                            getResources().getString(R.string.sporatl_authData_miss));
                } else {
                    startBindActivity(userInfo.req_code, vcode_phone);
                }
            } else if (userInfo.req_code == 4) {
                vcode_email = userInfo.vcode_email;
                if (vcode_email.isEmpty()) {
                    SPPopupMsgBox.popup(LoginActivity.this,
                            getResources().getString(R.string.title_info),
                            getResources().getString(R.string.sporatl_authData_miss));
                } else {
                    startBindActivity(userInfo.req_code, vcode_email);
                }
            } else if (userInfo.req_code == 5) {
                // start change password activity
                Intent intent = new Intent(this, PasswordActivity.class);
                intent.putExtra("init_pass", true);
                intent.putExtra("addrs", FileUtil.removeWhitespace(addr_et.getText().toString()));
                intent.putExtra("port", Integer.valueOf(FileUtil.removeWhitespace(port_et.getText().toString())));
                String uid = FileUtil.removeWhitespace(user_et.getText().toString());
                if (TokenApplication.isOemBfgy()) {
                    uid = bfgyGroupId + uid;
                } else      if (TokenApplication.isOemCetc55()) {
                    uid = uid + FileUtil.removeWhitespace(etUserEmailSuffix.getText().toString());
                }
                intent.putExtra("username", uid);
                intent.putExtra(AUTH_ID_PARAM,  curUserAuthId);
                intent.putExtra(AUTH_NAME_PARAM, curUserAuthName);

                intent.putExtra("access_token", userInfo.access_token);
                intent.putExtra("pass_policy", userInfo.pass_policy);
                // Change-password screen gets the server's token and password policy; its outcome
                // returns under REQUEST_CHG_PASS.
                startActivityForResult(intent, REQUEST_CHG_PASS);
            } else if (userInfo.req_code == 6) {
                // lanxin bind
                startBindActivity(userInfo.req_code, userInfo.notice_msg);
            } else if (userInfo.req_code == 101 && SPOEM.isOEM_dongao()){
                vcode_phone = userInfo.vcode_phone;
                vcode_email = userInfo.vcode_email;
                if (vcode_phone.isEmpty() || vcode_email.isEmpty()) {
                    SPPopupMsgBox.popup(LoginActivity.this,
                            getResources().getString(R.string.title_info),
                            getResources().getString(R.string.sporatl_authData_miss));
                } else {
                    startBindActivity(userInfo.req_code, vcode_phone + " " + vcode_email);
                }
            }
        } else {
            log.d("Login failed: 0x" + ErrorBox.getError(errcode));
            // This error code gets a box with an extra neutral button leading to
            // ForgetPasswordActivity, passing the OEM-shaped username.
            if (errcode == 285213792) {
                SPPopupMsgBox.msgbox(LoginActivity.this,
                        getResources().getString(R.string.title_info),
                        ErrorBox.getError(errcode), new SPPopupClosedListener() {
                            @Override
                            public void onDismissNeutral(DialogInterface dialog) {
                                super.onDismissNeutral(dialog);
                                String user = TokenApplication.isOemBfgy() ?
                                        bfgyGroupId + FileUtil.removeWhitespace(user_et.getText().toString()) :
                                        TokenApplication.isOemCetc55() ?
                                                "" + FileUtil.removeWhitespace(user_et.getText().toString().trim() + etUserEmailSuffix.getText().toString()) :
                                                FileUtil.removeWhitespace(user_et.getText().toString());
                                Intent intent = new Intent(getApplicationContext(),
                                        ForgetPasswordActivity.class);
                                intent.putExtra("addr", FileUtil.removeWhitespace(addr_et.getText().toString()));
                                intent.putExtra("port", FileUtil.removeWhitespace(port_et.getText().toString()));

                                intent.putExtra("username", user);
                                startActivity(intent);
                            }
                         }, getResources().getString(R.string.btn_confirm), "", getString(R.string.pass_forget_enter));
            } else {
                SPPopupMsgBox.popup(LoginActivity.this,
                        getResources().getString(R.string.title_info),
                        ErrorBox.getError(errcode));
            }
        }
    }

    /**
     * Adds one row (name, a weight-1 spacer that pushes the delete icon right, then the icon) to
     * the dropup list. Tapping the row copies the name into the username field; tapping the icon
     * asks before deleting.
     */
    private void addUserItem(String username, final LinearLayout attachView) {
        final LinearLayout item_user = new LinearLayout(LoginActivity.this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.popup_item_size));
        item_user.setLayoutParams(params);
        item_user.setOrientation(LinearLayout.HORIZONTAL);
        item_user.setGravity(Gravity.CENTER);
        item_user.setBackgroundResource(R.drawable.bg_dropup);
        final TextView item_text = new TextView(LoginActivity.this);
        FrameLayout.LayoutParams text_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        item_text.setLayoutParams(text_param);
        item_text.setGravity(Gravity.CENTER);
        item_text.setSingleLine(true);
        item_text.setEllipsize(TextUtils.TruncateAt.END);
        item_text.setPadding(Tools.dpToPx(getApplicationContext(), 18), 0, 0, 0);
        item_text.setText(username);

        View view = new View(LoginActivity.this);
        view.setLayoutParams(new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
        //中间间隔，将删除图标推到右边

        ImageView del_img = new ImageView(LoginActivity.this);
        del_img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        del_img.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        del_img.setPadding(0, Tools.dpToPx(getApplicationContext(), 8), Tools.dpToPx(getApplicationContext(), -14), Tools.dpToPx(getApplicationContext(), 8));
        del_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_del));

        item_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.user_et.setText(item_text.getText().toString());
                LoginActivity.this.dropup.setSelected(false);
                LoginActivity.this.user_popup_window.dismiss();
            }
        });

        del_img.setOnClickListener(new View.OnClickListener() {
            SQLiteUser user_db = null;
            String delete_user = "";

            @Override
            public void onClick(View v) {
                delete_user = item_text.getText().toString();
                LoginActivity.this.dropup.setSelected(false);
                LoginActivity.this.user_popup_window.dismiss();
                // The confirm label is passed in the negative slot, so the deletion runs in
                // onDismissNegative.
                SPPopupMsgBox.msgbox(LoginActivity.this, getResources().getText(R.string.title_info), getResources().getText(R.string.user_delete_comfirm) + delete_user + "?", new SPPopupClosedListener() {
                    @Override
                    public void onDismissNegative(DialogInterface dialog) {

                        // Logs out the active user given by Tools.getActiveUser, then clears the
                        // address fields only when the deleted name equals the current username
                        // (with the Cetc55 suffix added).
                        HomeActivity.logout(LoginActivity.this, Tools.getActiveUser(LoginActivity.this.getApplicationContext()));

                        String compareUser = FileUtil.removeWhitespace(user_et.getText().toString());
                        if (TokenApplication.isOemCetc55()) {
                            compareUser = (compareUser + FileUtil.removeWhitespace(etUserEmailSuffix.getText().toString()));
                        }
                        if (compareUser.equals(delete_user)) {
                            LoginActivity.this.addr_et.setText("");
                            LoginActivity.this.port_et.setText("");
                            LoginActivity.this.user_et.setText("");
                        }

                        attachView.removeView(item_user);
                        // The row is removed at once, while the database delete runs on a worker
                        // thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                user_db = new SQLiteUser(Tools.getSQLite(LoginActivity.this.getApplicationContext()));
                                user_db.delete(delete_user);
                            }
                        }).start();
                    }
                }, LoginActivity.this.getResources().getText(R.string.cancle), LoginActivity.this.getResources().getText(R.string.comfirm_btn), "");
            }
        });

        item_user.addView(item_text);
        item_user.addView(view);
        item_user.addView(del_img);
        attachView.addView(item_user);
    }

    /**
     * Runtime request through AndPermission; no result handling is attached here.
     */
    private void requestPermission(String[] perms){
        AndPermission.with(this).runtime().permission(perms).start();
    }
    /**
     * Returns the installed versionName, or "0" when the package lookup fails.
     */
    public String getVersion() {
        PackageManager pm = getPackageManager();
        String appVersionName = "0";

        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            appVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersionName;
    }

    /**
     * A sticky event delivered on the main thread, once per event because it is removed below; it
     * is ignored while the screen is finishing.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetVersionInfoEvent(final ServerVersionInfo event) {
        Boolean needUpdate = false;

        if (isFinishing()) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event);

        // Tools.updateConfirm returns whether an update was offered. Choosing "now" starts the
        // download and restores the button without logging in; choosing "later" logs in only when
        // this check was part of the login.
        needUpdate = Tools.updateConfirm(this, event, new SPPopupClosedListener() {
            @Override
            public void onDismissPositive(DialogInterface dialog) {
                log.d("user choice update app now");
                Tools.downloadDialog(event.getDownloadURL(), LoginActivity.this);
                loginStatus(false);
            }

            @Override
            public void onDismissNegative(DialogInterface dialog) {
                log.d("user choice update app later");
                if (isCheckUpdate) { // 主动查询更新，稍后升级则去登录
                    connectServer("-1", null);
                }
            }
        });
        if (!needUpdate) { // an offered update waits for "later" before the login
            connectServer("-1", null);
        }
    }

    /**
     * Turning the check on is refused in add-user mode, for SDK-driven logins, and for the Tianqin
     * and Bfgy OEMs; for example, with request_login set the flag stays false, so the automatic
     * login goes straight to the server.
     */
    private void setCheckUpdate(boolean state) {
        if (state && (call_by_add_user || request_login || TokenApplication.isOemTianqin()
                || TokenApplication.isOemBfgy())) {
            state = false;
        }
        isCheckUpdate = state;
    }

    /**
     * 读取或存储登录数据
     */
    private void loginDatas(SPSecIDUID uid, boolean load) {
        // Uses its own handle on the configuration file, separate from the sp field. Loading also
        // copies the auth id and name into the current selection.
        SharedPreferences sp = getSharedPreferences(Tools.getApp(getApplicationContext()).sp_db_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Keys are "addr", "port" (default "443"), "user" and the two auth keys; the save branch
        // writes the same keys, so the two directions must stay in step.
        if (load) {
            uid.svr_host = sp.getString("addr", "");
            uid.svr_port = Integer.valueOf(sp.getString("port", "443"));
            uid.username = sp.getString("user", "");
            uid.authId = sp.getString(AUTH_ID_PARAM, "");
            uid.authName = sp.getString(AUTH_NAME_PARAM, "");

            curUserAuthId = uid.authId;
            curUserAuthName = uid.authName;
        } else {
            editor.putString("addr", uid.svr_host);
            editor.putString("port", String.valueOf(uid.svr_port));
            editor.putString("user", uid.username);
            editor.putString(AUTH_ID_PARAM, uid.authId);
            editor.putString(AUTH_NAME_PARAM, uid.authName);

            editor.apply();
        }
    }

    /**
     * Looks up the active user by uid, falling back to the first stored user. Finding none leaves
     * an empty user and turns the update check on before the fields are filled.
     */
    private class fillLoginInfoTask extends AsyncTask<String, String, SPSecIDUID> {
        SQLiteUser sqLiteUser = null;
        String active_uid = "";

        @Override
        protected void onPreExecute() {
            sqLiteUser = new SQLiteUser(Tools.
                    getSQLite(LoginActivity.this.getApplicationContext()));
        }

        @Override
        protected SPSecIDUID doInBackground(String... active) {
            log.d("fillLoginInfoTask doInBackground");
            active_uid = active[0];
            SPSecIDUID uid = sqLiteUser.query_user_by_uid(active_uid);
            if (uid == null) {
                log.d("get userinfo error by uid:"+active_uid+", use first item");
                uid = sqLiteUser.query_first_one(LoginActivity.this.getApplicationContext());
            }
            return uid;
        }

        @Override
        protected void onPostExecute(SPSecIDUID user) {
            log.d("fillLoginInfoTask onPostExecute");
            // An empty SPSecIDUID has no host, so setLoginInfo falls back to the resource default
            // address.
            if (user == null) {
                log.d("no user data found");
                user = new SPSecIDUID();
                setCheckUpdate(true);
            }
            setLoginInfo(user);
        }
    }

    /**
     * Builds the dropup list from all stored users, keeping the first entry per username. Users
     * "a" on two servers plus "b" give the two rows "a" and "b".
     */
    class FillUserItemTask extends AsyncTask<String, String, List<SPSecIDUID>> {
        String username = "";
        SPSecIDUID user = null;
        SQLiteUser user_db = null;

        @Override
        protected List<SPSecIDUID> doInBackground(String... voids) {
            log.d("doInBackground");
            // The query waits 500 ms before reading the database.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            user_db = new SQLiteUser(Tools.getSQLite(getApplicationContext()));
            return user_db.query_all(getApplicationContext());
        }

        @Override
        protected void onPostExecute(List<SPSecIDUID> userList) {
            log.d("onPostExecute");

            user_popup_window = new PopupWindow(LoginActivity.this);
            LinearLayout linear_user = new LinearLayout(LoginActivity.this);
            LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linear_user.setLayoutParams(linear_params);
            linear_user.setOrientation(LinearLayout.VERTICAL);
            linear_user.setGravity(Gravity.CENTER);
            linear_user.setBackgroundColor(Color.parseColor("#ffffff"));
            users = userList;
            // users keeps the full list, duplicates included, while only distinct names become
            // rows.
            if (!users.isEmpty()) {
                List<String> user_list = new ArrayList<String>();
                int size = users.size();
                for (int i = 0; i < size; i++) {
                    user = users.get(i);
                    if (!user_list.contains(user.username)) {
                        user_list.add(user.username);
                        addUserItem(user.username, linear_user);
                    }
                }
            } else {
                log.d("query user list is empty");
            }

            ScrollView scrollView = new ScrollView(getApplicationContext());
            scrollView.addView(linear_user);
            user_popup_window.setContentView(scrollView);
            // The popup takes the current width of the user row in the activity layout, not the
            // local list view of the same name.
            user_popup_window.setWidth(LoginActivity.this.linear_user.getWidth());
            user_popup_window.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
            // 设置点击空白处时，可以消失
            user_popup_window.setBackgroundDrawable(new BitmapDrawable());
        }
    }

    /**
     * Runs one login request: onPreExecute shows the busy state, the request is built from the
     * edit fields in the background, and onPostExecute passes the reply to processLoginMsg.
     */
    private class LoginAsyncTask extends AsyncTask<String, String, SPMsgRsp<SPSecIDUserInfo>> {
        @Override
        protected void onPreExecute() {
            waittingDialog();
        }

        @Override
        protected SPMsgRsp<SPSecIDUserInfo> doInBackground(String... params) {
            log.d("LoginAsyncTask doInBackground...");
            String host = addr_et.getText().toString();
            // An empty host or port returns null, which onPostExecute only logs.
            if (host.isEmpty() || port_et.getText().toString().isEmpty()) {
                return null;
            }
            String req_code = params[0];
            String svr_host = FileUtil.removeWhitespace(addr_et.getText().toString().trim());
            int svr_port = Integer.valueOf(port_et.getText().toString());
            String username = FileUtil.removeWhitespace(user_et.getText().toString());
            String passwd = pass_et.getText().toString().trim();

            // The username is shaped the same way as elsewhere: Bfgy gets the group-id prefix and
            // Cetc55 the suffix field.
            if (TokenApplication.isOemBfgy()) {
                username = bfgyGroupId + username;
                log.d("bfgy username is " + username);
            }else if (TokenApplication.isOemCetc55()){
                username = username + FileUtil.removeWhitespace(etUserEmailSuffix.getText().toString());
            }
            Properties data = new Properties();
            // For certificate login the "username" sent is the file's contents in Base64 without
            // line breaks.
            if (isCertAuth(username)) {
                log.d("user cert login");
                username = Base64.encodeToString(SPFileUtil.readFile(username), Base64.NO_WRAP);
            }
            data.setProperty("username", username);
            data.setProperty("password", passwd);
            data.setProperty("virus", String.valueOf(scan_result));
            // The request code is sent only for the post-scan request; "-1" leaves it out.
            if (req_code.equals("2")) { // av data prepare ok
                data.setProperty("req_code", req_code);
            }
            if (TokenApplication.isOemStandard()){
                data.setProperty("authid", String.valueOf(curUserAuthId));
                data.setProperty("authName", String.valueOf(curUserAuthName));
            }

            data.setProperty("access_token", access_token);

            // Cleared once the request is built, so the scan marker goes with a single request
            // only.
            scan_result = 0;

            return SPSecID.loginServer(getApplicationContext(), svr_host, svr_port, data);
        }

        @Override
        protected void onPostExecute(SPMsgRsp<SPSecIDUserInfo> msg) {
            log.d("LoginAsyncTask onPostExecute...");
            SPSecIDUserInfo data = null;
            int errcode = 0;
            // A reply that arrives after the screen started finishing is dropped.
            if (LoginActivity.this.isFinishing()) { // 非当前界面，不处理本次显示
                return;
            }
            // 接口参数不全
            if (msg == null) {
                log.d("loginServer return null");
                return;
            }
            // Reply data is read only on success; a non-zero errcode reaches processLoginMsg with
            // null data.
            errcode = msg.errcode;
            if (errcode == 0) {
                data = msg.data();
            }

            processLoginMsg(data, errcode);
        }

    }
}
