/*
 * Holds scan state in two static records: one filled by a running scan, and one holding the last
 * finished result; instance picks between them by the running flag. complish copies a finished
 * scan into the finished record and saves its time and safety to shared preferences, which
 * loadLastScanResult reads back. killVirus and cleanApp remove cleaned entries from the finished
 * record, recompute safety and save it without touching the time. mContext must be set before
 * complish or loadLastScanResult, which use it without a null check.
 */
package com.garvira.secid.safe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.garvira.PLog;
import com.garvira.comm.app.SPAppReceiver;
import com.garvira.comm.utils.SPIntentUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * class 	: com.garvira.secid.safe.AVScanStatus
 * function	: 负责保存所有的数据
 */
public class AVScanStatus {
	/**
	 * Last finished result, returned while no scan runs.
	 */
	private static AVScanStatus stoped = new AVScanStatus();
	/**
	 * Record filled by the scan in progress.
	 */
	private static AVScanStatus scan = new AVScanStatus();
	
	/**
	 * Decides which record instance returns; AVScanTask sets it at scan start and clears it on
	 * stop or result.
	 */
	public static AtomicBoolean running = new AtomicBoolean(false);
	
	public static Context mContext = null;	
	
	/**
	 * Local broadcast action whose bundle carries progress and file name under the keys below.
	 */
	public static final String ACTION_QAV_SCAN = "qav_scan_message";
	public static final String MSG_KEY_PROGRESS = "qav_key_progress";
	public static final String MSG_KEY_FILENAME = "qav_key_filename";
	public static final String MSG_KEY_APPNAME  = "qav_key_appname";
	
	// 扫描的进度
	public int percent   = 0;
	// 是否安全
	public boolean issafe = true;
	// 最后扫描时间
	public String  scantime = "";
	// 病毒列表
	public List<VirusInfo> viruses = new ArrayList<VirusInfo>();
	
	/**
	 * During a scan callers get the live record; otherwise they get the finished one.
	 */
	public static AVScanStatus instance() {
		return running.get() ? scan : stoped;
	}
	
	/**
	 * Copies the viruses into a new list, so a later clear of the live list leaves the finished
	 * result intact. It resets progress and saves the current time with the scan's safety.
	 */
	public static void complish() {
		stoped.percent = 0;
		stoped.viruses = new ArrayList<VirusInfo>(scan.viruses);
		setLastScan(mContext, true, scan.issafe);
	}
	
	public static SPAppReceiver.OnAppChangedListener listener = new AppRemoveListener();

	/**
	 * 判断是否是安全的
	 */
	public boolean updateSafe() {
		// The record counts as safe when every entry is cleaned, or when there are no entries.
		issafe = true;
		for (VirusInfo v : viruses) {
			if (!v.cleaned) {
				issafe = false;
				break;
			}
		}
		return issafe;
	}
	
	/** 
	 * 设置最后扫描时间
	 */
	public static void setLastScan(Context context, boolean updateTime, boolean issafe) {
		// Saves epoch milliseconds under scan_time and safety under scan_result; the displayed
		// time uses month-day hour:minute. apply writes asynchronously.
		SharedPreferences pf = context.getSharedPreferences("qav", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pf.edit();
		if (updateTime) {
			long now = System.currentTimeMillis();
			e.putLong("scan_time", now);
			stoped.scantime = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(now));
		}
		stoped.issafe = issafe;
		e.putBoolean("scan_result", issafe);
		e.apply();
	}
	
	/** 
	 * 获取上一次扫描时间
	 */
	private static String getLastScanTime(Context context) {
		SharedPreferences pf = context.getSharedPreferences("qav", Context.MODE_PRIVATE);
		// A stored time of 0, or no stored time, shows as an empty string.
		long time = pf.getLong("scan_time", 0);
		return time > 0 ? new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(time)) : "";
	}
	
	public static void loadLastScanResult() {
		// Refreshes the finished record only while no scan runs; a result that was never saved
		// reads as safe.
		if (!running.get()) {
			SharedPreferences pf = mContext.getSharedPreferences("qav", Context.MODE_PRIVATE);
			stoped.issafe = pf.getBoolean("scan_result", true);
			stoped.scantime = getLastScanTime(mContext);
		}
	}
	
	private static void uninstallApp(Context context, String pkgname) {
	    try {
			Uri uri = Uri.fromParts("package", pkgname, null);
			Intent intent = new Intent(Intent.ACTION_DELETE, uri);
			// NEW_TASK is added because the context passed in may not be an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
	    } catch (Exception e) {
	    	PLog.i(e);
	    }
	}
	
	private static boolean delApkFile(String path) {
		File file = new File(path);
		if (file.exists()) file.delete();
		return !file.exists();
	}
	
	public static void killViruses(Context context) {
		// Iterates over a copy because killVirus removes cleaned entries from the finished list.
		List<VirusInfo> viruses = new ArrayList<VirusInfo>(stoped.viruses);
		for (VirusInfo virus : viruses) {
			killVirus(context, virus);
		}
	}
	
	public static boolean killVirus(Context context, VirusInfo virus) {
		// Installed apps only get the uninstall screen here and leave the list when their removal
		// reaches cleanApp. A deleted APK file leaves the list at once, and safety is saved
		// without changing the scan time.
		if (virus.installed) {
			uninstallApp(context, virus.pkgname);
		} else {
			if (delApkFile(virus.apkpath)) {
				virus.cleaned = true;
				stoped.viruses.remove(virus);
				stoped.updateSafe();
				if (null != mContext) {
					setLastScan(mContext, false, stoped.issafe);
				}
			}
		}
		return false;
	}
	
	/**
	 * Removes the first installed entry with that package, recomputes and saves safety, and
	 * returns true when an entry matched.
	 */
	public static boolean cleanApp(String pkgname) {
		boolean result = false;
		List<VirusInfo> viruses = new ArrayList<VirusInfo>(stoped.viruses);
		for (VirusInfo v : viruses) {
			if (v.installed && pkgname.equals(v.pkgname)) {
				v.cleaned = true;
				stoped.viruses.remove(v);
				stoped.updateSafe();
				if (null != mContext) {
					setLastScan(mContext, false, stoped.issafe);
				}
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Acts only on action 4, the same value getAction reports. After cleanApp it sends a scan
	 * message with progress 0 and an empty file name.
	 */
	private static class AppRemoveListener implements SPAppReceiver.OnAppChangedListener {
		@Override
		public void onAppChanged(int action, String pkgname) {
			if (action == 4) {
				AVScanStatus.cleanApp(pkgname);
				
				Bundle data = new Bundle();
				data.putInt(MSG_KEY_PROGRESS, 0);
				data.putString(MSG_KEY_FILENAME, "");
				SPIntentUtil.sendLocalBroadcast(mContext, AVScanStatus.ACTION_QAV_SCAN, data);
			}
		}
		
		@Override
		public int getAction() {
			return 4;
		}
	}
}
