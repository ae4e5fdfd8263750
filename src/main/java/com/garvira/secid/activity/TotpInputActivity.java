/*
 * Collects an account name and a secret, plus an issuer name where the Tianqin OEM build shows
 * that field, and turns them into a stored TOTP token. The add button checks that account and
 * secret are not empty. resloveOtp then builds a URI from them, parses it with SPSecID.otpAuth,
 * stores the token on a worker thread and finishes with RESULT_OK. The back button finishes with
 * RESULT_CANCELED, so the caller can tell a stored token from an abandoned entry.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.log;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.model.ExternalOtp;
import com.garvira.secid.model.SQLiteExternalOtp;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPTOtpTokenInfo;

public class TotpInputActivity extends Activity {
	
	private ImageView title_back = null;
	private TextView title = null;

	private EditText user_et = null;
	private EditText pass_et = null;

	private Button btn_add = null;
	
	private TextView tv_app_tip = null;
	private EditText et_app_name = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_totp_input);
		
		// 特定定制版的平板设备不固定竖屏
		if (!(TokenApplication.oemName().equals("gxcz") && Tools.isTabletDevice(getApplicationContext()))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		title_back = (ImageView)findViewById(R.id.title_back);
		title = (TextView)findViewById(R.id.title_text);

		user_et = (EditText)findViewById(R.id.et_account);
		pass_et = (EditText)findViewById(R.id.et_pass);
		btn_add = (Button)findViewById(R.id.btn_add);
		
		tv_app_tip = (TextView)findViewById(R.id.tv_name);
		et_app_name = (EditText)findViewById(R.id.et_name);
		
		title_back.setVisibility(View.VISIBLE);
		title_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				setResult(RESULT_CANCELED);
				finish();
			}
		});

		title.setText(getString(R.string.totp_title_account));

		btn_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming comes first, so a field holding only spaces counts as empty and brings
				// up the popup instead of adding a token.
				String accountname = user_et.getText().toString().trim();
				String secret = pass_et.getText().toString().trim();
				String extIssuername = et_app_name.getText().toString().trim();
				if (!(TextUtils.isEmpty(accountname)) && !(TextUtils.isEmpty(secret))) {
					resloveOtp(accountname, secret, extIssuername);
				} else {
					// empty accountname or secret
					SPPopupMsgBox.popup(TotpInputActivity.this, getResources().getText(R.string.title_info),
							getString(R.string.account_password_empty));
				}
				
			}
		});

		// The issuer field is made visible only in the Tianqin build, but the click handler reads
		// it in every build.
		if(TokenApplication.isOemTianqin()) {
			tv_app_tip.setVisibility(View.VISIBLE);
			et_app_name.setVisibility(View.VISIBLE);
		}
	}
	
		/**
		 * The temporary token gets only the account name and secret before buildOtpURI. otpAuth
		 * then parses that URI into the token info that is stored.
		 */
		public void resloveOtp(String accountname, String secret, String issuer) {
		SPTOtpTokenInfo tmptoken = new SPTOtpTokenInfo();
		tmptoken.accountname = accountname;
		tmptoken.secret = secret;
		
		String uri = tmptoken.buildOtpURI();
		final SPTOtpTokenInfo tokenInfo = SPSecID.otpAuth(uri);
		
		// 解析外部是否有issue
		int nIssuerPos = uri.indexOf(":", 10);
		int nAccountname = uri.indexOf("?");
		if (nIssuerPos > 15 && nAccountname > nIssuerPos) {
			tokenInfo.issuer = uri.substring(15, nIssuerPos);
			tokenInfo.accountname = uri.substring(nIssuerPos + 1, nAccountname);
		} else {
			tokenInfo.issuer = "";
		}
		// The issuer argument replaces whatever was set above, so the stored issuer is the typed
		// issuer name, which is empty when the field was left blank.
		tokenInfo.issuer = issuer;
		
		log.e("reslove time left is " + tokenInfo.left);
		
		// An empty token means no code could be produced. Nothing is stored, and the screen stays
		// open for another try.
		if (TextUtils.isEmpty(tokenInfo.token)) {
			Toast.makeText(getApplicationContext(), R.string.creat_otp_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// setResult and finish are posted to the UI thread only after the insert returns, so a
		// RESULT_OK reaching the caller always follows a completed insert.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ExternalOtp extotp = new ExternalOtp();
				extotp.copyOtp(tokenInfo);
				SQLiteExternalOtp external_otp_db = new SQLiteExternalOtp(Tools.getSQLite(getApplicationContext()));
				external_otp_db.insert(extotp);

				TotpInputActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK);						
						finish();
					}
				});
			}
		}).start();
	}
}
