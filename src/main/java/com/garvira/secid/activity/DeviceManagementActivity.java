/*
 * Lists the devices held in the global device_list and lets the user swipe a row open and tap its
 * slider to unbind that device for the active user. The tap shows a confirm box whose text depends
 * on whether the row is the current device, matched by SPSecID.devid. Confirming runs
 * DeleteUserByDeviceId, which calls secidUnbindDevID off the UI thread and may delete the local
 * binding. Its onPostExecute then removes the entry, refreshes the adapter and may finish with
 * RESULT_USER_LOGOUT_SWITCH. The click handler and onPostExecute share the confirm field, which
 * onPostExecute compares to decide whether to finish.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.pribevel.common.base.log;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.model.DeviceEntity;
import com.garvira.secid.model.SQLiteAppBind;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.secid.SPSecID;

import java.util.List;

public class DeviceManagementActivity extends Activity {
	private TextView title = null;
	private ListView device_listview = null;
	private ImageView back_tv = null;
	/**
	 * Read by the unbind task in onPostExecute, which checks it for null before calling
	 * notifyDataSetChanged.
	 */
	public SwipeAdapter adapter = null;
	private Handler mHandler;
	/**
	 * Holds the same list object as the global instance's device_list, so removing an entry here
	 * also changes the global list.
	 */
	private List<DeviceEntity> deviceinfo_list=null;	
	/**
	 * Holds the format string chosen on the last slider tap. onPostExecute compares it with
	 * device_login_delete, and since it starts empty, no finish happens unless a tap has set it.
	 */
	private String confirm="";
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_management);
		//oem change
		if(!TokenApplication.oemName().equals("gxcz")||!Tools.isTabletDevice(this.getApplicationContext()))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		deviceinfo_list = Tools.getGlobalInstance(DeviceManagementActivity.this).device_list;
		
		title = (TextView) findViewById(R.id.title_text);
		device_listview = (ListView) findViewById(R.id.device_listview);
		back_tv = (ImageView) findViewById(R.id.title_back);

		title.setText(getResources().getString(R.string.config_device));
		back_tv.setVisibility(View.VISIBLE);

		back_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter=new SwipeAdapter();
		device_listview.setAdapter(adapter);
		mHandler = new Handler();
	}

	protected void onDestroy() {
		super.onDestroy();
		log.d("onDestroy");
	}

	/**
	 * Backs the ListView with deviceinfo_list. generateView builds a row and fillValues binds it,
	 * and both rely on the same ViewHolder tag.
	 */
	class SwipeAdapter extends BaseSwipeAdapter {
		@Override
		public int getCount() {
			// The count comes straight from the list, so every removal must be followed by
			// notifyDataSetChanged to keep rows and data in step.
			return deviceinfo_list.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceinfo_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.user_swipelayout;
		}

		@Override
		public void fillValues(int position, View convertView) {
			ViewHolder viewholder = null;
			// When no row view is given, one is inflated and tagged with a ViewHolder in the same
			// way as in generateView.
			if (convertView == null) {
				log.e("convertView is null");
				convertView = View.inflate(DeviceManagementActivity.this, R.layout.user_item, null);
				viewholder = new ViewHolder();
				viewholder.user_img = (ImageView) convertView.findViewById(R.id.account_img);
				viewholder.username_tv = (TextView) convertView.findViewById(R.id.account_name);
				viewholder.useraddr_tv = (TextView) convertView.findViewById(R.id.account_addr);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			final DeviceEntity deviceInfo = deviceinfo_list.get(position);
			// The position is captured so that the slider click re-reads the list at this index
			// when it is tapped.
			final int user_pos = position;
			viewholder.username_tv.setText(deviceInfo.dev_model);
			viewholder.useraddr_tv.setText(deviceInfo.dev_os + " "+ deviceInfo.dev_os_version);
			// The image is shown only on the row whose dev_id equals this device's id.
			if (deviceInfo.dev_id.equals(SPSecID.devid(DeviceManagementActivity.this)))
				viewholder.user_img.setVisibility(View.VISIBLE);
			else
				viewholder.user_img.setVisibility(View.GONE);

			final String name = deviceInfo.dev_model;

			final SwipeLayout swipeItem = (SwipeLayout) convertView.findViewById(R.id.user_swipelayout);
			LinearLayout slider = (LinearLayout) convertView.findViewById(R.id.user_slider);

			swipeItem.setSwipeEnabled(true);

			slider.setTag(deviceInfo);
			slider.setOnClickListener(new OnClickListener() {
				private DeviceEntity device_info_delete = null;

				@Override
				public void onClick(View view) {
					log.d("slider click username:" + name);
					swipeItem.close(true);
					// The entity re-read here is the one that gets unbound, while the message text
					// below uses deviceInfo captured at binding time.
					device_info_delete = deviceinfo_list.get(user_pos);
					if (device_info_delete != null && device_info_delete.dev_id.equals(SPSecID.devid(DeviceManagementActivity.this))) {
						// When the row is this device, device_login_delete is chosen, and
						// onPostExecute later tests for this same string to finish the activity.
						confirm = (String) getResources().getText(R.string.device_login_delete);
					} else {
						confirm = (String) getResources().getText(R.string.device_delete);
					}
					// confirm is a format string filled with model, OS and OS version, in that
					// order.
					SPPopupMsgBox.msgbox(DeviceManagementActivity.this,
							getResources().getText(R.string.title_info),
							String.format(confirm, deviceInfo.dev_model, deviceInfo.dev_os, deviceInfo.dev_os_version),
							new SPPopupClosedListener() {
								@Override
								public void onDismissPositive(
										DialogInterface dialog) {
								}
								@Override
								public void onDismissNegative(DialogInterface dialog) {
									// Only this callback starts the unbind; the positive callback
									// leaves everything unchanged.
									new DeleteUserByDeviceId().execute(device_info_delete);
								}
							},
							getResources().getString(R.string.no),
							getResources().getString(R.string.yes), "")
							.dialog();
				}
			});
		}

		@Override
		public View generateView(int position, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(DeviceManagementActivity.this);
			View v = inflater.inflate(R.layout.user_item, parent, false);
			// The cast holds only while the root of user_item is a SwipeLayout.
			SwipeLayout swipeLayout = (SwipeLayout) v;
			swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
			ViewHolder viewholder = new ViewHolder();
			viewholder.user_img = (ImageView) v.findViewById(R.id.account_img);
			viewholder.username_tv = (TextView) v.findViewById(R.id.account_name);
			viewholder.useraddr_tv = (TextView) v.findViewById(R.id.account_addr);
			v.setTag(viewholder);
			return v;
		}

	}
	static class ViewHolder
	{
		ImageView user_img = null;
		TextView username_tv = null;
		TextView useraddr_tv = null;
	}
	/**
	 * Unbinds one device in three stages: onPreExecute builds the database helper on the UI
	 * thread, doInBackground runs the network call and any local delete, and onPostExecute updates
	 * the list and UI.
	 */
	class DeleteUserByDeviceId extends AsyncTask<DeviceEntity, String, Integer> {
		SQLiteAppBind appbind_db = null;
		DeviceEntity device_info = null;
		@Override
		protected void onPreExecute() {
			appbind_db = new SQLiteAppBind(Tools.getSQLite(getApplicationContext()));
		}

		@Override
		protected Integer doInBackground(DeviceEntity... deviceobjects) {
			int ret = 0;
			// Only the first argument is used, and execute is called with exactly one entity.
			device_info = deviceobjects[0];

			// A null response maps to -1, which matches none of the codes below. Since -1 masks to
			// 0x0FFFFFFF, it ends in the generic error popup.
			SPMsgRspEmpty rsp = SPSecID.secidUnbindDevID(DeviceManagementActivity.this, Tools.getActiveUser(DeviceManagementActivity.this), device_info.dev_id);
			if (rsp != null)
				ret = rsp.errcode;
			else
				ret = -1;

			// Masking with 0x0FFFFFFF clears the top four bits, so for example ret 0x81000404
			// compares equal to 0x01000404.
			int err_op = 0x0FFFFFFF & ret;

			// The active user's local binding is deleted on these three codes. It is also deleted
			// when this device itself was unbound (ret 0).
			if (err_op == 0x01000412 || err_op == 0x0100040F || err_op == 0x01000404 || (ret == 0 && SPSecID.devid(DeviceManagementActivity.this).equals(device_info.dev_id)))
				appbind_db.delete_by_uid(Tools.getActiveUser(DeviceManagementActivity.this));

			// The entry is removed only when ret is 0, in onPostExecute on the UI thread, where the
			// adapter reads the list and is notified.
			return ret;
		}

		@Override
		protected void onPostExecute(Integer error) {
			// The log masks with 0x00FFFFFF, which is narrower than the 0x0FFFFFFF mask used for
			// matching.
			Log.d("TAG", "code:" + error + "op:"+ (error & 0x00FFFFFF));
			// Any exception raised in these UI updates is printed and swallowed, and the activity
			// stays open.
			try {
				int err_op = error & 0x0FFFFFFF;
				if (error == 0) {
					// On success, the entry is removed, the active user's index is recomputed, and
					// need_real_update is set on the global instance.
					deviceinfo_list.remove(device_info);
					Tools.getGlobalInstance(DeviceManagementActivity.this.getApplicationContext()).active_user_index = Tools.queryUserIndex(getApplicationContext(),Tools.getActiveUser(getApplicationContext()));

					Tools.getGlobalInstance(getApplicationContext()).need_real_update = true;

					// The adapter is refreshed only while the activity is not finishing.
					if (!DeviceManagementActivity.this.isFinishing()) {
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}

					// If this device was the one removed, the activity finishes with result code
					// RESULT_USER_LOGOUT_SWITCH.
					if (confirm.equals(getResources().getText(R.string.device_login_delete))) {
						DeviceManagementActivity.this.setResult(HomeActivity.RESULT_USER_LOGOUT_SWITCH);
						DeviceManagementActivity.this.finish();
					}

				} else if (err_op == 0x01000404 || err_op == 0x0100040F || err_op == 0x01000412) {
					Tools.getGlobalInstance(getApplicationContext()).active_user_index = Tools.queryUserIndex(getApplicationContext(), Tools.getActiveUser(getApplicationContext()));
					if (!DeviceManagementActivity.this.isFinishing()) {
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					String ret_msg=ErrorBox.getError(error);

					// Only a confirm label is given. Confirming finishes with the same RESULT_USER_LOGOUT_SWITCH result
					// as removing this device.
					SPPopupMsgBox.msgbox(DeviceManagementActivity.this,
							getResources().getText(R.string.title_info), ret_msg,
							new SPPopupClosedListener() {
								@Override
								public void onDismissPositive(
										DialogInterface dialog) {
									// The index is recomputed again on confirm, after the local
									// binding has already been deleted in doInBackground.
									Tools.getGlobalInstance(getApplicationContext()).active_user_index = Tools.queryUserIndex(getApplicationContext(),
											Tools.getActiveUser(getApplicationContext()));
									DeviceManagementActivity.this.setResult(HomeActivity.RESULT_USER_LOGOUT_SWITCH);
									DeviceManagementActivity.this.finish();
								}
								@Override
								public void onDismissNegative(DialogInterface dialog) {
								}
							},
							getResources().getText(R.string.btn_confirm),
							"", "").dialog();
				} else {
					// Any other code, including -1 from a null response, only shows the error text
					// and leaves the list as it is.
					String ret_msg=ErrorBox.getError(error);
					SPPopupMsgBox.popup(DeviceManagementActivity.this,getResources().getText(R.string.title_info), ret_msg);
				}
			}
			catch(Exception exp)
			{
				System.err.println(exp);
			}
		}
	}
}
