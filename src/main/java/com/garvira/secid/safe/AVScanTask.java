/*
 * Runs one scan at a time by binding a deep-scan service, registering a callback and then scanning
 * installed apps or everything. Service callbacks post messages to a handler on the main looper,
 * which begins the scan when the engine is ready, forwards progress and tears everything down at
 * the end. Threat results are written into the live AVScanStatus record directly from the callback
 * thread. Progress goes out as local broadcasts on the scan action. A single static task is kept:
 * startScan does nothing while AVScanStatus.running is set, and stopScan or a final result clears
 * both.
 */
package com.garvira.secid.safe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.qihoo.security.services.DeepScanService;
import com.qihoo.security.services.IDeepScan;
import com.qihoo.security.services.IScanCallback;
import com.qihoo.security.services.ScanProgress;
import com.qihoo.security.services.ScanResult;
import com.garvira.PLog;
import com.garvira.comm.utils.SPIntentUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * class : com.garvira.secid.safe.AVScanTask
 */
public class AVScanTask implements Handler.Callback {
	public static final String ACTION_ANTIVIRUS_SCAN = "ACTION_ANTIVIRUS_SCAN";
	
	/**
	 * Handler message codes, consecutive from one base value.
	 */
	private static final int WHAT_SCAN_BEGIN = 14337351;
	private static final int WHAT_SCAN_STOP = WHAT_SCAN_BEGIN + 1;
	private static final int WHAT_SCAN_RESET = WHAT_SCAN_BEGIN + 2;
	private static final int WHAT_SCAN_RESULT = WHAT_SCAN_BEGIN + 3;
	private static final int WHAT_SCAN_PROGRESS = WHAT_SCAN_BEGIN + 4;

	/**
	 * Current task, cleared on result or stop.
	 */
	private static AVScanTask _task = null;
	
	private Context mContext = null;
	private Handler mHandler = null;
	private IDeepScan mDeepScan = null;
	private ServiceConnection mSvcConn = null;
	private IScanCallback mCallback = null;
	private boolean isQuickscan = true;
	
	/**
	 * Paths already recorded in this scan, used as a set so a file reported more than once is
	 * listed once; the values are unused.
	 */
	private Map<String, String> mVirusMap = new HashMap<String, String>();
	
	/**
	 * Ignored while a scan runs, so a second call never replaces the current task.
	 */
	public static void startScan(Context context, boolean quickscan) {
		if (!AVScanStatus.running.get()) {
			_task = new AVScanTask(context);
			_task.scan(quickscan);
		}
	}
	
	/**
	 * Does nothing when no scan runs. Otherwise it stops the engine, clears running, unbinds, and
	 * drops the task along with its queued messages.
	 */
	public static void stopScan() {
		if (AVScanStatus.running.get()) {
			if (_task != null) {
				try {
					// running is cleared at once. Before the service connected there is no engine
					// to stop.
					if (null != _task.mDeepScan) {
						_task.mDeepScan.stop();
						_task.mDeepScan.unregisterCallback(_task.mCallback);
					}
				} catch (Exception e) {
					PLog.e(e);
				}
				AVScanStatus.running.set(false);
				// Unbinding also drops a connection still pending, so a scan stopped early never
				// starts; queued progress and results of the stopped scan are dropped too.
				try {
					_task.mContext.unbindService(_task.mSvcConn);
				} catch (Exception e) {
					PLog.e(e);
				}
				_task.mHandler.removeCallbacksAndMessages(null);
				_task = null;
			}
		}
	}
	
	/**
	 * The handler uses the main looper, so handleMessage and the state it changes run on the main
	 * thread. The binding uses the application context rather than the caller's context.
	 */
	private AVScanTask(Context context) {
		mHandler = new Handler(Looper.getMainLooper(), this);
		mSvcConn = new ScanServiceConnection();
		mCallback = new QVScanCallbackStub();
		mContext = context.getApplicationContext();
	}
	
