/*
 * Collects a server host and port, then fetches that server's authorization-list configuration and
 * hands it to LoginActivity. onCreate fills the fields from the intent, from stored preferences or
 * from the addresses resource array. In the standard build it also puts the login button behind an
 * agreement dialog, a checkbox and two runtime permissions. A login tap either starts
 * CheckUpdateService, whose ServerVersionInfo event may show an update prompt before getConfig
 * runs, or calls getConfig directly; GetConfService then answers with a JSONObject event that
 * opens LoginActivity and finishes this screen. The agreement choice and a first-launch marker
 * live in a separate preferences file, and EventBus delivery is tied to onStart and onStop.
 */
package com.garvira.secid.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribevel.common.base.CrashHandler;
import com.pribevel.common.base.log;
import com.pribevel.common.utils.FileUtil;
import com.pribevel.common.utils.OnQuickClickListener;
import com.pribevel.common.utils.ViewUtil;
import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.model.ServerVersionInfo;
import com.garvira.secid.service.CheckUpdateService;
import com.garvira.secid.service.GetConfService;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.sdk.app.SPLoginBaseActivity;
import com.garvira.sportal.secid.SPSecIDUID;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * One instance drives one pass through this flow; the two preference handles, the agreement flags
 * and the shared alert dialog are the state its callbacks read and change.
 */
