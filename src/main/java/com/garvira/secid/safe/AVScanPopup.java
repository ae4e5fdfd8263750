/*
 * Shows a dialog that cannot be cancelled. It first tracks scan progress and then, after
 * switchToClean, lists the threats found with clean-all and quit buttons. Callers must call show
 * before updateProgress or switchToClean, because both use the dialog built there. The popup shown
 * last is kept in a static slot, so the static cleanApp, reached from the package-removed receiver
 * or from the app listener that switchToClean registers, can mark an uninstalled threat as
 * cleaned. Dismissal clears that slot, unregisters the listener and reports to the scan listener
 * whether every threat was cleaned.
 */
package com.garvira.secid.safe;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvira.comm.app.SPAppReceiver;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.secid.R;

import java.io.File;
import java.util.List;

public class AVScanPopup implements View.OnClickListener, DialogInterface.OnDismissListener {
	/**
	 * This is the caller's list itself, not a copy, so cleaned flags set here are visible to every
	 * other holder of the list.
	 */
	private List<VirusInfo> mVirusInfos;
	private AVScanTaskLite.AntivirusListener mListener;
	
	private View mRootView;
	private ProgressBar mProgressBar;
	private TextView mTextFile;
	private ListView mVirusList;
	private Button mBtnClean;
	private Button mBtnQuit;

	private VirusListAdapter mVirusAdapter;
	private SPAppReceiver.OnAppChangedListener mAppListener;
	private AlertDialog mDialog;
	
	/**
	 * Popup shown last. It is set in show and cleared in onDismiss, and the static cleanApp reads
	 * it.
	 */
	private static AVScanPopup _instance = null;

