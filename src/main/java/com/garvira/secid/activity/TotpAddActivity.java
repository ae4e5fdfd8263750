/*
 * Offers two ways to add a TOTP token: scanning a code, whose result is handled in
 * onActivityResult under REQUEST_SCAN_TOTP, or typing it in TotpInputActivity, started for a
 * result under TotpActivity.REQUEST_ADD_TOTP. A scanned string goes to getCode, which parses it
 * with SPSecID.otpAuth, stores the token on a worker thread, then starts TotpActivity. A RESULT_OK
 * from the input screen also starts TotpActivity. Both paths end by finishing this screen.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.log;
import com.garvira.secid.R;
import com.garvira.secid.model.ExternalOtp;
import com.garvira.secid.model.SQLiteExternalOtp;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPTOtpTokenInfo;

public class TotpAddActivity extends Activity {
	
	/**
	 * Request code that onActivityResult matches for a scan result. Codes other than this one and
	 * TotpActivity.REQUEST_ADD_TOTP fall through the switch with no action.
	 */
	private static final int REQUEST_SCAN_TOTP = 5617;	// TOTP条码扫描
	
	private ImageView title_back = null;	// 顶部左边按钮 返回
	private TextView title = null;			// 顶部中间 标题文本
	
	private Button btn_scan_qr = null;	// 扫码
	private Button btn_input_key = null;	// 手输
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_totp_add);
		
		title_back = (ImageView)findViewById(R.id.title_back);
		title = (TextView)findViewById(R.id.title_text);
		
		btn_scan_qr = (Button)findViewById(R.id.btn_scan_qr);
		btn_input_key = (Button)findViewById(R.id.btn_input);
		
		title_back.setVisibility(View.VISIBLE);
		title_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title.setText(getString(R.string.totp_title_add));

		// 扫码
		btn_scan_qr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HomeActivity.scanQR(TotpAddActivity.this);
			}
		});

		// 手输
		btn_input_key.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TotpAddActivity.this, TotpInputActivity.class);
				// Request code REQUEST_ADD_TOTP must match the case in onActivityResult. TotpInputActivity
				// returns RESULT_OK only after the token is stored.
				startActivityForResult(intent, TotpActivity.REQUEST_ADD_TOTP);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		log.d("onActivityResult requestCode is " + requestCode + ", resultCode is " + resultCode);
		
		switch (requestCode) {
		case REQUEST_SCAN_TOTP: {
			
			// A null Intent returns here whatever the result code is, so a scan that comes back
			// with no data is only logged and the error toast below is not shown.
			if (null == intent) {
				log.e("REQUEST_SCAN_TOTP return data is null");
				return;
			}
			
			if (resultCode == RESULT_OK) {
				String contents = null;
				String format = null;

				try {
					// The text in the SCAN_RESULT extra is passed whole to getCode; the format
					// extra is only logged.
					contents = intent.getStringExtra("SCAN_RESULT");

					format = intent.getStringExtra("SCAN_RESULT_FORMAT");
					log.i("Result_format => " + format);

					getCode(contents);
				} catch (Exception e) {

				}

			} else {
				log.e("REQUEST_SCAN_TOTP result is Error");
				Toast.makeText(getApplicationContext(), R.string.totp_scan_error, Toast.LENGTH_LONG).show();
			}
		}
			break;
		case TotpActivity.REQUEST_ADD_TOTP: {
			// Any other result, such as the RESULT_CANCELED set by the input screen's back button,
			// leaves this screen open.
			if (resultCode == RESULT_OK) {
				Intent it = new Intent(TotpAddActivity.this, TotpActivity.class);
				startActivity(it);
				finish();
			}
		}
		break;
		}
		
	}
	
	/**
	 * An empty token after otpAuth counts as failure: a toast is shown and nothing is stored.
	 * Otherwise the insert runs on a new thread to keep database work off the UI thread. Only
	 * after the insert returns does it post back to the UI thread, where starting an activity and
	 * finishing must happen.
	 */
	private void getCode(String uri) {
		final SPTOtpTokenInfo otp = SPSecID.otpAuth(uri);
		
		log.e("time left is " + otp.left);
		
		if (TextUtils.isEmpty(otp.token)) {
			Toast.makeText(getApplicationContext(), "获取OTP失败", Toast.LENGTH_SHORT).show();
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A new database helper is built for each insert, and ExternalOtp takes its fields
				// from the parsed token through copyOtp.
				ExternalOtp extotp = new ExternalOtp();
				extotp.copyOtp(otp);
				SQLiteExternalOtp externalOtp_db = new SQLiteExternalOtp(Tools.getSQLite(getApplicationContext()));
				externalOtp_db.insert(extotp);
				
				TotpAddActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						Intent intent = new Intent(TotpAddActivity.this, TotpActivity.class);
						startActivity(intent);
						finish();
					}
				});
			}
		}).start();
		
	}
}