public class LoginGetConfig extends Activity {
    /**
     * Appended to "standard" to form the key that upgradeUserInfo writes, giving
     * "standard_addressInfo".
     */
    static public final String CUR_USER_INFO = "_addressInfo";
    //启动次数标志
    static public final String CUR_LAUNCH_FLAG = "_launchInfo";
    //用户是否选择标志
    static public final String CUR_CHOSE_INFO = "_choseInfo";
    //用户协议
    static public final String USER_STATEMENT = "示例令牌用户许可协议";
    /**
     * These two titles serve both as dialog titles and as the switch keys in
     * showContentAlertDialog, which also strips a bold copy of the title from the loaded HTML.
     */
    static public final String SECRECY_STATEMENT = "示例令牌隐私政策";
    private EditText addressEtConfig = null;
    private EditText singlePortEt = null;
    private Button loginBtnConfig = null;
    /**
     * Preferences named by the app's sp_db_name, assigned in loadConfigure; they hold the saved
     * "addr", "port" and "active_uid".
     */
    SharedPreferences sp = null;
    /**
     * Preferences file named after the package plus CUR_CHOSE_INFO, holding "standard_choseInfo"
     * and "standard_launchInfo"; it is assigned only in the standard build, the only build whose
     * code paths reach upgradeUserChoseInfo.
     */
    SharedPreferences spChose = null;
    /**
     * True when the caller passed isAddUser; it switches the layout, is forwarded to LoginActivity
     * and keeps the update check off.
     */
    private boolean callByAddUser = false;
    private RelativeLayout relativeAuthLogo = null;
    private TextView tvAuthAddUserTip = null;
    private LinearLayout titleBar = null;
    private TextView titleText = null;
    private ImageView backImg = null;
    private String getHost;
    private String getPort;
    /**
     * When true, a login tap runs the update check before the configuration request; only
     * setCheckUpdate sets it.
     */
    private boolean isCheckUpdate = false;
    /**
     * Mirrors whether "standard_choseInfo" holds anything other than "0", that is, whether the
     * user has agreed.
     */
    private Boolean userChoseFlag = false;
    /**
     * True while "standard_launchInfo" is still "0"; it is passed to upgradeUserChoseInfo so that
     * the first agreement also records the launch marker, and is then cleared.
     */
    private Boolean userLaunchFlag = false;
    /**
     * Agreement summary dialog, built once by initShowDialog and reused by every showAlertDialog
     * call and by the close button of the policy dialogs.
     */
    private AlertDialog alert;
    private CheckBox checkBoxChoseSecrecy = null;
    /**
     * These request codes let onRequestPermissionsResult tell these two requests apart from any
     * others.
     */
    private final int readPhoneCode = 1230;
    private final int readExternalCode = 1231;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i("onCreate");
        setContentView(R.layout.activity_login_config);
        // The extras set the mode: isAddUser picks the add-user layout, and loginHost and
        // loginPort prefill the fields.
        callByAddUser = getIntent().getBooleanExtra("isAddUser", false);
        getHost = getIntent().getStringExtra("loginHost");
        getPort = getIntent().getStringExtra("loginPort");
        TextView version = findViewById(R.id.version_config);
        // 点击版本号分享日志
        version.setText(getVersion() + " Build 2201272111");
        version.setOnClickListener(new OnQuickClickListener(new Runnable() {
            @Override
            public void run() {
                FileUtil.shareFile(LoginGetConfig.this, "com.garvira.secid.fileProvider", FileUtil.mergeLog(), getString(R.string.title_share_log));
            }
        }));
        addressEtConfig = findViewById(R.id.addr_et_config);
        singlePortEt = findViewById(R.id.single_port_et);
        loginBtnConfig = findViewById(R.id.login_btn_config);
        relativeAuthLogo = findViewById(R.id.relative_auth_logo);
        tvAuthAddUserTip = findViewById(R.id.tv_auth_add_user_tip);
        titleBar = findViewById(R.id.title_bar);
        titleText = findViewById(R.id.title_text);
        backImg = findViewById(R.id.title_back);
        // The buttons are wired only for these two build kinds.
        if (TokenApplication.isOemStandard() || TokenApplication.isOemDongAo()) {
            // 初始化弹框
            initShowDialog();
            // In the standard build a tap continues only when both permissions are granted and the
            // agreement is accepted; in the other build the condition always holds. Otherwise the
            // agreement dialog comes first, and permissions are requested only after it has been
            // accepted.
            loginBtnConfig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //隐私协议判断
                    if ((hasCurPermissions(Manifest.permission.READ_PHONE_STATE) && hasCurPermissions(Manifest.permission.READ_EXTERNAL_STORAGE) && userChoseFlag)
                            || !TokenApplication.isOemStandard()) {
                        // The update-check route ends in onGetVersionInfoEvent, which itself calls
                        // getConfig once no update is pending; the button is greyed first so that
                        // a second tap cannot start another check.
                        if (isCheckUpdate) {
                            waittingDialog();
                            CheckUpdateService.start(getApplicationContext(), addressEtConfig.getText().toString().trim(), singlePortEt.getText().toString().trim());
                        } else {
                            getConfig();
                        }
                    } else {
                        if (!userChoseFlag) {
                            //用户 1、未配置权限  2、协议中未勾选
                            showAlertDialog();
                        } else {
                            requestPermission();
                        }
                    }
                }
            });
            backImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Both extras must be non-empty; a lone host or a lone port is ignored.
            if (!TextUtils.isEmpty(getHost) && !TextUtils.isEmpty(getPort)) {
                addressEtConfig.setText(getHost);
                singlePortEt.setText(getPort);
            }
        }
        // Runs after the intent prefill, so a non-empty stored host written by setLoginInfo
        // replaces the intent's values, except in the isOemDongAo build, where setLoginInfo reuses
        // the intent values.
        loadConfigure();
        switchView(callByAddUser);
        //勾选隐私协议
        if (TokenApplication.isOemStandard()) {
            LinearLayout linearSecrecy = findViewById(R.id.linear_secrecy);
            linearSecrecy.setVisibility(View.VISIBLE);
            TextView tvSecrecyContent = findViewById(R.id.tv_secrecy_content);
            String readAndAgree = getResources().getString(R.string.read_and_agree);
            tvSecrecyContent.setText(readAndAgree);
            // Text without 《 is treated as the quote-delimited layout and drawn smaller; the same
            // test then picks the span offsets below.
            if (!readAndAgree.contains("《")) {
                tvSecrecyContent.setTextSize(8);
            }
            SpannableStringBuilder spannableStringBuilderLog = new SpannableStringBuilder();
            spannableStringBuilderLog.append(readAndAgree);
            // The privacy-policy link runs from the first 《 over 6 characters, or from the first
            // double quote over 19; for example, a 《 at index 7 links characters 7 to 12.
            int indexFirstSecrecyLog = readAndAgree.contains("《") ? readAndAgree.indexOf("《") : readAndAgree.indexOf("\"");
            spannableStringBuilderLog.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showContentAlertDialog(SECRECY_STATEMENT, false);
                    // Clearing the highlight colour keeps the tapped link from staying tinted
                    // after the dialog opens.
                    if (widget instanceof TextView) {
                        ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, indexFirstSecrecyLog, readAndAgree.contains("《") ? indexFirstSecrecyLog + 6 : indexFirstSecrecyLog + 19, 0);

            // The user-agreement link runs from the last 《 over 8 characters, or from 24
            // characters before the last double quote over 25 characters.
            int indexLastSecrecyLog = readAndAgree.contains("《") ? readAndAgree.lastIndexOf("《") : readAndAgree.lastIndexOf("\"") - 24;
            spannableStringBuilderLog.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showContentAlertDialog(USER_STATEMENT, false);
                    if (widget instanceof TextView) {
                        ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, indexLastSecrecyLog, readAndAgree.contains("《") ? indexLastSecrecyLog + 8 : indexLastSecrecyLog + 25, 0);
            // LinkMovementMethod is what lets the ClickableSpans receive taps, and setting the
            // text as SPANNABLE keeps the spans attached.
            tvSecrecyContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvSecrecyContent.setText(spannableStringBuilderLog, TextView.BufferType.SPANNABLE);
            spChose = getSharedPreferences(getPackageName() + CUR_CHOSE_INFO, Context.MODE_PRIVATE);
            //读取配置
            upgradeUserChoseInfo(spChose.getString("standard_choseInfo", "0"), false);
            userChoseFlag = !spChose.getString("standard_choseInfo", "0").equals("0");
            //初始化隐私协议
            checkBoxChoseSecrecy = findViewById(R.id.checkBox_chose_secrecy);

            // A launch key still at "0" means no agreement has recorded the marker yet, so the
            // agreement dialog opens straight away.
            userLaunchFlag = spChose.getString("standard_launchInfo", "0").equals("0");
            if (userLaunchFlag) {
                showAlertDialog();
            }

            // The box is restored before the listener is attached, so this restore neither writes
            // preferences nor requests permissions.
            if (userChoseFlag) {
                checkBoxChoseSecrecy.setChecked(true);
            }
            //监听
            checkBoxChoseSecrecy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PLog.i("cur chose isChecked: " + isChecked);
                    // Checking acts only when the user has not yet agreed, so the setChecked(true)
                    // from the dialog's agree button does nothing here. A real check stores "1",
                    // records the launch marker on a first launch and starts the permission chain.
                    // Unchecking stores "0" and, while the marker is unset, records it.
                    if (isChecked) {
                        if (!userChoseFlag) {
                            upgradeUserChoseInfo("1", userLaunchFlag);
                            userLaunchFlag = false;
                            userChoseFlag = true;
                            requestPermission();
                        }
                    } else {
                        upgradeUserChoseInfo("0", userLaunchFlag);
                        userChoseFlag = false;
                    }
                }
            });
        }
    }

    /**
     * 初始化弹框
     */
    private void initShowDialog() {
        // From Lollipop the builder accepts a layout id; before that, the layout is inflated by
        // hand into a view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(this).setView(R.layout.dialog_view).create();
        } else {
            alert = new AlertDialog.Builder(this).setView(View.inflate(this, R.layout.dialog_view, null)).create();
        }
    }

    /**
     * 获取 assets 目录文件内容
     *
     * @param fileName :文件名
     * @return 文件内容，读取失败时为空字符串
     */
    private String getAssetsContent(String fileName) {
        // Returns "" when the asset cannot be opened or read, so callers show an empty message
        // instead of failing.
        String content = "";
        InputStream is = null;
        byte[] buffer = null;
        try {
            is = getAssets().open(fileName);
            // The buffer is sized from available() and filled by one read, which relies on the
            // asset stream reporting its whole remaining length.
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();

            content = new String(buffer, StandardCharsets.UTF_8);
        } catch (Exception e) {
            PLog.e(" cur assets not file " + fileName + " , exception " + e.toString());
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                PLog.e(" cur InputStream close failed " + e.toString());
            }
        }
        return content;
    }

    /**
     * 展示隐私协议内容
     *
     * @param contentType :协议标题
     * @param flag :关闭后是否重新显示协议弹窗
     */
    private void showContentAlertDialog(String contentType, boolean flag) {
        AlertDialog alertContent = new AlertDialog.Builder(this).create();
        alertContent.setTitle(contentType);
        alertContent.setCanceledOnTouchOutside(false);
        //同意文件名称
        String agree_title = getResources().getString(R.string.agreeAll);
        switch (contentType) {
            case SECRECY_STATEMENT:
                //隐私协议
                agree_title = getAssetsContent(getString(R.string.privacy_html));
                break;
            case USER_STATEMENT:
                //用户协议
                agree_title = getAssetsContent(getString(R.string.agree_html));
                break;
            default:
                break;
        }

        // The bold title is removed from the HTML because setTitle already shows it, so it would
        // otherwise appear twice.
        alertContent.setMessage(Html.fromHtml(agree_title.replaceAll("<b>" + contentType + "</b>", "")));
        alertContent.setButton(DialogInterface.BUTTON2, getResources().getString(R.string.read), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertContent.cancel();
                // flag is true when this dialog was opened from the agreement dialog, whose link
                // handler cancelled it, so closing here reopens it.
                if (flag) {
                    alert.show();
                }
            }
        });
        alertContent.show();
        // Reflection reaches AlertDialog's private controller to shrink the message text and to
        // centre a black title; a missing field or a null view is caught, and the dialog keeps its
        // default style.
        try {
            View titleDivider = alertContent.findViewById(alertContent.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
            titleDivider.setBackgroundColor(getResources().getColor(R.color.transparent));
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(alertContent);
            Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
            mMessage.setAccessible(true);
            TextView mMessageView = (TextView) mMessage.get(mAlertController);
            // 设置字体大小
            mMessageView.setTextSize(10);

            Field mTitle = mAlertController.getClass().getDeclaredField("mTitleView");
            mTitle.setAccessible(true);
            TextView mTitleView = (TextView) mTitle.get(mAlertController);
            //设置颜色
            mTitleView.setTextColor(getResources().getColor(R.color.black));
            mTitleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        } catch (IllegalAccessException | NoSuchFieldException | NullPointerException e) {
            e.printStackTrace();
        }
        Window window = alertContent.getWindow();
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = window.getAttributes();
        // The height is 70% of the display height; for example, a 2000 px display gives 1400 px.
        p.height = (int) (display.getHeight() * 0.7);
        window.setAttributes(p);
    }

    /**
     * 展示弹窗协议
     */
    private void showAlertDialog() {
        // The buttons are registered again on the shared dialog at each call, so the latest
        // handlers win. Despite the constant names, the negative slot holds the agree label and
        // the positive slot holds the disagree label.
        alert.setCanceledOnTouchOutside(false);
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flags are updated before setChecked(true), so the checkbox listener sees
                // userChoseFlag already true and does nothing.
                upgradeUserChoseInfo("1", userLaunchFlag);
                userLaunchFlag = false;
                userChoseFlag = true;
                checkBoxChoseSecrecy.setChecked(true);
                alert.dismiss();
                //权限动态申请
                requestPermission();
            }
        });

        alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.disagree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the inverse of userLaunchFlag: on a first launch no marker is written and
                // the dialog opens again next time, while on later launches the marker is written
                // as "1" again. Unchecking a checked box here also fires the checkbox listener,
                // which stores "0" a second time.
                upgradeUserChoseInfo("0", !userLaunchFlag);
                userChoseFlag = false;
                checkBoxChoseSecrecy.setChecked(false);
                alert.dismiss();
            }
        });
        // The controller fields and the tv_content view from dialog_view exist only after the
        // dialog is shown, so all styling and text setup follows show().
        alert.show();
        try {
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(alert);
            Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
            mMessage.setAccessible(true);
            TextView mMessageView = (TextView) mMessage.get(mAlertController);
            // 设置字体大小
            mMessageView.setTextSize(14);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        //弹窗样式
        Window window = alert.getWindow();
        //协议垂直居中显示
        window.setGravity(Gravity.CENTER_VERTICAL);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = window.getAttributes();
        //弹窗高度
        p.height = (int) (display.getHeight() * 0.7);
        window.setAttributes(p);
        //设置内容
        TextView tvContent = window.findViewById(R.id.tv_content);
        // briefStatement holds both policy titles; each title becomes a link that cancels this
        // dialog and opens the full text with flag true, so closing that text returns here.
        String briefStatement = getResources().getString(R.string.briefStatement);
        tvContent.setText(briefStatement);
        // Without 《 the quote-delimited layout is assumed, and the title is set to size 15.
        if (!briefStatement.contains("《")) {
            TextView tvMessage = window.findViewById(R.id.tv_title);
            tvMessage.setTextSize(15);
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(briefStatement);

        // The first link runs from the first 《 over 6 characters, or from the first double quote
        // over 19.
        int indexFirstSecrecyLog = briefStatement.contains("《") ? briefStatement.indexOf("《") : briefStatement.indexOf("\"");
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                alert.cancel();
                showContentAlertDialog(SECRECY_STATEMENT, true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, indexFirstSecrecyLog, briefStatement.contains("《") ? indexFirstSecrecyLog + 6 : indexFirstSecrecyLog + 19, 0);

        // The second link runs from the last 《 over 6 characters, or from the first double quote
        // found at least 20 characters after the opening quote, over 16 characters.
        int indexLastSecrecyLog = briefStatement.contains("《") ? briefStatement.lastIndexOf("《") : briefStatement.indexOf("\"", briefStatement.indexOf("\"") + 20);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                alert.cancel();
                showContentAlertDialog(USER_STATEMENT, true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, indexLastSecrecyLog, briefStatement.contains("《") ? indexLastSecrecyLog + 6 : indexLastSecrecyLog + 16, 0);

        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
    }

    /***
     * 初始化安全门户SDK及崩溃处理
     */
    private void initApp() {
        // Called only from requestPermission once both permissions are held, so the SDK and the
        // crash handler start only after the permission chain completes.
        SPLoginBaseActivity.initSecurePortal(this);
        CrashHandler.getInstance().setDefault(getApplicationContext());
    }

    /**
     * 更新用户协议选择信息及启动标志
     *
     * @param newChoseInfo: 用户选择信息
     * @param newLaunchFlag: 用户启动次数标志
     */
    private synchronized void upgradeUserChoseInfo(String newChoseInfo, boolean newLaunchFlag) {
        // The key is "standard" + CUR_CHOSE_INFO, which gives "standard_choseInfo", the key
        // onCreate reads. The launch key is only ever set to "1" here and never reset. apply()
        // writes asynchronously, while callers update the in-memory flags themselves.
        SharedPreferences.Editor editor = spChose.edit();
        editor.putString("standard" + CUR_CHOSE_INFO, newChoseInfo);
        if (newLaunchFlag) {
            editor.putString("standard" + CUR_LAUNCH_FLAG, "1");
        }
        PLog.i(" upgradeUserChoseInfo: " + newLaunchFlag);
        editor.apply();
    }

    /**
     * 升级配置修改用户配置，更新启动标志
     *
     * @param newAddress: 用户配置信息
     * @param newLaunchFlag: 用户启动次数标志
     */
    private synchronized void upgradeUserInfo(String newAddress, boolean newLaunchFlag) {
        // Follows the same pattern as upgradeUserChoseInfo but writes to the sp file:
        // "standard_addressInfo" and, optionally, the launch marker.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("standard" + CUR_USER_INFO, newAddress);
        if (newLaunchFlag) {
            editor.putString("standard" + CUR_LAUNCH_FLAG, "1");
        }
        PLog.i(" upgradeUserChoseInfo: " + newLaunchFlag);
        editor.apply();
    }

    /**
     * 动态获取需要的读取权限
     */
    private void requestPermission() {
        // Asks for one permission at a time, phone state first; each grant re-enters here until
        // both are held and initApp runs. Cancelling the explanation stops the chain, and a denial
        // leads to showDialog.
        PLog.i("requestPermission");

        //获取权限1、获取设备信息权限 2、读存储权限
        if (!hasCurPermissions(Manifest.permission.READ_PHONE_STATE)) {
            requestSPPopupMsgBox(SPApplication.isLocale_En() ? "Please grant access to device information for device binding when logging in" : "请授予设备信息访问权限,用于登录时设备绑定功能",
                    Manifest.permission.READ_PHONE_STATE, readPhoneCode);
        } else if (!hasCurPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestSPPopupMsgBox(SPApplication.isLocale_En() ? "Please grant storage access for device binding function at login" : "请授予存储访问权限,用于登录时设备绑定功能",
                    Manifest.permission.READ_EXTERNAL_STORAGE, readExternalCode);
        } else {
            initApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        log.e("onRequestPermissionsResult reqCode:" + requestCode + " permission:" + Arrays.toString(permissions) + " grant:" + Arrays.toString(grantResults));
        if (requestCode == readPhoneCode || requestCode == readExternalCode) {
            // A grant re-enters requestPermission(), which asks for the next missing permission or
            // calls initApp(). An empty result array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermission();
            } else {
                log.e("device not support or Never ask again selected");
                showDialog(this);
            }
        }
    }

    /***
     * 没有权限时让用户去进行设置
     * @param context
     */
    public static void showDialog(final Context context) {
        // Shown after any denial; the positive button opens a settings screen where the permission
        // can be granted by hand, and the negative button only logs.
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(context);
        dialog.setTitle("提示");
        dialog.setMessage("您目前还没有给应用授予权限， 请开启权限");
        dialog.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                simpleSetting(context);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                log.v("showDialog cancel");
            }
        });
        // show() returns the dialog, so the outside-touch setting is applied to the dialog just
        // shown.
        dialog.show().setCanceledOnTouchOutside(false);
    }

    /***
     * 获取权限失败时打开应用的详细设置页面
     * @param context
     */
    public static void simpleSetting(Context context) {
        Intent intent = new Intent();
        // The flag NEW_TASK lets a context that is not an Activity start the settings screen.
        try {
            //跳转到应用详情设置
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            // The package URI selects this app's details page.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        } catch (Exception e) {
            //失败时直接去系统设置界面
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }

    }

    /**
     * 校验权限方法
     *
     * @param permissions
     * @return
     */
    private boolean hasCurPermissions(String permissions) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permissions) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    //权限请求弹窗展示
    private void requestSPPopupMsgBox(String message, final String reqPermission, final int reqPermissionCode) {
        log.e("requestSPPopupMsgBox message" + message + " req:" + reqPermission);
        // Explains the permission before asking for it. The confirm handler requests the
        // permission on API 23+ only if it is still missing; otherwise it goes straight back to
        // requestPermission, which moves on to the next permission or to initApp.
        SPPopupMsgBox.msgbox(this, getResources().getText(R.string.title_info), message, new SPPopupClosedListener() {
            @Override
            public void onDismissPositive(DialogInterface dialog) {
                // Below API 23, permissions are granted at install time, so no runtime request is
                // made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    log.d("build version sdk is > 23, need request permission camera.");
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), reqPermission) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(LoginGetConfig.this, new String[]{reqPermission}, reqPermissionCode);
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
                log.v("requestSPPopupMsgBox onDismissNegative");
            }
        }, getString(R.string.yes), getString(R.string.cancle), "");
    }


    /**
     * 根据empty判断切换模式。授权页面和添加用户页面UI不一样
     *
     * @param empty
     */
    private void switchView(boolean empty) {
        // empty is callByAddUser. The normal authorization screen hides the title bar, while the
        // add-user screen hides the logo and shows the tip, the add-user title and a back arrow.
        if (!empty) {
            titleBar.setVisibility(View.GONE);
        } else {
            relativeAuthLogo.setVisibility(View.GONE);
            tvAuthAddUserTip.setVisibility(View.VISIBLE);
            titleText.setText(getResources().getString(R.string.add_user));
            backImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取授权列表配置
     */
    private void getConfig() {
        // Both fields are trimmed before the request; the JSONObject reply arrives in
        // onGsonConfigEvent.
        GetConfService.start(getApplicationContext(), addressEtConfig.getText().toString().trim(), singlePortEt.getText().toString().trim(), GetConfService.URL_STANDARD_CONFIG_INFO);
    }

    public String getVersion() {
        // Falls back to "0" when the package lookup fails.
        String versionName = "0";
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取授权列表事件
     *
     * @param jsonObject
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGsonConfigEvent(JSONObject jsonObject) {
        // A null event is only logged, and the screen stays open.
        if (jsonObject == null) {
            log.e("auth list configure is null");
            return;
        }
        //删除粘性事件
        EventBus.getDefault().removeStickyEvent(jsonObject);
        // Removing the sticky copy keeps any sticky subscriber registered later from receiving
        // this configuration again. The intent carries the fields as typed, the configuration as a
        // JSON string and the add-user mode, and finish() drops this screen.
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(), "com.garvira.secid.activity.LoginActivity");
        // The host is read as typed, without the trim that getConfig applied.
        intent.putExtra("host", addressEtConfig.getText().toString());
        intent.putExtra("port", singlePortEt.getText().toString());
        intent.putExtra("authLists", jsonObject.toString());
        intent.putExtra("isAddUser", callByAddUser);
        startActivity(intent);
        finish();
    }

    /**
     * 升级检查事件
     *
     * @param event
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetVersionInfoEvent(final ServerVersionInfo event) {
        // A finishing screen returns early and leaves the sticky event in place.
        if (isFinishing()) {
            return;
        }
        //删除粘性事件
        EventBus.getDefault().removeStickyEvent(event);
        // The result says whether an update prompt applies. When it does, the listener continues
        // the flow: "update now" starts the download, and "later" falls back to getConfig. When it
        // does not, getConfig runs at once.
        boolean needUpdate = Tools.updateConfirm(this, event, new SPPopupClosedListener() {
            @Override
            public void onDismissPositive(DialogInterface dialog) {
                //立即更新
                log.d("user choice update app now");
                Tools.downloadDialog(event.getDownloadURL(), LoginGetConfig.this);
            }

            @Override
            public void onDismissNegative(DialogInterface dialog) {
                log.d("user choice update app later");
                //稍后更新
                getConfig();
            }
        });
        if (!needUpdate) {
            log.d(" cur remote version is null!  event = " + event + "  , needUpdate = " + needUpdate);
            getConfig();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen directly, and the default handling still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            log.d("KEYCODE_BACK clicked");
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setCheckUpdate(boolean isCheckUpdate) {
        // The check is enabled only when requested and not in add-user mode, so adding a user
        // never runs the update check.
        if (isCheckUpdate && !callByAddUser) {
            this.isCheckUpdate = true;
            return;
        }
        this.isCheckUpdate = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means bus events arrive only while this
        // screen is visible; a sticky ServerVersionInfo posted in between arrives on the next
        // onStart.
        log.d("onStart!");
        // 注册事件定阅
        Tools.registerEventBus(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        log.d("onStop!");
        // 取消注册事件定阅
        Tools.unRegisterEventBus(this);
    }

    /**
     * 加载配置信息
     */
    private void loadConfigure() {
        // sd gathers the stored host and port. The first load-and-display pass always runs, and a
        // second pass follows when no active uid is stored.
        SPSecIDUID sd = new SPSecIDUID();
        sp = getSharedPreferences(Tools.getApp(getApplicationContext()).sp_db_name, Context.MODE_PRIVATE);
        loginDatas(sd, true);
        setLoginInfo(sd);
        // Any stored value other than "0" only logs. With "0", the stored values are reloaded
        // (except in the isOemBfgy build), shown again, and the update check is enabled.
        String active_uid = sp.getString("active_uid", "0");
        if (!active_uid.equals("0")) {
            log.d("load login configure by active uid:" + active_uid);
        } else {
            if (!TokenApplication.isOemBfgy()) {
                log.d("load login configure from sharedPreferences");
                loginDatas(sd, true);
            }
            //自定义配置中的IP地址、端口信息
            setLoginInfo(sd);
            setCheckUpdate(true);
        }
    }

    private void loginDatas(SPSecIDUID sd, boolean isLoadToUi) {
        // isLoadToUi picks the direction: true reads "addr" and "port" into sd, with missing keys
        // giving an empty host and port 443, and false writes sd's values back under the same
        // keys.
        SharedPreferences.Editor e = sp.edit();
        // 获取ip、端口
        if (isLoadToUi) {
            sd.svr_host = sp.getString("addr", "");
            sd.svr_port = Integer.parseInt(sp.getString("port", "443"));
        } else {
            //更新本地保存的IP、Port
            e.putString("addr", sd.svr_host);
            e.putString("port", String.valueOf(sd.svr_port));
            e.apply();
        }
    }

    /**
     * 设置ip、端口等显示在UI上
     */
    private void setLoginInfo(SPSecIDUID sd) {
        log.d("load login configure by active uid:" + sd.svr_host + "    " + sd.svr_port);
        // sd.svr_port is an int, so its text is never empty and the host alone decides the
        // fallback, except in the isOemDongAo build, where the intent's host and port are used and
        // a missing value in either triggers the fallback.
        String svr_host = sd.svr_host;
        String svr_port = String.valueOf(sd.svr_port);
        if (TokenApplication.isOemDongAo()) {
            svr_host = getHost;
            svr_port = getPort;
        }
        // When both values are present they fill the fields; otherwise the first entry of the
        // addresses array is used.
        if (!(TextUtils.isEmpty(svr_host) || TextUtils.isEmpty(svr_port))) {
            addressEtConfig.setText(svr_host);
            singlePortEt.setText(svr_port);
        } else {
            loadParamsAddrs();
        }
    }

    /**
     * 加载配置文件中的IP、端口
     */
    private void loadParamsAddrs() {
        String[] addresses = getResources().getStringArray(R.array.addresses);
        if (addresses != null) {
            for (String address : addresses) {
                // Splits at the first colon only: "host:8443" gives "host" and "8443", while a
                // plain "host" gives one element and the default port 443.
                String[] addr_port = address.split(Pattern.quote(":"), 2);

                // split always returns at least one element, so the first entry in the array ends
                // the loop.
                if (setAddressParams(addr_port)) {
                    return;
                }
            }
        }
    }

    private boolean setAddressParams(String[] addr_port) {
        if (addr_port != null && addr_port.length > 0) {
            String addr = addr_port[0].trim();
            // An empty host leaves both fields unchanged but still counts as handled.
            if (!TextUtils.isEmpty(addr))
                addressEtConfig.setText(addr);

            if (!TextUtils.isEmpty(addr)) {
                int port = 443;
                // The port is 443 unless the entry names one, in which case SPStringUtil parses
                // it.
                if (addr_port.length > 1)
                    port = SPStringUtil.parseInt(addr_port[1]);
                singlePortEt.setText(String.valueOf(port));
            }
            return true;
        }
        return false;
    }

    /**
     * 隐藏软键盘并显示加载状态
     */
    private void waittingDialog() {
        // Hides the keyboard before the button is locked for the update check.
        ViewUtil.hideSoftKeyboard(this);
        loginStatus();
    }

    /**
     * 设置登录状态
     */
    private void loginStatus() {
        // Disabling the button and showing the loading text keeps further taps from starting
        // another request.
        loginBtnConfig.setEnabled(false);
        loginBtnConfig.setBackgroundResource(R.drawable.bg_btn_gray);
        loginBtnConfig.setText(getResources().getString(R.string.loading_authList));
    }
}
