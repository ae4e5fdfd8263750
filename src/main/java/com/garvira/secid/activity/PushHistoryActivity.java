/*
 * Shows the stored push history as a list of action label and request text. PushHistoryATask loads
 * the rows and hands them to the callback, which rebuilds each row's display text from the stored
 * JSON message and turns its numeric action into a label. Only then is the list kept in data_list
 * and the adapter attached, because the adapter reads data_list for every count and row.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.model.PushData;
import com.garvira.secid.model.PushHistory;
import com.garvira.secid.utils.PushHistoryATask;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.secid.SPSecIDUID;

import java.util.List;

public class PushHistoryActivity extends Activity {
	private TextView title = null;
	private ImageView back_tv = null;
	
	private ListView listview_history = null;
	private HistoryAdapter adapter = null;
	private List<PushHistory> data_list = null;
	
	private PushHistoryATask task = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_history);
		
    	// Orientation is locked to portrait unless oemName is "gxcz" and the device is a tablet.
    	if(!(TokenApplication.oemName().equals("gxcz") && Tools.isTabletDevice(getApplicationContext()))) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
		
		title = (TextView) findViewById(R.id.title_text);
		listview_history = (ListView) findViewById(R.id.push_history_listview);
		back_tv = (ImageView) findViewById(R.id.title_back);
		
		title.setText(getString(R.string.item_push_history));
		back_tv.setVisibility(View.VISIBLE);
		back_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PushHistoryActivity.this.finish();
			}
		});
		
		adapter = new HistoryAdapter();
		task = new PushHistoryATask(new PushHistoryATask.ICallBack() {
			// Scratch fields of the callback, overwritten on each loop pass.
			PushHistory item = null;
			PushData push_data = null;
			
			@Override
			public void callback_push_datas(List<PushHistory> datas) {
				// On a null list no adapter is attached, so the screen stays empty.
				if (datas == null) {
					log.e("callback_push_datas error datas is null");
					return;
				}
				log.d("callback_push_datas, history size is " + datas.size());
				for (int i = 0; i < datas.size(); i++) {
					item = datas.get(i);
					// pushJson2Data needs user info with the message, so it is rebuilt from the
					// server address, port and user stored on the history row.
					SPSecIDUID userinfo = new SPSecIDUID();
					userinfo.svr_host = item.server_addr;
					userinfo.svr_port = Integer.valueOf(item.server_port);
					userinfo.username = item.user;
					push_data = Tools.pushJson2Data(item.push_msg, userinfo);
					item.display_info = Tools.display_push(push_data);
					
					// Codes 1, 2 and 3 are the allow, deny and unanswered values PushActivity
					// writes; any other value leaves action_name as it was loaded.
					switch (item.action) {
					case 1:
						item.action_name = "允许";
						break;
					case 2:
						item.action_name = "拒绝";
						break;
					case 3:
						item.action_name = "未处理";
						break;
					}
				}
				data_list = datas;
				// The adapter is attached only after data_list is set, since getCount calls
				// data_list.size().
				listview_history.setAdapter(adapter);
			}
		}, this);
		
		task.execute("");
	}

	class HistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data_list.size();
		}

		@Override
		public Object getItem(int position) {
			return data_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View result_view = null;
			// A new row view is inflated and its text views cached in a ViewHolder tag; a recycled
			// view reuses the tag instead of looking the views up again.
			if (convertView == null) {
				result_view = View.inflate(PushHistoryActivity.this, R.layout.listview_push_history_item, null);
				holder = new ViewHolder();
				holder.tv_action = (TextView) result_view.findViewById(R.id.tv_action);
				holder.tv_message = (TextView) result_view.findViewById(R.id.tv_message);
				result_view.setTag(holder);
			} else {
				result_view = convertView;
				holder = (ViewHolder) result_view.getTag();
			}
			PushHistory item = data_list.get(position);
			holder.tv_action.setText(item.action_name);
			holder.tv_message.setText(item.display_info);
			return result_view;
		}
	}
	
	/**
	 * Caches the two text views of one history row so getView avoids findViewById on recycled
	 * rows.
	 */
	static class ViewHolder {
		TextView tv_action = null;
		TextView tv_message = null;
	}
}
