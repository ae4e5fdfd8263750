/*
 * Shows the users held in the app-wide user list as swipeable rows and marks the one whose uid
 * hash matches the active user. Adding starts LoginGetConfig in the standard OEM build, or
 * LoginActivity otherwise. Deleting runs from a slider click through a confirm popup to the
 * DeleteUserByName task. That task removes the database rows in the background, then edits the
 * same shared list the adapter reads. The confirm field carries the chosen prompt text from the
 * click to the task, which uses it to decide whether to close the screen.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.model.SQLiteAppBind;
import com.garvira.secid.model.SQLiteUser;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.secid.SPSecIDUID;

import java.util.List;

/**
 * Lists the stored users and marks the active one. Users can be added, deleted from a swipe
 * slider, or the active user logged out. RESULT_USER_MANAGER_LOGOUT reports a confirmed logout and
 * RESULT_USER_LOGOUT_SWITCH the deletion of the active user.
 */
public class UserManagementActivity extends Activity {

	private static final String LOG = "UserManagementActivity";
	private TextView title = null;
	private ListView user_listview = null;
	private LinearLayout add_linear = null;
	private LinearLayout logout_linear = null;
	private TextView logout_tv = null;
	private ImageView back_tv = null;
	public SwipeAdapter adapter  = null;
	/**
	 * Refers to the global instance's user_list itself rather than a copy, so removals made by
	 * DeleteUserByName change the app-wide list as well.
	 */
	private List<SPSecIDUID> userinfo_list = null;

	/**
	 * Text of the prompt shown for the most recent delete click; empty until a slider is clicked.
	 * onPostExecute compares it with the user_login_delete string.
	 */
	private String confirm = "";
	/**
	 * Uid hash of the user that was active when the screen was created. fillValues uses it to
	 * place the marker image, and it is not refreshed after deletions.
	 */
	private String active_uid_hash = "";

