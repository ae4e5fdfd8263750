/*
 * Shows one incoming push authorization request that arrives in the intent extra "push_data" and
 * lets the user allow or deny it. Either button runs ComfrimTask, which writes the answer to
 * SQLitePushHistory and sends it to the server through SPSecID.secidPushAllows. If the user leaves
 * without answering, onDestroy records it as action 3 and sends a deny on a plain thread. The
 * is_saved and thread_lock flags tie these paths together so one answer is recorded and one task
 * runs at a time.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.model.PushData;
import com.garvira.secid.model.SQLitePushHistory;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.secid.SPSecID;

public class PushActivity extends Activity {
	private Button comfirm = null;
	private TextView cancel = null;
	private TextView title = null;
	private TextView info = null;
	private TextView process_info = null;
	/**
	 * The request on screen; when null the activity finishes at once, and onDestroy then skips all
	 * cleanup.
	 */
	private PushData push_data = null;
	
	private SQLitePushHistory sqlit_push = null;
	
	/**
	 * Set in onPreExecute once the user answers; onDestroy reads it to avoid a second history row
	 * and a second server reply.
	 */
	private boolean is_saved = false;
	/**
	 * True from onPreExecute to onPostExecute; both click handlers ignore taps while it is set, so
	 * repeated taps cannot start overlapping submissions.
	 */
	private boolean thread_lock = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log.i("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push);
		
		push_data = (PushData) getIntent().getSerializableExtra("push_data");
		if (push_data == null) {
			finish();
			return;
		}
		
		comfirm = (Button) findViewById(R.id.btn_confirm);
		cancel = (TextView) findViewById(R.id.tv_cancel);
		title = (TextView) findViewById(R.id.tv_push_title);
		info = (TextView) findViewById(R.id.tv_msg);
		process_info = (TextView) findViewById(R.id.tv_process);
		
		comfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!thread_lock) {
					new ComfrimTask().execute(true);
				}
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!thread_lock) {
					new ComfrimTask().execute(false);
				}
			}
		});
		
		title.setText(push_data.push_title);
		info.setText(Tools.display_push(push_data));
		
		// Opened after the views; both ComfrimTask and onDestroy write through it.
		sqlit_push = new SQLitePushHistory(Tools.getSQLite(this));
	}
	
	@Override
	public void onDestroy() {
		log.i("onDestroy");
		super.onDestroy();
		// nothing was set up when the activity was started without push data
		if (push_data == null) {
			return;
		}
        if (!is_saved) {
        	// the user left without answering: record it as unhandled and deny the request
        	new Thread(new Runnable() {
				@Override
				public void run() {
					// Action 3 marks a request left unanswered; the database write and the server
					// call run on their own thread because the activity is already going away and
					// nothing reads the result.
					sqlit_push.insert(push_data.userinfo.username, push_data.userinfo.svr_host, push_data.userinfo.svr_port, push_data.json_message, 3);
					SPSecID.secidPushAllows(getApplicationContext(), push_data.userinfo, push_data.sid, false);
				}
			}).start();
        }
        // Runs whether or not the user answered, dropping this request's sid from the shared
        // pending list.
        TokenApplication.push_data_list.remove(push_data.sid);
	}
	
	private class ComfrimTask extends AsyncTask<Boolean, String, SPMsgRspEmpty> {
		/**
		 * Stored in doInBackground so onPostExecute can choose between finishing and showing the
		 * server result.
		 */
		boolean is_allow = false;

		protected void onPreExecute() {
			// Set before any background work, so closing the screen mid-submit still skips
			// onDestroy's unanswered path.
			is_saved = true;
			thread_lock = true;
			process_info.setText("正在提交,请稍后...");
		}

		protected SPMsgRspEmpty doInBackground(Boolean... params) {
			is_allow = params[0].booleanValue();
			log.d("push comfirm sid " + push_data.sid + ", allows is " + is_allow + " "
					+ push_data.userinfo.username + "@" + push_data.userinfo.svr_host + ":" + push_data.userinfo.svr_port);
			// Action 1 records allow, 2 records deny; PushHistoryActivity maps these same codes to
			// labels.
			if (is_allow) {
				sqlit_push.insert(push_data.userinfo.username, push_data.userinfo.svr_host, push_data.userinfo.svr_port, push_data.json_message, 1);
			} else {
				sqlit_push.insert(push_data.userinfo.username, push_data.userinfo.svr_host, push_data.userinfo.svr_port, push_data.json_message, 2);
			}
			// With an empty sid no reply is sent and null is returned; for an allow that shows the
			// failure dialog, for a deny the screen just closes.
			if (!TextUtils.isEmpty(push_data.sid)) {
				return SPSecID.secidPushAllows(getApplicationContext(), push_data.userinfo,push_data.sid,is_allow);
			}
			return null;
		}

		@Override
		protected void onPostExecute(SPMsgRspEmpty result) {
			thread_lock = false;
			process_info.setText("");
			// A deny closes the screen whatever the server said.
			if (!is_allow) {
				finish();
			} else {
				if (result == null) {
					// The dialog is skipped when the activity is already finishing.
					if (!isFinishing()) {
						SPPopupMsgBox.msgbox(PushActivity.this, 
								PushActivity.this.getResources().getText(R.string.title_info), 
								"授权失败",
								new SPPopupClosedListener() {
									@Override
									public void onDismissNegative(DialogInterface dialog) {
										finish();
									}
								}, "", PushActivity.this.getResources().getText(R.string.comfirm_btn), "");
					}
					return;
				}
				// Error code 0 means success; any other code is turned into text by ErrorBox and
				// shown, and dismissing the dialog closes the screen.
				if (result.errcode == 0) {
					finish();
                } else {
                	if (!isFinishing()) {
                		SPPopupMsgBox.msgbox(PushActivity.this, 
                				PushActivity.this.getResources().getText(R.string.title_info), 
                				ErrorBox.getError(result.errcode),
                				new SPPopupClosedListener() {
									@Override
									public void onDismissNegative(DialogInterface dialog) {
										finish();
									}
								}, "", PushActivity.this.getResources().getText(R.string.comfirm_btn), "");
                	}
                }
			}
		}
	}
}