	private boolean scan(boolean quickscan) {
		boolean success = false;
		PLog.v("AVScanTask.scan()");
		// running is set first so instance returns the live record. Its previous viruses are
		// cleared along with the path set, and updateSafe on the empty list marks the record safe.
		AVScanStatus.running.set(true);
		AVScanStatus status = AVScanStatus.instance();
		status.viruses.clear();
		mVirusMap.clear();
		status.updateSafe();
		isQuickscan = quickscan;
		try {
			Intent it = new Intent(mContext, DeepScanService.class);
			if (!mContext.bindService(it, mSvcConn, Context.BIND_AUTO_CREATE)) {
				PLog.e("AVScanTask.scan() Bind failed");
				// As after an exception below, RESULT runs the normal teardown and clears running.
				mHandler.sendEmptyMessageDelayed(WHAT_SCAN_RESULT, 10);
			} else {
				updateProgress(0, "");
				success = true;
			}
		} catch (Exception e) {
			PLog.e(e);
			// Removes any RESULT already queued, so teardown is posted once.
			mHandler.removeMessages(WHAT_SCAN_RESULT);
			mHandler.sendEmptyMessageDelayed(WHAT_SCAN_RESULT, 10);
		}
		return success;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every case runs on the main thread; RESULT tears down and then drops the static task.
		switch (msg.what) {
			case WHAT_SCAN_BEGIN:
				qvsScanBegin();
				break;
			case WHAT_SCAN_STOP:
				// STOP only clears the static task and does not touch the service.
				_task = null;
				break;
			case WHAT_SCAN_RESET:
				qvsScanReset();
				break;
			case WHAT_SCAN_RESULT:
				onScanResult();
				_task = null;
				break;
			case WHAT_SCAN_PROGRESS:
				updateProgress(msg.arg1, (String)msg.obj);
				break;
		}
		return false;
	}
	
	private void onScanResult() {
		// The scan snapshot is taken before running is cleared, so the count and safety below are
		// this scan's.
		AVScanStatus status = AVScanStatus.instance();
		AVScanStatus.running.set(false);
		PLog.i("Scan finished, fund " + status.viruses.size() + " viruses");
		status.updateSafe();
		// complish copies the found viruses into the finished record and saves the time and
		// safety.
		AVScanStatus.complish();
		if (null != mDeepScan && null != mCallback) {
			try {
				mDeepScan.unregisterCallback(mCallback);
			} catch (Exception e) {
				PLog.e(e);
			}
		}
		if (null != mContext && null != mSvcConn) {
			try {
				mContext.unbindService(mSvcConn);
			} catch (Exception e) {
				PLog.e(e);
			}
		}
		// Drops queued progress, so no update arrives after the final one below.
		mHandler.removeCallbacksAndMessages(null);
		// Sent after running is cleared, so the 101 lands in the finished record, replacing the 0
		// that complish set, and is broadcast with an empty name.
		updateProgress(101, "");
	}
	
	private void qvsScanInit() {
		// r becomes -1 for a failed registration or remote call; a non-zero code from init is kept
		// as is and logged.
		int r = 0;
		try {
			// init runs only if registration succeeded. A failure ends the scan through RESULT.
			boolean b = mDeepScan.registerCallback(mCallback);
			if (!b) {
				r = -1;
				PLog.e("Register failed.");
			}
			if (r == 0) {
				if ((r = mDeepScan.init()) != 0) {
					PLog.e("Init error, r=" + r);
				}
			}
		} catch (RemoteException e) {
			r = -1;
			PLog.e(e);
		}
		if (r != 0) {
			mHandler.sendEmptyMessage(WHAT_SCAN_RESULT);
		}
	}
	
	/**
	 * Runs after the engine reports it has stopped; the reset outcome is only logged.
	 */
	private void qvsScanReset() {
		int r = -1;
		try {
			r = mDeepScan.reset();
		} catch (RemoteException e) {
			PLog.e(e);
		}
		if (r == 0) {
			PLog.i("Reset OK.");
		} else {
			PLog.e("Reset failed. r=" + r);
		}
	}
	
