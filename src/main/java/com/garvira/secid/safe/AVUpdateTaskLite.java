/*
 * Updates the virus database behind a progress dialog, driven by broadcasts from an update
 * component. update shows a cancelable dialog, registers a receiver for the update actions, and
 * then starts the update. The receiver moves the dialog's progress and reopens the scan database
 * when an updated file is announced. On completion, check-over or error it closes the dialog and
 * shows a toast. Dismissing the dialog, by the user or by onUpdateOver, unregisters the receiver,
 * so the receiver lives only as long as the dialog; the fields hold the state of the latest update
 * call.
 */
package com.garvira.secid.safe;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qihoo.antivirus.update.UpdateCommand;
import com.qihoo.security.engine.cloudscan.SampleDetector;
import com.qihoo360.common.utils.NativeLoader;

import java.io.File;
import java.util.HashMap;

public class AVUpdateTaskLite implements DialogInterface.OnDismissListener {

	/**
	 * Used twice: as the permission a broadcaster must hold to reach the receiver, and as the
	 * "permission" option passed to startUpdate.
	 */
	private static final String UPDATE_PERMISSION = "com.qihoo.antivirus.update.permission.qvs_sdk_token";

	private Context mContext = null;
	private BroadcastReceiver mReceiver = null;
	private ProgressDialog mDialog = null;
	private int mFileCount = 0;

