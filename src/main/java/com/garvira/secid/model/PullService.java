/*
 * Background service that drives the native module from its own HandlerThread. Each start command
 * builds a JSON server list from the users, sends START, and 600 ms later begins a LOOP request
 * that repeats every second. When the native side reports a message, the callback moves to the UI
 * thread, retries loading the active user if needed, may show a notification and sends a local
 * broadcast. onDestroy empties the worker queue and queues STOP before the thread quits.
 */
package com.garvira.secid.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pribevel.common.base.MainHandler;
import com.pribevel.common.base.log;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.secid.SPSecIDUID;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullService extends Service {

	/**
	 * Returned by onBind so bound clients can reach this instance through getService.
	 */
	private MyBinder mBinder = new MyBinder();
	private MqttModule module     = null;
	SPSecIDUID  active_user = null;
	/**
	 * True when the active user was not taken from the global instance; while it stays true, every
	 * incoming message calls loadActiveUser again.
	 */
	private boolean update_user = false;

	//0-connect 跑一次, 1-after connect loop跑
	private static final int START = 0;
	private static final int LOOP = 1;
	/**
	 * STOP is sent only from onDestroy; TIMER is the LOOP interval in milliseconds.
	 */
	private static final int STOP = 2;
	private static final int TIMER = 1000;
	private static final int MSG_THREAD_START = 6525;
	private static final int MSG_THREAD_LOOP = 6526;
	private HandlerThread handlerThread = null;
	private Handler workerHandler = null;
	
	
	public interface jniCallBack {
		void pushMsg(String msg);
	}
	
    @Override  
    public void onCreate() {  
        super.onCreate();
		log.i("onCreate");
		// From API 26 a started service must go to the foreground; the id 1 is nonzero, as
		// startForeground requires, and the notification needs a channel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("pull", "推送服务", NotificationManager.IMPORTANCE_MIN));
			Notification notification = new Notification.Builder(this, "pull").build();
			startForeground(1, notification);
		}
		loadActiveUser();
		
		// The message text is not used: messageComming only reacts to the fact that a message
		// came.
		module = new MqttModule(new jniCallBack(){
			@Override
			public void pushMsg(final String msg) {
				MainHandler.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						messageComming();
					}
				});
			}
        });
		
		handlerThread = new HandlerThread("PullService");
		handlerThread.start();
		
		workerHandler = new Handler(handlerThread.getLooper()){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
					switch (msg.what) {

					case MSG_THREAD_START:
						// Each LOOP reschedules itself, so without this removal a second start
						// command would leave two LOOP chains running.
						workerHandler.removeMessages(MSG_THREAD_LOOP);
						// Yields "" when no server is configured, and that empty string is still
						// sent with START.
						String params = initConfig();
						int ret = module.request(START, params);
						log.d("mqtt module start [Thread-"+Thread.currentThread().getId()
								+"] result is "+ ret + ", params =>\n" + params);
						try {
							workerHandler.sendEmptyMessageDelayed(MSG_THREAD_LOOP, 600L);						
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
				
					case MSG_THREAD_LOOP:
						module.request(LOOP, "");
						workerHandler.sendEmptyMessageDelayed(MSG_THREAD_LOOP, TIMER);
						break;
						
					default:
						break;
				}
			}
		};
		
		Tools.startJobScheduler(getApplicationContext());
    }  

    @Override  
    public IBinder onBind(Intent intent) {
    	log.i("onBind");  
        return mBinder;  
    }
    
	public class MyBinder extends Binder {  
        public PullService getService() {  
            return PullService.this;
        }  
    }

    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
        log.i("onStartCommand");
        // Every start command triggers a new START. START_REDELIVER_INTENT makes the system
        // restart the service after a kill and redeliver the intent, which leads to another START.
        workerHandler.sendEmptyMessage(MSG_THREAD_START);
        return START_REDELIVER_INTENT;
    }  
    
    @Override  
    public void onDestroy() {
    	log.i("onDestroy");
        super.onDestroy();  
        
        log.i("HandlerThread quit");
        // The queue is cleared before quitting, so no LOOP is left pending on the stopped thread;
        // STOP, queued after that, closes the native connections before the thread ends.
        workerHandler.removeCallbacksAndMessages(null);
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				module.request(STOP, "");
			}
		});
		handlerThread.quitSafely();
    }

	private void loadActiveUser(){
		active_user = Tools.getGlobalInstance(getApplicationContext()).active_user;
		// Falls back to the "active_uid" saved in shared preferences, where "0" means no user; the
		// database lookup can still leave active_user null.
		if(active_user == null || TextUtils.isEmpty(active_user.svr_host)){
			update_user = true;
			
			//0. load default setting
			SharedPreferences shared_pre = getSharedPreferences(Tools.getApp(getApplicationContext()).sp_db_name,Context.MODE_PRIVATE); 
			String default_active_uid = shared_pre.getString("active_uid", "0");
			log.i("user offline, load default uid is "+default_active_uid);
			
			//1. get active_user
			if(!default_active_uid.equals("0")) {
				SQLiteUser sql_user = new SQLiteUser( Tools.getSQLite(getApplicationContext()) );
			    active_user = sql_user.query_user_by_uid(default_active_uid);
			}
		}else{
			log.i("loadActiveUser success");
			update_user = false;
		}
	}

	private String initConfig() {
		JSONObject root = new JSONObject();
		JSONArray servers = new JSONArray();
		
		List<String> list_url = new ArrayList<String>();
		List<SPSecIDUID> list_user = Tools.getGlobalInstance(getApplicationContext()).user_list;
		list_url.clear();
		
		//add from user list
		for(int i=0; i<list_user.size(); i++){
			SPSecIDUID user = list_user.get(i);
			
			// The dedup key is host and port joined with no separator: "srv" and 443 give
			// "srv443", so users on the same server add one entry.
			String url = user.svr_host+user.svr_port;
			if(list_url.contains(url)){
				continue;
			}else{
				list_url.add(url);
			}
			
			try {
				JSONObject info = new JSONObject();
				
				info.put("servername", user.svr_host);
				info.put("serverport", user.svr_port);
				info.put("id", SPDeviceUtil.getDeviceInfo(getApplicationContext()).get("devid"));
				info.put("keep_alive",150);
				
				servers.put(info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// With no users, the result is "" instead of a JSON object with an empty configs
			// array.
			if(servers.length()<=0){
				log.e("configs is empty");
				return "";
			}
			
			root.put("configs", servers);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		
		// Example result:
		// {"configs":[{"servername":"srv","serverport":443,"id":…,"keep_alive":150}]}.
		return root.toString();
	}
	
	private void messageComming(){
		if(update_user){
			loadActiveUser();
		}

		// The notification is shown only when the application-wide flag is set; the broadcast
		// below is always sent.
		if(TokenApplication.push_notify_in_service==true) {
            Tools.startNotify("", getApplicationContext());
		}
		
        //send broadcast
        Intent intent = new Intent(Tools.LOCAL_BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
}
