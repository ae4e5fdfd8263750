/*
 * Shows an in-app bottom sheet dialog that the user cannot dismiss with Back or an outside touch,
 * and starts fingerprint recognition as soon as its views exist. useNativeSDK selects one of two
 * backends and is initialised false, so the BiometricUtil path runs. Either backend's results feed
 * three handlers that update the tip text. A match hides the cancel button, waits 600 ms,
 * dismisses and then notifies the callback. A lock-out or exhausted attempt stops recognition and
 * closes the dialog after a message-dependent delay. Recognition is also stopped by the cancel
 * button and in onDestroyView. setDialogTitle and setCallback have to be called before the dialog
 * is shown and before success, respectively.
 */
package com.pribevel.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pribevel.common.base.MainHandler;
import com.pribevel.common.base.log;
import com.pribevel.common.utils.BiometricUtil;
import com.garvira.comm.utils.SPFingerprintCallback;
import com.garvira.comm.utils.SPFingerprintUtil;
import com.garvira.libcommon.R;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

/**
 * 应用内弹出指纹窗口
 *
 */
public class FingerDialogFragment extends DialogFragment {

	TextView tvAuthMessage = null;
	TextView tvCancel = null;
	/**
	 * Stays empty unless setDialogTitle runs before the view is created; onViewCreated replaces
	 * the layout's title only when this is non-empty.
	 */
	String title = "";

	//接口调用
	private IFingerprintCallback fingerprintCallback = null;
	public void setCallback(IFingerprintCallback fingerprintCallback) {
		this.fingerprintCallback = fingerprintCallback;
	}

	/**
	 * 回调接口
	 */
	public interface IFingerprintCallback {
		void fingerAuthSuccess();  //指纹验证通过
	}

	/**
	 * 设置标题
	 *
	 * @param vTitle
	 */
	public void setDialogTitle(CharSequence vTitle) {
		// vTitle must not be null, because toString is called on it directly.
		title = vTitle.toString();
	}

	/**
	 * 为true时使用SPFingerprintUtil进行指纹验证，否则使用BiometricUtil
	 */
	private boolean useNativeSDK = false;

