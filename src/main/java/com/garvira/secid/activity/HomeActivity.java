/*
 * Runs the app's main screen. On start it either shows a splash and refreshes the stored user's
 * data through the bound RefreshService, or takes a fresh login handed over by LoginActivity, and
 * then hosts four tab fragments. It also answers requests sent by other apps (dynamic password, QR
 * authorization, authcode, login, logout) and returns the outcome with setResult, often ending the
 * process afterwards. Server results pass through refreshCallback into getTokenSuccess, which
 * decides whether gesture or face verification must run before processSdkRequest answers the
 * caller; shared fields such as renewToken_working, refresh_userinfo and sdk_resloved keep these
 * steps in order alongside push messages, QR scans and update prompts.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.MainHandler;
import com.pribevel.common.base.log;
import com.pribevel.common.utils.NetUtil;
import com.pribevel.common.view.PopupDialog;
import com.google.zxing.client.android.CaptureActivity;
import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.comm.view.SPPopup;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.fragment.BaseFragment;
import com.garvira.secid.fragment.ConfigFragment;
import com.garvira.secid.fragment.SecTokenFragment;
import com.garvira.secid.model.AccountList;
import com.garvira.secid.model.AppBind;
import com.garvira.secid.model.DeviceEntity;
import com.garvira.secid.model.ExternalOtp;
import com.garvira.secid.model.IDEvent;
import com.garvira.secid.model.PushData;
import com.garvira.secid.model.RefreshService;
import com.garvira.secid.model.SQLiteAppBind;
import com.garvira.secid.model.SQLiteExternalOtp;
import com.garvira.secid.model.SQLitePushHistory;
import com.garvira.secid.model.SQLiteUser;
import com.garvira.secid.model.ServerVersionInfo;
import com.garvira.secid.service.CheckUpdateService;
import com.garvira.secid.utils.LocaleUtil;
import com.garvira.secid.utils.Tools;
import com.garvira.secid.utils.TrustHttps;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.sdk.app.SPLoginActivity;
import com.garvira.sportal.sdk.gesture.SPGestureControl;
import com.garvira.sportal.sdk.gesture.SPGestureData;
import com.garvira.sportal.sdk.gesture.SPGestureHolder;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDAppInfo;
import com.garvira.sportal.secid.SPSecIDExtAppInfo;
import com.garvira.sportal.secid.SPSecIDSessionBox;
import com.garvira.sportal.secid.SPSecIDUID;
import com.garvira.sportal.secid.SPSecIDUserInfo;
import com.garvira.sportal.secid.SPTOtpTokenInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the four tab views set up in initUI; onClick ignores any
 * other view.
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Read from the "fromLoginView" extra; when true, onCreate skips the splash and the server
     * refresh and takes the user data from the "keyinfo" extra instead.
     */
    private boolean from_login_page = false;
    /**
     * Server user data last accepted by refreshCallback or passed from the login screen; while it
     * is null, isGestureEnable answers true.
     */
    public SPSecIDUserInfo user_info = null;
    /**
     * True whenever the start intent carries the secid_requset_cmd extra, even for an unknown
     * command; many branches then return a result to the caller instead of staying on screen.
     */
    public boolean sdk_works = false;
    /**
     * Set to true right before processSdkRequest runs from the gesture and face callbacks, so a
     * second callback does not answer the caller twice; onNewIntent clears it again.
     */
    public boolean sdk_resloved = false;            // sdk请求是否已经处理
    public boolean sdk_user_switched = false;        // 是否进行过用户切换
    /**
     * The SDK command string from the start intent; it stays null when no command was sent, which
     * is exactly when sdk_works is false.
     */
    private String sdk_request = "";
    private String sdk_pkg_name = "";
    /**
     * QR content handed in by the caller under secid_app_qrcode; gotoLoginView forwards it, and
     * sdkAuthQR reads it again from the intent before authorizing.
     */
    private String qr_data = "";
    private String scan_qr_data = "";                    // 扫码的字符串结果
    /**
     * Names the refresh in flight with one of the RENEW_* values or PULL_MSG, and is empty when
     * none runs. requestStatus keeps an earlier value while this is non-empty, getTokenSuccess
     * clears it on success and refreshCallback clears it at the end of every failure branch.
     */
    public String renewToken_working = "";
    private String active_uid = "";
    private Intent intent = null;
    /**
     * Username of the last requested refresh, shown in the title of the switch-failure dialogs.
     */
    private String switch_username = "";
    /**
     * Points at the global user list when updateUserAttribute runs, so edits to its entries change
     * the shared objects themselves.
     */
    private List<SPSecIDUID> userinfo_list = null;
    /**
     * Set when the user for an SDK request is already settled, by a launch from the login page or
     * a pick in userChoiceDialog; the next sdkConfirmDialog clears it and answers without asking.
     */
    private boolean sdk_selected_user = false;
    /**
     * Set once a refresh succeeds; the countdown in handler stops reposting as soon as it sees
     * true, and requestStatus sets it back to false for each new refresh.
     */
    public boolean refresh_success = false;
    /**
     * One object reused for every refresh: requestToken and LocalReceiver copy the target user
     * into it, a successful refreshCallback makes it the active user, and error dialogs pass it to
     * the login screen as the user to show.
     */
    private SPSecIDUID refresh_userinfo = new SPSecIDUID();
    /**
     * Apps granted to the user by the server, replaced on each accepted refresh; getAppId maps
     * caller package names to app ids through it, so get_authcode can only succeed after it is
     * filled.
     */
    public List<SPSecIDExtAppInfo> app_portal_list = null;
    /**
     * authCodeTask also accepts a plain single package name here, which it handles on the non-JSON
     * path.
     */
    private String pkgNames = "";                    // 多个包名 json_array

    /**
     * Listens for the in-app push broadcast; created and registered in onCreate and unregistered
     * in onDestroy.
     */
    LocalReceiver localReceiver = null;
    /**
     * Set in onPause and cleared in onResume; pushMessage does nothing while it is true.
     */
    private boolean isBackground = false;
    /**
     * Taken from the isNotify extra; when true, onDestroy stops right after unregistering
     * receivers and clearing the handler.
     */
    private boolean fromNotify = false;
    /**
     * Request codes for startActivityForResult, which onActivityResult switches on; REQUEST_QR is
     * used by gotoQRView on whatever activity is passed to it.
     */
    private static final int REQUEST_QR = 5617;
    public static final int REQUEST_USER_MANAGER = 5618;
    public static final int REQUEST_FACE_AUTH = 5619;
    public static final int REQUEST_GESTURE_AUTH = 5620;
    public static final int REQUEST_AUTH_APP = 5621;
    /**
     * Result codes that child screens return to onActivityResult; in SDK mode RESULT_AUTH_APP_OK
     * and RESULT_AUTH_APP_FAIL are turned straight into an answer for the caller.
     */
    public static final int RESULT_AUTH_APP_LOGOUT = 7492;
    public static final int RESULT_AUTH_APP_OK = 7493;
    public static final int RESULT_AUTH_APP_FAIL = 7494;
    public static final int RESULT_USER_MANAGER_LOGOUT = 7495;
    public static final int RESULT_USER_LOGOUT_SWITCH = 7496;
    /**
     * The message code of handler's once-a-second retry countdown; loadTokenPage(1) removes
     * pending ones before sending a new one.
     */
    public static final int MSG_REFRESH_RETRY = 7497;

    /**
     * Extra names of the SDK protocol; onCreate reads the command under this same string written
     * literally, and gotoLoginView writes it back so LoginActivity receives the same request.
     */
    public static final String KEY_REQUEST_CMD = "secid_requset_cmd";       //请求命令
    public static final String KEY_REQUEST_TIME = "secid_request_time";     //请求的时间戳
    public static final String KEY_SDK_PACKAGE = "package_name";

    /**
     * Commands a caller can send under KEY_REQUEST_CMD; processSdkRequest and startGesture also
     * accept "get_authcode", which has no constant here.
     */
    public static final String REQUEST_CMD_AUTH_APP = "authorize_app";      //扫码授权
    public static final String REQUEST_CMD_GEN_TOKEN = "generate_token";    //获取动态口令
    public static final String REQUEST_CMD_LOGIN = "login";                //登录
    public static final String REQUEST_CMD_LOGOUT = "logout";            //注销
    public static final String ADD_USER_FLAG = "isAddUser";

    public static final String KEY_SDK_APP_PKGNAME = "secid_app_pkgname";        //getAuthcode授权应用的包名

    /**
     * RESPONSE_USERNAME and INPUT_SECID_USERNAME share one key, so a username that
     * userChoiceDialog or refreshCallback puts into the start intent is read back as the requested
     * user by sdkChoiceUser.
     */
    public static final String RESPONSE_USERNAME = "secid_username";        //需要获取动态口令的用户名
    public static final String INPUT_SECID_USERNAME = "secid_username";        //登录的用户名
    public static final String INPUT_SECID_PASSWORD = "secid_password";        //登录的用户密码
    public static final String INPUT_SECID_ADDRS = "secid_svr_host";            //服务器IP
    public static final String INPUT_SECID_PORT = "secid_svr_port";                //服务器端口号
    public static final String INPUT_SECID_AUTHID = "secid_svr_authId";            //登录的网关区域ID
    public static final String INPUT_SECID_AUTHNAME = "secid_svr_authName";        //登录的网关区域

    /**
     * Status values passed to loadTokenPage and on to SecTokenFragment.switchTokenStatus.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_NETWORK_ERR = 1;
    public static final int STATUS_REFRESH_WORKING = 2;
    public static final int STATUS_SWITCH_USER = 3;

    /**
     * Values stored in renewToken_working; refreshCallback and getTokenSuccess branch on them,
     * e.g. RENEW_SWITCH_USER selects the switch-error dialogs and RENEW_PROCESS_START marks the
     * start-up refresh whose offline handling startLoadUi already did.
     */
    public static final String RENEW_FAILED_RETRY = "renew_failed_retry";        // token刷新失败，自动重试
    public static final String RENEW_TIMEUP = "renew_timeup";                    // token请求失效，定时刷新
    public static final String RENEW_SWITCH_USER = "renew_switch_user";            // token更新由用户切换触发
    public static final String RENEW_PROCESS_START = "renew_process_start";        // 启动更新
    public static final String RENEW_LOGIN_DATA = "renew_login_data";
    /**
     * Set by LocalReceiver directly, without requestStatus, when a push broadcast triggers a
     * refresh.
     */
    public static final String PULL_MSG = "renew_pull_msg";

    public static final String INPUT_SECID_APP_PASSW = "secid_app_passw";
    public static final String INPUT_SECID_APP_UNAME = "secid_app_uname";

    /**
     * Extra names placed in the result intent that goes back to an SDK caller.
     */
    public static final String RESPONSE_TOTP_TOKEN = "totp_token";            //动态口令
    public static final String RESPONSE_TOTP_EXPIRES = "totp_expires";        //动态口令剩余有效时间
    public static final String RESPONSE_QR_INFO = "qr_info";                //扫描二维码回传结果
    public static final String INPUT_SECID_QR_DATA = "secid_app_qrcode";    //需要认证的二维码结果
    public static final String RESPONSE_ERRCODE = "secid_errcode";            //回传错误码
    public static final String RESPONSE_ERRMSG = "secid_errmsg";            //回传错误信息
    /**
     * Preference key marking the user as logged in; logout and the error paths write false, and
     * onCreate reads the same key literally with a default of true.
     */
    private static final String ONLINE_FLAG = "is_online";
    /**
     * Runs the retry countdown: each MSG_REFRESH_RETRY lowers refresh_timer_desc and reposts
     * itself after 1000 ms until the value reaches 0, then resets it to AUTO_REFRESH_TIME and
     * refreshes. The same Handler also runs posted Runnables, such as the hourly
     * timeupRefreshRunnable and the delayed pull-service start, which do not pass through
     * handleMessage.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_REFRESH_RETRY) {
                // A successful refresh ends the countdown here without reposting, so no later tick
                // fires.
                if (refresh_success) {
                    return;
                }
                // The decrement comes before the check, so the immediate first tick counts too:
                // starting from 30, ticks leave 29, 28 and so on, and the value reaches 0 after 29
                // further one-second delays, when the refresh starts.
                refresh_timer_desc--;
                // 只有最后一次定时器才起作用
                SecTokenFragment tokenFragment = getTokenFragment();
                // With the token page showing, the fragment gets the seconds left for its progress
                // bar and performs the refresh itself; otherwise the activity asks the service
                // directly, tagged RENEW_FAILED_RETRY, for the active user.
                if (tokenFragment != null) {
                    tokenFragment.updateProcessBar(refresh_timer_desc);
                    if (refresh_timer_desc > 0) {
                        Message message = handler.obtainMessage(MSG_REFRESH_RETRY);
                        handler.sendMessageDelayed(message, 1000);
                    } else {
                        refresh_timer_desc = AUTO_REFRESH_TIME;
                        tokenFragment.autoRefreshToken();
                    }
                } else {
                    if (refresh_timer_desc > 0) {
                        Message message = handler.obtainMessage(MSG_REFRESH_RETRY);
                        handler.sendMessageDelayed(message, 1000);
                    } else {
                        refresh_timer_desc = AUTO_REFRESH_TIME;
                        requestToken(Tools.getActiveUser(getApplicationContext()), RENEW_FAILED_RETRY, true);
                    }
                }
            }
            // STATUS_OK shares the value 0 with plain empty messages, which need no handling.
            if (msg.what == STATUS_OK) {
                return;
            }
        }
    };
    /**
     * Length in seconds of the retry countdown, and the value refresh_timer_desc is reset to after
     * each run.
     */
    public static final int AUTO_REFRESH_TIME = 30;
    public int refresh_timer_desc = AUTO_REFRESH_TIME;
    /**
     * Seconds between timed refreshes: after each success timeupRefreshRunnable is posted with a
     * delay of 3600 * 1000 = 3,600,000 ms.
     */
    public static final int REFRESH_TIMEUP = 3600;
    private SPAppLifecycleHandler.OnAppActivateListener mListener;
    /**
     * Appended to the package name, this names the preferences file that holds the launch and
     * secrecy-choice flags.
     */
    private static final String CUR_CHOSE_INFO = "_choseInfo";

    private View mGuide1;
    private View mGuide2;
    private View mIvScanLine;
    private View[] mTabs = null;
    private LinearLayout splash_process = null;
    private LinearLayout linear_protal = null;
    private LinearLayout linear_secbox = null;
    private View view_protal = null;
    private View view_secbox = null;
    /**
     * Starts at -1 so the first onTabPageSwitched(0) always differs from it and really switches
     * the fragment.
     */
    private int mPrevPageIndex = -1;

    /**
     * Set in onServiceConnected and null until then; requestToken and LocalReceiver skip starting
     * a refresh while it is null.
     */
    public RefreshService refreshService = null;
    private HashMap<String, SPSecIDUserInfo> token_list = null;
    /**
     * Set when parsePushMsg stores a new message and cleared once pushMessage has shown the stored
     * ones.
     */
    private boolean has_data = false;
    private SQLitePushHistory sqlit_push = null;
    private boolean isBound = false;
    private SharedPreferences loginSp = null;
    private ServerVersionInfo serverVersionInfo = null;

    private int mBooted = 0;//0-first,1-booted

    private void loadGuide() {
        // The old value is read before 1 is written, so only the very first launch sees 0 and
        // starts the looping scan-line animation; onClick uses the same 0 to show the second guide
        // once.
        mBooted = Tools.readPref(this, "BOOT_STEP", 0);
        Tools.savePref(this, "BOOT_STEP", 1);
        mIvScanLine = findViewById(R.id.scanLine);
        mGuide1 = findViewById(R.id.guide1);
        mGuide2 = findViewById(R.id.guide2);
        if (mBooted == 0) {
            // The translate animation repeats forever in reverse, moving the scan line back and
            // forth.
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_guide_scanline_translate);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setFillBefore(true);
            animation.setRepeatMode(Animation.REVERSE);
            mIvScanLine.setAnimation(animation);
            showGuide1(true);
        }
    }

    public void showGuide1(boolean visible) {
    }

    public void showGuide2(boolean visible) {
    }

    //请求多语言
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale chosen by LocaleUtil before the activity attaches,
        // so every resource lookup in this screen uses that language.
        super.attachBaseContext(LocaleUtil.getLocaleContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.v("ID VERSION_CODE 278, BUILD_TIME 2201272111, FLAVOR standard");
        // Sets the OEM name to standard only when none has been set yet, so an earlier setting is
        // kept.
        if (!TextUtils.isEmpty("standard") && TextUtils.isEmpty(SPOEM.oemName())) {
            SPOEM.setOEMName("standard");
        }
        // For these two OEM variants the launch flags decide the start: standard_launchInfo still
        // at "0", its default when missing, logs out the active user and opens the login screen,
        // with super.onCreate run first because Android requires it before returning. Otherwise
        // initSecurePortal runs only once standard_choseInfo has been set.
        if (TokenApplication.isOemStandard() || TokenApplication.isOemDongAo()) {
            spInitSecrecy = getSharedPreferences(getPackageName() + CUR_CHOSE_INFO, Context.MODE_PRIVATE);
            Boolean flagInit = spInitSecrecy.getString("standard_launchInfo", "0").equals("0");
            if (flagInit) {
                //1.没有启动过，退出登录,去登录页面
                SPSecIDUID userinfo_display = null;
                // The active user is read before logout and handed to the login screen to display;
                // when there is none, the screen gets null.
                if (Tools.getActiveUser(this.getApplicationContext()) != null) {
                    userinfo_display = Tools.getActiveUser(this.getApplicationContext());
                } else {
                    log.d("switchUserDialog userinfo_display is null");
                }
                logout(this.getApplicationContext(), Tools.getActiveUser(this.getApplicationContext()));
                super.onCreate(savedInstanceState);
                gotoLoginView(false, userinfo_display);
                return;
            } else {
                //2.有没有设置密级
                Boolean flagSetChose = !spInitSecrecy.getString("standard_choseInfo", "0").equals("0");
                if (flagSetChose) {
                    //有设置，走正常逻辑
                    SPLoginActivity.initSecurePortal(this);
                }
            }
        } else {
            SPLoginActivity.initSecurePortal(this);
        }

        // For this OEM the popups wrap their message and button text in fixed HTML font colors.
        if (TokenApplication.isOemDongAo()) {
            SPPopup.setMSGText("<font color='#808080'>%s</font>");
            SPPopup.setButtonText("<font color='#0032a0'>%s</font>");
        }
        // Runs after initSecurePortal and the popup styling, so both are in place before the
        // window is set up.
        super.onCreate(savedInstanceState);

        //禁止截屏, FLAG_SECURE 需在 setContentView() 之前设置
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_entrance);

        // When the signature check fails, the dialog's button finishes the activity, and returning
        // here leaves the service unbound and no receivers registered.
        if (!SPSystemUtil.isLegendsecSignature(this)) {
            PopupDialog.comfirm(this, "APP已被篡改,请从官方渠道下载程序!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HomeActivity.this.finish();
                }
            }).show();
            return;
        }

        // The OEM name from resources replaces the static value and, when non-empty, is passed on
        // to SPApplication.
        TokenApplication.OEM_NAME = getResources().getString(R.string.oem_name);
        if (!TextUtils.isEmpty(TokenApplication.OEM_NAME)) {
            log.i("oem_name is " + TokenApplication.OEM_NAME);
            SPApplication.setOEMName(SPStringUtil.opt(TokenApplication.OEM_NAME));
        }

        // Portrait is forced on every device except tablets under the gxcz OEM.
        if (!TokenApplication.oemName().equals("gxcz") || !Tools.isTabletDevice(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Cetc55 turns on safe mode, which makes onPause show a background warning toast.
        if (TokenApplication.isOemCetc55()) {
            TokenApplication.safeMode = true;
        }
        // Face login counts as available only when the gesture data holds a face; deviceAuth and
        // onResume read this flag.
        Tools.getApp(this).face_auth_on = SPGestureData.hasFaceAuth(this);
        token_list = Tools.getGlobalInstance(getApplicationContext()).token_list;

        // Kept as a field because later code writes chosen users into this same intent object, and
        // sdkChoiceUser reads them back through getIntent().
        intent = getIntent();
        fromNotify = intent.getBooleanExtra("isNotify", false);
        try {
            sdk_request = getIntent().getStringExtra("secid_requset_cmd");
            sdk_works = sdk_request != null;                        //获取SDK启动标识位
            from_login_page = getIntent().getBooleanExtra("fromLoginView", false);

            sdk_pkg_name = getIntent().getStringExtra(KEY_SDK_PACKAGE);
            // A missing package name is replaced by a fixed display label so dialogs still have
            // text; getIconByPkgName then finds no such app and returns null.
            if (sdk_pkg_name == null) {
                sdk_pkg_name = "程序";
            }
            qr_data = getIntent().getStringExtra(INPUT_SECID_QR_DATA);
            // A normal launch that is not the root of its task finishes at once, so launching into
            // an existing task does not stack a second home screen.
            if (!from_login_page && !sdk_works && !isTaskRoot()) {
                log.d("!isTaskRoot enter!");
                this.finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //关闭首页
        if (SPGestureControl.isEnabled()) {
            log.d("close first gesture page.");
            // Marks the intent so the gesture library skips its own check for this first screen;
            // startGestureReplace sets the extra back to false before it verifies.
            getIntent().putExtra("sp_gesture_disable", true);
        }

        log.d("sdk_works is " + sdk_works);

        initUI();
        AccountList.init();

        String addr = "";
        String port = "";
        // The active uid defaults to "0" and the online flag to true, then the user is looked up
        // in SQLite by that uid; without a row, addr and port stay empty and needRequestToken
        // stays false.
        loginSp = getSharedPreferences(Tools.getApp(getApplicationContext()).sp_db_name, Context.MODE_PRIVATE);
        boolean online = true;
        String uid = loginSp.getString("active_uid", "0");
        online = loginSp.getBoolean("is_online", true);
        SQLiteUser mysql_db = new SQLiteUser(Tools.getSQLite(getApplicationContext()));
        SPSecIDUID userinfo = mysql_db.query_user_by_uid(uid);
        if (userinfo != null) {
            addr = userinfo.svr_host;
            port = String.valueOf(userinfo.svr_port);
            // A refresh is planned only for a normal launch of a user still marked online;
            // startLoadUi sends every other case to the login screen.
            if (!from_login_page && online) {
                needRequestToken = true;
                Tools.setActiveUser(getApplicationContext(), userinfo);            //保存最后一次登录的用户全局变量
                log.d("load userinfo: " + userinfo.username + "@" + userinfo.svr_host + ":"
                        + userinfo.svr_port + ", gesture_enable value is " + userinfo.gesture_enable
                        + ", otp_offline value is " + userinfo.otp_offline + ", sdk work value is " + sdk_works);
            }
        }
        Intent serviceIntent = new Intent(this, RefreshService.class);   //绑定后台服务
        // isBound records whether binding succeeded, so onDestroy unbinds only a connection it
        // actually made.
        isBound = bindService(serviceIntent, refreshConnecting, BIND_AUTO_CREATE);

        if (!from_login_page) {
            log.i("ID is init data from refreshToken message.");
            String flagSdkPopup = getIntent().getStringExtra("secid_popup");
            // The secid_popup extra becomes "-1" when missing; "0" lets sdkConfirmDialog skip its
            // dialog for a caller already allowed, "1" forces the get_authcode prompt, and
            // processSdkRequest resets it to "" after one get_authcode request.
            Tools.getApp(getApplicationContext()).sdk_popup_enable = TextUtils.isEmpty(flagSdkPopup) ? "-1" : flagSdkPopup;//0为不弹出
            if (!TokenApplication.isOemCetc55()) {
                // Cetc55 skips this start-up check; its checks run from onResume and
                // refreshCallback instead.
                CheckUpdateService.start(this, addr, port);
            }
            // The splash animation ends in startLoadUi, which sends either the first refresh or
            // the login screen.
            showSplash(userinfo);
        } else {
            log.i("ID is init data from login page.");
            hideSplash();

            // The login path already carries fresh data, so face verification is made ready and
            // refresh_success is set, which keeps the retry countdown from running.
            mFaceStatus = TokenApplication.FACE_STATUS_INIT;
            refresh_success = true;
            try {
                // The user data arrives serialized under "keyinfo"; a failed read is caught and
                // printed.
                user_info = (SPSecIDUserInfo) intent.getSerializableExtra("keyinfo");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The portal tab shows only when the server granted at least one app; Bfgy always
            // hides it.
            app_portal_list = user_info.apps;
            showTabProtal(app_portal_list.size() > 0);
            if (TokenApplication.isOemBfgy()) {
                showTabProtal(false);
            }
            Tools.getGlobalInstance(this).gateway_username = user_info.secid_uname;
            if (isGestureEnable()) {
                // Gesture verification starts 10 ms later when gesture is on for this user.
                startGesture(this, 10);
            }
            if (sdk_works) {
                // Tells LoginActivity that the SDK login went through; logout resets the flag.
                LoginActivity.sdk_login_ok = true;
            }

            SPSecIDUID loginInfo = new SPSecIDUID();
            try {
                loginInfo.username = intent.getStringExtra("username");
                loginInfo.svr_host = intent.getStringExtra("addr");
                loginInfo.svr_port = intent.getIntExtra("port", 0);
                if (TokenApplication.isOemStandard()) {
                    loginInfo.authId = intent.getStringExtra("authid");
                    loginInfo.authName = intent.getStringExtra("authName");
                }
                // The password from the extra is kept only in the form secidEncryptBindData
                // returns for this user.
                loginInfo.upass = SPSecID.secidEncryptBindData(loginInfo, intent.getStringExtra("pass"));
                loginInfo.otp_offline = user_info.otp_offline;
                loginInfo.gesture_enable = user_info.gesture;
                loginInfo.offset_time = user_info.otp_offset;

                //登录获取groupId
                String groupId = intent.getStringExtra("groupId");

                // A groupId is stored only when the login screen supplied a non-empty one.
                if (!TextUtils.isEmpty(groupId)) {
                    loginInfo.groupId = groupId;
                }
                loginInfo.gateway_username = user_info.extras.getStr("extra_display_name", "");
                loginInfo.retrievePassMethods = user_info.extras.getStr("extra_reset_password_methods", "");
                if (TokenApplication.isOemCetc55()) {
                    // For Cetc55 this marks a fresh login, which suppresses the update check in
                    // refreshCallback and the skip of non-forced updates in doUpdateEvent.
                    firstLogin = true;
                }
                log.d("login params => " + loginInfo.svr_host + ":" + loginInfo.svr_port + ",username is " + loginInfo.username + ", sdk works " + sdk_works + ", gateway_username " + loginInfo.gateway_username + " , authId:" + loginInfo.authId);
            } catch (Exception e) {
            }
            // The new login becomes the active user before the token page loads and before it is
            // written to the user database.
            Tools.setActiveUser(this.getApplicationContext(), loginInfo);        //保存最后一次登录的用户全局变量
            loadTokenPage(0);
            Tools.updateUserDB(getApplicationContext(), loginInfo);
            // An SDK request with gesture off is answered now; with gesture on it waits for the
            // gesture callback instead.
            if (sdk_works) {
                if (!loginInfo.gesture_enable) {
                    sdkConfirmDialog();
                }
            }
            // The login data goes through the same success path as a server refresh;
            // getTokenSuccess then clears this marker.
            renewToken_working = RENEW_LOGIN_DATA;
            refreshCallback(user_info, 0);

            // 开启pull消息模式，首次填充消息
            if (user_info.push_list.length() > 20) {        //"[]" is 2.
                userinfo = new SPSecIDUID();
                userinfo.svr_host = user_info.host;
                userinfo.svr_port = user_info.port;
                userinfo.username = user_info.username;
                userinfo.authId = user_info.secAuthId;
                userinfo.authName = user_info.secAuthName;
                parsePushMsg(user_info.push_list, userinfo);
            }
        }
        TrustHttps.request_trust();

        // In-app push broadcasts trigger a refresh through LocalReceiver.
        localReceiver = new LocalReceiver();
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction("com.garvira.secid.localbroadcast.pushmsg");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.registerReceiver(localReceiver, intent_filter);//注册本地更新广播

        // Receives face-verification results. deviceAuth sends this activity's hashCode with its
        // request, so results carrying another instance's code are dropped, while results with no
        // code (-1) are still handled.
        mBr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int hashcode = intent.getIntExtra("hashcode", -1);
                if (hashcode != -1) {
                    if (hashcode != HomeActivity.this.hashCode()) {
                        return;
                    }
                }
                int argCode = intent.getIntExtra("arg_code", -1);

                // arg_code 0 with tipscode 0 is a passed check: gesture is stopped and, 600 ms
                // later, pending pushes show and any SDK request is answered once. A failed check
                // makes face verification ready and starts it again.
                if (argCode == 0) {
                    int tipscode = intent.getIntExtra("tipscode", -1);
                    if (tipscode == 0) {//重新验证成功

                        stopGesture();

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                pushMessage();

                                mFaceStatus = TokenApplication.FACE_STATUS_INIT;
                                if (!sdk_resloved) {
                                    processSdkRequest();
                                    sdk_resloved = true;
                                }
                            }
                        }, 600);
                    } else {//重新验证失败
                        mFaceStatus = TokenApplication.FACE_STATUS_INIT;
                        deviceAuth();
                    }
                } else if (argCode == 1) {//删除人脸,刷新配置页面
                    // arg_code 1 refreshes the face entry on the settings page when it is showing;
                    // 70001 falls back to gesture verification; any other code only makes face
                    // verification ready again.
                    ConfigFragment configFragment = getConfigFragment();
                    if (null != configFragment) {
                        configFragment.refreshFace(intent);
                    }
                } else if (argCode == 70001) {
                    mFaceStatus = TokenApplication.FACE_STATUS_INIT;
                    log.i("startGesture");
                    //跳转启动手势
                    startGesture(0);

                } else {
                    mFaceStatus = TokenApplication.FACE_STATUS_INIT;
                }
            }
        };
        IntentFilter intent_filter2 = new IntentFilter();
        intent_filter2.addAction("face.result.back");
        LocalBroadcastManager localBroadcastManager2 = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager2.registerReceiver(mBr, intent_filter2);

        // 延时加载PULL服务
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The pull service is started three seconds after creation rather than during it.
                Tools.loadPullService(true, getApplicationContext());
            }
        }, 1000 * 3);
        // While this screen exists, pushes are handled here instead of by notifications from the
        // service; onDestroy hands that back.
        TokenApplication.push_notify_in_service = false;
        sqlit_push = new SQLitePushHistory(Tools.getSQLite(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.d("onResume");
        isBackground = false;
        // For Cetc55 every resume with known user data checks for updates, and onResume set to
        // true lets doUpdateEvent skip non-forced updates.
        if (TokenApplication.isOemCetc55() && null != user_info) {//cur 55 OEM
            log.i(" cur 55 oem check update ");
            onResume = true;
            CheckUpdateService.start(getApplicationContext(), user_info.host, String.valueOf(user_info.port));
        }
        // With face login and gesture both on, pushes wait until verification passes; otherwise
        // they show on every resume.
        if (!Tools.getApp(this).face_auth_on || !isGestureEnable()) {
            pushMessage();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Resetting the face status here lets deviceAuth start again when the app returns to the
        // foreground.
        isBackground = true;
        mFaceStatus = TokenApplication.FACE_STATUS_INIT;
        log.d("onPause");
        // In safe mode a toast warns each time the screen goes to the background.
        if (TokenApplication.safeMode) {
            Toast.makeText(getApplicationContext(), getString(R.string.app_name) + "已切换到后台运行，注意劫持风险!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.d("onStart! gestureControl:" + SPGestureControl.isPopuping());

        // EventBus is registered only while the screen is started; the sticky subscribers below
        // still receive events posted while it was stopped.
        Tools.registerEventBus(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        log.d("onStop!");

        Tools.unRegisterEventBus(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.d("onDestroy");
        // The lifecycle listener, the service binding, both receivers and every queued message and
        // Runnable on handler are released, so no countdown or timed refresh outlives the screen.
        SPAppLifecycleHandler.removeActivateListener(mListener);
        if (isBound) {
            isBound = false;
            try {
                unbindService(refreshConnecting);
            } catch (Exception e) {
            }
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.unregisterReceiver(localReceiver);

        LocalBroadcastManager localBroadcastManager2 = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager2.unregisterReceiver(mBr);
        handler.removeCallbacksAndMessages(null);
        if (fromNotify) {       // what this screen holds is released above; the gesture and push state stay
            log.d("onDestroy fromNotify");
            return;
        }
        // SDK launches keep gesture verification running; face status becomes unavailable and push
        // notifications go back to the service.
        if (!sdk_works) {
            stopGesture();
        }

        mFaceStatus = TokenApplication.FACE_STATUS_UNAVAILABLE;
        TokenApplication.push_notify_in_service = true;
        log.i("flush");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log.d("onNewIntent");
        // Only the one-shot flag is reset: without setIntent, getIntent() still returns the first
        // intent, so sdk_request and the other fields keep their original values.
        sdk_resloved = false;
    }

    //////////////////////////////////ViewPager事件//////////////////////////////////////////
    @Override
    public void onClick(View v) {
        // The guides are hidden on any click; the clicked view is matched by identity against the
        // four tabs, and on first launch tab 3 shows the second guide once.
        showGuide1(false);
        showGuide2(false);
        for (int i = 0; i < mTabs.length; i++) {
            if (v == mTabs[i]) {
                if (mBooted == 0 && i == 3) {
                    showGuide2(true);
                    mBooted = 1;
                }
                onTabPageSwitched(i);
                return;
            }
        }
    }

    ///////////////////////////回调处理函数/////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.d("onActivityResult requestCode is " + requestCode + ", resultCode is " + resultCode + " SD_WORK:" + sdk_works);
        // The OTP page is re-enabled whenever a child screen returns.
        enableOtp(true);
        // In SDK mode the child's verdict passes straight to the caller: RESULT_AUTH_APP_OK as
        // errcode 0 and RESULT_AUTH_APP_FAIL as -1, both sent with RESULT_OK, and this screen
        // finishes.
        if (sdk_works) {//只有SDK获取到accountcode才调用OK/FAIL
            if (resultCode == RESULT_AUTH_APP_OK) {
                Intent intent_ok = new Intent();
                intent_ok.putExtra(RESPONSE_ERRCODE, 0);
                setResult(RESULT_OK, intent_ok);
                finish();
                return;
            } else if (resultCode == RESULT_AUTH_APP_FAIL) {
                Intent intent_ok = new Intent();
                intent_ok.putExtra(RESPONSE_ERRCODE, -1);
                setResult(RESULT_OK, intent_ok);
                finish();
                return;
            }
        }
        switch (requestCode) {
            case REQUEST_QR:
                //通过这里获取扫描二维码认证
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Face verification is made ready 500 ms after the scanner returns,
                        // whether or not it brought data.
                        mFaceStatus = TokenApplication.FACE_STATUS_INIT;
                    }
                }, 500);
                if (data == null) {
                    log.e("REQUEST_QR return data is null");
                    return;
                }
                if (resultCode == RESULT_OK) {
                    try {
                        scan_qr_data = data.getStringExtra("SCAN_RESULT");            //授权应用
                        log.i("Result => " + scan_qr_data);
                        log.i("Result_format => " + data.getStringExtra("SCAN_RESULT_FORMAT"));
                        log.i("Uri => " + data.toUri(data.getFlags()));
                    } catch (Exception e) {
                    }

                    // A valid OTP URI is stored as an external OTP; any other content is sent to
                    // the server as a QR authorization.
                    if (TotpActivity.isVaildOtpUri(scan_qr_data)) {
                        gotoExternalOtpView(scan_qr_data);
                    } else {
                        authQR(scan_qr_data);
                    }

                } else {
                    log.e("REQUEST_QR result is not OK");
                    Toast.makeText(getApplicationContext(), R.string.scan_qr_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_USER_MANAGER:
                // A logout from user management logs out a copy of the active user, opens the
                // login screen and closes this one.
                if (resultCode == RESULT_USER_MANAGER_LOGOUT) {                //用户管理界面正常退出
                    logout(getApplicationContext(), Tools.cloneUserinfo(Tools.getActiveUser(getApplicationContext())));
                    gotoLoginView(false);
                    this.finish();
                } else if (resultCode == RESULT_USER_LOGOUT_SWITCH) {
                    // A switching logout marks the user offline and drops its token, then opens
                    // login when the account list is empty or the switch dialog otherwise; the
                    // active user is cleared right after the dialog is shown, before any of its
                    // buttons is pressed.
                    SPSecIDUID userinfo = Tools.getActiveUser(getApplicationContext());
                    SharedPreferences sp = getSharedPreferences(Tools.getApp(getApplicationContext()).sp_db_name, Context.MODE_PRIVATE);
                    sp.edit().putBoolean(ONLINE_FLAG, false).apply();
                    Tools.removeTokenBySecIDUid(userinfo, getApplicationContext());
                    List<String> account_list = Tools.getUsernameList(this, userinfo);
                    if (account_list.size() < 1) {
                        gotoLoginView(false);
                    } else {
                        switchUserDialog(userinfo);
                    }
                    Tools.setActiveUser(getApplicationContext(), null);
                }
                break;
            case REQUEST_GESTURE_AUTH:
                //手势密码验证返回
                Log.e("TAG", "startGesture");
                // Returning from gesture verification starts it again with no delay.
                startGesture(0);
                break;
            case REQUEST_AUTH_APP:
                //授权界面跳转回来
                if (resultCode == RESULT_AUTH_APP_LOGOUT) {
                    // The authorization screen asked for logout, so the active user is logged out
                    // and the login screen opens.
                    logout(getApplicationContext(), Tools.getActiveUser(getApplicationContext()));
                    gotoLoginView(false);
                    this.finish();
                }
                break;
            default:
                break;
        }
    }


    private void showTabProtal(boolean visiable) {
        // Returns quietly when initUI has not found the views.
        if (null == linear_protal || null == view_protal) {
            log.e("showTabProtal is not ready");
            return;
        }

        if (visiable) {
            linear_protal.setVisibility(View.VISIBLE);
            view_protal.setVisibility(View.VISIBLE);
        } else {
            linear_protal.setVisibility(View.GONE);
            view_protal.setVisibility(View.GONE);
        }
    }

    //status 代表SecTokenFragment 页面状态 0-请求刷新 1-加载动态口令 2-刷新失败,重试 3-切换用户
    public void loadTokenPage(int status) {
        log.d("change token page status to " + status);
        // Status 1 restarts the countdown: pending retry messages are removed and one is sent at
        // once, so only a single countdown runs.
        if (status == 1) {
            handler.removeMessages(MSG_REFRESH_RETRY);
            handler.sendEmptyMessage(MSG_REFRESH_RETRY);
        }

        SecTokenFragment tokenFragment = getTokenFragment();
        // The user list popup is rebuilt only when the fragment reports that its status changed.
        if (tokenFragment != null && tokenFragment.switchTokenStatus(status))
            tokenFragment.initUserListPopup();
    }

    ////////////////////////Splash loading///////////////////////////
    private void initUI() {
        // Tab order is fixed as 0 home, 1 app portal, 2 secure box, 3 more; onClick and
        // onTabPageSwitched rely on these indexes.
        mTabs = new View[4];
        mTabs[0] = findViewById(R.id.tab_home);
        mTabs[1] = findViewById(R.id.tab_app_protal);
        mTabs[2] = findViewById(R.id.tab_secbox);
        mTabs[3] = findViewById(R.id.tab_more);

        mTabs[0].setOnClickListener(this);
        mTabs[1].setOnClickListener(this);
        mTabs[2].setOnClickListener(this);
        mTabs[3].setOnClickListener(this);

        linear_protal = (LinearLayout) findViewById(R.id.linear_protal);
        linear_secbox = (LinearLayout) findViewById(R.id.linear_secbox);
        view_protal = findViewById(R.id.view_protal);
        view_secbox = findViewById(R.id.view_secbox);

        // The guide reads its boot flag first, and page 0 is shown once the tab views exist.
        loadGuide();
        onTabPageSwitched(0);

        // When the app returns to the foreground, face verification starts if the front screen is
        // this one or not a HomeActivity at all; another HomeActivity in front is left to its own
        // listener. The listener is removed in onDestroy.
        mListener = new SPAppLifecycleHandler.OnAppActivateListener() {
            @Override
            public void onAppEnterForeround(Activity context) {
                if (isGestureEnable() && (context == HomeActivity.this || !(context instanceof HomeActivity))) {
                    deviceAuth();
                }
            }

            @Override
            public void onAppEnterBackground(Context context) {

            }
        };
        SPAppLifecycleHandler.addActivateListener(mListener);

        // These three OEMs hide the secure-box tab and its view.
        if (TokenApplication.isOemPbc() || TokenApplication.isOemScfz() || TokenApplication.isOemCetc55()) {
            linear_secbox.setVisibility(View.GONE);
            view_secbox.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the splash from 40% to full opacity over one second; when the fade ends the spinner
     * row hides and any pending update prompt shows. If the prompt shows, startLoadUi runs only
     * after the user chooses later; otherwise it runs at once.
     */
    private void showSplash(final SPSecIDUID userinfo) {
        log.i("splash begin");
        final FrameLayout flayout = (FrameLayout) findViewById(R.id.flayout_splash);
        if (TokenApplication.isOemScfz()) {
            flayout.setBackgroundColor(0);
            ImageView splash_img_logo = (ImageView) findViewById(R.id.splash_img_logo);
            splash_img_logo.setVisibility(View.GONE);
        }
        splash_process = (LinearLayout) findViewById(R.id.splash_process);
        ImageView loading_img = (ImageView) findViewById(R.id.loading_img);
        rotateAnim(loading_img);
        AlphaAnimation aa = new AlphaAnimation(0.4f, 1.0f);
        aa.setDuration(1000);
        flayout.startAnimation(aa);
        aa.setAnimationListener(new Animation.AnimationListener() {
            boolean needUpdate = false;

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                log.i("splash animation end, refresh_success " + refresh_success);
                splash_process.setVisibility(View.INVISIBLE);
                needUpdate = doUpdateEvent(new Runnable() {
                    @Override
                    public void run() {
                        startLoadUi(userinfo);
                    }
                });
                if (!needUpdate) {
                    startLoadUi(userinfo);
                }
            }
        });
    }

    /**
     * splash旋转动画
     */
    public static void rotateAnim(ImageView imageView) {
        // One full turn about the view's center every 2000 ms, repeated forever at constant speed.
        RotateAnimation rotate = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        int duration = 2000;
        rotate.setInterpolator(lin);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(duration);
        imageView.setAnimation(rotate);
        rotate.startNow();
    }

    /**
     * Copies the server's flags (offline OTP, gesture, time offset, password-reset methods) onto
     * the active user, writes them to the user table on a worker thread, and updates the matching
     * entry of the global user list by uid hash, stopping at the first match.
     */
    private void updateUserAttribute(SPSecIDUserInfo user_info) {
        final SPSecIDUID active_user = Tools.getActiveUser(getApplicationContext());
        active_user.otp_offline = user_info.otp_offline;
        active_user.gesture_enable = user_info.gesture;
        active_user.offset_time = user_info.otp_offset;
        active_user.retrievePassMethods = user_info.extras.getStr("extra_reset_password_methods", "");

        new Thread(new Runnable() {
            SQLiteUser user_db = null;

            @Override
            public void run() {
                user_db = new SQLiteUser(Tools.getSQLite(getApplicationContext()));
                user_db.update_attribute(active_user);
            }
        }).start();

        String hash = Tools.uidHash(active_user);
        userinfo_list = Tools.getGlobalInstance(getApplicationContext()).user_list;
        if (userinfo_list == null) {
            log.e("userinfo_list is null");
            return;
        }
        for (int i = 0; i < userinfo_list.size(); i++) {
            SPSecIDUID tmp = userinfo_list.get(i);
            if (!Tools.uidHash(tmp).equals(hash)) {
                continue;
            }
            log.d("update userinfo_list : " + tmp.username + "@" + tmp.svr_host + ":" + tmp.svr_port
                    + " set otp_offline to " + active_user.otp_offline + ", gesture_enable to "
                    + active_user.gesture_enable + ", offset_time is " + active_user.offset_time);
            tmp.otp_offline = active_user.otp_offline;
            tmp.gesture_enable = active_user.gesture_enable;
            tmp.offset_time = active_user.offset_time;
            tmp.retrievePassMethods = active_user.retrievePassMethods;
            break;
        }
    }

    ////////////////////Servcie callback////////////////////////////
    private ConfigFragment getConfigFragment() {
        // Both fragment lookups return null unless the current fragment has that type, and their
        // callers here check for null.
        Fragment frag = BaseFragment.getCurrentFrag(this);
        if (frag == null || !(frag instanceof ConfigFragment)) {
            log.e("Current Page[" + BaseFragment.getCurrentView() + "] is not ConfigFragment");
            return null;
        }
        return (ConfigFragment) frag;
    }

    private SecTokenFragment getTokenFragment() {
        Fragment frag = BaseFragment.getCurrentFrag(this);
        if (frag == null || !(frag instanceof SecTokenFragment)) {
            log.i("Current Page[" + BaseFragment.getCurrentView() + "] is not SecTokenFragment");
            return null;
        }
        return (SecTokenFragment) frag;
    }

    private void requestStatus(String cmd) {
        // A refresh already in flight keeps its command here; requestToken still goes on to
        // prepare refresh_userinfo and start the service either way.
        if (!TextUtils.isEmpty(renewToken_working)) {
            log.e("renew token is already running in type " + renewToken_working);
            return;
        }
        log.d("request type change to " + cmd + ", sdk_works value is " + sdk_works);
        // refresh_success is reset so the retry countdown can run again until this refresh
        // succeeds.
        refresh_success = false;
        renewToken_working = cmd;
        // Only the start-up refresh shows the working status on the token page.
        if (renewToken_working.equals(RENEW_PROCESS_START)) {
            loadTokenPage(STATUS_REFRESH_WORKING);
        }
    }

    /**
     * Shows the switching status first, then refreshes the chosen user tagged RENEW_SWITCH_USER.
     */
    public void switchUser(SPSecIDUID userinfo) {
        loadTokenPage(STATUS_SWITCH_USER);
        requestToken(userinfo, RENEW_SWITCH_USER, true);
    }

    /**
     * Prepares refresh_userinfo and starts the service. A null user means the active user and
     * starts the service with null; a given user is copied into refresh_userinfo and that object
     * is sent. With request false nothing is sent and only the target is recorded.
     */
    public void requestToken(SPSecIDUID userinfo, String cmd, boolean request) {
        log.v("requestToken by " + cmd + ", imei " + SPDeviceUtil.getIMEI(this) + ", wifi " + SPNetUtil.getWifiMac(this)
                + ", android.os.Build.SERIAL " + android.os.Build.SERIAL + ", devid " + SPSecID.devid(this.getApplicationContext()));
        //开始刷新token
        requestStatus(cmd);
        if (request) {//刷新token
            if (userinfo == null) {
                userinfo = Tools.getActiveUser(this.getApplicationContext());
                switch_username = userinfo.username;
                Tools.fillUserinfo(userinfo, refresh_userinfo);
                if (null != refreshService) {
                    refreshService.start(null);
                }
            } else {
                switch_username = userinfo.username;
                Tools.fillUserinfo(userinfo, refresh_userinfo);
                if (null != refreshService) {
                    refreshService.start(refresh_userinfo);
                }
            }
        } else {//切换用户
            switch_username = userinfo.username;
            Tools.fillUserinfo(userinfo, refresh_userinfo);
        }
    }

    private void notifyQrAuthStatus(boolean working) {
        log.d("notifyQrAuthStatus...");
        SecTokenFragment tokenFragment = getTokenFragment();
        if (tokenFragment != null) {
            tokenFragment.authQRStatus(working);
        }
    }

    /**
     * On approval the app is bound to the active user and a time-based password is generated
     * locally for it; the result holds the username, the token, its seconds left and errcode 0. On
     * refusal the token is "0" and errcode -1. Either way the screen finishes and, except for
     * gxcz, the process exits.
     */
    private void sdkTotpResponse(boolean auth) {
        Intent intent = new Intent();
        if (auth) {
            saveAppBind(Tools.getActiveUser(this.getApplicationContext()));
            SPTOtpTokenInfo token = SPSecID.totpGenerateToken(Tools.getActiveUser(this));
            if (!TokenApplication.isOemGxgj()) {
                Toast.makeText(getApplicationContext(), "获取动态口令成功:" + token.token, Toast.LENGTH_LONG).show();
            }
            log.e("sdkTotpResponse success:" + token.token);
            intent.putExtra(RESPONSE_USERNAME, Tools.getActiveUser(this).username);
            intent.putExtra(RESPONSE_TOTP_TOKEN, token.token);
            intent.putExtra(RESPONSE_TOTP_EXPIRES, token.left);
            intent.putExtra(RESPONSE_ERRCODE, 0);
        } else {
            intent.putExtra(RESPONSE_TOTP_TOKEN, "0");
            intent.putExtra(RESPONSE_ERRCODE, -1);
            intent.putExtra(RESPONSE_ERRMSG, "获取动态口令失败");
        }
        setResult(RESULT_OK, intent);
        this.finish();

        if (!SPOEM.isOEM_gxcz()) {
            System.exit(0);
        }
    }

    private void processSdkRequest() {
        if (!sdk_works) {
            log.d("sdk not works.");
            return;
        }
        log.d("processSdkRequest " + sdk_request + ", package name is " + sdk_pkg_name);
        //1.sdk调用获取动态口令 2.sdk调用扫码授权
        if (sdk_request.equals(REQUEST_CMD_AUTH_APP) || sdk_request.equals(REQUEST_CMD_GEN_TOKEN)) {
            // Token and QR requests first settle the user; false means a dialog or a user switch
            // is pending, and the answer comes later from that path.
            boolean return_ok = sdkChoiceUser();
            if (return_ok) {
                sdkConfirmDialog();
            }
        } else if (sdk_request.equals(REQUEST_CMD_LOGOUT)) {
            // A logout request logs out the active user and, once the dialog is confirmed, returns
            // RESULT_CANCELED carrying errcode 0.
            logout(getApplicationContext(), Tools.getActiveUser(getApplicationContext()));
            SPPopupMsgBox.msgbox(
                    HomeActivity.this,
                    getResources().getText(R.string.title_info),
                    getResources().getText(R.string.user_logout),
                    new SPPopupClosedListener() {
                        @Override
                        public void onDismissPositive(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.putExtra(RESPONSE_ERRCODE, 0);
                            setResult(RESULT_CANCELED, intent);
                            HomeActivity.this.finish();
                        }
                    }, getResources().getText(R.string.comfirm_btn), "", "");
        } else if (sdk_request.equals("get_authcode")) {
            // get_authcode needs the target package names; an empty value is reported, returned as
            // errcode -1, and ends the process.
            boolean return_ok = sdkChoiceUser();
            if (return_ok) {
                pkgNames = getIntent().getStringExtra(KEY_SDK_APP_PKGNAME);
                if (TextUtils.isEmpty(pkgNames)) {
                    log.e("sdk input package name is null, get authcode finish");
                    SPPopupMsgBox.msgbox(
                            this, getResources().getText(R.string.title_info),
                            "传入的包名为空,请检查调用代码是否正确!",
                            new SPPopupClosedListener() {
                                @Override
                                public void onDismissPositive(DialogInterface dialog) {
                                    Intent intent_err = new Intent();
                                    intent_err.putExtra(RESPONSE_ERRCODE, -1);
                                    intent_err.putExtra(RESPONSE_ERRMSG, "传入的包名为空,请检查调用代码是否正确!");
                                    setResult(RESULT_OK, intent_err);
                                    HomeActivity.this.finish();
                                    System.exit(0);
                                }
                            }, getResources().getText(R.string.btn_confirm), "", "");
                    return;
                }
                // The user is asked when the popup is forced with "1" or when the caller is not an
                // allowed bound app, and approval binds the app before the task runs. Otherwise
                // the task runs straight away, doing its network work off the UI thread.
                if (Tools.getApp(getApplicationContext()).sdk_popup_enable.equals("1") || !sdkCallerAllowed()) {
                    SPPopupMsgBox.msgbox(
                            HomeActivity.this,
                            getResources().getText(R.string.title_info),
                            "是否授权程序获取认证码?",
                            new SPPopupClosedListener() {
                                @Override
                                public void onDismissNegative(DialogInterface dialog) {
                                    Intent intent_err = new Intent();
                                    intent_err.putExtra(RESPONSE_ERRCODE, -1);
                                    intent_err.putExtra(RESPONSE_ERRMSG, "用户取消授权应用获取认证码");
                                    setResult(RESULT_OK, intent_err);
                                    HomeActivity.this.finish();
                                    System.exit(0);
                                }

                                @Override
                                public void onDismissPositive(DialogInterface dialog) {
                                    saveAppBind(Tools.getActiveUser(getApplicationContext()));
                                    new authCodeTask().execute(pkgNames);
                                }
                            }, getResources().getText(R.string.yes), getResources().getText(R.string.no), "");
                } else {
                    new authCodeTask().execute(pkgNames);     //网络请求放在后台线程
                }
                // The popup setting is reset as soon as the request is dispatched, before any
                // dialog button is pressed.
                Tools.getApp(getApplicationContext()).sdk_popup_enable = "";
            }
        } else {
            log.e("Unknow sdk request " + sdk_request);
        }
    }

    //初始化用户，用于用户切换
    private boolean sdkChoiceUser() {
        // Returns true only when the requested user is the active one. A launch from the login
        // page accepts the active user at once. A missing username means the active user; a
        // username without host is looked up by name, and anything other than exactly one match
        // opens the choice dialog. A different user starts a switch and returns false, and
        // getTokenSuccess later calls processSdkRequest again.
        log.i("sdkChoiceUser");
        SPSecIDUID userinfo = new SPSecIDUID();

        if (from_login_page) {//从登录页进入，sdk choice user is activeuser
            log.i("sdk request form loginpage, choice activeuser");
            userinfo.svr_port = -1;
            sdk_selected_user = true;
            return true;
        }
        try {
            userinfo.username = getIntent().getStringExtra(INPUT_SECID_USERNAME);
            userinfo.svr_host = getIntent().getStringExtra(INPUT_SECID_ADDRS);
            String sdk_port = getIntent().getStringExtra(INPUT_SECID_PORT);
            // An empty port extra falls back to the active user's port; "8443" becomes 8443, while
            // a non-numeric value throws and is caught, leaving svr_port at its default with name
            // and host already read.
            userinfo.svr_port = Integer.valueOf(TextUtils.isEmpty(sdk_port) ? String.valueOf(Tools.getActiveUser(this).svr_port) : sdk_port);
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(userinfo.username)) {
            log.i("sdk input username is null");
            Tools.fillUserinfo(Tools.getActiveUser(this), userinfo);

        } else if (TextUtils.isEmpty(userinfo.svr_host)) {
            log.i("sdk input server host is null");
            int count = Tools.getUserCountByName(this, userinfo.username);        //取出同名用户个数判断是否选择用户
            if (count != 1) {
                log.d("user " + userinfo.username + " has two instance, need choice");
                userChoiceDialog(null);
                return false;
            }                                                                        //只有唯一一个用户获取用户信息完毕
            Tools.fillUserinfo(Tools.getUserinfoByName(this, userinfo.username), userinfo);
        }

        // If the request user has no password yet but the active user has one, the active user's
        // data is copied over it, so the hash check below then compares it against the active
        // user.
        if (TextUtils.isEmpty(userinfo.upass) && !TextUtils.isEmpty(Tools.getActiveUser(this).upass)) {
            log.i("sdk input upass is null , but active isn't null");
            Tools.fillUserinfo(Tools.getActiveUser(this), userinfo);
        }
        log.d("sdk choice userinfo is " + userinfo.username + "@" + userinfo.svr_host + ":" + userinfo.svr_port);
        // Users are compared by uid hash, not by object identity.
        if (Tools.uidHash(userinfo).equals(Tools.uidHash(Tools.getActiveUser(this)))) {        //当前用户和sdk所选用户一致
            log.i("sdk choice user is activeuser");
            return true;
        } else {
            log.i("sdk choice user is not activeuser");
            switchUser(userinfo);
            return false;
        }
    }

    //SDK请求确认框，部分情况不弹框直接返回
    private void sdkConfirmDialog() {
        // Answers the SDK request, asking only when needed: a preselected user, an allowed caller
        // with popup "0", the Gxgj or Xyzf OEMs, or Xgzf with at most one user all answer at once;
        // every other case shows a dialog with the caller's name and icon.
        log.i("sdkConfirmDialog。。。");
        if (sdk_selected_user) {
            log.d("sdk already selected user");
            sdk_selected_user = false;
            if (sdk_request.equals(REQUEST_CMD_GEN_TOKEN)) {
                sdkTotpResponse(true);
            } else if (sdk_request.equals(REQUEST_CMD_AUTH_APP)) {
                sdkAuthQR(true);
            }
            return;
        }

        if ((Tools.getApp(getApplicationContext()).sdk_popup_enable.equals("0") && sdkCallerAllowed())   //sdk_popup_enable 为0且用户已允许过该调用方时不弹框
                || TokenApplication.isOemGxgj()
                || TokenApplication.isOemXyzf()
                ) {
            log.i("oem " + TokenApplication.OEM_NAME + " do not show dialog comfrim");
            if (sdk_request.equals(REQUEST_CMD_GEN_TOKEN)) {
                this.sdkTotpResponse(true);
            } else if (sdk_request.equals(REQUEST_CMD_AUTH_APP)) {
                this.sdkAuthQR(true);
            }
        } else if (TokenApplication.isOemXgzf() && Tools.getGlobalInstance(getApplicationContext()).user_list.size() <= 1) {
            if (sdk_request.equals(REQUEST_CMD_GEN_TOKEN)) {
                sdkTotpResponse(true);
            } else if (sdk_request.equals(REQUEST_CMD_AUTH_APP)) {
                sdkAuthQR(true);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.title_info));
            View layout = LayoutInflater.from(this).inflate(R.layout.dialog_auth_confirm, null);
            builder.setView(layout);
            TextView curr_user = (TextView) layout.findViewById(R.id.current_user);
            curr_user.setText(getResources().getString(R.string.sdk_current_user)
                    + Tools.getActiveUser(getApplicationContext()).username);
            ImageView pkg_img = (ImageView) layout.findViewById(R.id.pkg_img);
            TextView dialog_title = (TextView) layout.findViewById(R.id.dialog_title);
            TextView user_chocie_tv = (TextView) layout.findViewById(R.id.user_chocie_tv);

            // Chd hides the user line and the app icon and uses its own title text.
            if (TokenApplication.isOemChd()) {
                curr_user.setVisibility(View.GONE);
                pkg_img.setVisibility(View.GONE);
            }

            if (sdk_request.equals(REQUEST_CMD_GEN_TOKEN)) {                //获取令牌
                if (TokenApplication.isOemChd()) {
                    dialog_title.setText(R.string.allow_hd_get_au);
                } else {
                    dialog_title.setText(getString(R.string.is_allow) + " "
                            + Tools.getAppName(getApplicationContext(), sdk_pkg_name) + " "
                            + getString(R.string.get_dynamic_password));
                }
            } else {                                                        //认证令牌
                dialog_title.setText(getString(R.string.is_accept)
                        + Tools.getAppName(getApplicationContext(), sdk_pkg_name)
                        + getString(R.string.authorization_request));
            }

            // The underlined text lets the user pick another account; it closes this dialog and
            // opens userChoiceDialog.
            user_chocie_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            ImageView image = (ImageView) layout.findViewById(R.id.pkg_img);
            Drawable drawable = getIconByPkgName(sdk_pkg_name);
            if (drawable != null) {
                image.setImageDrawable(drawable);
            }
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (sdk_request.equals(REQUEST_CMD_GEN_TOKEN)) {            //获取动态口令返回回掉处理
                        sdkTotpResponse(true);
                    } else if (sdk_request.equals(REQUEST_CMD_AUTH_APP)) {        //扫码授权返回回掉处理
                        sdkAuthQR(true);
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (sdk_request.equals(REQUEST_CMD_GEN_TOKEN)) {    //获取动态口令返回回掉处理， 不同用户
                        sdkTotpResponse(false);
                    } else if (sdk_request.equals(REQUEST_CMD_AUTH_APP)) {    //扫码授权返回回掉处理，不同用户
                        sdkAuthQR(false);
                    }
                }
            });
            final AlertDialog alert = builder.create();
            user_chocie_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log.e("choice user");
                    alert.dismiss();
                    userChoiceDialog(Tools.getActiveUser(getApplicationContext()));
                }
            });

            // The dialog cannot be dismissed without a button, so the caller always gets an answer
            // through one of them.
            alert.setCanceledOnTouchOutside(false);//点击外部不消失
            alert.setCancelable(false);
            alert.show();
        }
    }

    //选择用户对话框，同名用户出现时使用
    private void userChoiceDialog(SPSecIDUID curr_user) {
        // Lets the user pick which account answers an SDK request; like the confirm dialog, it can
        // only be closed through a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<String> account_list = Tools.getUsernameList(this, null);
        final String[] items = account_list.toArray(new String[account_list.size()]);
        // A one-element array holds the picked row so the anonymous listeners can change it; it
        // starts at 0 to match the preselected first item.
        final int index[] = new int[1];

        builder.setIcon(getIconByPkgName(sdk_pkg_name));
        builder.setTitle(getResources().getString(R.string.choice_user));
        builder.setSingleChoiceItems(items, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        index[0] = which;
                    }
                });

        // The positive slot here opens the login screen to add a user.
        builder.setPositiveButton(getResources().getString(R.string.add_user), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoLoginView(true);
            }
        });

        builder.setNeutralButton(getResources().getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The pick is resolved through the active user's index; if that fails, a user is
                // built from the active host and port with the picked name.
                int active_index = Tools.queryUserIndex(getApplicationContext(), null);
                SPSecIDUID tmp_userinfo = Tools.getUserinfoByLocation(getApplicationContext(), active_index, index[0]);
                if (tmp_userinfo == null) {
                    log.e("get user uid error, use");
                    tmp_userinfo = new SPSecIDUID();
                    tmp_userinfo.svr_host = Tools.getActiveUser(getApplicationContext()).svr_host;
                    tmp_userinfo.svr_port = Tools.getActiveUser(getApplicationContext()).svr_port;
                    tmp_userinfo.username = items[index[0]];
                }
                // Picking the active user answers now. Another user is written into the start
                // intent, read back by sdkChoiceUser through the shared keys, marked as selected
                // and switched to, so after its refresh the request is answered without another
                // dialog.
                if (Tools.uidHash(tmp_userinfo).equals(Tools.uidHash(Tools.getActiveUser(getApplicationContext())))) {        //当前用户点击切换
                    if (sdk_request.equals(REQUEST_CMD_GEN_TOKEN)) {
                        sdkTotpResponse(true);
                    } else if (sdk_request.equals(REQUEST_CMD_AUTH_APP)) {
                        sdkAuthQR(true);
                    }
                } else {
                    intent.putExtra(RESPONSE_USERNAME, tmp_userinfo.username);
                    intent.putExtra(INPUT_SECID_ADDRS, tmp_userinfo.svr_host);
                    intent.putExtra(INPUT_SECID_PORT, String.valueOf(tmp_userinfo.svr_port));
                    sdk_selected_user = true;
                    switchUser(tmp_userinfo);
                }
            }
        });
        // Cancel refuses the request for the token and QR commands.
        builder.setNegativeButton(getResources().getString(R.string.cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (sdk_request.equals(REQUEST_CMD_GEN_TOKEN)) {
                    sdkTotpResponse(false);
                } else if (sdk_request.equals(REQUEST_CMD_AUTH_APP)) {
                    sdkAuthQR(false);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();
    }

    //SDK请求出错时，多用户则提示切换用户或重新登录，否则直接去登录页
    private void sdkToLoginView(String errmsg) {
        // After an SDK error with fewer than two accounts the login screen opens; with more, the
        // user may switch account or log in again, with refresh_userinfo shown as the failed user.
        List<String> userlist = Tools.getUsernameList(getApplicationContext(), null);
        if (isFinishing()) {
            return;
        }
        if (userlist.size() < 2) {
            gotoLoginView(false);
        } else {
            SPPopupMsgBox.msgbox(this, getResources().getText(R.string.title_info),
                    errmsg,
                    new SPPopupClosedListener() {
                        @Override
                        public void onDismissPositive(DialogInterface dialog) {
                            userChoiceDialog(refresh_userinfo);
                        }

                        @Override
                        public void onDismissNegative(DialogInterface dialog) {
                            gotoLoginView(false, refresh_userinfo);
                        }
                    }, getResources().getText(R.string.btn_switch), getResources().getText(R.string.btn_relogin), "");
        }
    }


    //切换用户dialog
    public void switchUserDialog(final SPSecIDUID userinfo_display) {
        // Offered after a switching logout. The button labelled no sits in the positive slot and
        // logs out to the login screen; the one labelled yes switches to the picked account.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<String> account_list = Tools.getUsernameList(this, Tools.getActiveUser(this));
        final String[] items = account_list.toArray(new String[account_list.size()]);
        final int index[] = new int[1];
        builder.setTitle(getResources().getString(R.string.logout_choice_user));
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                index[0] = which;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (userinfo_display == null) {
                    log.d("switchUserDialog userinfo_display is null");
                }
                logout(HomeActivity.this.getApplicationContext(), Tools.getActiveUser(HomeActivity.this.getApplicationContext()));
                gotoLoginView(false, userinfo_display);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The previous active user is logged out as a copy before switching; the app
                // returns to the home tab and the settings page, if showing, displays the new
                // name.
                int active_index = Tools.getGlobalInstance(getApplicationContext()).active_user_index;
                SPSecIDUID tmp_userinfo = Tools.getUserinfoByLocation(getApplicationContext(), active_index, index[0]);
                logout(getApplicationContext(), Tools.cloneUserinfo(Tools.getActiveUser(getApplicationContext())));
                if (tmp_userinfo != null) {
                    onTabPageSwitched(0);
                    switchUser(tmp_userinfo);
                    ConfigFragment configFragment = getConfigFragment();
                    if (configFragment != null) {
                        configFragment.updateUsername(tmp_userinfo.displayUsername());
                    }
                } else {
                    log.e("get user uid error.");
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();
    }

    //////////////////////////////ViewPager 核心代码///////////////////////////
    private void onTabPageSwitched(int pageIndex) {
        // Out-of-range indexes fall back to 0, so 5 shows the home tab; asking for the current
        // index again does nothing.
        if (pageIndex < 0 || pageIndex > 3) {
            pageIndex = 0;
        }
        if (mPrevPageIndex != pageIndex) {
            log.i("page changed to " + pageIndex);
            BaseFragment.switchFragmentPage(this, pageIndex, mPrevPageIndex);
            for (int i = 0; i < mTabs.length; i++)
                mTabs[i].setSelected(i == pageIndex);
            mPrevPageIndex = pageIndex;
        }
    }

    ///////////////////////////////Gesture control//////////////////////
    private void startGesture(long delay) {
        // Gesture verification used after a face fallback or a return from the gesture screen: on
        // success (ret 1) a pending SDK request is answered once and pushes show, and face
        // verification is made ready in every case.
        startGestureReplace(this, delay, new SPGestureHolder.OnSPGestureCallback() {
            @Override
            public void OnGestureClose(int ret) {
                log.d("Gesture return " + ret);
                //ret == 1,手势密码验证成功
                if (ret == 1) {
                    if (sdk_works && !sdk_resloved) {
                        sdk_resloved = true;
                        processSdkRequest();
                    }
                    pushMessage();
                }
                mFaceStatus = TokenApplication.FACE_STATUS_INIT;
            }
        });
    }

    /**
     * Skipped while a gesture popup is already showing and for SDK commands other than the three
     * that need a token or authorization. When the popup closes, success re-enables OTP, and the
     * pending SDK request is answered once and pushes show whatever the result.
     */
    public void startGesture(final Activity activity, final long delay) {
        if (activity == null) {
            log.v("start gesture activity is null");
            return;
        }
        if (SPGestureControl.isPopuping()) {
            log.v("start gesture dialog is popuping");
            return;
        }
        if (sdk_works
                && !sdk_request.equals(REQUEST_CMD_GEN_TOKEN)
                && !sdk_request.equals(REQUEST_CMD_AUTH_APP)
                && !sdk_request.equals("get_authcode")
                ) {
            log.d("sdk works, not get token, gesture return");
            return;
        }

        startGestureReplace(activity, delay, new SPGestureHolder.OnSPGestureCallback() {
            @Override
            public void OnGestureClose(int ret) {
                log.d("Gesture return " + ret + ", sdk_resloved is " + sdk_resloved);
                if (ret == 1) {//手势验证成功后,允许点击刷新口令
                    enableOtp(true);
                }
                if (sdk_works && !sdk_resloved) {
                    sdk_resloved = true;
                    processSdkRequest();
                }
                pushMessage();
            }
        });
    }

    /**
     * Clears the skip flag on the activity's intent first, then starts verification after the
     * given delay in milliseconds.
     */
    private static void startGestureReplace(final Activity activity, final long delay, final SPGestureHolder.OnSPGestureCallback listener) {
        if (activity == null) {
            log.v("start gesture replace activity is null");
            return;
        }
        activity.getIntent().putExtra("sp_gesture_disable", false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                log.d("start gesture delay " + delay + " ms");
                SPGestureControl.startVerify(activity, 1, 10, true, listener);
            }
        }, delay);
    }

    /**
     * Closes any showing popup, then stops verification; logout and deviceAuth call it before
     * their own work.
     */
    public static void stopGesture() {
        log.d("stopGesture");
        SPGestureControl.closePopup();
        SPGestureControl.stopVerify();
    }

    /////////////////////////////////扫描二维码///////////////////////////////////////
    public static void scanQR(Activity activity) {
        // From Android 6 the camera permission is checked at runtime; if it is missing, it is
        // requested with code 110 and the scanner is not opened in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            log.d("build version sdk is > 23, need request permission camera.");
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.CAMERA")
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 110);
            } else {
                log.d("carmera permission is configured");
                gotoQRView(activity, null);
            }
        } else {
            gotoQRView(activity, null);
        }
    }

    /**
     * The scanner is started by explicit class with the ZXing scan action, a null character set
     * and an 800 by 600 scan area; its result returns under REQUEST_QR.
     */
    private static void gotoQRView(Activity activity, String charset) {
        Intent intent = new Intent();
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("CHARACTER_SET", charset);
        intent.putExtra("SCAN_WIDTH", 800);
        intent.putExtra("SCAN_HEIGHT", 600);
        intent.setClass(activity.getApplicationContext(), CaptureActivity.class);
        activity.startActivityForResult(intent, REQUEST_QR);
    }

    /////////////////////////////////认证二维码///////////////////////////////////////
    boolean needRequestToken = false;
    /**
     * Posted after every successful refresh, with removeCallbacks first, so at most one timed
     * refresh is pending.
     */
    private Runnable timeupRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            log.d("renew token by timeup");
            requestToken(null, RENEW_TIMEUP, true);
        }
    };

    /**
     * Preferences holding the launch and secrecy-choice flags, opened only for the standard and
     * DongAo variants.
     */
    SharedPreferences spInitSecrecy;

    /**
     * Authorizes a scanned QR code for the active user on a background thread, with the token page
     * showing a working state meanwhile.
     */
    private class AuthAsyncTask extends AsyncTask<String, Integer, SPMsgRsp<SPSecIDAppInfo>> {
        SPMsgRsp<SPSecIDAppInfo> rsp = null;
        SPSecIDUID userinfo = null;

        @Override
        protected void onPreExecute() {
            notifyQrAuthStatus(true);
        }

        protected SPMsgRsp<SPSecIDAppInfo> doInBackground(String... data) {
            String qr_data = data[0];
            userinfo = Tools.getActiveUser(getApplicationContext());
            log.d("user " + userinfo.username + "@" + userinfo.svr_host + ":" + userinfo.svr_port + " is auth QRCode");
            return SPSecID.secidAuthenQRCode(getApplicationContext(), userinfo, qr_data);
        }

        protected void onPostExecute(SPMsgRsp<SPSecIDAppInfo> response) {
            rsp = response;
            notifyQrAuthStatus(false);
            if (rsp == null) {
                log.d("SPSecID.secidAuthenQRCode return null");
                Toast.makeText(getApplicationContext(), R.string.scan_qr_unrecognize, Toast.LENGTH_LONG).show();
            } else {
                log.d("secidAuthenQRCode rsp.errcode:" + ErrorBox.getError(rsp.errcode));
                // Success without data finishes an SDK launch with errcode 0; success with app
                // data opens the account-add screen, whose result returns as REQUEST_AUTH_APP.
                if (rsp.errcode == 0) {
                    SPSecIDAppInfo info = rsp.data();
                    if (info == null) {
                        log.d("secidAuthenQRCode success.");
                        if (sdk_works) {
                            setResult(RESULT_OK, new Intent().putExtra(RESPONSE_ERRCODE, 0));
                            finish();
                        }
                    } else {
                        log.d("secidAuthenQRCode need account.");
                        Intent intent = new Intent(getApplicationContext(), AccountAddActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("SPSecIDAppInfo", info);
                        bundle.putBoolean("sdk_works", sdk_works);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQUEST_AUTH_APP);
                    }
                } else if ((rsp.errcode & 0xFFFFFF) == 0x0403) {
                    // Only the low 24 bits are compared, so 0x11000403 masks to 0x000403 and shows
                    // this configuration message, just as 0x11000404 would take the next branch,
                    // which opens the login screen after the message.
                    SPPopupMsgBox.msgbox(
                            HomeActivity.this,
                            getResources().getText(R.string.title_info),
                            "获取二维码授权信息失败，请检查配置",
                            new SPPopupClosedListener() {
                                public void onDismissNegative(DialogInterface dialog) {
                                }
                            }, "", getResources().getText(R.string.comfirm_btn), "");
                } else if ((rsp.errcode & 0xFFFFFF) == 0x0404) {
                    SPPopupMsgBox.msgbox(
                            HomeActivity.this,
                            getResources().getText(R.string.title_info),
                            ErrorBox.getError(rsp.errcode),
                            new SPPopupClosedListener() {
                                public void onDismissNegative(DialogInterface dialog) {
                                    log.d("ticket out.");
                                    gotoLoginView(false);
                                }
                            }, "", getResources().getText(R.string.comfirm_btn), "");
                } else {

                    // Other errors show their message; in SDK mode closing it clears sdk_works,
                    // logs out a copy of the active user and finishes.
                    if (isFinishing()) {
                        log.e("activity is finish.");
                        return;
                    }

                    SPPopupMsgBox.msgbox(
                            HomeActivity.this,
                            getResources().getText(R.string.title_info),
                            ErrorBox.getError(rsp.errcode),
                            new SPPopupClosedListener() {
                                public void onDismissNegative(DialogInterface dialog) {
                                    if (sdk_works) {
                                        sdk_works = false;
                                        logout(getApplicationContext(), Tools.cloneUserinfo(Tools.getActiveUser(getApplicationContext())));
                                        finish();
                                    }
                                }
                            }, "", getResources().getText(R.string.comfirm_btn), "");
                }

            }

        }
    }

    private void authQR(String qr) {
        // Empty or null content is ignored without any message.
        if (qr == null || qr.isEmpty()) {
            log.e("authQR data is null");
            return;
        }
        new AuthAsyncTask().execute(qr);
    }

    public static String getImageUrl(String filename, String host, int port) {
        if (NetUtil.isValidIPv6(host))
            host = NetUtil.toIPv6format(host);
        return "https://" + host + ":" + String.valueOf(port)
                + "/admin/images/pic/" + filename;
    }


    ////////////////////////////enter/leave user view////////////////////////////
    public static void logout(final Context context, final SPSecIDUID userinfo) {
        // Marks the user offline, clears the SDK login flag and stops gesture at once; the server
        // logout runs on a new thread. Under the standard OEM a user without authId is also
        // deleted with its app bindings and then removed from the global list on the UI thread.
        log.d("user " + userinfo.username + " is logout");
        SharedPreferences sp = context.getSharedPreferences(Tools.getApp(context).sp_db_name, Context.MODE_PRIVATE);
        sp.edit().putBoolean(ONLINE_FLAG, false).apply();
        LoginActivity.sdk_login_ok = false; //退出后 必须清空sdk登陆成功的标识位
        stopGesture();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SPSecID.logout(context, userinfo);
                if (TokenApplication.isOemStandard()) {
                    try {
                        if (TextUtils.isEmpty(userinfo.authId)) {//如果该用户是无授权Token
                            // a copy: the shared list is changed on the UI thread only, where its readers are
                            for (final SPSecIDUID user : new ArrayList<SPSecIDUID>(Tools.getGlobalInstance(context).user_list)) {
                                if (user.key().equals(userinfo.key())) {
                                    SQLiteUser mysql = new SQLiteUser(Tools.getSQLite(context));
                                    SQLiteAppBind bindSql = new SQLiteAppBind(Tools.getSQLite(context));
                                    mysql.delete_by_uid(Tools.uidHash(user));
                                    bindSql.delete_by_uid(user);
                                    MainHandler.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Tools.getGlobalInstance(context).user_list.remove(user);
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.e(" logout remove no auth user failed: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Opens the login screen without a user to display.
     */
    public void gotoLoginView(boolean adduser) {
        gotoLoginView(adduser, null);
    }


    //退出登录，从首页跳到登录页面。
    public void gotoLoginView(boolean adduser, SPSecIDUID userinfo_display) {
        log.d("gotoLoginView, isAddUser " + adduser);
        Intent intent = new Intent(this, LoginActivity.class);
        // FORWARD_RESULT makes LoginActivity answer this activity's caller, so an SDK request
        // keeps its result target after this screen finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // SDK requests are forwarded with their extras; a login command without address, username
        // or password returns an error and stops, while a missing port is let through.
        if (!TextUtils.isEmpty(sdk_request)) {
            String addr = "";
            String port = "";
            String username = "";
            String password = "";
            try {
                addr = getIntent().getStringExtra(INPUT_SECID_ADDRS);
                port = getIntent().getStringExtra(INPUT_SECID_PORT);
                username = getIntent().getStringExtra(INPUT_SECID_USERNAME);
                password = getIntent().getStringExtra(INPUT_SECID_PASSWORD);
            } catch (Exception e) {
            }
            intent.putExtra(KEY_REQUEST_CMD, sdk_request);
            intent.putExtra(KEY_SDK_PACKAGE, sdk_pkg_name);
            intent.putExtra(KEY_SDK_APP_PKGNAME, getIntent().getStringExtra(KEY_SDK_APP_PKGNAME));        //可能为null值
            intent.putExtra(INPUT_SECID_ADDRS, addr);
            intent.putExtra(INPUT_SECID_PORT, port);
            intent.putExtra(RESPONSE_USERNAME, username);

            if (sdk_request.equals(REQUEST_CMD_LOGIN)) {
                if (addr == null || username == null || password == null) {
                    log.e("sdk request login, params error");
                    Intent err_intent = new Intent();
                    err_intent.putExtra(RESPONSE_ERRMSG, "传入登录参数有误!");
                    setResult(RESULT_OK, err_intent);
                    this.finish();
                    return;
                }
                log.d("sdk request " + sdk_request + ", " + " addr " + addr + ", port "
                        + port + ", username " + username);
                intent.putExtra(INPUT_SECID_PASSWORD, password);
            }

            if (qr_data != null && !qr_data.isEmpty()) {
                intent.putExtra(INPUT_SECID_QR_DATA, qr_data);
            }
        }
        if (userinfo_display != null) {
            intent.putExtra("userinfo_display", userinfo_display);
        }
        // Adding a user keeps this screen open unless an SDK request is pending; any other path
        // stops the pull service, fades over and finishes.
        if (adduser) {//添加用户
            setHideOtpDisable();
            intent.putExtra(ADD_USER_FLAG, true);
            startActivity(intent);
            if (!TextUtils.isEmpty(sdk_request)) {
                this.finish();
            }
        } else {
            Tools.loadPullService(false, getApplicationContext());
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            this.finish();
        }
    }

    /**
     * SDK通过包名获取应用图标
     */
    private Drawable getIconByPkgName(String packageName) {
        // Returns null when the package is not installed, as with the fallback label set in
        // onCreate.
        PackageManager pm = getPackageManager();
        try {
            Drawable icon = pm.getApplicationInfo(packageName, 0).loadIcon(pm);
            return icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    ////////////////////////////Device Update Listener//////////////////////////////
    class LocalReceiver extends BroadcastReceiver {
        /**
         * A push broadcast refreshes the active user tagged PULL_MSG, set directly so it replaces
         * any command already in renewToken_working.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            log.d("LocalReceiver onReceive");
            renewToken_working = PULL_MSG;
            Tools.fillUserinfo(Tools.getActiveUser(getApplicationContext()), refresh_userinfo);
            if (null != refreshService) {
                refreshService.start(null);
            }
        }
    }

    /**
     * sdk请求成功后保存应用与用户的绑定关系
     */
    private void saveAppBind(final SPSecIDUID userinfo) {
        // Does nothing outside SDK mode; the binding records which user answered this package, and
        // sdkCallerAllowed reads it back.
        if (!sdk_works) {
            return;
        }
        log.d("saveAppBind...");
        // stored before returning: the SDK answers end the process with System.exit right after
        SQLiteAppBind bind_db = new SQLiteAppBind(Tools.getSQLite(getApplicationContext()));
        bind_db.insert(sdk_pkg_name, userinfo);
    }

    /**
     * Whether a request may skip its confirmation: the caller is the app it names (Android's
     * calling package, which a request for a result carries) and the user has allowed that app
     * for the active account before.
     */
    private boolean sdkCallerAllowed() {
        // getCallingPackage() is null unless this screen was started for a result, so such
        // launches never count as allowed and always get the prompt.
        AppBind bind = new SQLiteAppBind(Tools.getSQLite(getApplicationContext())).query(sdk_pkg_name);
        return sdk_pkg_name.equals(getCallingPackage()) && bind != null
                && Tools.uidHash(Tools.getActiveUser(getApplicationContext())).equals(bind.bind_uid);
    }

    /**
     * 查询本地数据库中应用绑定的用户
     */
    private class queryAppBindUser extends AsyncTask<String, String, AppBind> {
        /**
         * Looks up the user bound to the caller in the background and, when one is found, writes
         * that user into the start intent under the keys sdkChoiceUser reads.
         */
        SQLiteAppBind bind_db = null;
        String pass_user = "";

        @Override
        protected void onPreExecute() {
            bind_db = new SQLiteAppBind(Tools.getSQLite(getApplicationContext()));
        }

        @Override
        protected AppBind doInBackground(String... params) {
            log.i("queryAppBindUser doInBackground");
            return bind_db.query(sdk_pkg_name);
        }

        @Override
        protected void onPostExecute(AppBind bind_info) {
            log.i("queryAppBindUser onPostExecute");
            if (bind_info != null) {
                log.d(sdk_pkg_name + " find bind userinfo: " + bind_info.bind_user + "@" + bind_info.bind_addr + ":" + bind_info.bind_port);
                intent.putExtra(RESPONSE_USERNAME, bind_info.bind_user);
                intent.putExtra(INPUT_SECID_ADDRS, bind_info.bind_addr);
                intent.putExtra(INPUT_SECID_PORT, String.valueOf(bind_info.bind_port));
            } else {
                log.d(sdk_pkg_name + " is not bind user");
            }
        }
    }

    /**
     * Returns the app id of the first entry whose package name matches, or "" for a null or empty
     * name, a missing or empty list, or no match.
     */
    private String getAppId(String packName) {
        if (packName == null || TextUtils.isEmpty(packName)) {
            log.e("authCode package_name is null");
            return "";
        }
        log.d("getAppId by pacage name => " + packName);
        if (app_portal_list == null) {
            log.v("app_portal_list is null");
            return "";
        }
        if (app_portal_list.size() <= 0) {
            return "";
        }
        for (int i = 0; i < app_portal_list.size(); i++) {
            SPSecIDExtAppInfo app = app_portal_list.get(i);
            if (app.pkgname.equals(packName)) {
                log.v("find appid is " + app.appid);
                return app.appid;
            }
        }
        return "";
    }

    /**
     * Requests an authcode for the active user; returns null when the package has no app id, which
     * the callers report as an app not granted by the administrator.
     */
    private SPMsgRsp<String> getAuthcode(String packageName) {
        String appId = getAppId(packageName);
        if (!TextUtils.isEmpty(appId)) {
            log.d(packageName + " appid: " + appId);
            return SPSecID.secidRequestAuthCode(getApplicationContext(),
                    Tools.getActiveUser(getApplicationContext()), appId,
                    null);
        } else {
            log.e("get appid failed, package " + packageName);
            return null;
        }
    }

    /**
     * Turns package names into authcodes on a background thread. A JSON array such as ["a","b"]
     * yields one object per name with packageName, authCode, errCode and errMsg and sets
     * jsonRequest. A plain name such as "a" fails to parse as JSON and is requested alone.
     */
    private class authCodeTask extends AsyncTask<String, String, SPMsgRsp<String>> {
        String packageNames = "";
        String pName = "";
        boolean jsonRequest = false;                                //返回的json为按包名添加认证码后处理的数据
        String authcodes = "";
        SPMsgRsp<String> response = null;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected SPMsgRsp<String> doInBackground(String... params) {
            packageNames = params[0];
            try {
                // The JSON path returns null from doInBackground; onPostExecute tells the two
                // paths apart by jsonRequest, not by the response.
                JSONArray array = new JSONArray(packageNames);
                JSONArray array_response = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    pName = array.optString(i);
                    jsonObject.put("packageName", pName);
                    response = getAuthcode(pName);
                    if (response != null) {
                        if (response.errcode == 0) {
                            jsonObject.put("authCode", response.data());
                        } else {
                            // Failed names still get an entry with an empty authCode, so the
                            // caller sees every name it sent.
                            jsonObject.put("authCode", "");
                        }
                        jsonObject.put("errCode", response.errcode);
                        jsonObject.put("errMsg", ErrorBox.getError(response.errcode));
                    } else {
                        jsonObject.put("authCode", "");
                        jsonObject.put("errCode", -1);
                        jsonObject.put("errMsg", "获取AuthCode失败,管理端未授包名" + pName + "给用户，请联系管理员");
                    }
                    array_response.put(jsonObject);
                }
                authcodes = array_response.toString();
                jsonRequest = true;
            } catch (JSONException e) {
                pName = packageNames;
                response = getAuthcode(pName);
                if (response != null && response.errcode == 0) {
                    authcodes = response.data();
                }
                return response;
            }
            return null;
        }

        @Override
        protected void onPostExecute(SPMsgRsp<String> response) {
            // Array results go back whole under secid_authcode_jsonarray and the process ends. A
            // single success returns the code with a 600-second lifetime; a server error shows a
            // message; a null response returns errcode -1, worded by whether a name was given.
            log.v("isJsonRequest " + jsonRequest + ", response authcode is " + authcodes);
            if (jsonRequest) {
                Intent intent = new Intent();
                intent.putExtra(RESPONSE_USERNAME, Tools.getActiveUser(HomeActivity.this).username);
                intent.putExtra("secid_authcode_jsonarray", authcodes);
                HomeActivity.this.setResult(RESULT_OK, intent);
                HomeActivity.this.finish();
                System.exit(0);
            } else {
                if (response != null) {
                    if (response.errcode == 0) {
                        Intent intent = new Intent();
                        intent.putExtra(RESPONSE_USERNAME, Tools.getActiveUser(HomeActivity.this).username);
                        intent.putExtra(RESPONSE_ERRCODE, 0);
                        intent.putExtra("secid_authcode", response.data());
                        intent.putExtra("secid_authcode_ttl", 600);        //authcode TTL 10 miniute
                        HomeActivity.this.setResult(RESULT_OK, intent);
                        HomeActivity.this.finish();
                        System.exit(0);
                    } else {
                        String errMSG = ErrorBox.getError(response.errcode);
                        // The low 24 bits choose the handling: 0x416 gets its own text, and 0x404
                        // or 0x412 open the login screen once the message is confirmed.
                        if ((response.errcode & 0xFFFFFF) == 0x416) {
                            errMSG = "无效应用，请联系管理员";
                        }
                        SPPopupMsgBox.msgbox(getApplicationContext(), getResources().getText(R.string.title_info),
                                errMSG, new SPPopupClosedListener() {
                                    @Override
                                    public void onDismissPositive(DialogInterface dialog) {
                                        if ((response.errcode & 0xFFFFFF) == 0x0404 || (response.errcode & 0xFFFFFF) == 0x0412) {
                                            HomeActivity.this.gotoLoginView(false);
                                        }
                                    }
                                    @Override public void onDismissNegative(DialogInterface dialog) {}
                                }, getResources().getText(R.string.btn_confirm), "", "");
                    }
                } else {
                    String errMSG = "";
                    if (TextUtils.isEmpty(pName)) {
                        errMSG = "获取AuthCode失败,传入的包名为空";
                    } else {
                        errMSG = "获取AuthCode失败,管理端未授应用" + pName + "给用户，请联系管理员";
                    }
                    log.e("authCodeTask failed " + errMSG);
                    Intent err_intent = new Intent();
                    err_intent.putExtra(RESPONSE_ERRCODE, -1);
                    err_intent.putExtra(RESPONSE_ERRMSG, errMSG);
                    HomeActivity.this.setResult(RESULT_OK, err_intent);
                    HomeActivity.this.finish();
                    System.exit(0);
                }

            }
        }
    }

    /**
     * Chooses between refreshing and logging in. For an offline-OTP user, except get_authcode,
     * gesture or the SDK answer happens now from local data, and getTokenSuccess later skips it.
     * Face status becomes ready, face verification starts if gesture is on, the splash hides after
     * 200 ms and the start-up refresh is sent.
     */
    private void startLoadUi(final SPSecIDUID userinfo) {
        if (needRequestToken) {
            if (userinfo.otp_offline && !"get_authcode".equals(sdk_request)) {     // get_authcode needs the refreshed portal list
                if (userinfo.gesture_enable) {
                    startGesture(this, 0);
                } else if (sdk_works) {
                    processSdkRequest();
                }
            }
            if (mFaceStatus == TokenApplication.FACE_STATUS_UNAVAILABLE) {
                mFaceStatus = TokenApplication.FACE_STATUS_INIT;
            }

            if (userinfo.gesture_enable) {
                deviceAuth();
            }

            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSplash();
                }
            }, 200);
            requestToken(null, HomeActivity.RENEW_PROCESS_START, true);

        } else {
            if (userinfo != null) {
                log.d("user " + userinfo.username + "@" + userinfo.svr_host
                        + ":" + userinfo.svr_port + " is logout");
            } else {
                log.i("no user data found");
            }

            gotoLoginView(false);
        }
    }

    /**
     * Decides whether the SDK request is answered now or after gesture verification. Offline
     * start-up refreshes skip it because startLoadUi already did it. With gesture on, an SDK
     * request other than a switch, a gesture library that is off, or the start-up refresh each run
     * gesture first, whose callback answers; otherwise processSdkRequest runs here.
     */
    private void getTokenSuccess() {

        boolean refreshNeeded = true;
        if (refresh_userinfo.otp_offline && renewToken_working.equals(RENEW_PROCESS_START) && !"get_authcode".equals(sdk_request)) {
            refreshNeeded = false;
        } else {
            if (renewToken_working.equals(RENEW_SWITCH_USER)) {
                setHideOtpDisable();
            }
            if (isGestureEnable()) {
                if (sdk_works && !renewToken_working.equals(RENEW_SWITCH_USER)) {        //SDK login needs to enter gesture
                    startGesture(this, 0);
                    refreshNeeded = false;
                } else if (!SPGestureControl.isEnabled()) {
                    startGesture(this, 0);
                    refreshNeeded = false;

                } else if (renewToken_working.equals(RENEW_PROCESS_START)) {
                    startGesture(this, 0);
                    refreshNeeded = false;
                }
            } else {
                log.d("gesture is closed");
            }
        }

        if (renewToken_working.equals(RENEW_SWITCH_USER)) {
            sdk_user_switched = true;
        }
        // Clearing the marker before processSdkRequest lets a switch started from there record its
        // own refresh command.
        renewToken_working = "";
        if (refreshNeeded) {
            processSdkRequest();
        }
        // The token page goes back to status 0 after every success.
        loadTokenPage(0);
    }

    /**
     * Handles every refresh result. Data is accepted when errcode is 0, or for an offline-OTP user
     * when the low 24 bits are all ones, e.g. 0x11FFFFFF & 0xFFFFFF = 0xFFFFFF; accepted data
     * updates user_info, the device list, the portal tab and the gateway username.
     */
    public void refreshCallback(SPSecIDUserInfo user_info, int errcode) {
        log.i("user " + user_info.username + " refreshCallback errcode is " + Integer.toHexString(errcode));
        boolean refresh_ok = false;
        if (errcode != 0) {
            if (user_info != null && user_info.otp_offline) {
                if ((errcode & 0xFFFFFF) == 0xFFFFFF) {
                    refresh_ok = true;
                }
            }
        } else
            refresh_ok = true;
        if (refresh_ok) {
            this.user_info = user_info;
            if (this.user_info != null) {
                log.i("user " + user_info.username + " device list " + this.user_info.bind_dev_list);
                processDeviceInfo(this.user_info.bind_dev_list);
            }
            app_portal_list = this.user_info.apps;
            if (app_portal_list.size() > 0) {
                showTabProtal(true);
            } else {
                showTabProtal(false);
            }
            if (TokenApplication.isOemBfgy()) {
                showTabProtal(false);
            }
            Tools.getGlobalInstance(this).gateway_username = this.user_info.secid_uname;
        }
        // On success refresh_userinfo becomes the active user, attributes are saved,
        // getTokenSuccess runs, and the next timed refresh is set an hour ahead before any pending
        // update prompt shows.
        if (errcode == 0) {                                    //获取刷新数据成功
            refresh_userinfo.gateway_username = user_info.extras.getStr("extra_display_name", "");
            log.d("refreshCallback[" + renewToken_working + "] userinfo: " + user_info.username + "@" + user_info.host + ":" + user_info.port +
                    ", gesture_enable value is " + user_info.gesture + ", otp_offline value is " + user_info.otp_offline +
                    ", sdk work value is " + sdk_works + ", otp_offset is " + user_info.otp_offset + ", gateway_username " + refresh_userinfo.gateway_username + " , authId " + user_info.secAuthId);

            refresh_success = true;

            Tools.setActiveUser(getApplicationContext(), refresh_userinfo);        //保存最后一次登录的用户全局变量

            if (sdk_works) {
                if (renewToken_working.equals(RENEW_SWITCH_USER)) {//SDK切换用户
                    // In SDK mode the switched-to user is written into the start intent, so the
                    // processSdkRequest run by getTokenSuccess finds it equal to the active user
                    // and answers.
                    intent.putExtra(RESPONSE_USERNAME, user_info.username);
                    intent.putExtra(INPUT_SECID_ADDRS, user_info.host);
                    intent.putExtra(INPUT_SECID_PORT, String.valueOf(user_info.port));
                    if (!TextUtils.isEmpty(user_info.secAuthId) && !TextUtils.isEmpty(user_info.secAuthName)) {
                        intent.putExtra(INPUT_SECID_AUTHID, user_info.secAuthId);
                        intent.putExtra(INPUT_SECID_AUTHNAME, user_info.secAuthName);
                    }
                }
            }
            updateUserAttribute(user_info);
            // Cetc55 checks for updates after each successful refresh, except after a fresh login.
            if (TokenApplication.isOemCetc55() && null != user_info && !firstLogin) {//cur 55 OEM
                log.i(" cur 55 oem check update ");
                CheckUpdateService.start(getApplicationContext(), user_info.host, String.valueOf(user_info.port));
            }
            getTokenSuccess();
            log.d("begin refresh desc, timeup is " + REFRESH_TIMEUP + " seconds, authid " + user_info.secAuthId);
            handler.removeCallbacks(timeupRefreshRunnable);
            handler.postDelayed(timeupRefreshRunnable, REFRESH_TIMEUP * 1000);
            doUpdateEvent(null);
        } else {
            log.e("user " + user_info.username + " refreshtoken error message is " + ErrorBox.getError(errcode));

            // Offline-OTP users keep working after a server failure: a switch still takes effect,
            // gesture starts if its library is off, and outside SDK mode the token page shows
            // locally generated passwords.
            if (user_info.otp_offline && (errcode & 0xFFFFFF) == 0xFFFFFF) {
                // OTP离线模式下服务器更新数据失败，仍可本地生成动态口令
                if (renewToken_working.equals(RENEW_SWITCH_USER)) {
                    Tools.setActiveUser(getApplicationContext(), refresh_userinfo);
                }

                if (isGestureEnable() && !SPGestureControl.isEnabled()) {
                    startGesture(this, 1);
                }
                if (!sdk_works) {
                    loadTokenPage(1);
                }
                doUpdateEvent(null);

            } else {
                // A failed switch resets the token page; outside SDK mode a dialog offers cancel
                // or log in again, with cancel going to login only when no active username
                // remains. In SDK mode sdkToLoginView decides.
                if (renewToken_working.equals(RENEW_SWITCH_USER)) {//用户切换
                    loadTokenPage(0);
                    if (!sdk_works) {
                        if (!TextUtils.isEmpty(user_info.username)) {
                            SPPopupMsgBox.msgbox(this, getResources().getText(R.string.title_switch_err) + switch_username, ErrorBox.getError(errcode),
                                    new SPPopupClosedListener() {
                                        @Override
                                        public void onDismissPositive(DialogInterface dialog) {

                                            if (sdk_works) {
                                                sdkTotpResponse(false);
                                            } else {
                                                if (TextUtils.isEmpty(Tools.getActiveUser(getApplicationContext()).username)) {//切换为无用户，重登
                                                    gotoLoginView(false, refresh_userinfo);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onDismissNegative(DialogInterface dialog) {
                                            gotoLoginView(false, refresh_userinfo);

                                        }
                                    }, getResources().getText(R.string.cancle), getResources().getText(R.string.btn_relogin), "");
                        } else {
                            SPPopupMsgBox.msgbox(this, getResources().getText(R.string.title_switch_err) + switch_username, getResources().getText(R.string.get_user_info_err_hint), new SPPopupClosedListener() {
                                        @Override
                                        public void onDismissPositive(DialogInterface dialog) {
                                            gotoLoginView(false, refresh_userinfo);
                                        }

                                        @Override
                                        public void onDismissNegative(DialogInterface dialog) {
                                        }
                                    }
                                    , getResources().getText(R.string.btn_confirm), "", "");
                        }
                    } else {
                        sdkToLoginView(ErrorBox.getError(errcode));
                    }

                } else {
                    // Other failures by low 24 bits: all ones shows local passwords, 0x0404 logs
                    // out under the standard OEM and goes to login, 0x0403 asks the user to log in
                    // again, and every other code marks the user offline and reports the error.
                    int lowErrcode = errcode & 0xFFFFFF;
                    if (lowErrcode == 0xFFFFFF) {
                        loadTokenPage(1);
                    } else if (lowErrcode == 0x0404) {            //没有用户
                        if (!sdk_works) {
                            if (TokenApplication.isOemStandard()) {
                                logout(getApplicationContext(), Tools.getActiveUser(getApplicationContext()));    //退出原用户
                            }
                            gotoLoginView(false);
                        } else {
                            sdkToLoginView(ErrorBox.getError(errcode));
                        }
                    } else if (lowErrcode == 0x0403) {//获取用户数据失败
                        SPPopupMsgBox.msgbox(this, getResources().getText(R.string.title_info),
                                "获取用户数据失败，请重新登录",
                                new SPPopupClosedListener() {
                                    @Override
                                    public void onDismissPositive(DialogInterface dialog) {
                                        if (TokenApplication.isOemStandard()) {
                                            logout(getApplicationContext(), Tools.getActiveUser(getApplicationContext()));    //退出原用户
                                        }
                                        gotoLoginView(false);
                                    }

                                    @Override
                                    public void onDismissNegative(DialogInterface dialog) {
                                    }
                                }, getResources().getText(R.string.btn_confirm), "", "");
                    } else {
                        // That one exact code also drops the current session before the error is
                        // reported.
                        if (errcode == 0x1100040F) {
                            SPSecIDSessionBox.instance().removeCurSession();
                        }
                        SharedPreferences sp = getSharedPreferences(Tools.getApp(getApplicationContext()).sp_db_name, Context.MODE_PRIVATE);
                        sp.edit().putBoolean(ONLINE_FLAG, false).apply();        //退出登录
                        if (!sdk_works) {
                            enableOtp(false);
                            SPPopupMsgBox.msgbox(
                                    this,
                                    getResources().getText(R.string.title_info),
                                    ErrorBox.getError(errcode),
                                    new SPPopupClosedListener() {
                                        @Override
                                        public void onDismissPositive(DialogInterface dialog) {
                                            if (TokenApplication.isOemStandard()) {//标准版授权动态就退出移除
                                                logout(getApplicationContext(), Tools.getActiveUser(getApplicationContext()));
                                            }
                                            gotoLoginView(false);
                                        }

                                        @Override
                                        public void onDismissNegative(DialogInterface dialog) {
                                        }
                                    }, getResources().getText(R.string.btn_confirm), "", "");
                        } else {//sdk更新令牌错误，带sdk跳回登陆界面
                            sdkToLoginView(ErrorBox.getError(errcode));
                        }
                    }
                }
            }
            // Every failure branch ends here by clearing the marker, so the next refresh can
            // record its command.
            renewToken_working = "";
        }
    }

    /**
     * On connection the service is kept and given a listener: user data results reach
     * refreshCallback through resloveResponse, and pushed message lists reach parsePushMsg.
     */
    ServiceConnection refreshConnecting = new ServiceConnection() {
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            log.d("onServiceConnected");
            refreshService = ((RefreshService.RefreshBinder) service).getService();
            refreshService.setRefreshListener(new RefreshService.RefreshListener() {
                @Override
                public void updateUserInfo(SPMsgRsp<SPSecIDUserInfo> rsp) {
                    resloveResponse(rsp);
                }

                @Override
                public void pushListComming(String pushStr, SPSecIDUID userinfo) {
                    parsePushMsg(pushStr, userinfo);
                }
            });
        }

        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * Splits the response into its data and error code for refreshCallback.
     */
    private void resloveResponse(SPMsgRsp<SPSecIDUserInfo> rsp) {
        refreshCallback(rsp.data(), rsp.errcode);
    }

    /**
     * A refusal returns RESULT_AUTH_APP_FAIL and finishes; approval binds the app and authorizes
     * the QR content read again from the start intent.
     */
    private void sdkAuthQR(boolean confirm) {
        if (!confirm) {
            setResult(RESULT_AUTH_APP_FAIL);
            this.finish();
            return;
        }
        saveAppBind(Tools.getActiveUser(getApplicationContext()));

        // 重新从intent读取需要认证的二维码
        try {
            qr_data = getIntent().getStringExtra(INPUT_SECID_QR_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (qr_data != null) {
            log.i("sdkAuthQR income qr data => " + qr_data);
            authQR(qr_data);
        } else {
            log.e("income qr data is null");
        }
    }

    //////////////////////////////GATEWAY CONTROLLER//////////////////////////////////
    public boolean isGestureEnable() {
        // Answers true until server data is known, so gesture counts as on before the first
        // refresh.
        if (user_info != null) {
            return user_info.gesture;
        } else {
            return true;
        }
    }

    /**
     * Tells the token page not to hide the password, used for user switches and when adding a
     * user.
     */
    public void setHideOtpDisable() {
        SecTokenFragment tokenFragment = getTokenFragment();
        if (tokenFragment != null) {
            tokenFragment.ignoreHideOtp = true;
        }
    }

    ////////////////////////////PUSH///////////////////////////
    private void parsePushMsg(String datas, SPSecIDUID userinfo) {
        // Messages are deduplicated by sid against the global map, and an empty title gets a
        // default. Expired ones, judged with the user's time offset, are saved to history with
        // status 3 on a worker thread; new ones are stored, flagged as pending and notified, then
        // shown by pushMessage.
        log.i("comming push list is " + datas);
        if (userinfo == null) {
            log.e("comming userinfo is null");
            return;
        }
        List<PushData> push_list = Tools.pushJson2Datas(datas, userinfo);
        if (push_list.size() < 1) {
            log.e("parse push list error");
            return;
        }
        for (int i = 0; i < push_list.size(); i++) {
            PushData push = push_list.get(i);
            if (TextUtils.isEmpty(push.push_title)) {
                push.push_title = "登录确认";
            }
            if (TokenApplication.push_data_list.containsKey(push.sid)) {
                log.i("repeat sid " + push.sid);
                continue;
            }
            if (Tools.isPushExpire(push.expires_in, userinfo.offset_time)) {//超过有效时间存入数据库
                log.i("push sid " + push.sid + " expires");
                Toast.makeText(getApplicationContext(), "推送消息已超时", Toast.LENGTH_SHORT).show();
                final SPSecIDUID tmp_userinfo = userinfo;
                final String tmp_data = push.json_message;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new SQLitePushHistory(Tools.getSQLite(getApplicationContext())).insert(tmp_userinfo.username,
                                tmp_userinfo.svr_host, tmp_userinfo.svr_port, tmp_data, 3);
                    }
                }).start();
                continue;
            }
            TokenApplication.push_data_list.put(push.sid, push);
            has_data = true;
            Tools.startNotify(push.push_title, getApplicationContext());
        }
        pushMessage();
    }

    /**
     * Does nothing in the background or with nothing new. After 100 ms, unless a gesture popup is
     * showing, which leaves has_data set for the next call, each stored message not yet displayed
     * opens PushActivity once and is marked displayed.
     */
    private void pushMessage() {
        if (isBackground) {
            return;
        }
        if (!has_data) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            PushData data = null;

            public void run() {
                if (SPGestureControl.isPopuping()) {
                    return;
                }
                Iterator iter = TokenApplication.push_data_list.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    data = (PushData) entry.getValue();
                    if (!data.displayed) {
                        data.displayed = true;
                        Intent intent = new Intent(HomeActivity.this, PushActivity.class);
                        intent.putExtra("push_data", data);
                        startActivity(intent);
                    }
                }
                has_data = false;
            }
        }, 100);    //延时100ms 做activity切换动画
    }

    //外部Otp授权
    private void gotoExternalOtpView(String scan) {
        // Parses the OTP URI; without a token a toast reports failure. Otherwise the entry is
        // saved on a worker thread, and TotpActivity opens on the UI thread only after the insert,
        // told whether gesture is on.
        final SPTOtpTokenInfo otp = SPSecID.otpAuth(scan);
        log.i("gotoExternalOtpView time left is " + otp.left);
        if (!TextUtils.isEmpty(otp.token)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ExternalOtp otpInfo = new ExternalOtp();
                    otpInfo.copyOtp(otp);
                    SQLiteExternalOtp otpdb = new SQLiteExternalOtp(Tools.getSQLite(HomeActivity.this.getApplicationContext()));
                    otpdb.insert(otpInfo);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(HomeActivity.this, TotpActivity.class);
                            intent.putExtra("gesture_enable", isGestureEnable());
                            startActivity(intent);
                        }
                    });
                }
            }).start();
        } else {
            Toast.makeText(getApplicationContext(), "获取OTP失败", Toast.LENGTH_SHORT).show();
        }
    }

    /*****************************设备认证********************************/
    private void processDeviceInfo(String json) {
        // Rebuilds the global device list from a JSON array. Empty input keeps the old list,
        // entries that fail to parse are skipped, and a malformed array leaves the list cleared.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        TokenApplication token = Tools.getGlobalInstance(this);
        if (token.device_list == null) {
            token.device_list = new ArrayList<DeviceEntity>();
        }
        token.device_list.clear();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                DeviceEntity entity = null;
                try {
                    entity = DeviceEntity.parse(array.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (entity != null) {
                    token.device_list.add(entity);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * mBr receives face results, see onCreate. The face status below stays UNAVAILABLE until
     * startLoadUi or the login path makes it INIT; deviceAuth starts only from INIT and sets
     * WORKING until a result, a pause or a scan return resets it.
     */
    BroadcastReceiver mBr;
    //人脸认证
    private int mFaceStatus = TokenApplication.FACE_STATUS_UNAVAILABLE;

    /**
     * Starts face verification only when the screen is alive, gesture and face login are on and no
     * check is running; gesture is stopped first, and the hashCode lets mBr ignore results meant
     * for other instances. Exceptions, such as no activity for the action, are swallowed.
     */
    public void deviceAuth() {
        log.d("deviceAuth face status is " + mFaceStatus + " , ispopuping: " + SPGestureControl.isPopuping());
        try {
            if (!isFinishing() && isGestureEnable() && Tools.getApp(this).face_auth_on && mFaceStatus == TokenApplication.FACE_STATUS_INIT) {
                stopGesture();
                mFaceStatus = TokenApplication.FACE_STATUS_WORKING;
                Intent intent = new Intent("action.start.face.auth");
                intent.putExtra("hashcode", hashCode());
                intent.putExtra("face_id", SPGestureData.getFaceId(this, false));
                intent.putExtra("is_register", false);
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)//如果设为非粘性事件，则在事件发布之前注册的订阅方法在发布之后不会收到事件
    public void onGetVersionInfoEvent(ServerVersionInfo info) {
        log.i("onGetVersionInfoEvent");
        // The latest version info is kept for doUpdateEvent; only Cetc55 prompts at once, the
        // other variants wait for the splash end or a successful refresh.
        serverVersionInfo = info;
        if (TokenApplication.isOemCetc55()) {
            doUpdateEvent(null);
        }
    }

    private Boolean firstLogin = false;
    private Boolean onResume = false;

    /**
     * Shows the update prompt and returns whether it did. Cetc55 skips non-forced updates after a
     * resume outside a fresh login. The sticky event is removed so it is not delivered again;
     * either answer clears serverVersionInfo, and choosing later runs the given Runnable.
     */
    private boolean doUpdateEvent(Runnable runnable) {
        if (null == serverVersionInfo) {
            return false;
        }
        if (isFinishing()) {
            return false;
        }
        if (TokenApplication.isOemCetc55()) {//cur 55 OEM
            if (serverVersionInfo.getIsUpdate() != 1 && !firstLogin && onResume) {
                log.i(" cur 55 oem is no force update");
                return false;
            }

        }
        log.d("show update dialog");
        EventBus.getDefault().removeStickyEvent(serverVersionInfo);
        boolean success = Tools.updateConfirm(this, serverVersionInfo, new SPPopupClosedListener() {
            @Override
            public void onDismissPositive(DialogInterface dialog) {
                log.d("user choice update app now");
                Tools.downloadDialog(serverVersionInfo.getDownloadURL(), HomeActivity.this);
                serverVersionInfo = null;
            }

            @Override
            public void onDismissNegative(DialogInterface dialog) {
                log.d("user choice update app later");
                serverVersionInfo = null;
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        // A prompt that could not show also drops the info, so it is not offered later.
        if (!success) {
            serverVersionInfo = null;
        }
        return success;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)//如果设为非粘性事件，则在事件发布之前注册的订阅方法在发布之后不会收到事件
    public void retrievePassRefresh(IDEvent.FinishPasswordActivity info) {
        // After the password screen finishes, the sticky event is removed and the active user is
        // refreshed as a timed refresh.
        log.i("retrievePassRefresh");
        EventBus.getDefault().removeStickyEvent(info);
        requestToken(Tools.getActiveUser(getApplicationContext()), RENEW_TIMEUP, true);
    }

    /**
     * Enables or disables OTP on the token page, only when that page is the current one.
     */
    private void enableOtp(final boolean enable) {
        SecTokenFragment tokenFragment = getTokenFragment();
        if (null != tokenFragment) {
            tokenFragment.setOtpEnable(enable);
        }
    }

    /**
     * Shows the home layout and removes the splash, in that order.
     */
    private void hideSplash() {
        final FrameLayout flSplash = (FrameLayout) findViewById(R.id.flayout_splash);
        final FrameLayout flHomeLayout = (FrameLayout) findViewById(R.id.flayout_home);
        log.i("hide splash");
        flHomeLayout.setVisibility(View.VISIBLE);
        flSplash.setVisibility(View.GONE);
    }
}
