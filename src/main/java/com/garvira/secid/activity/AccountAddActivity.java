/*
 * Shows the form where the active user authorizes a service app, either for a request passed in
 * the intent as an SPSecIDAppInfo or for editing a stored account named by an "appid" extra.
 * onCreate wires the buttons and starts QueryInfoAsyncTask, which loads the stored record, starts
 * the icon download and calls initView to choose between the gateway and the stored configuration.
 * Accepting runs AuthorityAsyncTask: transBindInfo fills the shared user and pass fields on the UI
 * thread, the gateway is called in the background, and the local account table is updated only on
 * success. ModifyDBAsyncTask performs only the database write for edits, and callers learn the
 * outcome through HomeActivity result codes set before finish.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.log;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.model.AccountList;
import com.garvira.secid.model.SQLiteAccount;
import com.garvira.secid.utils.Tools;
import com.garvira.secid.utils.VolleyUtils;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDAppInfo;
import com.garvira.sportal.secid.SPSecIDAuthResult;
import com.garvira.sportal.secid.SPSecIDUID;

import java.util.Properties;

public class AccountAddActivity extends Activity {

    /**
     * Placeholder put in the password box when a stored password exists, so the stored value is
     * never shown; transBindInfo treats this exact text as "keep the stored, already encrypted
     * password" instead of encrypting it.
     */
    private static final String FACK_PASS = "lUQo1d7+?";

    /**
     * Configuration that came with the intent. In edit mode it stays null until QueryInfoAsyncTask
     * copies the stored record into it.
     */
    private SPSecIDAppInfo serviceInfo = null;
    /**
     * Record loaded from SQLite for this appid and the active user; null when none exists.
     */
    private SPSecIDAppInfo serviceInfoLocal = null;

    private LinearLayout nameLinear = null;
    private LinearLayout passLinear = null;
    private LinearLayout titleUsernameLinear = null;

    private TextView userTv = null;
    private TextView passTv = null;

    private TextView appNameTv = null;
    private TextView appInfoTv = null;
    private TextView title = null;

    private TextView userNameShow = null;

    private Button saveBtn = null;
    private Button refuseBtn = null;
    private ImageView iconImageView = null;

    /**
     * Written by transBindInfo on the UI thread in each task's onPreExecute, then read by
     * doInBackground, so the values always come from the form as it was when the button was
     * pressed.
     */
    private String user = "";
    private String pass = "";

    private String appid = "";
    private boolean isModify = false;
    /**
     * Set when no stored record exists, so the result toast appends the "already saved" note;
     * initView clears it again when neither input field is shown.
     */
    private boolean saveHint = false;

    /**
     * Copied from the "sdk_works" extra; only when true do the OK and FAIL results get set for the
     * caller.
     */
    private boolean sdk_enable = false;
    /**
     * Stops the save and refuse buttons from starting a second auth task while one runs;
     * onPostExecute clears it.
     */
    private boolean workingBackGround = false;
    private SQLiteAccount sqlAccount = null;

    public static final int TO_SECID = 84031;
    /**
     * Set by initView when the gateway wants the login password but the active user has none
     * stored. The typed password is then encrypted, the account row is not inserted, and after a
     * successful auth the password is written into the user record.
     */
    private boolean upgradeTag = false;
    /**
     * Sent to secidAuthenApp as the refusal flag; it also makes doInBackground skip the database
     * and onPostExecute finish straight away.
     */
    private boolean refuseAuth = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.d("onCreate");
        setContentView(R.layout.activity_account_add);

        // tablets of the gxcz build may rotate freely
        if (!(TokenApplication.oemName().equals("gxcz") && Tools.isTabletDevice(getApplicationContext()))) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        nameLinear = (LinearLayout)findViewById(R.id.user_linear);
        passLinear = (LinearLayout)findViewById(R.id.pass_linear);
        titleUsernameLinear = (LinearLayout)findViewById(R.id.backup_linear);

        userTv = (TextView)findViewById(R.id.user);
        passTv = (TextView)findViewById(R.id.pass);
        appNameTv = (TextView)findViewById(R.id.app_name);
        appInfoTv = (TextView)findViewById(R.id.app_info);
        title = (TextView)findViewById(R.id.title_text);

        userNameShow = (TextView)findViewById(R.id.username_view);

        saveBtn = (Button)findViewById(R.id.auth_btn);
        refuseBtn = (Button)findViewById(R.id.refuse_btn);

        iconImageView = (ImageView)findViewById(R.id.service_add_view);

        // The active user must already exist here; its display name fills the header.
        userNameShow.setText(Tools.getActiveUser(this).displayUsername());

        if (SPApplication.isLocale_En()) {
            appNameTv.setVisibility(View.GONE);
            appInfoTv.setVisibility(View.GONE);
        }

        // Uses the SQLite handle held by TokenApplication, so account rows are shared with the
        // rest of the app.
        sqlAccount = new SQLiteAccount(((TokenApplication)getApplication()).sqlite);

        // an appid in the intent means an existing account is modified
        appid = getIntent().getStringExtra("appid");
        if (appid != null && !appid.isEmpty()) {
            isModify = true;
        } else {
            isModify = false;
            // QR auth
            serviceInfo = (SPSecIDAppInfo) getIntent().getSerializableExtra("SPSecIDAppInfo");
            // Without the intent payload there is nothing to authorize; the return keeps the rest
            // of onCreate from running on a finishing activity.
            if (serviceInfo == null) {
                log.e("get serviceInfo error.");
                finish();
                return;
            }
            sdk_enable = getIntent().getBooleanExtra("sdk_works", false);

            appid = serviceInfo.appid;
            log.d("QR Auth info: appid is " + appid + ", bind_uname value is , sdk_enable value is " + sdk_enable);
        }

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    // The button label selects the action: initView gives it the account_save text
                    // only in edit mode, so that label means "write to the database" and any other
                    // label means "authenticate".
                    if (saveBtn.getText().equals(getResources().getString(R.string.account_save))) {
                        log.d("save info");
                        // Unlike the auth path, this save is not guarded by workingBackGround.
                        new ModifyDBAsyncTask().execute(serviceInfo);
                    } else {
                        if (!workingBackGround) {
                            workingBackGround = true;
                            refuseAuth = false;
                            new AuthorityAsyncTask().execute(serviceInfo);
                        }
                    }
                }
            }
        });

        refuseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling an edit only closes the form.
                if (isModify) {
                    finish();
                    return;
                }
                // Refusing still goes through the gateway, with refuseAuth set. SDK callers get
                // RESULT_AUTH_APP_FAIL. An accept already on its way is not turned into a refusal.
                if (workingBackGround) {
                    return;
                }
                workingBackGround = true;
                if (sdk_enable) {
                    setResult(HomeActivity.RESULT_AUTH_APP_FAIL);
                }
                refuseAuth = true;
                new AuthorityAsyncTask().execute(serviceInfo);
            }
        });

        // Both branches above normally leave a non-empty appid; if serviceInfo.appid is null or
        // empty, no query runs and initView is never called, so the form keeps its layout
        // defaults.
        if (appid != null && !appid.isEmpty()) {
            new QueryInfoAsyncTask().execute(appid);
        }
        if (TokenApplication.isOemBfgy()) {
            titleUsernameLinear.setVisibility(View.GONE);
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
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // SDK callers get RESULT_AUTH_APP_FAIL when the user backs out.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (sdk_enable) {
                setResult(HomeActivity.RESULT_AUTH_APP_FAIL);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * flag true disables the button, greys it and shows the loading text; false enables it again
     * with the account_auth text, even if initView had shown account_bind_auth. In edit mode
     * nothing changes, since the save label marks that mode.
     */
    private void authStatus(boolean flag) {
        if (saveBtn.getText().equals(getResources().getString(R.string.account_save))) {
            return;
        }

        if (!flag) {
            saveBtn.setBackgroundResource(R.drawable.bg_btn_blue);
            saveBtn.setText(getResources().getString(R.string.account_auth));
            saveBtn.setEnabled(true);
        } else {
            saveBtn.setEnabled(false);
            saveBtn.setBackgroundResource(R.drawable.bg_btn_gray);
            saveBtn.setText(getResources().getString(R.string.loading_auth));
        }
    }

    /**
     * The gateway config (gatewayService) drives the form when there is no stored record, or when
     * its bind_uname or bind_passw differ from the stored one. Otherwise the stored record does.
     */
    private void initView(SPSecIDAppInfo gatewayService, SPSecIDAppInfo localService) {
        // trans ends up as the configuration that drives labels and field visibility; useGateway
        // records that the gateway one was chosen.
        SPSecIDAppInfo trans = null;
        boolean useGateway = false;

        if (gatewayService != null && localService != null) {
            if (gatewayService.bind_uname != localService.bind_uname || gatewayService.bind_passw != localService.bind_passw) {
                log.d("use gateway configure");
                trans = gatewayService;
                useGateway = true;
                appInfoTv.setText(trans.bind_hint);
            } else {
                log.d("use database configure");
                trans = localService;
                appInfoTv.setText(trans.auth_hint);
            }
        } else if (gatewayService != null) {
            if (localService == null) {
                log.d("use gateway configure");
                trans = gatewayService;
                useGateway = true;
                appInfoTv.setText(trans.bind_hint);
            }
        } else {
            log.d("use database configure");
            trans = localService;
            appInfoTv.setText(trans.auth_hint);
        }

        // Edit mode overrides the title, hint and button labels picked above.
        if (isModify) {
            title.setText(getResources().getString(R.string.modify));
            appInfoTv.setText(getResources().getString(R.string.account_modify_tip));
            saveBtn.setText(getResources().getString(R.string.account_save));
            refuseBtn.setText(getResources().getString(R.string.btn_cancle));
        } else {
            // A stored record means the app is already bound, so only authorization is asked;
            // without one, binding and authorization happen together and saveHint is set.
            if (localService != null) {
                title.setText(getResources().getString(R.string.account_auth_title));
                saveBtn.setText(getResources().getString(R.string.account_auth));
            } else {
                saveHint = true;
                title.setText(getResources().getString(R.string.account_bind_auth));
                saveBtn.setText(getResources().getString(R.string.account_bind_auth));
            }
            refuseBtn.setText(getResources().getString(R.string.account_refuse));
        }
        appNameTv.setText(trans.name);

        nameLinear.setVisibility(View.VISIBLE);
        passLinear.setVisibility(View.VISIBLE);

        // Only bind mode 2 (typed by the user, as transBindInfo shows) needs an input field; modes
        // 0 and 1 hide it.
        if (trans.bind_uname != 2) {
            nameLinear.setVisibility(View.GONE);
        }

        if (trans.bind_passw != 2) {
            passLinear.setVisibility(View.GONE);
        }

        // This runs after the edit-mode branch, so editing a record whose modes are both other
        // than 2 ends with the auth label, and the save button then authenticates instead of
        // saving.
        if (nameLinear.getVisibility() == View.GONE && passLinear.getVisibility() == View.GONE) {
            appInfoTv.setText(trans.auth_hint);
            saveHint = false;
            title.setText(getResources().getString(R.string.account_auth));
            saveBtn.setText(getResources().getString(R.string.account_auth));
        }

        if (useGateway) {

            // Clearing the stored password makes transBindInfo ignore it even if the password box
            // still holds the placeholder.
            if (serviceInfoLocal != null) {
                serviceInfoLocal.account_pass = "";
            }

            // Mode 1 takes the login password. When that is empty, both fields are forced visible
            // with the username locked, so checkInput demands a typed password and upgradeTag
            // switches the later steps to the upgrade path.
            if (trans.bind_passw == 1) {
                // use login password
                pass = Tools.getActiveUser(this).upass;
                if (TextUtils.isEmpty(pass)) {
                    log.e("trans gateway password is null");
                    upgradeTag = true;
                    nameLinear.setVisibility(View.VISIBLE);
                    passLinear.setVisibility(View.VISIBLE);
                    userTv.setText(Tools.getActiveUser(this).username);
                    userTv.setEnabled(false);
                    passTv.setFocusable(true);//设置能获取焦点
                    passTv.setFocusableInTouchMode(true);//设置为触摸时获取焦点
                    passTv.requestFocus();
                    appInfoTv.setText("请输入用户密码");
                }
            }

        } else {
            // Only the stored-configuration path pre-fills the form; the password box gets the
            // placeholder, never the stored value.
            if (trans.account_name != null && !trans.account_name.isEmpty()) {
                userTv.setText(trans.account_name);
            }

            if (trans.account_pass != null && !trans.account_pass.isEmpty()) {
                passTv.setText(FACK_PASS);
            }
        }
    }

    /**
     * Fills user and pass from serviceInfo's bind modes: 0 gives an empty string, 1 the login
     * values, 2 the form values. It reads serviceInfo rather than the configuration initView
     * chose, and a mode outside 0 to 2 leaves the previous value. It reads views, so it runs in
     * onPreExecute on the UI thread.
     */
    private void transBindInfo() {
        // get infor from config of app or user
        if (serviceInfo.bind_uname == 0) {
            user = "";
        } else if (serviceInfo.bind_uname == 1) {
            // use login username
            user = Tools.getGlobalInstance(this).gateway_username;
            // Example: with bind_uname 1 and an empty gateway_username, the active user's local
            // username is sent instead.
            if( TextUtils.isEmpty(user)) {
                // maybe gateway username is null, use activity
                log.e("gateway username is null, use local username");
                user = Tools.getActiveUser(this).username;
            }
        } else if (serviceInfo.bind_uname == 2) {
            // user input
            user = userTv.getText().toString();
        }

        if (serviceInfo.bind_passw == 0) {
            pass = "";
        } else if (serviceInfo.bind_passw == 1) {
            // use login password
            pass = Tools.getActiveUser(this).upass;
            if (TextUtils.isEmpty(pass)) {
                // If upgradeTag is false, pass keeps the empty or null login password, and a null
                // makes AuthorityAsyncTask return null, which shows trans_info_err.
                if (upgradeTag) {
                    // maybe gateway password is null, use activity
                    log.e("trans gateway password is null, use input one");
                    pass = SPSecID.secidEncryptBindData(Tools.getActiveUser(this), passTv.getText().toString());
                }
            }
        } else if (serviceInfo.bind_passw == 2) {
            // user input
            String passTvText = passTv.getText().toString();
            // The placeholder means the user did not touch the box, so the stored encrypted
            // password is reused when present; otherwise the placeholder text itself is encrypted
            // and sent.
            if (passTvText.equals(FACK_PASS)) {
                // unchanged placeholder: reuse the stored password if there is one
                if (serviceInfoLocal != null && !serviceInfoLocal.account_pass.isEmpty()) {
                    pass = serviceInfoLocal.account_pass;
                } else {
                    log.d("use input password: ");
                    pass = SPSecID.secidEncryptBindData(Tools.getActiveUser(this), passTvText);
                }
            } else {
                log.d("user changed password: ");
                pass = SPSecID.secidEncryptBindData(Tools.getActiveUser(this), passTvText);
            }
        }
    }

    /**
     * Checks only visible fields, trimming so whitespace-only input counts as empty; the first
     * empty field shows a popup and stops the action.
     */
    private boolean checkInput() {
           if (nameLinear.getVisibility() != View.GONE) {
                if (userTv.getText().toString().trim().isEmpty()) {
                    SPPopupMsgBox.popup(this, getResources().getString(R.string.title_info),
                            getResources().getString(R.string.need_user));
                    return false;
                }
            }
            if (passLinear.getVisibility() != View.GONE) {
                if (passTv.getText().toString().trim().isEmpty()) {
                    SPPopupMsgBox.popup(this, getResources().getString(R.string.title_info),
                            getResources().getString(R.string.need_pass));
                    return false;
                }
            }
        return true;
    }

    /**
     * Writes user and pass into the passed object, clears its bitmap so none is inserted, stores
     * the row under the active user, then refreshes AccountList and closes.
     */
    private class ModifyDBAsyncTask extends AsyncTask<SPSecIDAppInfo, String, String> {

        SPSecIDAppInfo appInfo = null;
        @Override
        protected void onPreExecute() {
            transBindInfo();
        }

        @Override
        protected String doInBackground(SPSecIDAppInfo... appInfos) {
            appInfo = appInfos[0];
            appInfo.account_name = user;
            appInfo.account_pass = pass;
            appInfo.app_bitmap = null;
            sqlAccount.insert(appInfo, Tools.getActiveUser(getApplicationContext()).username);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            AccountList.updateListView(appInfo);
            finish();
        }

    }

    /**
     * Sends the bind data and the accept or refuse choice to the gateway, then on success inserts
     * or deletes the local account row; onPostExecute turns the response into a toast and a result
     * code.
     */
    private class AuthorityAsyncTask extends AsyncTask<SPSecIDAppInfo, Void, SPMsgRsp<SPSecIDAuthResult>> {

        SPSecIDAppInfo appInfo = null;
        SPSecIDUID userinfo = null;

        @Override
        protected void onPreExecute() {
            log.d("AuthorityAsyncTask");
            authStatus(true);
            transBindInfo();
        }

        @Override
        protected SPMsgRsp<SPSecIDAuthResult> doInBackground(SPSecIDAppInfo... infos) {
            appInfo = infos[0];
            Properties props = new Properties();
            // Either value can be null only when mode 1 found a null login value; the task then
            // returns null without calling the gateway.
            if (user != null && pass != null) {
                appInfo.account_name = user;
                appInfo.account_pass = pass;
                props.put("username", user);
                props.put("password", pass);
                log.d("trans username and pass ");

                SPMsgRsp<SPSecIDAuthResult> qrrsp = SPSecID.secidAuthenApp(getApplicationContext(),
                        Tools.getActiveUser(getApplicationContext()), appInfo, refuseAuth, props);

                // The database is changed only when the user accepted and the gateway agreed.
                if (refuseAuth || qrrsp == null || qrrsp.errcode != 0) {
                    return qrrsp;
                }
                // With no input fields the account needs no stored credentials, so any existing
                // row for this appid is removed.
                if (nameLinear.getVisibility() == View.GONE && passLinear.getVisibility() == View.GONE) {
                    // if no need username/pass, not save into db
                    sqlAccount.delete_by_appid(appInfo.appid, Tools.getActiveUser(getApplicationContext()).username);
                } else {
                    // In the upgrade case the typed value is the login password, which
                    // onPostExecute stores in the user record instead of an account row.
                    if (!upgradeTag)
                    sqlAccount.insert(appInfo, Tools.getActiveUser(getApplicationContext()).username);
                }
                return qrrsp;
            } else {
                log.e("trans username or pass is null");
            }
            return null;
        }

        @Override
        protected void onPostExecute(SPMsgRsp<SPSecIDAuthResult> qrrsp) {
            // A refusal only closes the form; any SDK result was already set in the refuse
            // handler, and workingBackGround is left set since the activity is finishing.
            if (refuseAuth) {
                finish();
                return;
            }
            authStatus(false);
            workingBackGround = false;
            String alertMsg = "";
            // Null means the gateway call returned nothing or user or pass was null.
            if (qrrsp == null) {
                alertMsg = getResources().getString(R.string.trans_info_err);
                Toast.makeText(getApplicationContext(),
                        alertMsg, Toast.LENGTH_LONG).show();

                if (sdk_enable) {
                    setResult(HomeActivity.RESULT_AUTH_APP_FAIL);
                }
                finish();
                return;
            }

            if (qrrsp.errcode == 0) {
                // Stores the password typed on the upgrade path, encrypted by transBindInfo, as
                // the user's login password, once and only when non-empty.
                if (upgradeTag) {
                    upgradeTag = false;
                    userinfo = Tools.getActiveUser(getApplicationContext());
                    userinfo.upass = pass;
                    log.e("user " + userinfo.username + " upgrade password to " + "");
                    if (!TextUtils.isEmpty(pass)) {
                        Tools.updateUserDB(getApplicationContext(), userinfo);
                    }
                }
                alertMsg = getResources().getString(R.string.auth_success);

                // Refreshes the account list only when fields were shown, the same case in which
                // doInBackground inserted a row.
                if (nameLinear.getVisibility() != View.GONE || passLinear.getVisibility() != View.GONE) {
                    AccountList a = new AccountList(getApplicationContext());
                    AccountList.updateListView(appInfo);
                }
                if (sdk_enable) {
                    setResult(HomeActivity.RESULT_AUTH_APP_OK);
                }
            } else {
                alertMsg = ErrorBox.getError(qrrsp.errcode);
                log.e("qrscan auth err is " + alertMsg);
                if (sdk_enable) {
                    setResult(HomeActivity.RESULT_AUTH_APP_FAIL);
                }
            }

            if (saveHint) {
                alertMsg = alertMsg + "," + getResources().getString(R.string.account_already_saved);
            }

            Toast.makeText(getApplicationContext(),
                    alertMsg, Toast.LENGTH_LONG).show();

            // Example: errcode 0x01000404 masked with 0xffffff gives 0x0404, so the caller gets
            // RESULT_AUTH_APP_LOGOUT.
            if (!sdk_enable) {
                // Only the low 24 bits are compared. SDK callers keep their earlier result.
                if ((qrrsp.errcode & 0xffffff) == 0x0404) {
                    setResult(HomeActivity.RESULT_AUTH_APP_LOGOUT);
                    log.e("user logout by auth response 404");
                }
            }

            finish();
        }

    }

    /**
     * Looks up the stored record for the appid under the active user, then decides which
     * configuration and icon source the form uses.
     */
    private class QueryInfoAsyncTask extends AsyncTask<String, Void, SPSecIDAppInfo> {

        @Override
        protected SPSecIDAppInfo doInBackground(String... params) {
            log.d("query info in database by appid = " + params[0]);
            return sqlAccount.query_by_appid(params[0], Tools.getActiveUser(getApplicationContext()).username);
        }

        @Override
        protected void onPostExecute(SPSecIDAppInfo serviceInfoResult) {

            // Only the intent configuration is known, so initView gets no stored record and the
            // icon is always downloaded.
            if (serviceInfoResult == null) {
                log.d("don not find in database");
                initView(serviceInfo, null);
                new ImageAsyncTask().execute(serviceInfo);
            } else {
                serviceInfoLocal = serviceInfoResult;
                // In edit mode serviceInfo is null, so it becomes the stored record; initView then
                // gets the same object twice, the bind modes compare equal, and the stored
                // configuration drives the form.
                if (serviceInfo == null) {
                    log.e("query serviceInfo");
                    serviceInfo = serviceInfoResult;
                }

                // The cached bitmap is reused only when the icon names match and a bitmap was
                // stored; otherwise the icon is fetched again.
                if (serviceInfoResult.icon.equals(serviceInfo.icon)) {
                    if (serviceInfoResult.app_bitmap != null) {
                        iconImageView.setImageBitmap(serviceInfoResult.app_bitmap);
                    } else {
                        log.d("get icon " + serviceInfoResult.icon + " from remote");
                        new ImageAsyncTask().execute(serviceInfo);
                    }
                } else {
                    // icon changed, update the cache icon
                    log.d("icon image changed " + serviceInfoResult.icon
                            + " => " + serviceInfo.icon + ", update from gateway.");
                    new ImageAsyncTask().execute(serviceInfo);
                }

                initView(serviceInfo, serviceInfoLocal);
            }
        }

    }

    /**
     * Has VolleyUtils load the app icon straight into iconImageView from the active user's server
     * host and port; an empty icon name skips the load, and the returned value is always null.
     */
    private class ImageAsyncTask extends AsyncTask<SPSecIDAppInfo, Void, SPSecIDAppInfo>{

        @Override
        protected SPSecIDAppInfo doInBackground(SPSecIDAppInfo... params) {
            SPSecIDAppInfo appinfo = params[0];
            if (!appinfo.icon.isEmpty()) {
                VolleyUtils.init(getApplicationContext());
                VolleyUtils.imageViewGetIcon(
                        params[0],
                        iconImageView,
                        Tools.getActiveUser(getApplicationContext()).svr_host,
                        Tools.getActiveUser(getApplicationContext()).svr_port);
            } else {
                log.e("appid "+ appinfo.appid + " icon name is null");
            }

            return null;
        }

    }
}