	public FingerDialogFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before the dialog's content view is set, which DialogFragment does only after
		// onCreateView returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getDialog().getWindow();
		window.setBackgroundDrawableResource(android.R.color.white);
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.windowAnimations = R.style.DialgFragment_style;
		lp.gravity = Gravity.BOTTOM;  //此处控制对话框位置，这里底部，如TOP在顶部
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		getDialog().setCanceledOnTouchOutside(false);   //触摸外围部分不取消
		getDialog().setCancelable(false);   //点击Back键不取消
		// Consumes the back key, so it neither closes the dialog nor reaches other handlers. Every
		// other key returns false and keeps its default handling.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else { //默认返回 false
					return false;
				}
			}
		});
		return inflater.inflate(R.layout.fragment_gesture, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		tvAuthMessage = (TextView) view.findViewById(R.id.tv_tip);
		tvCancel = (TextView) view.findViewById(R.id.tv_cancel);

		TextView tvTitle = (TextView)view.findViewById(R.id.tv_title);
		// An empty title keeps whatever text the layout defines.
		if(!title.isEmpty()) tvTitle.setText(title);
		//界面设置
		view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//关闭对话框
				getDialog().dismiss();

				//取消指纹验证
				cancelFingerprint(view.getContext());
			}
		});

		// Recognition starts here, after the fields are assigned, because every result handler
		// writes to tvAuthMessage or tvCancel.
		enableFingerprint(getActivity());
	}

	@Override
	public void onDestroyView() {
		// Stops recognition also when the activity is recreated or finished while it runs.
		cancelFingerprint(getActivity());
		super.onDestroyView();
	}

	/**
	 * 开启指纹
	 */
	private void enableFingerprint(final Context context) {
		log.e("enableFingerprint");
		if (useNativeSDK) {
			SPFingerprintUtil.authenticate(context.getApplicationContext(), new SPFingerprintCallback() {
				@Override
				public void onFPAuthFailed(CharSequence errMsg) {
					authNotMatch();
				}

				@Override
				public void onFPAuthSucceeded() {
					authSuccess();
				}

				@Override
				public void onFPAuthBlocked(int retryTime, CharSequence msg) {
					authFail(context, msg);
				}
			});
		} else {
			BiometricUtil.getFingerprintInstance(context).startIdentify(8, new BaseFingerprint.FingerprintIdentifyListener() {
				@Override
				public void onSucceed() {
					authSuccess();
				}

				@Override
				public void onNotMatch(int availableTimes) {
					// Only more than one remaining attempt counts as retryable. With
					// availableTimes 1 or 0 the dialog shows the retry-limit text, and authFail
					// closes it after 1200 ms.
					if(availableTimes > 1) {
						authNotMatch();
					} else {
						authFail(context, "超过最大重试次数，请使用其他登录方式");
					}
				}

				@Override
				public void onFailed(boolean isDeviceLocked) {
					if(!isDeviceLocked) authNotMatch(); //再次尝试
					else authFail(context, "指纹被系统锁定,请稍后再试");
				}

				@Override
				public void onStartFailedByDeviceLocked() {
					//提示验证失败
					authFail(context, "指纹被系统锁定,请稍后再试");
				}
			});
		}
	}

	/**
	 * 关闭指纹
	 */
	private void cancelFingerprint(Context context) {
		if (useNativeSDK) {
			SPFingerprintUtil.cancel();
		} else {
			BiometricUtil.getFingerprintInstance(context).cancelIdentify();
		}
	}


	/**
	 * delay to do sth...
	 *
	 * @param taskRunnable
	 * @param delay
	 */
	private void doSthDelay(Runnable taskRunnable, long delay) {
		// A delay of zero means the 600 ms default, so authSuccess, and any authFail message
		// without a matched phrase, closes after 600 ms. Other values go to the shared main-thread
		// handler unchanged.
		if (delay == 0) delay = 600;
		MainHandler.getInstance().postDelayed(taskRunnable, delay);
	}

	/**
	 * 指纹验证通过
	 */
	private void authSuccess() {
		log.v("fingerprint authSuccess");
		// Hiding cancel stops the user from cancelling during the 600 ms before the runnable
		// dismisses the dialog.
		tvCancel.setVisibility(View.INVISIBLE);
		tvAuthMessage.setTextColor(Color.parseColor("#30ACE0"));
		tvAuthMessage.setText("指纹验证成功");


		doSthDelay(new Runnable() {
			@Override
			public void run() {
				//指纹验证成功后的操作, 关闭对话框
				getDialog().dismiss();
				// The callback runs after dismiss and only if setCallback supplied one; the
				// failure and cancel paths never call it.
				if(fingerprintCallback!=null) { //调用验证成功的接口
					fingerprintCallback.fingerAuthSuccess();
				}
			}
		}, 0);
	}

	/**
	 * 指纹验证失败
	 */
	private void authFail(Context context, CharSequence msg) {
		long delay = 0;
		// The delay is chosen from the message text. A lock message gets 2000 ms and the
		// retry-limit message gets 1200 ms; the retry-limit check comes second, so it wins if both
		// phrases appear. Anything else stays 0 and becomes 600 ms in doSthDelay.
		if(msg.toString().contains("锁定")) {
			delay = 2000;
		}
		if(msg.toString().contains("超过最大重试次数")) {
			delay = 1200;
		}

		log.v("fingerprint authFail " + msg);
		tvCancel.setVisibility(View.INVISIBLE);
		tvAuthMessage.setTextColor(Color.RED);
		tvAuthMessage.setText(msg);

		// Stops recognition at once so no later result can overwrite the failure text while the
		// dialog waits to close.
		cancelFingerprint(context);

		//关闭对话框
		doSthDelay(new Runnable() {
			@Override
			public void run() {
				getDialog().dismiss();
			}
		}, delay);
	}

	/**
	 * 指纹不匹配， 需要重试
	 */
	private void authNotMatch() {
		log.v("fingerprint authNotMatch");
		// Neither cancels recognition nor closes the dialog; only the tip text changes.
		tvAuthMessage.setTextColor(Color.RED);
		tvAuthMessage.setText("指纹不匹配，请重试");
	}

}