	/**
	 * Called once the engine reports ready; isQuickscan chooses between installed apps only and a
	 * full scan.
	 */
	private void qvsScanBegin() {
		if (isQuickscan) {
			PLog.d("scanInstalledApps");
			DeepScanService.scanInstalledApps(mDeepScan);
		} else {
			PLog.d("scanAll");
			DeepScanService.scanAll(mDeepScan);
		}
	}
	
	private void putResult(ScanResult result) {
		// risk classes 0, 1 and 100 are not reported as threats
		if (result.riskClass != 0
			&& result.riskClass != 1
			&& result.riskClass != 100
			&& !mVirusMap.containsKey(result.fileInfo.filePath)) {
			PLog.d(result.fileInfo.filePath);
			mVirusMap.put(result.fileInfo.filePath, "");
			// Runs on the callback thread. Each new threat is added to the live record and safety
			// is recomputed, which becomes false as soon as any entry is uncleaned.
			AVScanStatus status = AVScanStatus.instance();
			status.viruses.add(new VirusInfo(result));
			status.updateSafe();
		}
	}
	
	/**
	 * Stores the percent in whichever record instance returns, then broadcasts it; a null filename
	 * leaves that key out of the bundle.
	 */
	private void updateProgress(int percent, String filename) {
		AVScanStatus status = AVScanStatus.instance();
		status.percent = percent;
		
		Bundle data = new Bundle();
		data.putInt(AVScanStatus.MSG_KEY_PROGRESS, status.percent);
		if (null != filename) {
			data.putString(AVScanStatus.MSG_KEY_FILENAME, filename);
		}
		SPIntentUtil.sendLocalBroadcast(mContext, AVScanStatus.ACTION_QAV_SCAN, data);
	}
	
	/**
	 * Connecting hands the binder to init. Disconnecting clears mDeepScan, so stopScan and
	 * onScanResult skip engine calls.
	 */
	private class ScanServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			PLog.i("ScanServiceConnection:" + name.flattenToString() + " connected!");
			mDeepScan = IDeepScan.Stub.asInterface(service);
			qvsScanInit();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			PLog.e("ScanServiceConnection:" + name.toShortString() + " disconnected.");
			mDeepScan = null;
		}
	}
	
	/**
	 * Binder callbacks. Apart from putResult, their work is handed to the main-thread handler.
	 */
	private class QVScanCallbackStub extends IScanCallback.Stub {
		
		@Override
		public void onError(int engineno, String path, String errmsg) throws RemoteException {
			PLog.e("[Crash] Engine:" + engineno + ", File:" + path + ", Error:" + errmsg);
		}
		@Override
		public void onReady() throws RemoteException {
			PLog.i("QVScanCallbackStub onReady");
			mHandler.sendEmptyMessage(WHAT_SCAN_BEGIN); 
		}
		/**
		 * Each batch of results is recorded; only the batch with hasMore false ends the scan.
		 */
		@Override
		public void onFinished(List<ScanResult> pendings, boolean hasMore) throws RemoteException {
			PLog.i("onFinished: pending = " + pendings.size() + ", hasMore = " + hasMore);
			for (ScanResult result : pendings) {
				putResult(result);
			}
			if (!hasMore) {
				// 扫描结束
				mHandler.sendEmptyMessage(WHAT_SCAN_RESULT);
			}
		}
		@Override
		public void onProgress(ScanProgress scanProg) throws RemoteException {
			// Results in state 127 are recorded as they arrive, and every progress event is
			// forwarded with its percent and file path.
			ScanResult result = scanProg.result;
			if (result.state == 127) {
				putResult(result);
			}
			Message msg = mHandler.obtainMessage(WHAT_SCAN_PROGRESS);
			msg.arg1 = scanProg.percent;
			msg.obj = result.fileInfo.filePath;
			mHandler.sendMessage(msg);
		}
		/**
		 * An engine stop leads to a reset, not to RESULT.
		 */
		@Override
		public void onStop() throws RemoteException {
			PLog.i("Stopped.");
			mHandler.sendEmptyMessage(WHAT_SCAN_RESET);
		}
	}
}
