/*
 * Shows the user's saved accounts in a swipeable list and lets them back that list up to the
 * server under a password, or restore it from there. onInflateView binds the views, reads the
 * backup state from the hosting HomeActivity and wires the click handlers, then calls initData,
 * which creates the SwipeAdapter and the AccountList and starts the query. The adapter and every
 * list action read and change the static AccountList.mAccount_list and mBackup_list. Both lists
 * are used by the same index, because a swipe deletion removes the same position from each. Backup
 * and restore run as AsyncTasks that report back on the UI thread with toasts, and a restore adds
 * each returned entry through db.accountAdd.
 */
package com.garvira.secid.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.pribevel.common.base.log;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.activity.AccountAddActivity;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.model.AccountList;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDAppInfo;
import com.garvira.sportal.secid.SPSecIDBindInfo;

import java.util.List;

public class SecBoxFragment extends BaseFragment{
	/**
	 * Set in onAttach and used by generateView to inflate rows, so rows can only be built once the
	 * fragment is attached.
	 */
	private Context mContext = null;
	private TextView title = null;
	private LinearLayout qr_linear = null;
	private LinearLayout backup_linear_view = null;
	private LinearLayout backup_linear = null;
	private LinearLayout recovery_linear = null;
	private LinearLayout empty_view = null;
	private ListView account_view = null;
	/**
	 * Replaced by a new instance on every initData call, and that instance is also registered
	 * statically with AccountList.
	 */
	public SwipeAdapter adapter = null;
    /**
     * Created only when still null, so a later initData on the same fragment reuses it; it is
     * built on the application context, not the activity.
     */
    private AccountList db = null;
	private HomeActivity home_activity = null;
	//备份策略: 0时隐藏备份入口，3表示服务器上已有备份
	private int sid_backup = 0;
	
	/**
	 * Must run after account_view has been found. The adapter is registered with AccountList and
	 * set on the ListView before accountQueryAll receives it.
	 */
	private void initData(){
		adapter = new SwipeAdapter();
		AccountList.setAdapter(adapter);
		if(db == null){
			log.d("create AccountList");
			db = new AccountList(getActivity().getApplicationContext());
		}
		
		account_view.setAdapter(adapter);
		db.accountQueryAll(getActivity(),adapter);
	}

	@Override
	protected void onInflateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		log.d("onInflateView");
		title = mRootView.findViewById(R.id.title_text);
		title.setText(getResources().getString(R.string.title_secbox));
		qr_linear = mRootView.findViewById(R.id.scan_linear);
		backup_linear_view = mRootView.findViewById(R.id.linear_backup_view);
		backup_linear = mRootView.findViewById(R.id.backup_linear);
		recovery_linear = mRootView.findViewById(R.id.recovery_linear);
		empty_view = mRootView.findViewById(R.id.account_empty_view);
		account_view = mRootView.findViewById(R.id.account_listview);
		