	/**
	 * Handles package-removed broadcasts. The data string has the form package:name, so the text
	 * after the first colon is the package name; for example, package:com.example.app gives
	 * com.example.app.
	 */
	public static class AVBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if (Intent.ACTION_PACKAGE_REMOVED.equals(act)) {
				String pkgname = intent.getDataString();
				int pos = pkgname.indexOf(":");
				if (pos != -1) {
					pkgname = pkgname.substring(pos + 1);
				}
				Log.d("qvs", "卸载了:" + pkgname);
				cleanApp(pkgname);
			}
		}
	}
	
	/**
	 * Holds a row's child views. attach stores the holder as the row's tag, so a recycled row
	 * skips the findViewById lookups.
	 */
	private class VirusItemViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView conent;
		public View     flag;
		
		public void attach(View parent) {
			this.icon = (ImageView)parent.findViewById(R.id.img_virus_icon);
			this.title = (TextView)parent.findViewById(R.id.txt_virus_title);
			this.conent = (TextView)parent.findViewById(R.id.txt_virus_content);
			this.flag = parent.findViewById(R.id.view_virus_flag);
			parent.setTag(this);
		}
	}
	
	/**
	 * Renders mVirusInfos directly, so callers must call notifyDataSetChanged after changing an
	 * entry's cleaned flag.
	 */
	private class VirusListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mVirusInfos.size();
		}
		@Override
		public VirusInfo getItem(int position) {
			return mVirusInfos.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VirusItemViewHolder holder;
			// A null convertView means there is no recycled row, so one is inflated and given a
			// holder; otherwise the holder is taken from the row's tag.
			if (null == convertView) {
				convertView = View.inflate(mRootView.getContext(), R.layout.item_antivirus_virus, null);
				holder = new VirusItemViewHolder();
				holder.attach(convertView);
			} else {
				holder = (VirusItemViewHolder)convertView.getTag();
			}
			
			VirusInfo virus = mVirusInfos.get(position);
			if (null != virus.icon) {
				holder.icon.setImageDrawable(virus.icon);
			} else {
				holder.icon.setImageResource(R.drawable.ic_apkfile);
			}
			// The title falls back from app name to package name to APK path; the first non-empty
			// one is used.
			if (!TextUtils.isEmpty(virus.appname)) {
				holder.title.setText(virus.appname);
			} else if (!TextUtils.isEmpty(virus.pkgname)) {
				holder.title.setText(virus.pkgname);
			} else {
				holder.title.setText(virus.apkpath);
			}
			holder.conent.setText(virus.content);
			// The flag marks entries that are already cleaned.
			holder.flag.setVisibility(virus.cleaned ? View.VISIBLE : View.GONE);
			
			return convertView;
		}
	}
	
	public AVScanPopup(List<VirusInfo> viruses, AVScanTaskLite.AntivirusListener listener) {
		mVirusInfos = viruses;
		mListener = listener;
		mAppListener = null;
	}
	
	/**
	 * Records this popup as the static instance, then builds the views and dialog on the first
	 * call only; later calls re-show the same dialog. The list and buttons start hidden, so only
	 * the progress views are visible during the scan.
	 */
	public AVScanPopup show(Context context) {
		_instance = this;
		if (null == mDialog) {
			mRootView = View.inflate(context, R.layout.popup_antivirus_scan, null);
			mProgressBar = (ProgressBar)mRootView.findViewById(R.id.progress_av_scan);
			mTextFile = (TextView)mRootView.findViewById(R.id.txt_av_filepath);
			mVirusList = (ListView)mRootView.findViewById(R.id.listview_av_virus);
			mVirusAdapter = new VirusListAdapter();
			mVirusList.setAdapter(mVirusAdapter);
			mBtnClean = (Button)mRootView.findViewById(R.id.btn_av_cleanall);
			mBtnClean.setOnClickListener(this);
			mBtnQuit = (Button)mRootView.findViewById(R.id.btn_av_quit);
			mBtnQuit.setOnClickListener(this);
			mVirusList.setVisibility(View.GONE);
			mBtnClean.setVisibility(View.GONE);
			mBtnQuit.setVisibility(View.GONE);
			
			AlertDialog.Builder builer = new AlertDialog.Builder(context);
			builer.setTitle("扫描病毒中");
			builer.setView(mRootView);
			// Back does not close the dialog; it closes through the quit button or dismiss, and
			// both paths reach onDismiss.
			builer.setCancelable(false);
			mDialog = builer.create();
			mDialog.setOnDismissListener(this);
		}
		mDialog.show();
		return this;
	}
	
	/**
	 * Dismisses only a dialog that is showing, and swallows any exception thrown while dismissing.
	 */
	public void dismiss() {
		if (null != mDialog && mDialog.isShowing()) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Requires show to have run first, since mDialog is used without a null check. Updates are
	 * ignored while the dialog is hidden.
	 */
	public AVScanPopup updateProgress(int percent, Object filepath) {
		if (mDialog.isShowing()) {
			mProgressBar.setProgress(percent);
			mTextFile.setText(filepath == null ? "" : filepath.toString());
		}
		return this;
	}
	
	/**
	 * Registers at most one app listener per popup, whose removal reports feed cleanApp, then
	 * turns the progress view into the threat list.
	 */
	public AVScanPopup switchToClean() {
		if (null == mAppListener) {
			mAppListener = new SPAppReceiver.OnAppChangedListener() {
				@Override
				public void onAppChanged(int action, String pkgname) {
					cleanApp(pkgname);
				}
				@Override
				public int getAction() {
					return 4;
				}
			};
			SPAppReceiver.addListener(mAppListener);
		}
		// The dialog is shown before the layout params are read, because getLayoutParams returns
		// null for a view not yet added to a parent. The title carries the entry count; for
		// example, three entries put 3 in it.
		mDialog.show();
		mDialog.setTitle("发现 " + mVirusInfos.size() + " 个威胁");
		mProgressBar.setVisibility(View.GONE);
		mTextFile.setVisibility(View.GONE);
		mVirusList.setVisibility(View.VISIBLE);
		mBtnQuit.setVisibility(View.VISIBLE);
		mBtnClean.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams lp = mRootView.getLayoutParams();
		// Sets the content to half the screen height; for example, a screen height of 1920 gives
		// 960.
		lp.height = (SPViewUtil.screenSize(mRootView.getContext()).y / 2);
		mRootView.setLayoutParams(lp);
		mVirusAdapter.notifyDataSetChanged();
		return this;
	}
	
	/**
	 * Clean all: installed apps get the system uninstall screen and are marked cleaned later, when
	 * their removal reaches cleanApp. APK files are deleted here and marked cleaned once they are
	 * gone.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_av_cleanall) {
			for (VirusInfo virus : mVirusInfos) {
				if (virus.installed) {
					uninstallApp(virus.pkgname);
				} else {
					if (delApkFile(virus.apkpath)) {
						virus.cleaned = true;
						mVirusAdapter.notifyDataSetChanged();
					}
				}
			}
		} else if (v.getId() == R.id.btn_av_quit) {
			dismiss();
		}
	}

	/**
	 * Clears the static instance and removes the app listener, so later removals no longer reach
	 * this popup. It then reports the time in whole seconds since the epoch, and safety, which is
	 * true only when every entry is cleaned and therefore also for an empty list.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d("qvs", "dismiss popup");
		_instance = null;
		if (null != mAppListener) {
			SPAppReceiver.removeListener(mAppListener);
			mAppListener = null;
		}
		if (null != mListener) {
			int time = (int) (System.currentTimeMillis() / 1000);
			boolean issafe = true;
			for (VirusInfo v : mVirusInfos) {
				if (!v.cleaned) {
					issafe = false;
					break;
				}
			}
			mListener.onScanResult(time, issafe);
		}
	}
	
	/**
	 * Returns true when the file is absent afterwards, including when it never existed.
	 */
	private boolean delApkFile(String path) {
		File file = new File(path);
		if (file.exists()) file.delete();
		return !file.exists();
	}

	/**
	 * Opens the system uninstall confirmation for the package; failures to start it are logged and
	 * ignored.
	 */
	private void uninstallApp(String pkgname) {
	    try {
			Uri uri = Uri.fromParts("package", pkgname, null);
			Intent intent = new Intent(Intent.ACTION_DELETE, uri);
			mRootView.getContext().startActivity(intent);
	    } catch (Exception e) {
	    	Log.i("qvs", "", e);
	    }
	}
	
	/**
	 * Does nothing when no popup is shown. Otherwise it marks the first installed entry with that
	 * package name as cleaned and refreshes the list.
	 */
	public static void cleanApp(String pkgname) {
		if (_instance != null) {
			for (VirusInfo v : _instance.mVirusInfos) {
				if (v.installed && pkgname.equals(v.pkgname)) {
					v.cleaned = true;
					_instance.mVirusAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
}
