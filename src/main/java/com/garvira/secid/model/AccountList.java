/*
 * Keeps two process-wide lists for the active user, kept in step with its SQLite account store:
 * app entries shown in a list and one backup bind record per app. Instance methods run the
 * database insert, delete or query in an AsyncTask; the task's onPostExecute then updates the
 * static lists on the UI thread and tells the registered adapter to refresh. Entries that need an
 * icon get a default bitmap at once, and a VolleyUtils fetch is started for the real one. The
 * constructor must run before any task, since it sets the shared context, host and port. init()
 * must run before updateListView, because the list helpers call size() on both lists.
 */
package com.garvira.secid.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pribevel.common.base.log;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.fragment.SecBoxFragment;
import com.garvira.secid.utils.Tools;
import com.garvira.secid.utils.VolleyUtils;
import com.garvira.sportal.secid.SPSecIDAppInfo;
import com.garvira.sportal.secid.SPSecIDBindInfo;
import com.garvira.sportal.secid.SPSecIDUID;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AccountList {
	
	/**
	 * Static and shared by every instance: each constructor overwrites it, so the last one built
	 * wins. The background tasks and backupListAdd read the active user through it.
	 */
	private static Context mContext = null;
	private SQLiteAccount sql_account = null;
	/**
	 * Created by init() and then added to or replaced by updateListView. QueryAllAT swaps in the
	 * query's own list object.
	 */
	public static List<SPSecIDAppInfo> mAccount_list = null;
	public static List<SPSecIDBindInfo> mBackup_list = null; // for backup bind info
	/**
	 * Copied from the active user by the constructor; 443 is only the value before any constructor
	 * runs. Stamped on backup records and passed to icon fetches.
	 */
	private static String host = null;
	private static int port = 443;

  
	/**
	 * The context is cast to TokenApplication to reach its sqlite handle, so it must be the
	 * application object or the cast throws ClassCastException.
	 */
	public AccountList(Context context)
    {
		mContext = context;
		sql_account = new SQLiteAccount( ((TokenApplication)mContext).sqlite );
		host = Tools.getActiveUser(mContext).svr_host;
		port = Tools.getActiveUser(mContext).svr_port;
    }
	
	/**
	 * Idempotent: a list is created only when it is null, so repeat calls keep existing entries.
	 */
	public static void init(){
		if(mAccount_list == null){
			log.d("create Account List");
		    mAccount_list = new ArrayList<SPSecIDAppInfo>();
		}
		
		if(mBackup_list == null){
			log.d("create Backup List");
			mBackup_list = new ArrayList<SPSecIDBindInfo>();
		}
	}

    /**
     * Static adapter refreshed by notifyDataSetChanged; while it is null, list changes are made
     * but nothing is redrawn.
     */
    private static SecBoxFragment.SwipeAdapter mAdapter=null;
    
	public static void setAdapter(SecBoxFragment.SwipeAdapter adapter){
		mAdapter = adapter;
	}
	
	/**
	 * With icon_need_update set, a default icon is shown at once and the icon helper is called
	 * with flag true (accountModify passes false); the InsertAT path is not taken in that branch.
	 */
	public void accountAdd( Context mcontext, SecBoxFragment.SwipeAdapter adapter, SPSecIDAppInfo newapp ){
		
		if(newapp.icon_need_update){
			
			log.d("appname "+newapp.name+", icon_need_update");
			
			newapp.app_bitmap = getBitmapById(mcontext, R.drawable.icon_default);
			VolleyUtils.init(mcontext);
			VolleyUtils.adapterGetIcon( newapp, adapter, sql_account, true, host, port );
		}else{
			new InsertAT().execute( newapp );
		}
	}
    
    public void accountModify( Context mcontext, SecBoxFragment.SwipeAdapter adapter, SPSecIDAppInfo newapp ){
    	if(newapp.icon_need_update){
			
			log.d("appname "+newapp.name+", icon_need_update");
			
			newapp.app_bitmap = getBitmapById(mcontext, R.drawable.icon_default);
			VolleyUtils.init(mcontext);
			VolleyUtils.adapterGetIcon( newapp, adapter, sql_account, false, host, port );
		}else{
		    new InsertAT().execute( newapp );
		}
    }
    
    /**
     * Removes the database row in the background and then only refreshes the adapter; this path
     * does not touch the in-memory lists.
     */
    public void accountDel( final String appid ){
        new DeleteByIdAT().execute( appid );     
    }
    
    /**
     * Replaces by appid: a matching entry is removed, and its bitmap, if any, is carried onto the
     * new object before appending. Example: the list holds "a1" with bitmap B, and a new "a1"
     * arrives; the old entry is dropped, the new one gets B and goes to the end.
     */
    private static void accountListAdd( SPSecIDAppInfo newapp )
	{		
		Bitmap bp = null;  
		
		if(newapp == null)
			return;
		
		//1.find if already have
		int size = mAccount_list.size();
		// Only the first match is removed; the break stops the loop before the shrunken list could
		// be read past its end.
		for(int i=0; i<size; i++){
			SPSecIDAppInfo item = mAccount_list.get(i);
		    // Both appids are trimmed, so " a1" and "a1" count as the same; a null appid would
		    // throw here.
		    if( item.appid.trim().equals(newapp.appid.trim()) ){
		    	log.d("accountListAdd appid "+newapp.appid+" is already in list, remove it");
		    	bp = item.app_bitmap;
		    	mAccount_list.remove(i);
		    	break;
		    }
		}
		
		//2.insert new item
		log.d("accountList add appid "+newapp.appid);
		
		if(bp != null){
			newapp.app_bitmap = bp;
		}
		
		mAccount_list.add(newapp);
	}
    
    /**
     * Same replace-by-appid rule as accountListAdd, but it builds a fresh bind record from the
     * app's fields instead of keeping the old one.
     */
    private static void backupListAdd( SPSecIDAppInfo app )
	{
        SPSecIDBindInfo newapp = new SPSecIDBindInfo();
		
		if(app == null)
			return;
		
		SPSecIDUID user = Tools.getActiveUser(mContext);
		
		//1.find if already have
		int size = mBackup_list.size();
		for(int i=0; i<size; i++){
			SPSecIDBindInfo item = mBackup_list.get(i);
		    if( item.appid.trim().equals(app.appid.trim()) ){
		    	log.d("backupListAdd appid "+app.appid+" is already in list, remove it");
		    	mBackup_list.remove(i);
		    	break;
		    }
		}
		
		//2.insert new item
		log.d("backupList add appid "+app.appid);
		// Example: username "u1", svr_host "srv" and svr_port 443 give "u1@srv:443".
		String uid = user.username+"@"+user.svr_host+":"+user.svr_port;
		
		// Host and port come from the static fields set at construction, not from the user read
		// above, so they can differ from the host and port inside uid.
		newapp.svr_host = host;
		newapp.svr_port = port;
		newapp.uid = uid;
		newapp.appid = app.appid;
		newapp.app_name = app.name;
		newapp.icon_name = app.icon;
		newapp.type = app.type;
		newapp.auth_hint = app.auth_hint;
		newapp.bind_hint = app.bind_hint;
		newapp.bind_uname = app.bind_uname;
		newapp.bind_passw = app.bind_passw;
		newapp.account_name = app.account_name;
		newapp.account_pass = app.account_pass;
		newapp.save_time = app.save_time;
				
		mBackup_list.add(newapp);
	}
    
	/**
	 * Both lists are updated before one refresh, so the adapter never redraws with only one of
	 * them changed.
	 */
	public static void updateListView(SPSecIDAppInfo newapp)
	{
		accountListAdd(newapp);
		backupListAdd(newapp);
		notifyDataSetChanged();
	}
    
    
    private static void notifyDataSetChanged()
	{
		 if(mAdapter!=null){ 
			mAdapter.notifyDataSetChanged();
		 }
	}
    
    public void accountQueryAll( Context mcontext, SecBoxFragment.SwipeAdapter adapter) {
        new QueryAllAT(mcontext, adapter).execute("");
    }
    
	/**
	 * Decodes a raw resource; inPurgeable and inInputShareable are ignored from API 21. A failed
	 * close is only printed, and the decoded bitmap is still returned.
	 */
	private Bitmap getBitmapById(Context mcontext, int id){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
	    opt.inInputShareable = true;
		InputStream is = mcontext.getResources().openRawResource(id);
		Bitmap bp = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bp;
	}
    
    
    /**
     * Inserts under the active username on a worker thread, then passes the same object to
     * updateListView on the UI thread.
     */
    private class InsertAT extends AsyncTask<SPSecIDAppInfo, String, SPSecIDAppInfo > {

        @Override
        protected SPSecIDAppInfo doInBackground(SPSecIDAppInfo... info) {
        	SPSecIDAppInfo item = info[0];
        	sql_account.insert(item, Tools.getActiveUser(mContext).username);
            return item;
        }

        @Override
        protected void onPostExecute(final SPSecIDAppInfo info) {
        	log.d("InsertAT onPostExecute");
			updateListView(info);
        }
    }
    
    private class DeleteByIdAT extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... id) {
        	sql_account.delete_by_appid(id[0], Tools.getActiveUser(mContext).username);
            return null;
        }

        @Override
        protected void onPostExecute(final String id) {
        	notifyDataSetChanged();
        }
    }

        
    /**
     * Its mContext and mAdapter fields shadow the outer ones. The icon fetch uses this task's
     * adapter, but the final refresh calls the outer static notifyDataSetChanged, which uses the
     * adapter from setAdapter.
     */
    private class QueryAllAT extends AsyncTask<String, String, List<SPSecIDAppInfo>> {

    	private Context mContext = null;
    	private SecBoxFragment.SwipeAdapter mAdapter=null;
    	
    	QueryAllAT(Context context, SecBoxFragment.SwipeAdapter adapter){
    		mContext = context;
    		mAdapter = adapter;
    	}
    	
    	@Override
        protected void onPreExecute() {
        	log.d("update accountList");
        }
    	
        @Override
        protected List<SPSecIDAppInfo> doInBackground(String... params) {
           return sql_account.query_all( Tools.getActiveUser(mContext).username );
        }

        @Override
        protected void onPostExecute(final List<SPSecIDAppInfo> info) {     	 
        	
        	// A null result leaves both lists exactly as they were.
        	if(info == null) {
    			log.e("AccountQueryAll return null");
    			return;
    		}
        	
        	int size = info.size();
        	
        	log.d("get account size "+size);
            
        	// The backup list is rebuilt from scratch, so records of rows gone from the database
        	// do not remain.
        	if(mBackup_list == null){
    			log.d("create Backup List");
    			mBackup_list = new ArrayList<SPSecIDBindInfo>();
    		}else{
    			mBackup_list.clear();
    		}
        	
		    for(int i=0; i<size; i++) {
			   SPSecIDAppInfo app_info = info.get(i);
			   // Rows with no stored bitmap show the default icon and start a fetch with flag
			   // false.
			   if(app_info.app_bitmap == null){
				   app_info.app_bitmap = getBitmapById(mContext, R.drawable.icon_default); 
				   
				   VolleyUtils.init(mContext);
				   VolleyUtils.adapterGetIcon(app_info, mAdapter, sql_account, false, host, port);
			   }
			   
			   backupListAdd(app_info);
		    }
		   
		   // The old list is emptied before it is replaced, so any code still holding the old
		   // reference sees it empty. The new list is the query result itself, with no appid
		   // merging.
		   if(mAccount_list != null){
			   mAccount_list.clear();
		   }
		   
		   mAccount_list = info;
		   
		   notifyDataSetChanged();
        }
    }

}
