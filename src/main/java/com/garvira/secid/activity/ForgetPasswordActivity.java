/*
 * Runs the first two steps of a password reset for the user named in the intent. On create it
 * starts GetConfService, whose contact info arrives through the event bus in onGetUserContactInfo.
 * The send-code button starts a sixty-second countdown on the shared MainHandler and posts
 * req_code 10, and a successful reply stores ticket, next_step and passPolicy. The next button
 * posts req_code 11 with that ticket and the typed code. On success it hands addr, port, ticket,
 * next_step and passPolicy to PasswordActivity and finishes.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.MainHandler;
import com.pribevel.common.base.log;
import com.pribevel.common.utils.ViewUtil;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.model.GsonRetrievePass;
import com.garvira.secid.service.GetConfService;
import com.garvira.secid.utils.MessageUtil;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPPasswordPolicy;
import com.garvira.sportal.secid.SPSecIDUserInfo;

import java.util.Properties;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForgetPasswordActivity extends Activity {
	TextView tvTitle = null;
	TextView tvBindInfo = null;
	EditText etResetCode = null;
	Button btnSendCode = null;
	Button btnNext = null;
	Button btnCancel = null;
	/**
	 * Length of the countdown in one-second ticks.
	 */
	private static final int DESC_TIMER = 60;

	Runnable timerRunnable = null;
	/**
	 * Decremented on each timerRunnable run and reset to DESC_TIMER each time a code is sent.
	 */
	int timeDesc = DESC_TIMER;
	String addr = "";
	String port = "";
	String username = "";
	String ticket = "";
	SPPasswordPolicy passPolicy = null;
	/**
	 * The req_code from the send-code reply, passed on to PasswordActivity as next_step.
	 */
	int next_step = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		// Registered here and unregistered in onDestroy, so onGetUserContactInfo receives events
		// only while the activity exists.
		Tools.registerEventBus(this);
		addr = getIntent().getStringExtra("addr");
		port = getIntent().getStringExtra("port");
		username = getIntent().getStringExtra("username");
		GetConfService.start(getApplicationContext(), addr, port, GetConfService.URL_RETRYIEVE_PASS_INFO, username);
		tvTitle = (TextView) findViewById(R.id.title_text);
		tvBindInfo = (TextView) findViewById(R.id.tv_bind_info);
		etResetCode = (EditText) findViewById(R.id.et_reset_code);
		btnSendCode = (Button) findViewById(R.id.btn_send_code);
		btnNext = (Button) findViewById(R.id.btn_next);
		btnCancel = (Button) findViewById(R.id.btn_cancel);

		tvTitle.setText(getResources().getString(R.string.pass_forget));
		etResetCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Next is enabled only when the field is non-empty and a ticket longer than two
				// characters has come back. Because ticket starts as an empty string, typing
				// before a code is sent leaves Next off.
				if (!TextUtils.isEmpty(s) && ticket.length() > 2)
					Tools.btnCilckedEnable(btnNext, true);
				else
					Tools.btnCilckedEnable(btnNext, false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		btnSendCode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ViewUtil.hideSoftKeyboard(ForgetPasswordActivity.this);
				timeDesc = DESC_TIMER;
				btnSendCodeStatus(false);
				// The countdown starts before the request goes out. timerRunnable is assigned
				// later in onCreate, but before any click can run.
				timerRunnable.run();
				sendRestCode();
			}
		});

		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewUtil.hideSoftKeyboard(ForgetPasswordActivity.this);
				authRestCode();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		timerRunnable = new Runnable() {
			@Override
			public void run() {
				// Each run shows the current value and then decrements it. Starting from 60, the
				// button reads 60, 59 and so on down to 1 at one-second steps, and the next run
				// finds 0 and re-enables the button.
				if (timeDesc > 0) {
					btnSendCode.setText(String.valueOf(timeDesc--));
					MainHandler.getInstance().postDelayed(timerRunnable, 1000);
				} else
					btnSendCodeStatus(true);
			}
		};
		Tools.btnCilckedEnable(btnNext, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Tools.unRegisterEventBus(this);
		// Clears every pending callback on the shared MainHandler, which stops the countdown once
		// the activity is gone.
		MainHandler.getInstance().removeCallbacksAndMessages(null);
	}

	private void btnSendCodeStatus(boolean isEnable) {
		if (isEnable) {
			// Re-enabling also cancels the pending countdown tick, so a failed send stops the
			// timer and restores the label.
			MainHandler.getInstance().removeCallbacksAndMessages(null);
			btnSendCode.setText(getString(R.string.pass_send_code));
		}
		Tools.btnCilckedEnable(btnSendCode, isEnable);
	}

	private void sendRestCode() {
		Properties prop = new Properties();
		prop.setProperty("addr", addr);
		prop.setProperty("port", port);
		prop.setProperty("req_code", "10");
		prop.setProperty("dev_id",SPDeviceUtil.getDevID_Lagged(getApplicationContext()));
		prop.setProperty("username", username);
		prop.setProperty("dev_os", "Android");
		prop.setProperty("dev_model", Build.MODEL);
		prop.setProperty("extra_reset_password_method", "phone");
		prop.setProperty("version", "201912");

		MessageUtil.loginMessage(ForgetPasswordActivity.this, prop, new MessageUtil.IMessageutil() {
			String sendResult = "";

			@Override
			public void loginCallbak(
					SPMsgRsp<SPSecIDUserInfo> ret) {
				// On success, the ticket, next step and policy are stored for authRestCode. Next
				// is enabled here only if a code is already typed, because onTextChanged does not
				// fire again for existing text.
				if (ret != null && ret.errcode == 0) {
					if (etResetCode.getText().toString().length() > 0)
						Tools.btnCilckedEnable(btnNext, true);

					SPSecIDUserInfo info = ret.data();
					ticket = info.access_token;
					next_step = info.req_code;
					passPolicy = info.pass_policy;
					sendResult = getString(R.string.toast_send_code_success);
					Toast.makeText(getApplicationContext(), sendResult,
							Toast.LENGTH_SHORT).show();
				} else {
					// A failure, or a null reply treated as -1, restores the send button at once
					// and shows the error.
					btnSendCodeStatus(true);
					sendResult = ErrorBox.getError(ret != null ? ret.errcode : -1);
					SPPopupMsgBox.popup(ForgetPasswordActivity.this ,getString(R.string.title_info),sendResult);
				}
			}
		});
	}

	private void authRestCode() {
		if (!isInputOk())
			return;
		// Next is disabled so it cannot be pressed again while the request runs, and it is
		// re-enabled on any reply.
		Tools.btnCilckedEnable(btnNext, false);
		Properties prop = new Properties();
		prop.setProperty("addr", addr);
		prop.setProperty("port", port);
		prop.setProperty("access_token", ticket);
		prop.setProperty("req_code", "11");
		prop.setProperty("extra_reset_password_code", etResetCode.getText()
				.toString().trim());
		prop.setProperty("version", "201912");

		MessageUtil.loginMessage(ForgetPasswordActivity.this, prop, new MessageUtil.IMessageutil() {

			@Override
			public void loginCallbak(SPMsgRsp<SPSecIDUserInfo> ret) {
				Tools.btnCilckedEnable(btnNext, true);
				// Both navigation and the popup are skipped when the activity is already
				// finishing.
				if (ForgetPasswordActivity.this.isFinishing())
					return;
				if (ret != null && ret.errcode == 0) {
					Intent intentNext = new Intent(getApplicationContext(),PasswordActivity.class);
					intentNext.putExtra("addrs", addr);
					// port is passed as an Integer, so a non-numeric port string throws
					// NumberFormatException here.
					intentNext.putExtra("port", Integer.valueOf(port));
					intentNext.putExtra("isforgetPass", true);
					intentNext.putExtra("access_token", ticket);
					intentNext.putExtra("next_step", next_step);
					intentNext.putExtra("pass_policy", passPolicy);
					startActivity(intentNext);
					finish();
				} else {
					SPPopupMsgBox.popup(ForgetPasswordActivity.this,
				    getResources().getString(R.string.title_info),ErrorBox.getError(ret != null ? ret.errcode : -1));
				
					}
			}
		});
	}

	private boolean isInputOk() {

		// Only emptiness after trimming is checked, so any non-blank code is sent.
		if (TextUtils.isEmpty(etResetCode.getText().toString().trim())) {
			SPPopupMsgBox.popup(ForgetPasswordActivity.this,getString(R.string.title_info),getString(R.string.pass_reset_code_null));
			return false;
		}
		return true;
	}

	/**
	 * Runs on the main thread, so the TextView can be set directly, with response.value appended
	 * after the pass_bind_tip text.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetUserContactInfo(GsonRetrievePass response) {
		log.d("get user contact info");
		tvBindInfo.setText(getString(R.string.pass_bind_tip) + response.value);
	}
}
