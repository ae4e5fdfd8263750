/*
 * Runs one antivirus scan through a bound scanning service and reports progress and findings
 * through a popup. scan binds the service. On connection the callback stub is registered and the
 * engine initialised, and the engine's ready signal starts either an installed-apps scan or a full
 * scan. Every control step is posted to a Handler on the main looper, so popup updates and
 * teardown run on the UI thread, while found risks are stored directly from the callbacks into a
 * path-deduplicated list. The last result batch, an init failure or an exception while binding all
 * end in onScanResult, which unregisters, unbinds and closes or switches the popup.
 */
package com.garvira.secid.safe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.qihoo.security.services.DeepScanService;
import com.qihoo.security.services.IDeepScan;
import com.qihoo.security.services.IScanCallback;
import com.qihoo.security.services.ScanProgress;
import com.qihoo.security.services.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVScanTaskLite implements Handler.Callback {
	public static final String TAG = "qvs";

	private static final int WHAT_SCAN_BEGIN = 14337351;
	private static final int WHAT_SCAN_STOP = 14337352;
	private static final int WHAT_SCAN_RESET = 14337353;
	private static final int WHAT_SCAN_RESULT = 14337354;
	private static final int WHAT_SCAN_PROGRESS = 14337355;

	private Context mContext = null;
	private Handler mHandler = null;
	private AVScanPopup mPopup = null;

	private IDeepScan mDeepScan = null;
	private ServiceConnection mSvcConn = null;
	private IScanCallback mCallback = null;
	private boolean isQuickscan = true;

	/**
	 * Risks found in the current scan, in arrival order; cleared at the start of each scan and
	 * handed to the popup in the constructor.
	 */
	private List<VirusInfo> mVirusList = null;
	/**
	 * Only the keys are looked up: the set of file paths already added to mVirusList, so a file
	 * reported both in onProgress and in onFinished is listed once.
	 */
	private Map<String, String > mVirusMap = new HashMap<String, String>();

	public interface AntivirusListener {
		public void onScanResult(int totalNum, boolean hasVirus);
	}

	public AVScanTaskLite(AntivirusListener listener) {
		// Bound to the main looper, so messages posted from binder-thread callbacks are handled on
		// the UI thread whichever thread built this object.
		mHandler = new Handler(Looper.getMainLooper(), this);
		mVirusList = new ArrayList<VirusInfo>();
		mSvcConn = new ScanServiceConnection();
		mCallback = new QVScanCallbackStub();
		mPopup = new AVScanPopup(mVirusList, listener);
	}

	/**
	 * Clears the previous run's results, then binds the service; the scan itself starts later from
	 * onServiceConnected. Returns true only when bindService accepted the request, after the popup
	 * is shown, and false when it refuses or throws.
	 */
	public boolean scan(Activity activity, boolean isquickscan) {
		boolean result = false;

		mVirusList.clear();
		mVirusMap.clear();

		// Binding and the later unbind in onScanResult both go through this application context;
		// they must use the same one.
		mContext = activity.getApplicationContext();
		isQuickscan = isquickscan;

		try {
			final Intent it = new Intent(mContext, DeepScanService.class);
			if (!mContext.bindService(it, mSvcConn, Context.BIND_AUTO_CREATE)) {
				Log.e(TAG, "Bind failed");
			} else {
				// 弹出扫描进度框
				mPopup.show(activity);
				result = true;
			}
		} catch (Exception ex) {
			Log.e(TAG, "", ex);
			// 避免异常，直接返回无毒即可
			mHandler.removeMessages(WHAT_SCAN_RESULT);
			mHandler.sendEmptyMessageDelayed(WHAT_SCAN_RESULT, 10);
		}

		return result;
	}

	/**
	 * 回调消息处理
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Every path returns false, so the Handler's own handleMessage still runs afterwards;
		// WHAT_SCAN_STOP and unknown codes do nothing here.
		switch (msg.what) {
		case WHAT_SCAN_BEGIN:
			qvsScanBegin();
			break;
		case WHAT_SCAN_RESET:
			qvsScanReset();
			break;
		case WHAT_SCAN_RESULT:
			onScanResult();
			break;
		case WHAT_SCAN_PROGRESS:
			// arg1 carries the percent and obj the file path, as packed in onProgress.
			mPopup.updateProgress(msg.arg1, msg.obj);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * 扫描完成
	 */
	private void onScanResult() {
		Log.i(TAG, "Scan finished, fund " + mVirusList.size() + " viruses");
		
                        // The null checks cover teardown after a bind exception or before the
                        // service connected, when mDeepScan is still null; failures here are only
                        // logged so the popup is still handled below.
                        if(mDeepScan!=null&&mCallback!=null) {
			try {
				mDeepScan.unregisterCallback(mCallback);
			} catch (Exception ex) {
				Log.e(TAG, "", ex);
			}
                        }
                        if(mContext!=null&&mSvcConn!=null) {
			try {
				mContext.unbindService(mSvcConn);
			} catch (Exception ex) {
				Log.e(TAG, "", ex);
			}
		}
		// With no recorded risk the popup just closes; otherwise it stays up through
		// switchToClean.
		if (mVirusList.isEmpty()) {
			mPopup.dismiss();
		} else {
			mPopup.switchToClean();
		}
	}

	/**
	 * 初始化扫描
	 */
	private void qvsScanInit() {
		// r stays 0 only if registration returns true and init returns 0; for example a false
		// registration sets r to -1 and init is never attempted.
		int r = 0;

		// 注册回调 Stub, 用于监听扫描进展及结果
		try {
			boolean bRet = mDeepScan.registerCallback(mCallback);
			if (!bRet) {
				r = -1;
				Log.e(TAG, "Register failed.");
			}

			// 初始化扫描
			if (0 == r) {
				r = mDeepScan.init();
				if (r != 0) {
					Log.e(TAG, "Init error, r=" + r);
				}
			}
		} catch (RemoteException e) {
			r = -1;
			Log.e(TAG, "", e);
		}
		// A failed registration or init ends the scan: the popup closes and the service is unbound.
		if (0 != r) {
			mHandler.sendEmptyMessage(WHAT_SCAN_RESULT);
		}
	}

	/**
	 * 重置DeepScanService扫描
	 */
	private void qvsScanReset() {
		// Runs after the service reports onStop; r starts at -1 so a RemoteException is logged as
		// a failed reset. The outcome is only logged and no teardown follows.
		int r = -1;
		try {
			r = mDeepScan.reset();
		} catch (RemoteException e) {
			Log.e(TAG, "", e);
		}

		if (0 == r) {
			Log.i(TAG, "Reset OK.");
		} else {
			Log.e(TAG, "Reset failed. r=" + r);
		}
	}

	/**
	 * 开始扫描
	 */
	private void qvsScanBegin() {
		// isQuickscan holds the flag from the latest scan call: true scans installed apps only,
		// false scans everything.
		if (isQuickscan) {
			Log.d(TAG, "scanInstalledApps");
			DeepScanService.scanInstalledApps(mDeepScan);
		} else {
			Log.d(TAG, "scanAll");
			DeepScanService.scanAll(mDeepScan);
		}
	}

	/**
	 * 病毒信息保存到链表中
	 * @param sr
	 */
	private void putResult(ScanResult sr) {
		// Classes 0, 1 and 100 are not recorded; getRiskClassText labels 1 as 未知 and 100 as 谨慎使用,
		// while e.g. 101 or 800 is kept.
		if ((sr.riskClass != 0) && (sr.riskClass != 1) && (sr.riskClass != 100)) {
			if (!mVirusMap.containsKey(sr.fileInfo.filePath)){
				Log.d(TAG, sr.fileInfo.filePath);
				mVirusMap.put(sr.fileInfo.filePath, "");
				mVirusList.add(new VirusInfo(sr));
			}	
		}
	}

	/**
	 * IScanCallback.Stub实现
	 */
	private class QVScanCallbackStub extends IScanCallback.Stub {
		@Override
		public void onError(int engineno, String path, String errmsg)
				throws RemoteException {
			Log.e(TAG, "[Crash] Engine:" + engineno + ", File:" + path + ", Error:" + errmsg);
		}

		@Override
		public void onFinished(List<ScanResult> srs, boolean hasMore)
				throws RemoteException {
			Log.i(TAG, "onFinished: pending = " + srs.size() + ", hasMore = "
					+ hasMore);
			// Results are stored directly on the callback's thread; only the completion signal
			// goes through the handler.
			for (ScanResult sr : srs) {
				putResult(sr);
			}
			// Results may come in several batches; teardown is queued only with the batch whose
			// hasMore is false.
			if (!hasMore) {
				mHandler.sendEmptyMessage(WHAT_SCAN_RESULT);
			}
		}

		@Override
		public void onProgress(ScanProgress p) throws RemoteException {
			ScanResult sr = p.result;
			// 127: 扫描结果已确定
			if (sr.state == 127) {
				putResult(sr);
			}
			// Progress is posted for every file, determined or not.
			Message msg = mHandler.obtainMessage(WHAT_SCAN_PROGRESS);
			msg.arg1 = p.percent;
			msg.obj = sr.fileInfo.filePath;
			mHandler.sendMessage(msg);
		}

		@Override
		public void onReady() throws RemoteException {
			Log.i(TAG, "QVScanCallbackStub onReady");
			// The scan starts only after this signal, which follows init in qvsScanInit;
			// WHAT_SCAN_BEGIN moves the start onto the main thread.
			mHandler.sendEmptyMessage(WHAT_SCAN_BEGIN);
		}

		@Override
		public void onStop() throws RemoteException {
			Log.i(TAG, "Stopped.");
			mHandler.sendEmptyMessage(WHAT_SCAN_RESET);
		}
	}

	/**
	 * ServiceConnection接口实现
	 */
	private class ScanServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A disconnect is only logged: mDeepScan is not cleared and no result message is sent.
			Log.e(TAG, name.toShortString() + " disconnected.");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, name.flattenToString() + " connected!");
			// All later service calls go through this field; it stays null until the connection
			// completes.
			mDeepScan = IDeepScan.Stub.asInterface(service);
			qvsScanInit();
		}
	}

}
