/*
 * Java side of the native library loaded under the name "mqtt". The library is loaded once, when
 * this class is first initialized. request passes a command code and a parameter string to native
 * code. MqttCallback hands incoming text to the registered callback, if there is one, and returns
 * an empty string.
 */
package com.garvira.secid.model;

import com.pribevel.common.base.log;

public class MqttModule {
	PullService.jniCallBack callBack = null;
	
	static {
		System.loadLibrary("mqtt");
	}
	
	public MqttModule(PullService.jniCallBack mCallBack) {
		log.i("MqttModule init...");
		this.callBack = mCallBack;
	}
	
	public String MqttCallback(String msg) {
		log.d("Android Callback msg is "+msg);
		if (null != this.callBack) {
			this.callBack.pushMsg(msg);
		}
		return "";
	}
	
	public native int request(int cmd, String params);
}