		// The fragment relies on being hosted by HomeActivity; any other host makes this cast
		// throw ClassCastException.
		home_activity = (HomeActivity) this.getActivity();
		//获取备份策略
		if(home_activity.user_info != null){
			sid_backup = home_activity.user_info.sid_backup;
			log.d("sid_backup is " + sid_backup);
		}else{
			log.d("user_info is not ready.");
		}
		// When user_info was null, sid_backup keeps its default 0, so the backup view is hidden in
		// that case too.
		if(sid_backup == 0){
			backup_linear_view.setVisibility(View.GONE);
		}
		qr_linear.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				HomeActivity.scanQR(getActivity());
			}
		});
		//添加备份事件
		backup_linear.setOnClickListener(new View.OnClickListener() {
			// Kept as a field of the listener but reassigned from mBackup_list on every click, so
			// no earlier value carries over.
			int backup_size = 0;
			@Override
			public void onClick(View v) {
				backup_size = AccountList.mBackup_list.size();
				// Three outcomes by size: 0 shows a popup, above 10 shows a toast, and 1 to 10
				// opens the password dialog. For example, 11 entries give the backup_max toast and
				// no dialog.
				if (backup_size == 0) {//检测账号列表是否为空
					SPPopupMsgBox.popup(getActivity(), getResources().getText(R.string.title_info), 
							getResources().getText(R.string.backup_no_data));
				}else if(backup_size > 10){
					Toast.makeText(getActivity(), R.string.backup_max, Toast.LENGTH_LONG).show();
				}else {
					log.d("backupList size is " + backup_size);
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("提示");
					
					LayoutInflater mInflater = LayoutInflater.from(getActivity());
					View passview = mInflater.inflate(R.layout.dialog_pass, null);
					builder.setView(passview);
					TextView title = passview.findViewById(R.id.dialog_title);
					title.setText(getResources().getString(R.string.backup_pass_title));
					
					final EditText pass = passview
							.findViewById(R.id.pass);
					final EditText pass_confirm = passview
							.findViewById(R.id.pass_confirm);
					// Checks run in order: either field empty, first field shorter than 6, then
					// the two fields differing. "abc12" fails on length before the match is
					// checked. The builder's button closes the dialog after any click, so a failed
					// check shows only a popup and the user has to tap backup again.
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									if (pass.getText().toString().isEmpty()
											|| pass_confirm.getText().toString().isEmpty()) {
										SPPopupMsgBox.popup(getActivity(), getActivity().getResources().getText(R.string.title_info), 
												getResources().getText(R.string.pass_null));
									}else if (pass.getText().toString().length() < 6){//密码至少6位
										SPPopupMsgBox.popup(getActivity(), getActivity().getResources().getText(R.string.title_info), 
												getResources().getText(R.string.backup_pass_require));
									}else if (!pass.getText().toString().equals(pass_confirm.getText().toString())){
										SPPopupMsgBox.popup(getActivity(), getActivity().getResources().getText(R.string.title_info), 
												getResources().getText(R.string.pass_mismatch));
									}else{
										String pass_input = pass.getText().toString();
										// A fresh task is created per attempt because an AsyncTask
										// instance can be executed only once.
										new BackupAT().execute(pass_input);
									} 
								}
							});

					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									log.e("cancle clicked.");
								}
							});
					builder.show();
				}
			}
			
		});
		//恢复点击事件
		recovery_linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the live user_info value rather than the cached sid_backup field. A
				// successful BackupAT sets it to 3, which opens restore in the same session.
				if (home_activity.user_info.sid_backup != 3) {
					SPPopupMsgBox.popup(getActivity(), getResources().getText(R.string.title_info), 
							getResources().getText(R.string.recovery_no_data));
				}else{
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("提示");
					
					LayoutInflater mInflater = LayoutInflater.from(getActivity());
					View passview = mInflater.inflate(R.layout.dialog_pass, null);
					builder.setView(passview);
					TextView title = passview.findViewById(R.id.dialog_title);
					title.setText(getResources().getString(R.string.revovery_pass_title));
					
					final EditText pass = passview.findViewById(R.id.pass);
					EditText confirm = passview.findViewById(R.id.pass_confirm);
					// Restore asks for one password, so the confirm field from the shared dialog
					// layout is hidden and never read.
					confirm.setVisibility(View.GONE);
					
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (pass.getText().toString().isEmpty()){
										SPPopupMsgBox.popup(getActivity(), getActivity().getResources().getText(R.string.title_info), 
												getResources().getText(R.string.pass_empty));
									}else if (pass.getText().toString().length() < 6){//密码至少6位
										SPPopupMsgBox.popup(getActivity(), getActivity().getResources().getText(R.string.title_info), 
												getResources().getText(R.string.backup_pass_require));
									}else{
										String pass_input = pass.getText().toString();
										log.e("recovery pass entered.");
										new DBRecoveryAT().execute(pass_input);
									}
								}
							});

					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									log.e("can cle clicked.");
								}
							});
					builder.show();
				}
			}
			
		});
		//账号条目点击事件
		account_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position is used directly as an index into mAccount_list, and its
				// appid is passed to AccountAddActivity under the key "appid".
				SPSecIDAppInfo info = AccountList.mAccount_list.get(position);
				log.d("onItemClick appid:"+info.appid);
				Intent intent = new Intent(getActivity().getApplicationContext(), AccountAddActivity.class);
				intent.putExtra("appid", info.appid);
				startActivity(intent);
			}
		});

		initData();
	}
	
	@Override
	public void onAttach(Activity activity) {
		log.d(" onAttach");
		super.onAttach(activity);
		this.mContext = activity;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		log.d("onResume");
	}

	@Override
    public void onStart() {
		super.onStart();
		log.d(" onStart");
    }
	
	@Override
	public void onPause() {
		super.onPause();
		log.d("onPause");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		log.d("Destroy!");
		// Empties the shared static account list when this fragment is destroyed.
		AccountList.mAccount_list.clear();
	} 
	
	/**
	 * Called from getCount, so the list and the empty view swap each time the ListView asks for
	 * the count. A size of 0 shows only the empty view.
	 */
	private void updateEmptyView() {
		if (AccountList.mAccount_list.size() <= 0) {
			account_view.setVisibility(View.GONE);
			empty_view.setVisibility(View.VISIBLE);
		} else {
			account_view.setVisibility(View.VISIBLE);
			empty_view.setVisibility(View.GONE);
		}
	}
	/*备份帐号到服务器*/
	private class BackupAT extends
	AsyncTask<String, String, SPMsgRspEmpty> {

		/**
		 * Runs off the UI thread and uploads the current mBackup_list for the active user,
		 * encrypted or keyed by the given password as SPSecID decides.
		 */
		@Override
		protected SPMsgRspEmpty doInBackground(String... params) {
			String pass = params[0];
			
			return SPSecID.secidPutBackup(getActivity().getApplicationContext(),
					Tools.getActiveUser(getActivity()), pass, AccountList.mBackup_list);
		}
		@Override
		protected void onPostExecute(final SPMsgRspEmpty result) {
			// A null response ends without any toast.
			if (result == null) {
				return;
			}
			// On success the host's sid_backup becomes 3, which the restore handler checks. Any
			// other code is turned into text by ErrorBox.getError and appended after the
			// backup_error string.
			if (result.errcode == 0) {
				home_activity.user_info.sid_backup = 3;
				Toast.makeText(getActivity(), R.string.backup_ok, Toast.LENGTH_LONG).show();
			} else {
				String toast = getActivity().getResources().getString(R.string.backup_error) 
						+ ": " + ErrorBox.getError(result.errcode);
				Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class DBRecoveryAT extends
	AsyncTask<String, String, SPMsgRsp<List<SPSecIDBindInfo>>> {

		@Override
		protected SPMsgRsp<List<SPSecIDBindInfo>> doInBackground(String... params) {
			String pass = params[0];
			
			// Fetches the stored backup for the active user with the entered password, on a
			// background thread.
			return SPSecID.secidGetBackup(getActivity().getApplicationContext(),Tools.getActiveUser(getActivity()), pass);
		}
		@Override
		protected void onPostExecute(final SPMsgRsp<List<SPSecIDBindInfo>> result) { 
			// A null response shows the failure toast without a reason.
			if (result == null) {
				Toast.makeText(getActivity(), R.string.recovery_fail, Toast.LENGTH_LONG).show();
				return;
			}
			if (result.errcode == 0 ) {
				String toast;
				// The success toast appears before any entry is added.
				Toast.makeText(getActivity(), R.string.recovery_ok, Toast.LENGTH_LONG).show();
				List<SPSecIDBindInfo> restore_list = result.data();
				toast = "recovery size " + restore_list.size();
				log.e(toast);

				// An empty backup ends here after the success toast, and nothing is added.
				if (restore_list != null && restore_list.size() == 0) {
  					return;
				}

				// Each SPSecIDBindInfo is copied field by field into a new SPSecIDAppInfo, with
				// app_name mapped to name and icon_name mapped to icon. app_bitmap is not set
				// here.
				for (int i =0; i < restore_list.size(); i++) {
					SPSecIDAppInfo temp = new SPSecIDAppInfo();
					SPSecIDBindInfo temp_bind = restore_list.get(i);
					temp.appid = temp_bind.appid;
					temp.name  =temp_bind.app_name;
					temp.icon  = temp_bind.icon_name;
					temp.type  =temp_bind.type;
					
					temp.auth_hint = temp_bind.auth_hint;
					temp.bind_hint  = temp_bind.bind_hint;
					temp.bind_uname  = temp_bind.bind_uname;
					temp.bind_passw  = temp_bind.bind_passw;
					
					temp.account_name = temp_bind.account_name;
					temp.account_pass = temp_bind.account_pass;
					temp.save_time  = temp_bind.save_time;		
					db.accountAdd(getActivity(), adapter, temp);
				}
			} else {
				// Unlike backup, restore failures show the server's errmsg text directly instead
				// of mapping errcode through ErrorBox.
				String toast = getActivity().getResources().getString(R.string.recovery_fail) + ": " + result.errmsg;
				Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();
			} 
		}
	}
	
	// 列表条目的控件缓存
	private static class ViewHolder {
		/**
		 * Filled once in generateView, stored as the row's tag, and read back in fillValues, so
		 * each row is looked up only when it is inflated.
		 */
		public ImageView imgPic = null;
		public TextView service_name = null;
		public TextView service_user = null;
		public TextView record_time = null;
	}

	//被SwipeLayout使用的适配器
	public class SwipeAdapter extends BaseSwipeAdapter {

		@Override
		public int getSwipeLayoutResourceId(int position) {
			// Must match the id of the SwipeLayout root in account_list_item; fillValues looks up
			// the same id again.
			return R.id.account_item;
		}

		@Override
		public View generateView(int position, ViewGroup parent) {
			
			SwipeLayout swipe_layout = (SwipeLayout) LayoutInflater.from(mContext)
					.inflate(R.layout.account_list_item, parent, false);
			// PullOut makes the hidden slider slide in beside the row content as the row is
			// swiped.
			swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.imgPic = swipe_layout
					.findViewById(R.id.service_view);
			viewHolder.service_name = swipe_layout
					.findViewById(R.id.service_name);
			viewHolder.service_user = swipe_layout
					.findViewById(R.id.account_name);
			viewHolder.record_time = swipe_layout
					.findViewById(R.id.record_time);
			swipe_layout.setTag(viewHolder);
			return swipe_layout;
		}
		
		@Override
		public void fillValues(int position, View convertView) {
			// A null view is logged and the row is left unfilled.
			if (convertView == null) {
				log.e("convertView is null");
				return;
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			// The row position is used directly as an index into mAccount_list.
			SPSecIDAppInfo info = AccountList.mAccount_list.get(position);

			holder.imgPic.setImageBitmap(info.app_bitmap);
			holder.service_name.setText(info.name);
			holder.service_user.setText(info.account_name);
			holder.record_time.setText(info.save_time);
			
			// Position and appid are captured when the row is bound. Tapping the slider closes the
			// swipe, removes that index from both static lists, and deletes the stored record by
			// appid.
			final int location = position;
			final String appid = info.appid; 
			final SwipeLayout swipeItem = convertView.findViewById(R.id.account_item);
			LinearLayout slider_item = convertView.findViewById(R.id.account_slider);
			swipeItem.setSwipeEnabled(true);
			// The tag holds the row's account info, while the click handler works from the
			// captured position and appid.
			slider_item.setTag(info);
			slider_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					log.d("slider click, appid:"+appid);
					swipeItem.close(true);
					AccountList.mAccount_list.remove(location);
					AccountList.mBackup_list.remove(location);
					db.accountDel(appid);
				}
			});
		}

		@Override
		public int getCount() {
			// Has the side effect of updating the empty view each time the count is read.
			updateEmptyView();
			return AccountList.mAccount_list.size();
		}

		@Override
		public Object getItem(int position) {
			return AccountList.mAccount_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids of later rows shift after a removal.
			return position;
		}
	}	

	@Override
	protected int layoutResID() {
		return R.layout.page_secbox;
	}
}
