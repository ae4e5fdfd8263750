/*
 * Lists the stored app-to-account bindings and lets the user delete one by swiping a row and
 * confirming. QueryAllBindTask reads every binding from SQLiteAppBind off the UI thread, then
 * stores the list and attaches the swipe adapter. Tapping a row's slider closes the swipe and
 * opens a confirmation dialog; on confirmation the row leaves app_list, the adapter is told, and
 * DeleteBindByName removes the package's bindings from the database. app_list is shared by the
 * adapter, both tasks and the row listeners, all of which touch it on the UI thread except the
 * query.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import com.garvira.secid.R;
import com.garvira.secid.model.AppBind;
import com.garvira.secid.model.SQLiteAppBind;
import com.garvira.secid.utils.Tools;

import java.util.List;

public class SdkAppBindListActivity extends Activity {
	private TextView title = null;
	
	private ListView bind_listview = null;
	
	/**
	 * Built in onCreate but attached to the list view only after the query returns.
	 */
	private SwipeAdapter adapter = null;
	/**
	 * Null until QueryAllBindTask finishes; the adapter's getCount and getItem read it directly.
	 */
	private List<AppBind> app_list = null;
	
	private SQLiteAppBind app_db = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sdk_app_bind_list);
		
		title = (TextView) findViewById(R.id.title_text);
		bind_listview = (ListView) findViewById(R.id.bind_listview);
		
		title.setText(getResources().getString(R.string.config_user_bind));
		
		app_db = new SQLiteAppBind(Tools.getSQLite(this));
		
		adapter = new SwipeAdapter();
		new QueryAllBindTask().execute("");
	}
	
	class QueryAllBindTask extends AsyncTask<String, String, List<AppBind>> {

		protected List<AppBind> doInBackground(String... params) {
			log.i("QueryAllBindTask doInBackground");
			// The database read runs on the background thread.
			return app_db.query_all();
		}

		protected void onPostExecute(List<AppBind> result) {
			log.i("QueryAllBindTask onPostExecute");
			app_list = result;
			// The adapter is attached only after app_list is assigned, since getCount calls
			// app_list.size().
			bind_listview.setAdapter(adapter);
		}
	}
	
	/**
	 * Deletes every stored binding for one package name off the UI thread; the caller has already
	 * removed the row from app_list and told the adapter.
	 */
	class DeleteBindByName extends AsyncTask<String, String, String> {
		/**
		 * The package whose bindings are deleted, taken from the first parameter.
		 */
		String pacakge_name = "";
		
		protected String doInBackground(String... params) {
			pacakge_name = params[0];
			// Deletes by package name, so every binding stored for that package goes.
			app_db.delete_by_pkg_name(pacakge_name);
			return null;
		}

		protected void onPostExecute(String result) {
			// Refreshes the list once more after the database delete; the row itself was removed
			// before this task started.
			adapter.notifyDataSetChanged();
		}
	}
	
	class SwipeAdapter extends BaseSwipeAdapter {
		@Override
		public Object getItem(int position) {
			return app_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			// Tells the swipe adapter which view inside each row is the SwipeLayout to manage.
			return R.id.associate_swipelayout;
		}

		@Override
		public void fillValues(final int location, View convertView) {
			ViewHolder holder = null;
			// generateView normally supplies a tagged row; this branch builds one the same way
			// when the view is null, though without setting the PullOut show mode.
			if (convertView == null) {
				log.e("convertView is null");
				convertView = View.inflate(SdkAppBindListActivity.this, R.layout.associate_item, null);
				holder = new ViewHolder();
				holder.sdk_app_img = (ImageView) convertView.findViewById(R.id.app_img);
				holder.sdk_app_name = (TextView) convertView.findViewById(R.id.app_name);
				holder.app_account = (TextView) convertView.findViewById(R.id.app_account);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final AppBind app = app_list.get(location);
			holder.sdk_app_img.setImageDrawable(Tools.getAppDrawable(getApplicationContext(), app.package_name));
			holder.sdk_app_name.setText(Tools.getAppName(getApplicationContext(), app.package_name));
			holder.app_account.setText(getResources().getString(R.string.associate_account) + app.bind_user);
			
			// The package name and SwipeLayout are captured as finals for the click listener
			// below.
			final String name = app.package_name;
			final SwipeLayout swipeItem = (SwipeLayout) convertView.findViewById(R.id.associate_swipelayout);
			LinearLayout slider = (LinearLayout) convertView.findViewById(R.id.associate_slider);
			
			swipeItem.setSwipeEnabled(true);
			slider.setTag(app);
			slider.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					log.d("slider click item:" + name);
					// The swipe is closed before the dialog opens, so the row is not left open
					// behind it.
					swipeItem.close(true);
					SPPopupClosedListener listener = new SPPopupClosedListener() {
						@Override
						public void onDismissPositive(DialogInterface dialog) {
							
						}

						@Override
						public void onDismissNegative(DialogInterface dialog) {
							// The row leaves the in-memory list at once, and the list view is told
							// at once, before it lays out again.
							app_list.remove(app);
							adapter.notifyDataSetChanged();
							// The database delete runs after the list is already updated, so the
							// screen does not wait on it.
							new DeleteBindByName().execute(name);
						}
					};
					SPPopupMsgBox.msgbox(SdkAppBindListActivity.this, 
										 getResources().getText(R.string.title_info), 
										 getResources().getText(R.string.user_delete),
										 listener, "否", "是", "");
				}
			});
		}

		@Override
		public int getCount() {
			return app_list.size();
		}

		@Override
		public View generateView(int position, ViewGroup parent) {
			// Each row inflates associate_item into the parent without attaching it, and caches
			// its three views in a ViewHolder tag for fillValues.
			SwipeLayout v = (SwipeLayout) LayoutInflater.from(SdkAppBindListActivity.this).inflate(R.layout.associate_item, parent, false);
			// PullOut makes the slider slide in alongside the row rather than sit beneath it.
			v.setShowMode(SwipeLayout.ShowMode.PullOut);
			ViewHolder holder = new ViewHolder();
			holder.sdk_app_img = (ImageView) v.findViewById(R.id.app_img);
			holder.sdk_app_name = (TextView) v.findViewById(R.id.app_name);
			holder.app_account = (TextView) v.findViewById(R.id.app_account);
			v.setTag(holder);
			return v;
		}
	}
	
	/**
	 * Caches a row's icon, name and account views so fillValues avoids findViewById on reused
	 * rows.
	 */
	static class ViewHolder {
		ImageView sdk_app_img = null;
		TextView sdk_app_name = null;
		TextView app_account = null;
	}
	
}