	private TextView tv_cur_login_authName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_management);
		// 特定定制版的平板设备不固定竖屏
		if (!(TokenApplication.oemName().equals("gxcz") && Tools.isTabletDevice(getApplicationContext()))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		userinfo_list = Tools.getGlobalInstance(this).user_list;
		title = (TextView) findViewById(R.id.title_text);
		user_listview = (ListView) findViewById(R.id.user_listview);
		add_linear = (LinearLayout) findViewById(R.id.add_user_linear);
		logout_linear = (LinearLayout) findViewById(R.id.logout_linear);
		logout_tv = (TextView) findViewById(R.id.logout_tv);
		back_tv = (ImageView) findViewById(R.id.title_back);
		title.setText(getResources().getString(R.string.config_user));
		// The label is the tip_logout text followed by the active user's name in double quotes,
		// fixed at creation.
		logout_tv.setText(getString(R.string.tip_logout)+"\""+Tools.getActiveUser(this).username+"\"");

		add_linear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				/* 标准版添加用户前先获取配置信息 */
				Intent intent;
				if (TokenApplication.isOemStandard()) {
					intent = new Intent(UserManagementActivity.this, LoginGetConfig.class);
				} else {
					intent = new Intent(UserManagementActivity.this, LoginActivity.class);
				}
				// Limits the intent to this app's own package.
				intent.setPackage(getPackageName());
				intent.putExtra("isAddUser", true);
				startActivity(intent);
			}
		});

		logout_linear.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				SPPopupMsgBox.msgbox(UserManagementActivity.this, getResources().getText(R.string.title_info),
						getResources().getText(R.string.logout_info), new SPPopupClosedListener() {

							@Override
							public void onDismissNegative(DialogInterface dialog)
							{
								// Confirming the prompt only finishes with RESULT_USER_MANAGER_LOGOUT. No user
								// data is removed on this screen.
								setResult(HomeActivity.RESULT_USER_MANAGER_LOGOUT);
								finish();
							}
						}, getResources().getText(R.string.cancle), getResources().getText(R.string.comfirm_btn), "");
				
			}
		});
				
		back_tv.setVisibility(View.VISIBLE);
		back_tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// 当前登录用户
		active_uid_hash = Tools.uidHash(Tools.getActiveUser(this));
		
		// Built only after active_uid_hash is set, because fillValues compares every row against
		// that hash.
		adapter = new SwipeAdapter();
		user_listview.setAdapter(adapter);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(LOG, "onDestroy");
	}

	/**
	 * Deletes a user's row and app bindings, then drops it from the shared list. The database
	 * helpers are made on the UI thread in onPreExecute, and the deletes run in the background;
	 * the list, which the adapter reads, is changed on the UI thread in onPostExecute.
	 */
	class DeleteUserByName extends AsyncTask<SPSecIDUID, String, String>{
		SQLiteUser user_db = null;
		SQLiteAppBind appbind_db = null;
		/**
		 * Set in doInBackground from the first parameter and read in onPostExecute, so that the
		 * same object is removed from the list. One execute handles one user.
		 */
		SPSecIDUID user_info = null;
		@Override
		protected void onPreExecute()
		{
			user_db = new SQLiteUser(Tools.getSQLite(getApplicationContext()));
			appbind_db = new SQLiteAppBind(Tools.getSQLite(getApplicationContext()));
		}
		
		@Override
		protected String doInBackground(SPSecIDUID...params)
		{
			user_info = params[0];
			// Both deletes share one try block. If the user delete throws, the bindings delete is
			// skipped. Either way the task goes on to onPostExecute and drops the entry from the
			// list.
			try  {
				// The user table is keyed by the uid hash, while the bind table helper takes the
				// whole user object.
				user_db.delete_by_uid(Tools.uidHash(user_info));
				appbind_db.delete_by_uid(user_info);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Removes the first entry equal to the user taken from this same list.
			userinfo_list.remove(user_info);
			// The stored active index is refreshed because removal shifts every later position
			// down. For example, deleting entry 0 while the active user sat at 2 moves that user
			// to 1.
			Tools.getGlobalInstance(getApplicationContext()).active_user_index = Tools.queryUserIndex(getApplicationContext(), Tools.getActiveUser(getApplicationContext()));
			adapter.notifyDataSetChanged();
			// confirm still holds the prompt chosen at click time. Only the active-user prompt
			// closes the screen with RESULT_USER_LOGOUT_SWITCH.
			if (confirm.equals(getResources().getText(R.string.user_login_delete))) {
				setResult(HomeActivity.RESULT_USER_LOGOUT_SWITCH);
				finish();
			}
			// Runs after every delete, including when the screen has just called finish above.
			Tools.loadPullService(true, getApplicationContext());
		}
		
	}
	
	/**
	 * Reads userinfo_list live on every call. The list must therefore change only on the UI thread
	 * and be followed by notifyDataSetChanged, as DeleteUserByName does. Rows are built in
	 * generateView and bound in fillValues.
	 */
	class SwipeAdapter extends BaseSwipeAdapter
	{
		@Override
		public int getCount()
		{
			return userinfo_list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return userinfo_list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Positions double as ids, so an id points to a different user after a deletion.
			return position;
		}

		@Override
		public int getSwipeLayoutResourceId(int position)
		{
			// Id of the SwipeLayout inside the user_item layout, which the base adapter uses to
			// find each row's swipe view.
			return R.id.user_swipelayout;
		}

		@Override
		public View generateView(int position, ViewGroup parent)
		{
			View new_convertView = LayoutInflater.from(UserManagementActivity.this)
					.inflate(R.layout.user_item, parent, false);

			SwipeLayout temp_swipeLayout = ((SwipeLayout) new_convertView);
			// PullOut slides the hidden slider in beside the row content.
			temp_swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

			ViewHolder holder = new ViewHolder();
			holder.user_img = (ImageView) new_convertView.findViewById(R.id.account_img);
			holder.username_tv = (TextView) new_convertView.findViewById(R.id.account_name);
			holder.useraddr_tv = (TextView) new_convertView.findViewById(R.id.account_addr);
			holder.tv_cur_login_authName = (TextView)new_convertView.findViewById(R.id.tv_cur_login_authName);
			// The holder is kept as the tag so fillValues can reuse these views without looking
			// them up again.
			new_convertView.setTag(holder);
			return new_convertView;
		}

		@Override
		public void fillValues(final int location, View convertView)
		{
			ViewHolder holder = null;
			// When no view is supplied, this inflates one and builds its holder the same way
			// generateView does.
			if (convertView == null)
			{
				Log.e(LOG, "convertView is null");
				convertView = View.inflate(UserManagementActivity.this, R.layout.user_item, null);
				holder = new ViewHolder();
				holder.user_img = (ImageView) convertView.findViewById(R.id.account_img);
				holder.username_tv = (TextView) convertView.findViewById(R.id.account_name);
				holder.useraddr_tv = (TextView) convertView.findViewById(R.id.account_addr);
				holder.tv_cur_login_authName = (TextView)convertView.findViewById(R.id.tv_cur_login_authName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final SPSecIDUID user_info;

			user_info = userinfo_list.get(location);
			holder.username_tv.setText(user_info.displayUsername());

			// Server shown as host:port, for example host h with port 443 gives h:443. It is
			// hidden in the Asbank, Tlfzf and BDGov builds.
			holder.useraddr_tv.setText(user_info.svr_host + ":" + user_info.svr_port);
			if (TokenApplication.isOemAsbank() || TokenApplication.isOemTlfzf() || TokenApplication.isOemBDGov()) {
				holder.useraddr_tv.setVisibility(View.GONE);
			}

			// Only the entry matching the hash captured at creation shows the marker. INVISIBLE
			// rather than GONE keeps the image's space, so rows stay aligned.
			if (active_uid_hash.equals(Tools.uidHash(user_info))) {
				holder.user_img.setVisibility(View.VISIBLE);
			} else {
				holder.user_img.setVisibility(View.INVISIBLE);
			}

			// The auth name appears only in the standard build, and only when both authId and
			// authName are non-empty.
			if (TokenApplication.isOemStandard() && !TextUtils.isEmpty(user_info.authId) && !TextUtils.isEmpty(user_info.authName)) {
				// 标准版
				holder.tv_cur_login_authName.setVisibility(View.VISIBLE);
				holder.tv_cur_login_authName.setText(user_info.authName);
			} else {
				holder.tv_cur_login_authName.setVisibility(View.GONE);
			}

			final String name = user_info.username;

			// The slider is looked up and its listener replaced on every fill, so a recycled row
			// acts on the position it was last filled with.
			final SwipeLayout swipeItem = (SwipeLayout)convertView.findViewById(R.id.user_swipelayout);
			final LinearLayout linearItem = (LinearLayout)convertView.findViewById(R.id.user_slider);
			swipeItem.setSwipeEnabled(true);
	
			linearItem.setTag(user_info);
			linearItem.setOnClickListener(new View.OnClickListener()
			{
				SPSecIDUID user_info_delete = null;
				@Override
				public void onClick(View v)
				{
					Log.d(LOG, "slider click username:" + name);
					swipeItem.close(true);
					// The user to delete is read from the list by the position captured at fill
					// time, not from the tag set above.
					user_info_delete = userinfo_list.get(location);

					// Compares against the active user read at click time, not active_uid_hash, to
					// choose between the prompt for deleting the logged-in user and the plain
					// delete prompt.
					if (Tools.uidHash(user_info_delete).equals(Tools.uidHash(Tools.getActiveUser(getApplicationContext())))) {
						UserManagementActivity.this.confirm  = (String) getResources().getText(R.string.user_login_delete);
					} else {
						UserManagementActivity.this.confirm = (String) getResources().getText(R.string.user_delete);
					}
					
					SPPopupMsgBox.msgbox(UserManagementActivity.this, getResources().getText(R.string.title_info),
							UserManagementActivity.this.confirm, new SPPopupClosedListener() {
								
								@Override
								public void onDismissPositive(DialogInterface dialog)
								{
									
								}
								
								@Override
								public void onDismissNegative(DialogInterface dialog)
								{
									// A new task is made for each confirmation, since an AsyncTask
									// instance can execute only once.
									new DeleteUserByName().execute(user_info_delete);
								}
							}, getResources().getText(R.string.no), getResources().getText(R.string.yes), "");	
				}
			});
		}
	}
	
	static class ViewHolder
	{
		ImageView user_img = null;
		TextView username_tv = null;
		TextView useraddr_tv = null;
		TextView tv_cur_login_authName = null;
	}
}