	public void update(Context context) {
		// The dialog is built on the caller's context, which must be able to show a window; the
		// receiver and the toasts use the application context instead.
		mDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		mDialog.setTitle("请稍候");
		mDialog.setMessage("升级病毒库中...");
		// A back press cancels and thereby dismisses the dialog, which also stops listening;
		// touches outside are ignored.
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnDismissListener(this);
		mDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing goes through onDismiss, so this button also unregisters the
						// receiver.
						dialog.dismiss();
					}
				});

		mContext = context.getApplicationContext();
		mReceiver = new UserUpdateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.qihoo.antivirus.update.action.APK_PATCH_ERROR_E");
		intentFilter.addAction("com.qihoo.antivirus.update.action.INSTALL_NOTICE_E");
		intentFilter.addAction("com.qihoo.antivirus.update.action.UPDATE_NOTICE_E");
		intentFilter.addAction("com.qihoo.antivirus.update.action.UPDATE_OVER_E");
		intentFilter.addAction("com.qihoo.antivirus.update.action.APP_PROGRESS_E");
		intentFilter.addAction("com.qihoo.antivirus.update.action.CONNECT_RETRY_E");
		intentFilter.addAction("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_BEGIN_E");
		intentFilter.addAction("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_END_E");
		intentFilter.addAction("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_INI_E");
		intentFilter.addAction("com.qihoo.antivirus.update.action.DATA_FILE_PROGRESS_E");
		intentFilter.addAction("com.qihoo.antivirus.update.action.ERROR_E");
		intentFilter.addAction("com.qihoo.antivirus.update.action.UPDATE_CHECK_OVER_E");
		intentFilter.addAction("com.qihoo.antivirus.update.action.UPDATED_FILE_NOTIFY_E");
		// Only broadcasts from holders of UPDATE_PERMISSION are delivered, and a null scheduler
		// runs onReceive on the main thread. Registering before startUpdate means early broadcasts
		// are not missed.
		mContext.registerReceiver(mReceiver, intentFilter,
				UPDATE_PERMISSION, null);
		mDialog.show();
		updateImpl();
	}

	private void updateImpl() {
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("product", "partner_vdb");
		options.put("permission", UPDATE_PERMISSION);
		options.put("cid", "YOUR_CHANNEL_ID");
		int re = UpdateCommand.startUpdate(mContext,
				3, "1.0.0.1001", options);
		// startUpdate returning 0 means the update began; any other code is treated as failure.
		if (re != 0) {
			// Dismissing the dialog runs onDismiss, which unregisters the receiver.
			mDialog.dismiss();
			Toast.makeText(mContext, "升级失败", Toast.LENGTH_SHORT).show();
			Log.i("qvs", "startUpdate failed: " + re);
		} else {
			Log.i("qvs", "Update begin...");
		}
	}

	/**
	 * Closes the dialog if it is showing, which triggers onDismiss, and drops the reference so
	 * later progress broadcasts skip it. If the user already dismissed it, the reference is kept
	 * and only the toast appears.
	 */
	private void onUpdateOver(String msg) {
		if (null != mDialog && mDialog.isShowing()) {
			if (null != mDialog && mDialog.isShowing()) {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
				}
			}
			mDialog = null;
		}
		// Every caller passes a prefixed message, so a toast always appears, even when the intent
		// extra behind it is missing.
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// 取消全局通知
		if (null != mContext && null != mReceiver) {
			try {
				// unregisterReceiver throws when the receiver is not registered; that is logged
				// and ignored.
				mContext.unregisterReceiver(mReceiver);
			} catch (Exception ex) {
				Log.i("qvs", "", ex);
			}
			// Clearing the field makes a second dismissal skip unregistering.
			mReceiver = null;
		}
	}

	private class UserUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != intent) {
				String action = intent.getAction();
				Log.i("qvs", "UpdateReceiver action=" + action);

				if ("com.qihoo.antivirus.update.action.UPDATED_FILE_NOTIFY_E".equals(action)) {
					// Each broadcast of this action reopens the database; several other actions
					// are only logged.
					updateVirusDb(context);
				} else if ("com.qihoo.antivirus.update.action.UPDATE_NOTICE_E".equals(action)) {
					Log.i("qvs", "UpdateReceiver Update notice.");
				} else if ("com.qihoo.antivirus.update.action.INSTALL_NOTICE_E".equals(action)) {
					Log.i("qvs", "UpdateReceiver Install notice.");
				} else if ("com.qihoo.antivirus.update.action.UPDATE_OVER_E".equals(action)) {
					onUpdateOver("更新完成");
					Log.i("qvs", "UpdateReceiver percent 100%");
				} else if ("com.qihoo.antivirus.update.action.APP_PROGRESS_E".equals(action)) {
					// Missing extras default to 0, so a missing total skips the block; the check
					// also avoids dividing by zero and percents over 100. Example: current 512,
					// total 2048 sets progress 512 of max 2048 and logs 25 %.
					final long current = intent.getLongExtra("current", 0);
					final long total = intent.getLongExtra("total", 0);
					if (total > 0 && current <= total) {
						// mDialog is null after onUpdateOver, so late progress broadcasts leave
						// the dialog alone.
						if (null != mDialog) {
							mDialog.setProgress((int) current);
							mDialog.setMax((int) total);
						}
						final int percent = (int) ((current * 100) / total);
						Log.i("qvs", "UpdateReceiver percent: " + percent
								+ " %");
					}
				} else if ("com.qihoo.antivirus.update.action.CONNECT_RETRY_E".equals(action)) {
					Log.i("qvs", "UpdateReceiver Connect retry.");
				} else if ("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_BEGIN_E"
						.equals(action)) {
					final String dataFilePath = intent
							.getStringExtra("data_file_path");
					Log.i("qvs", "UpdateReceiver Download data file:"
							+ dataFilePath);
				} else if ("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_END_E"
						.equals(action)) {

				} else if ("com.qihoo.antivirus.update.action.DATA_FILE_DOWNLOAD_INI_E"
						.equals(action)) {
					mFileCount = intent.getIntExtra("data_file_count", 0);
					Log.i("qvs", "UpdateReceiver Data file count:" + mFileCount);
				} else if ("com.qihoo.antivirus.update.action.DATA_FILE_PROGRESS_E"
						.equals(action)) {

				} else if ("com.qihoo.antivirus.update.action.APK_PATCH_ERROR_E".equals(action)) {

					Log.i("qvs", "UpdateReceiver Apk patch error");
				} else if ("com.qihoo.antivirus.update.action.ERROR_E".equals(action)) {
					String error_code = intent.getStringExtra("error_code");
					onUpdateOver("更新失败：error=" + error_code);
					Log.i("qvs", "UpdateReceiver Update error:" + error_code);
				} else if ("com.qihoo.antivirus.update.action.UPDATE_CHECK_OVER_E"
						.equals(action)) {
					String vedb_version = intent
							.getStringExtra("data_file_version");
					// A missing version extra shows as null in the toast.
					onUpdateOver("已更新到：" + vedb_version);
					Log.i("qvs", "UpdateReceiver Update check over, data file version:"
							+ vedb_version);
				}

			}
		}
	}

	/**
	 * Ensures an ave directory exists in the app's private files directory. Then, only if
	 * avedb.zip is present there, it loads the native library and opens the database from that
	 * zip, with the ave directory path as the second argument. The result code is only logged, and
	 * nothing happens when the zip is absent.
	 */
	private static void updateVirusDb(Context c) {
		// 检查扫描引擎需要的文件夹是否存在
		final File ave = c.getFileStreamPath("ave");
		if (!ave.exists()) {
			// mkdir creates just this one level under the files directory.
			ave.mkdir();
		}

		final String vdbFile = c.getFileStreamPath("avedb.zip")
				.getAbsolutePath();
		final File vdbzip = new File(vdbFile);
		if (vdbzip.exists()) {
			// 加载病毒扫描引擎
			NativeLoader.load(c, "cloudscan-1.0.3");
			int result = SampleDetector.OpenDatabase(vdbFile,
					ave.getAbsolutePath(), "360");
			Log.i("qvs", "OpenDatabase: " + vdbFile + " result: " + result);
		}
	}
}
