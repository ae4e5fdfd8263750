/*
 * Holds a scan-result flag and a scan time in memory and persists them in the private
 * SharedPreferences file named scan. Call load after construction to read the saved values, and
 * save to write them back.
 */
package com.garvira.secid.model;

import android.content.Context;
import android.content.SharedPreferences;

public class ScanDB {
	private boolean issafe = false;
	private String scan_time = "";
	
	private Context mContext = null;
	private SharedPreferences sp = null;
	
	public ScanDB(Context mContext){
		this.mContext = mContext;
	}
	
	public boolean isIssafe() {
		return issafe;
	}
	public void setIssafe(boolean issafe) {
		this.issafe = issafe;
	}
	public String getScan_time() {
		return scan_time;
	}
	public void setScan_time(String scan_time) {
		this.scan_time = scan_time;
	}

	public void save(){
		sp = mContext.getSharedPreferences("scan", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("issafe", issafe);
		editor.putString("scan_time", scan_time);
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	public void load() {
		sp = mContext.getSharedPreferences("scan", Context.MODE_PRIVATE);
		// Defaults to true when nothing was saved, unlike the field's initial false before load.
		issafe = sp.getBoolean("issafe", true);
		scan_time = sp.getString("scan_time", "");
	}

}
