/*
 * Screen that changes, initializes, resets or sets a new SecID password, with onCreate choosing
 * the mode from intent extras: forget mode (isforgetPass), reset mode (is_reset) that verifies by
 * SMS code, init mode (init_pass) opened from login, and otherwise change mode for the active
 * user. The save button runs pass_check_ok, which fills pass_old and pass_new, then starts
 * ChangePassAsyncTask or, in forget mode, retrievePass. Both paths re-enable the button when the
 * server replies. Reset mode first runs RequestPhoneTask for the masked phone and code timeout;
 * the SMS label then starts sendSmsTask and a one-second Handler countdown that share
 * interval_desc and send_sms_error.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.pribevel.common.utils.ViewUtil;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.model.IDEvent;
import com.garvira.secid.utils.MessageUtil;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPPasswordPolicy;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDUID;
import com.garvira.sportal.secid.SPSecIDUserInfo;

import java.util.Properties;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PasswordActivity extends Activity {
    /**
     * The msg.what that handleMessage matches to recognize countdown ticks.
     */
    private static final int WHAT_CALL_INTERVAL = 56789;

    private TextView title = null;
    private TextView pass_policy_tv = null;
    private TextView send_sms_tv = null; // 获取短信码
    private EditText pass_old_tv = null;// 原密码
    private EditText pass_new_tv = null;// 新密码
    private EditText pass_comfirm_tv = null;// 确认密码
    private LinearLayout pass_linear = null;
    private Button save = null;
    private Button cancle = null;
    private TextView tvForgetPass = null;
    /**
     * Policy passed in by the caller outside reset mode; when null, pass_check_ok skips the length
     * check and the policy text stays empty.
     */
    private SPPasswordPolicy pass_policy = null;
    /**
     * Filled by pass_check_ok from the trimmed fields and read later by the background tasks, so
     * the check must run first. In reset mode pass_old holds the SMS code.
     */
    private String pass_new = "";
    private String pass_old = "";
    /**
     * True when opened from login to set an initial password; it selects the result returned on
     * cancel and on success.
     */
    private boolean init_pass = false;
    private String username = "";
    private String access_token = null;
    private String host = null;
    private int port = 0;
    private String authid = "";
    private String authName = "";

    private boolean isOemResetPass = false;// 重置密码
    private String pass_info = "";
    private String phone = "";
    /**
     * Countdown length in seconds: 30 until RequestPhoneTask replaces it with the server's
     * vcode_timeout. interval_desc holds the seconds still shown on the SMS label.
     */
    private int interval = 30;
    private int interval_desc = 0;
    /**
     * Set by sendSmsTask on failure so the next tick restores the get label and stops the
     * countdown.
     */
    private boolean send_sms_error = false;
    /**
     * Target account for the requests: built from extras in init and reset modes, the active user
     * in change mode, and null in forget mode.
     */
    private SPSecIDUID user = null;
    private boolean isforgetPass = false;

    /**
     * True for any non-English locale, which selects the inline Chinese strings over the English
     * resources in the policy text.
     */
    boolean textType = !SPApplication.isLocale_En();
    /**
     * Prefix for each policy rule; in the Chinese form the leading newline puts each rule on its
     * own line.
     */
    private String passPolicyFiled = textType ? "\n至少包含" : " At least ";
    private String userNameFiled = "username";
    private String reqCodeFiled = "req_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        // Portrait is forced except on a tablet when the OEM is gxcz.
        if (!TokenApplication.oemName().equals("gxcz") || !(Tools.isTabletDevice(getApplicationContext()))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Lets finishMyself receive the event posted by retrievePass; onDestroy undoes it.
        Tools.registerEventBus(this);

        title = (TextView) findViewById(R.id.title_text);
        pass_policy_tv = (TextView) findViewById(R.id.passwd_info);
        pass_old_tv = (EditText) findViewById(R.id.old_password);
        pass_new_tv = (EditText) findViewById(R.id.new_password);
        pass_comfirm_tv = (EditText) findViewById(R.id.confirm_password);
        save = (Button) findViewById(R.id.pass_save);
        cancle = (Button) findViewById(R.id.pass_cancle);
        tvForgetPass = (TextView) findViewById(R.id.tv_forget_pass);
        pass_linear = (LinearLayout) findViewById(R.id.pass_linear);
        send_sms_tv = (TextView) findViewById(R.id.send_sms_tv);
        send_sms_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save is disabled while the phone number is being fetched or a save is running,
                // so no code can be requested then.
                if (!save.isEnabled()) {
                    return;
                }

                // Only the get label starts a request. While the countdown shows seconds, clicks
                // are ignored, so two countdowns never overlap.
                if (send_sms_tv.getText().toString().equals(getResources().getString(R.string.text_get))) {
                    send_sms_error = false;
                    // With interval 30 the label shows 30 at once, then each tick lowers it to 29
                    // and onward down to 1, and the thirtieth tick restores the get label.
                    interval_desc = interval;
                    send_sms_tv.setText(String.valueOf(interval_desc) + "秒");// 重新计时
                    handler.sendEmptyMessageDelayed(WHAT_CALL_INTERVAL, 1000);
                    new sendSmsTask().execute("");
                }
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pass_check_ok()) {
                    return;
                }

                ViewUtil.hideSoftKeyboard(PasswordActivity.this);

                // Blocks repeat taps until ChangePassAsyncTask or the retrievePass callback
                // re-enables the button.
                Tools.btnCilckedEnable(save, false);
                // Forget mode authorizes with access_token instead of an old password.
                if (!isforgetPass) {
                    new ChangePassAsyncTask().execute("");
                } else {
                    retrievePass();
                }
            }
        });

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling an initial setup returns RESULT_OK. A successful setup returns
                // RESULT_CANCELED with new_pass (see ChangePassAsyncTask).
                if (init_pass == true) {
                    setResult(Activity.RESULT_OK);
                }

                finish();
            }
        });

        tvForgetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads user, which is null only in forget mode, where switchForgetUI hides this
                // link.
                Intent intent = new Intent(getApplicationContext(), ForgetPasswordActivity.class);
                intent.putExtra("addr", user.svr_host);
                intent.putExtra("port", String.valueOf(user.svr_port));
                intent.putExtra(userNameFiled, user.username);
                startActivity(intent);
            }
        });

        isforgetPass = getIntent().getBooleanExtra("isforgetPass", false);

        access_token = getIntent().getStringExtra("access_token");
        // Properties.setProperty in retrievePass rejects null values, so a missing extra becomes
        // an empty string.
        if (access_token == null) access_token = "";

        // The host comes from the "addrs" extra. The port defaults to 443 when absent.
        host = getIntent().getStringExtra("addrs");
        port = getIntent().getIntExtra("port", 443);
        isOemResetPass = getIntent().getBooleanExtra("is_reset", false);
        if (!isOemResetPass) {
            title.setText(getResources().getString(R.string.title_change_pass));
            init_pass = getIntent().getBooleanExtra("init_pass", false);
            pass_policy = (SPPasswordPolicy) getIntent().getSerializableExtra("pass_policy");
            if (pass_policy == null) {
                log.e("input pass_policy is null");
            }

            // Forget mode hides the old-password row and the forget link and leaves user null.
            if (isforgetPass) {
                switchForgetUI(true);
            } else if (init_pass) {
                // Reinitialization
                log.d("login init password");
                tvForgetPass.setVisibility(View.GONE);
                // In init mode the account is not the stored active user yet, so user is assembled
                // from the extras passed by login.
                username = getIntent().getStringExtra(userNameFiled);

                authid = getIntent().getStringExtra("authid");
                authName = getIntent().getStringExtra("authName");

                if (username == null) {
                    username = "";
                }

                user = new SPSecIDUID();
                user.svr_host = host;
                user.svr_port = port;
                user.username = username;
                user.authId = authid;
                user.authName = authName;
            } else {
                // Change mode works on the stored active user. The forget link appears only if
                // that account allows retrieval.
                username = Tools.getActiveUser(this).displayUsername();
                user = Tools.getActiveUser(this);
                if (user.retrievePassEnable())
                    tvForgetPass.setVisibility(View.VISIBLE);
                else
                    tvForgetPass.setVisibility(View.GONE);
            }

            // Runs after username is set because the policy text includes it.
            parse_pass_policy();
        } else {
            username = getIntent().getStringExtra("user");
            title.setText(getResources().getString(R.string.title_reset_pass));
            // Reset mode reuses the old-password field as a plain-text SMS code field and shows
            // the SMS label beside it.
            pass_old_tv.setInputType(InputType.TYPE_CLASS_TEXT);
            send_sms_tv.setVisibility(View.VISIBLE);
            pass_old_tv.setHint(R.string.sms_hint);
            user = new SPSecIDUID();
            user.svr_host = host;
            user.svr_port = port;
            user.username = username;

            // The countdown uses the interval that this task delivers, and save stays disabled
            // until it replies.
            new RequestPhoneTask().execute("");
        }

        // For OEM 403 outside reset mode, the old-password row is hidden and filled with a fixed
        // value. The empty check in pass_check_ok then passes, and that value is sent as the old
        // password.
        if (!isOemResetPass && TokenApplication.OEM_NAME.trim().equals("403")) {
            pass_linear.setVisibility(View.GONE);
            pass_old_tv.setText("123456");
        }

        if (TokenApplication.isOemGxgj()) {
            save.setText("下一步");
        } else if (TokenApplication.isOemBfgy() && init_pass) {
            pass_old_tv.setHint("旧密码(手机号)");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        log.d("onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.d("onDestroy");
        Tools.unRegisterEventBus(this);
    }

    /**
     * Checks in order: old field (skipped in forget mode), new, confirm, match, then policy
     * length. The first failure shows a popup and returns false. It also stores pass_old and
     * pass_new for the tasks.
     */
    private boolean pass_check_ok() {
        pass_old = pass_old_tv.getText().toString().trim();
        pass_new = pass_new_tv.getText().toString().trim();
        String pass_comfirm = pass_comfirm_tv.getText().toString().trim();

        // In reset mode this field holds the SMS code, so the empty message names the code
        // instead.
        if (pass_old.isEmpty() && !isforgetPass) {
            if (!isOemResetPass)
                SPPopupMsgBox.popup(this, getResources().getText(R.string.title_info), getResources().getText(R.string.old_pass_null));
            else
                SPPopupMsgBox.popup(this, getResources().getText(R.string.title_info), getResources().getText(R.string.smscode_is_null));
            return false;
        }
        if (pass_new.isEmpty()) {
            SPPopupMsgBox.popup(this, getResources().getText(R.string.title_info), getResources().getText(R.string.new_pass_null));
            return false;
        }
        if (pass_comfirm.isEmpty()) {
            SPPopupMsgBox.popup(this, getResources().getText(R.string.title_info), getResources().getText(R.string.comfirm_pass_null));
            return false;
        }

        if (!pass_new.equals(pass_comfirm)) {
            SPPopupMsgBox.popup(this, getResources().getText(R.string.title_info), getResources().getText(R.string.new_pass_dismatch));
            return false;
        }

        // Only the length is enforced locally. For example, minLen 8 and maxLen 16 reject "abc123"
        // (6 characters). The character-class rules are only displayed and are left to the server.
        if (!isOemResetPass && pass_policy != null) {
            if ((pass_new.length() < pass_policy.minLen) || (pass_new.length() > pass_policy.maxLen)) {
                SPPopupMsgBox.popup(this, getResources().getText(R.string.title_info), getResources().getText(R.string.pass_len_invalid));
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the policy text shown above the fields. It has an optional username line, the length
     * range, whether the new password may equal the old, and one entry per positive
     * character-class count.
     */
    private void parse_pass_policy() {
        pass_policy_tv.setText("");

        // OEM 403 shows only the username, whatever the policy.
        if (TokenApplication.OEM_NAME.equals("403")){
            String pstr = textType ? ("用户名: " + username) :
                    getResources().getString(R.string.password_update_name) + " " + username;

            pass_policy_tv.setText(pstr);
            return;
        }

        if (pass_policy == null) {
            log.e("pass_policy is null");
            return;
        } else {
            String pstr = "";
            String pstrLower = "";
            String pstrUpper = "";
            String pstrDigit = "";
            String pstrSpecial = "";
            String original = "";
            String sameToOldText = "";
            if (pass_policy.sameToOld) {
                sameToOldText = textType ? "允许" : getResources().getString(R.string.password_update_identical_yes);
            } else {
                sameToOldText = textType ? "不允许" : getResources().getString(R.string.password_update_identical_no);
            }

            int i = 0;

            // The English header is joined into pstrDigit only; pstr itself is rebuilt in the
            // final assembly below.
            if (!textType)
                pstr =  " \n" + getResources().getString(R.string.password_update_passNeed);


            if (pass_policy.digit > 0) {
                if (textType)
                    pstrDigit = "" + passPolicyFiled + pass_policy.digit + "个数字";
                else {
                    // i numbers the English rules in the order digits, capitals, lowercase,
                    // special. With digit 2, upper 0, lower 1, the entries are "1) At least 2 ..."
                    // and "2) At least 1 ...".
                    i++;
                    pstrDigit = pstr + "\n" + i + ")" + passPolicyFiled + pass_policy.digit + " " +
                            getResources().getString(R.string.password_update_digit);
                }
            }

            if (pass_policy.upper > 0) {
                if (textType)
                    pstrUpper = "" + passPolicyFiled +
                            pass_policy.upper + "个大写字母";
                else {
                    i++;
                    pstrUpper = "\n" + i + ")" + passPolicyFiled
                            + pass_policy.upper + " " + getResources().getString(R.string.password_update_capital);
                }
            }

            if (pass_policy.lower > 0) {
                if (textType)
                    pstrLower = "" + passPolicyFiled + pass_policy.lower + "个小写字母";
                else {
                    i++;
                    pstrLower = "\n" + i + ")" + passPolicyFiled + pass_policy.lower + " " +
                            getResources().getString(R.string.password_update_minuscules);
                }
            }

            if (pass_policy.special > 0) {
                if (textType)
                    pstrSpecial = "" + passPolicyFiled + pass_policy.special + "个特殊字符";
                else {
                    i++;
                    pstrSpecial = "\n" + i + ")" + passPolicyFiled + pass_policy.special + " " +
                            getResources().getString(R.string.password_update_special);
                }
            }

            // The username line is left out for OEM bfgy or an empty username.
            if (TokenApplication.isOemBfgy()) {
                original = "";
            } else if (TextUtils.isEmpty(username)) {
                original = "";
            } else {
                if (textType)
                    original = "用户名: " + username + "\n";
                else
                    original = getResources().getString(R.string.password_update_name) + " " + username + "\n";
            }

            // For example, a Chinese locale with minLen 8, maxLen 16 and digit 1 gives the
            // username line, the range [8-16], the same-as-old line, then one "at least 1 digit"
            // rule on a new line.
            if (textType)
                pstr = (original + "密码长度范围[" + pass_policy.minLen + "-" + pass_policy.maxLen + "]\n" +
                        "新旧密码是否允许相同[" + sameToOldText + "]" +
                        pstrDigit + pstrUpper + pstrLower + pstrSpecial);
            else
                pstr = (original + getResources().getString(R.string.password_update_length) + " " +
                        pass_policy.minLen + "-" + pass_policy.maxLen + "\n" +
                        getResources().getString(R.string.password_update_identical) + " [" + sameToOldText + "]" +
                        pstrDigit + pstrUpper + pstrLower + pstrSpecial);

            pass_policy_tv.setText(pstr);
        }
    }

    /**
     * Keeps the background in step with the enabled state: blue when enabled, gray when disabled.
     */
    private void commitEnable(boolean enabled) {
        if (enabled) {
            save.setBackgroundResource(R.drawable.bg_btn_blue);
            save.setEnabled(true);
        } else {
            save.setEnabled(false);
            save.setBackgroundResource(R.drawable.bg_btn_gray);
        }
    }

    /**
     * Also sets the button label: the commit text (or the gxgj next-step text) when idle, and the
     * saving text while busy.
     */
    private void commitStatus(boolean finished) {
        commitEnable(finished);
        if (finished) {
            if (TokenApplication.isOemGxgj()) {
                save.setText("下一步");
            } else {
                save.setText(getResources().getString(R.string.btn_commit));
            }
        } else {
            save.setText(getResources().getString(R.string.saving_passwd));
        }
    }

    /**
     * Sends the change or reset request off the main thread. It disables save with the saving
     * label first and restores it on reply.
     */
    private class ChangePassAsyncTask extends AsyncTask<String, String, SPMsgRspEmpty> {
        SPSecIDUID userinfo = null;

        @Override
        protected void onPreExecute() {
            Tools.hindSoftInput(PasswordActivity.this);

            commitStatus(false);
        }

        @Override
        protected SPMsgRspEmpty doInBackground(String... strings) {
            // Change and init modes send pass_old as the old password. Reset mode sends an empty
            // old password and passes pass_old, the SMS code, as the last argument.
            if (!isOemResetPass) {
                return SPSecID.secidResetPassword(getApplicationContext(), user, pass_new, pass_old, "");
            } else {
                return SPSecID.secidResetPassword(getApplicationContext(), user, pass_new, "", pass_old);
            }
        }

        @Override
        protected void onPostExecute(SPMsgRspEmpty rspBean) {
            final int errid = rspBean.errcode;

            Tools.btnCilckedEnable(save, true);

            commitStatus(true);

            // On error the popup keeps the screen open (needFinish false) so the user can retry.
            if (rspBean.errcode != 0) {
                if (isFinishing()) {
                    log.e("PasswordActivity is finish.");
                    return;
                } else {
                    showErrorResult(PasswordActivity.this, errid, false);
                }
            } else {
                // An init-mode or reset-mode user is not yet the active user, so the stored record
                // is updated only for change mode. It keeps the new password in encrypted form.
                if (!init_pass && !isOemResetPass) {
                    userinfo = Tools.getActiveUser(getApplicationContext());
                    userinfo.upass = SPSecID.secidEncryptBindData(userinfo, pass_new);

                    log.d("user " + userinfo.username + " upgrade password to ");
                    Tools.updateUserDB(getApplicationContext(), userinfo);
                }

                SPPopupMsgBox.msgbox(PasswordActivity.this, getResources().getText(R.string.title_info),
                        getResources().getString(R.string.chang_pass_ok),
                        new SPPopupClosedListener() {
                            @Override
                            public void onDismissNegative(DialogInterface innerDialog) {
                            }

                            @Override
                            public void onDismissPositive(DialogInterface innerDialog) {
                                // In init mode the caller gets the new password back through the
                                // new_pass extra.
                                if (init_pass == true) {
                                    Intent intent = new Intent();
                                    intent.putExtra("new_pass", pass_new);
                                    PasswordActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                                }

                                PasswordActivity.this.finish();
                            }
                        }, getResources().getText(R.string.comfirm_btn), "", "");
            }
        }
    }

    /**
     * Shows ErrorBox text for errid. Its negative-dismiss handler either logs out to a login
     * screen or, if needFinish, closes mActivity. It does nothing if mActivity is already
     * finishing.
     */
    public void showErrorResult(final Activity mActivity, final int errid, final boolean needFinish) {
        if (mActivity.isFinishing()) {
            log.e("showErrorResult: activity is finish");
            return;
        }

        SPPopupMsgBox.msgbox(mActivity, mActivity.getResources().getText(R.string.title_info),
                ErrorBox.getError(errid), new SPPopupClosedListener() {
                    @Override
                    public void onDismissNegative(DialogInterface innerDialog) {
                        // Only the low 24 bits are compared. For example, 0x7F000404 masks to
                        // 0x404, which is 1028, and leads to logout and a return to LoginGetConfig
                        // (standard OEM) or LoginActivity.
                        if ((errid & 0xffffff) == 1028) {
                            HomeActivity.logout(mActivity, Tools.getActiveUser(getApplicationContext()));
                            Intent intent = TokenApplication.isOemStandard() ?
                                    new Intent(mActivity, LoginGetConfig.class) :
                                    new Intent(mActivity, LoginActivity.class);
                            mActivity.startActivity(intent);
                            mActivity.finish();
                        } else if (needFinish) {
                            mActivity.finish();
                        }
                    }
                }, "",
                mActivity.getResources().getText(R.string.comfirm_btn), "");
    }

    /**
     * Fetches the account's phone number and code timeout for reset mode. The policy label shows
     * progress and save stays disabled until the reply.
     */
    private class RequestPhoneTask extends AsyncTask<String, String, SPMsgRsp<SPSecIDUserInfo>> {
        @Override
        protected void onPreExecute() {
            commitEnable(false);
            pass_info = "您正在找回密码,正在获取手机号码...\n";
            pass_policy_tv.setText(pass_info);
        }

        @Override
        protected SPMsgRsp<SPSecIDUserInfo> doInBackground(String... strings) {
            log.d("RequestPhoneTask doInBackground...");

            Properties options = new Properties();
            options.setProperty(userNameFiled, username);

            // Request code "6" with the username; sendSmsTask sends "7" without one.
            options.setProperty(reqCodeFiled, "6");

            return SPSecID.loginServer(getApplicationContext(),
                    host, port, options);
        }

        @Override
        protected void onPostExecute(SPMsgRsp<SPSecIDUserInfo> rspBean) {
            int errcode = rspBean.errcode;

            log.d("RequestPhoneTask onPostExecute...");

            // Save is re-enabled whatever the result.
            commitEnable(true);

            if (errcode != 0) {
                log.e("secidAuthenQRCode rsp.errcode:" + ErrorBox.getError(errcode));
                pass_info = "获取手机号码失败:" + ErrorBox.getError(errcode);

                // needFinish is true because reset cannot proceed without the phone number.
                showErrorResult(PasswordActivity.this, errcode, true);
            } else {
                SPSecIDUserInfo secIDUserInfo = rspBean.data();
                if (secIDUserInfo == null) {
                    log.e("request phone secIDUserInfo is null");

                    SPPopupMsgBox.msgbox(
                            PasswordActivity.this,
                            getResources().getText(R.string.title_info),
                            getResources().getText(R.string.get_info_err),
                            new SPPopupClosedListener() {
                                @Override
                                public void onDismissNegative(DialogInterface innerDialog) {
                                    PasswordActivity.this.finish();
                                }
                            },
                            "",
                            getResources().getText(R.string.comfirm_btn), "");
                    // The early return leaves the fetching text on the label while the closing box
                    // is shown.
                    return;
                } else {
                    log.d("get phone is " + secIDUserInfo.vcode_phone + ", interval is " + secIDUserInfo.vcode_timeout);

                    // Masks the middle four of an 11-digit run. For example, 12345678901 becomes
                    // 123****8901, and a string without such a run is kept as is.
                    phone = secIDUserInfo.vcode_phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");// 11位手机号码加密手机
                    // The next SMS countdown starts from this value.
                    interval = secIDUserInfo.vcode_timeout;
                    pass_info = "您正在找回密码,请输入验证码:" + "\n" + "手机号:" + phone;
                }
            }

            pass_policy_tv.setText(pass_info);
        }
    }

    /**
     * Asks the server to send the SMS code. The countdown started in the click handler runs
     * alongside it.
     */
    private class sendSmsTask extends AsyncTask<String, String, SPMsgRsp<SPSecIDUserInfo>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected SPMsgRsp<SPSecIDUserInfo> doInBackground(String... strings) {
            log.d("sendSmsTask doInBackground...");

            Properties options = new Properties();
            options.setProperty(reqCodeFiled, "7");

            return SPSecID.loginServer(getApplicationContext(), host, port, options);
        }

        @Override
        protected void onPostExecute(SPMsgRsp<SPSecIDUserInfo> rspBean) {
            int errcode = rspBean.errcode;

            log.d("sendSmsTask onPostExecute...");

            if (0 == errcode) {
                log.d("send sms ok");
            } else {
                // Ends the countdown at the next tick so the user can ask again.
                send_sms_error = true;
                log.e("send sms failed: 0x" + ErrorBox.getError(errcode));

                SPPopupMsgBox.popup(PasswordActivity.this, getResources().getString(R.string.title_info),
                        ErrorBox.getError(errcode));
            }
        }
    }

    /**
     * Built while the activity is being constructed on the main thread, so it uses that looper and
     * handleMessage may update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == WHAT_CALL_INTERVAL) {
                // A tick that finds 1 left, or a failed send, restores the get label and posts no
                // further tick, which ends the chain.
                if (send_sms_error || interval_desc <= 1) {
                    send_sms_tv.setText(getResources().getString(R.string.text_get));
                } else {
                    send_sms_tv.setText(String.valueOf(--interval_desc) + "秒");
                    handler.sendEmptyMessageDelayed(WHAT_CALL_INTERVAL, 1000);
                }

            }
        }
    };

    /**
     * Forget-mode save: sends request code "12" with the host, port, access_token and new password
     * through MessageUtil. It re-enables save in the callback.
     */
    private void retrievePass() {
        Properties options = new Properties();
        options.setProperty("addr", host);
        options.setProperty("port", String.valueOf(port));
        options.setProperty(reqCodeFiled, "12");
        options.setProperty("access_token", access_token);
        options.setProperty("password", pass_new);

        MessageUtil.loginMessage(this, options, new MessageUtil.IMessageutil() {
            @Override
            public void loginCallbak(SPMsgRsp<SPSecIDUserInfo> rspBean) {
                Tools.btnCilckedEnable(save, true); //按钮恢复点击
                if (rspBean.errcode == 0) {
                    SPPopupMsgBox.msgbox(PasswordActivity.this,
                            getString(R.string.title_info),
                            getString(R.string.info_reset_pass_success),
                            new SPPopupClosedListener() {
                                @Override
                                public void onDismissPositive(DialogInterface innerDialog) {
                                    super.onDismissPositive(innerDialog);
                                    // finishMyself receives this event on the main thread and
                                    // closes the screen after the success box is confirmed.
                                    EventBus.getDefault().postSticky(new IDEvent.FinishPasswordActivity());
                                }

                            }, getString(R.string.btn_confirm), "", "");

                } else {
                    SPPopupMsgBox.popup(PasswordActivity.this,
                            getResources().getString(R.string.title_info),
                            ErrorBox.getError(rspBean.errcode));
                }
            }
        });
    }


    /**
     * true shows the set-new-password layout without the old-password row or the forget link;
     * false restores the change layout. onCreate passes only true.
     */
    private void switchForgetUI(boolean retrievePass) {
        if (retrievePass) {
            title.setText(getString(R.string.title_set_new_pass));
            pass_linear.setVisibility(View.GONE);
            tvForgetPass.setVisibility(View.GONE);
        } else {
            title.setText(getString(R.string.title_change_pass));
            pass_linear.setVisibility(View.VISIBLE);
            tvForgetPass.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs on the main thread for the event posted by retrievePass, provided the activity is still
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void finishMyself(IDEvent.FinishPasswordActivity i) {
        log.e("finishMyself");
        finish();
    }
}
