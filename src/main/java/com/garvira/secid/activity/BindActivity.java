/*
 * Runs a second login step in which the user enters a verification code chosen by the integer
 * req_code. The starting Intent supplies req_code along with the server address, port, credentials
 * and an access token. The bind button puts the code into a Properties set and sends it with
 * SPSecID.loginServer from an AsyncTask. The reply may set a new req_code and token, after which
 * updateUi redraws the prompts, or it may end the screen with RESULT_OK and the user info. A
 * separate send link asks the server to deliver a code, using the authData set that the spinner
 * listener fills, and then locks itself for 60 seconds through a CountDownTimer and sendFlag. The
 * req_code, access_token, phone and email fields are shared state, read and rewritten by the
 * listener, the task and the UI methods.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDUserInfo;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import timber.log.Timber;

public class BindActivity extends Activity {

    /**
     * Keys shared by the spinner listener and the bind task, so both requests carry the token and
     * step code under the same names.
     */
    private static final String ACCESS_TOKEN_STRING = "access_token";
    private static final String REQ_CODE_STRING = "req_code";
    private EditText bind_et = null;
    private Button bind_btn = null;
    private TextView tip_tv = null;
    private TextView result_tv = null;
    private String addr = null;
    private int port = 0;
    private String user = null;
    private String pass = null;
    /**
     * Current verification step; updateUi draws 3 as an SMS code, 4 as a mail code, 6 as the
     * lanxin code and 101 as the spinner choice, and 0 means the Intent carried no step, so the
     * screen closes.
     */
    private int req_code = 0;
    private String phone = "";
    private String email = "";
    private String lanxin_tip = "";
    private String access_token = "";

    private LinearLayout authSelectList = null;
    private LinearLayout linearAuthPass = null;
    private LinearLayout linearPass = null;
    private LinearLayout linearUserFlagId = null;
    private TextView tvUserFlagId = null;
    private Spinner spAuthList = null;
    private EditText etAuthPass = null;
    private TextView tvSendInfo = null;
    private boolean sendFlag = true;//true为发送有效，false为距上次发送不足60s 防止用户过快点击发送

    /**
     * Request parameters for the send link; only the spinner listener fills it, with the token and
     * a req_code of 13 or 14, so it holds nothing until a spinner item is selected.
     */
    Properties authData = new Properties();


    /**
     *发送后需等待1分钟才能再次点击下发
     */
    private CountDownTimer timer=new CountDownTimer(60000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            tvSendInfo.setBackgroundColor(Color.parseColor("#e5e5e5"));
            // Example tick: 45300 ms left gives 45 and shows "45s"; each tick also keeps sendFlag
            // false.
            tvSendInfo.setText(millisUntilFinished / 1000 % 60 + "s");
            sendFlag = false;
        }

        @Override
        public void onFinish() {
            tvSendInfo.setBackgroundColor(Color.parseColor("#00000000"));
            tvSendInfo.setTextColor(Color.parseColor("#30ACE0"));
            tvSendInfo.setText("发送");
            // Reopens the send link once the full minute has run out.
            sendFlag = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d("onCreate!");
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.activity_login_bind);

        Intent intent = getIntent();
        addr = intent.getStringExtra("addr");
        // Port defaults to 443 when the caller gives none.
        port = intent.getIntExtra("port", 443);
        user = intent.getStringExtra("user");
        pass = intent.getStringExtra("pass");
        access_token = intent.getStringExtra("access_token");
        phone = intent.getStringExtra("phone");
        email = intent.getStringExtra("email");
        lanxin_tip = intent.getStringExtra("lanxin_hint");
        req_code = intent.getIntExtra("req_code", 0);
        // finish() does not return from this method, so the views below are still bound before the
        // activity closes.
        if (req_code == 0) {
            log.e("get req_code error");
            finish();
        }

        tip_tv = (TextView) findViewById(R.id.tip_tv);
        result_tv = (TextView) findViewById(R.id.result_tv);
        bind_et = (EditText) findViewById(R.id.pass_et);
        bind_btn = (Button) findViewById(R.id.bind_btn);

        bind_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loginToServerAuth();
            }
        });

        tvSendInfo = (TextView) findViewById(R.id.tv_sendInfo);
        tvSendInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSMSToServer();
            }
        });

        authSelectList = (LinearLayout) findViewById(R.id.linear_authSelectList);
        linearAuthPass = (LinearLayout) findViewById(R.id.linear_authPass);
        linearPass = (LinearLayout) findViewById(R.id.linear_pass);
        tvUserFlagId = (TextView) findViewById(R.id.tv_userFlagId);
        spAuthList = (Spinner) findViewById(R.id.sp_authSelectList);
        etAuthPass = (EditText) findViewById(R.id.et_authPass);
        linearUserFlagId = (LinearLayout) findViewById(R.id.linear_userFlagId);

        findViewById(R.id.iv_authListDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spAuthList.performClick();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Resets the button, draws the prompts for the incoming req_code, then attaches the
        // spinner listener that may later change req_code and authData.
        bindStatus(false);
        updateUi();
        changeSpinner();
    }

    private void loginToServerAuth() {
       log.i("req_code:" + req_code + "bind_et:" + bind_et.getText().toString());
        // Both fields empty means no code was typed in either the plain or the spinner layout, so
        // a notice pops up and nothing is sent.
        if(bind_et.getText().toString().trim().isEmpty()&&etAuthPass.getText().toString().trim().isEmpty()) {
            SPPopupMsgBox.popup(BindActivity.this, getResources().getText(R.string.title_info), getResources().getText(R.string.code_null));
            return;
        }else {
            // The task reads only bind_et, so a code typed in the spinner layout's field is copied
            // there first; e.g. bind_et empty and etAuthPass "123456" sends "123456".
            if(!etAuthPass.getText().toString().trim().isEmpty()){
                bind_et.setText(etAuthPass.getText().toString());
            }
            new BindAsyncTask().execute("");
        }
    }

    private void sendSMSToServer() {
        // sendFlag stays false while the timer runs, so a second tap within the minute only shows
        // the wait notice.
        if(sendFlag){
            // The request waits on a worker thread; its result is shown on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // sendInfo blocks this worker thread until loginServer returns, keeping the
                    // wait off the UI thread.
                    final SPMsgRsp rsp=sendInfo(authData);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips all UI work if the activity began closing while the request
                            // was in flight.
                            if (isFinishing()) return;
                            log.i("errcode:"+rsp.errcode+" errmsg:"+rsp.errmsg);
                            if(rsp.errcode==0){
                                log.i("send success");
                                // The timer starts only on errcode 0, so a failed send can be
                                // retried at once.
                                timer.start();
                                // 3 and 4 are the codes the phone and email spinner entries set.
                                if(req_code==3){
                                    SPPopupMsgBox.popup(BindActivity.this, getResources().getText(R.string.title_info), getResources().getText(R.string.sms_send_ok));
                                }else if(req_code==4){
                                    SPPopupMsgBox.popup(BindActivity.this, getResources().getText(R.string.title_info), "发送邮件成功");
                                }
                            }else{
                                SPPopupMsgBox.popup(BindActivity.this, getResources().getString(R.string.title_info), ErrorBox.getError(rsp.errcode));
                            }
                        }
                    });
                }
            }).start();
        }else{
            SPPopupMsgBox.popup(BindActivity.this, getResources().getText(R.string.title_info), "距离上次发送不足60s,请稍后点击");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.d("onStart!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.d("Destroy!");
        // Stops the countdown so its callbacks no longer touch the views of a destroyed activity.
        timer.cancel();
    }

    /**
     * Sends the typed code with the stored credentials and token, then acts on the reply back on
     * the UI thread.
     */
    private class BindAsyncTask extends AsyncTask<String, String, SPMsgRsp<SPSecIDUserInfo>> {

        String bind = null;

        @Override
        protected void onPreExecute() {
            // Read here on the UI thread before doInBackground runs, because the background thread
            // must not touch views.
            bind = bind_et.getText().toString().trim();
            bindStatus(true);
        }

        @Override
        protected SPMsgRsp<SPSecIDUserInfo> doInBackground(String... args) {
            log.i("BindAsyncTask doInBackground...");

            Properties authData = new Properties();
            authData.setProperty("username",user);
            authData.setProperty("password",pass);
            authData.setProperty("virus",String.valueOf(1));
            authData.setProperty("req_code",String.valueOf(req_code));

            log.i( "req_code:" + req_code + ", bind:" + (bind == null ? "null" : bind));
            // Steps 3 and 4 put the same code under both the SMS and mail keys, so one branch
            // serves both; step 6 uses its own key, and other steps send no code.
            if(req_code == 3 || req_code == 4) {
                authData.setProperty("check_code_sms",bind);
                authData.setProperty("check_code_mail",bind);
            }else if(req_code == 6) {
                authData.setProperty("extra_lanxin_code",bind);
            }
            // The token may already have been replaced by an earlier reply in callBackAuthID, so
            // each request carries the latest one.
            authData.setProperty(ACCESS_TOKEN_STRING,access_token);
            return SPSecID.loginServer(getApplicationContext(), addr, port, authData);
        }

        @Override
        protected void onPostExecute(SPMsgRsp<SPSecIDUserInfo> rsp) {
            log.i("BindAsyncTask onPostExecute...");
            // The button is re-enabled before the early returns below, so a closing screen or a
            // null reply still leaves it usable.
            bindStatus(false);

            if (BindActivity.this.isFinishing()) return;

            // A null reply is only logged; no message is shown and the user can press the button
            // again.
            if (rsp == null) {
                log.d("loginServer return null" );
                return;
            }

            if (rsp.errcode == 0) {
                // updateUi then redraws for whatever req_code callBackAuthID leaves behind, and it
                // runs even after callBackAuthID has called finish().
                callBackAuthID(rsp);
                updateUi();
            } else {// was failure
                log.e("Login failed: 0x" + ErrorBox.getError(rsp.errcode));
                SPPopupMsgBox.popup(BindActivity.this, getResources().getString(R.string.title_info),ErrorBox.getError(rsp.errcode));
            }
        }

        /**
         * Adopts the server's req_code and, when non-empty, its new token. Steps 13, 14 and 101
         * keep this screen, and 3 and 4 store the phone or mail address the code went to. Any
         * other step hands errcode and user info back to the caller with RESULT_OK and closes.
         */
        private void callBackAuthID(SPMsgRsp<SPSecIDUserInfo> rsp){
            SPSecIDUserInfo userInfo = rsp.data();
            req_code = userInfo.req_code;
            if(userInfo.access_token !=null&& !userInfo.access_token.isEmpty()) access_token = userInfo.access_token;
            if(userInfo.req_code == 13 || userInfo.req_code == 14 || userInfo.req_code == 101) {
                // 保留当前页面，由 updateUi 更新界面
            }else if(userInfo.req_code == 3 || userInfo.req_code == 4){
                // req_code was already replaced above, so this tests the new step from the reply.
                if(req_code == 3) {
                    phone = userInfo.vcode_phone;
                }else if(req_code == 4){
                    email = userInfo.vcode_email;
                }
            }else {
                Intent intent = new Intent();
                intent.putExtra("errcode", rsp.errcode);
                intent.putExtra("userInfo", userInfo);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }


    /**
     * Disabling the button while a request runs stops a second tap from starting another task;
     * false restores the enabled blue state.
     */
    private void bindStatus(boolean isBind) {
        if (isBind) {
            bind_btn.setEnabled(false);
            bind_btn.setBackgroundResource(R.drawable.bg_btn_gray);
            bind_btn.setText(getResources().getString(R.string.btn_binding));

        } else {
            bind_btn.setBackgroundResource(R.drawable.bg_btn_blue);
            bind_btn.setText(getResources().getString(R.string.btn_bind));
            bind_btn.setEnabled(true);
        }

    }

    /**
     * Clears the code field and redraws the prompts for the current req_code; any other value
     * leaves the texts as they were.
     */
    private void updateUi() {
        bind_et.setText("");
        if (req_code == 3){
            tip_tv.setText(getResources().getString(R.string.sms_code_needed));
            bind_et.setHint(getResources().getString(R.string.sms_hint));
            if(phone != null && !phone.isEmpty()) {
                if(TokenApplication.isOemJtyh()){
                    result_tv.setText("验证码已经发送到您在EUIF预留的手机号");
                }else {
                    // Masks the middle four digits of an eleven-digit run, e.g. 13812345678
                    // becomes 138****5678; numbers without such a run are shown unchanged.
                    result_tv.setText(getResources().getString(R.string.code_send_ok) + phone.replaceAll("(\\d{3})\\d{4}(\\d{4})","$1****$2"));
                }
            }
        }else if (req_code == 4){
            tip_tv.setText(getResources().getString(R.string.email_code_needed));
            bind_et.setHint(getResources().getString(R.string.email_hint));
            if(email != null && !email.isEmpty())
                result_tv.setText(getResources().getString(R.string.code_send_ok) + email);
        }else if (req_code == 6){
            if (!TextUtils.isEmpty(lanxin_tip)) tip_tv.setText(lanxin_tip);
            else tip_tv.setText(getResources().getString(R.string.lanxin_code_needed));

            result_tv.setText(getString(R.string.lanxin_tip));
            bind_et.setHint(getResources().getString(R.string.lanxin_hint));
        }else if(req_code == 101){
            // Step 101 changes the layout only when SPOEM.isOEM_dongao() is true; otherwise the
            // screen stays as it was.
            if(!SPOEM.isOEM_dongao()){
                return;
            }

            /*
                该 OEM 定制版本进行特殊处理
             */

            tip_tv.setVisibility(View.GONE);
            result_tv.setVisibility(View.GONE);
            // Swaps the single code field for the spinner, its own code field and the greyed
            // address row.
            authSelectList.setVisibility(View.VISIBLE);
            linearAuthPass.setVisibility(View.VISIBLE);
            linearPass.setVisibility(View.GONE);
            linearUserFlagId.setVisibility(View.VISIBLE);
            linearUserFlagId.setBackgroundColor(Color.parseColor("#e5e5e5"));
        }
    }

    /**
     * Position 0 chooses mail and 1 chooses SMS. Each shows the address (the phone masked), sets
     * req_code to 4 or 3 for the later bind request and stores 14 or 13 in authData for the send
     * link. Any other position only refreshes the token.
     */
    public void  changeSpinner() {
        spAuthList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The token is copied on every selection so the send link uses the latest one
                // stored by callBackAuthID.
                authData.setProperty(ACCESS_TOKEN_STRING,access_token);
                if (position == 0) {
                    tvUserFlagId.setText(email);
                    authData.setProperty(REQ_CODE_STRING,"14");
                    req_code = 4;
                    etAuthPass.setHint(R.string.email_hint);
                }else if(position == 1){
                    String phone1 = phone == null ? "" : phone.replaceAll("(\\d{3})\\d{4}(\\d{4})","$1****$2");
                    tvUserFlagId.setText(phone1);
                    req_code = 3;
                    log.i("req_code:"+req_code);
                    authData.setProperty(REQ_CODE_STRING,"13");
                    etAuthPass.setHint(R.string.sms_hint);
                }
                log.i("addr:"+addr+"port:"+port+"access_token:"+access_token);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                log.i("spinner is null");
            }
        });
    }

    /**
     * Runs loginServer on a new thread and waits for it with FutureTask.get, so the caller's
     * thread blocks; that is why sendSMSToServer calls it from a worker thread. Any exception is
     * logged, and the response built at the start is returned instead.
     */
    private SPMsgRsp<SPSecIDUserInfo> sendInfo(Properties authdata){
        SPMsgRsp<SPSecIDUserInfo> spMsgRsp = new SPMsgRsp<>();
        FutureTask<SPMsgRsp<SPSecIDUserInfo>> futureTask = new FutureTask<>(
                new Callable<SPMsgRsp<SPSecIDUserInfo>>() {
                    @Override
                    public SPMsgRsp<SPSecIDUserInfo> call() {
                        return SPSecID.loginServer(getApplicationContext(), addr, port, authdata);
                    }
                }
        );
        try {
            new Thread(futureTask).start();
            spMsgRsp = futureTask.get();
        }catch (Exception e){
            Timber.i("error: %s", e.toString());
        }
        return  spMsgRsp;
    }
}
