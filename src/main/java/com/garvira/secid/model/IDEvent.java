/*
 * Groups empty nested classes used as event types; they carry no fields, so the type alone is the
 * signal.
 */
package com.garvira.secid.model;

public class IDEvent {
	
	/**
	 * 修改密码页完成后退出页面的事件
	 */
	public static class FinishPasswordActivity{
		
	}
}
