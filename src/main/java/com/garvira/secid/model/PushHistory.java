package com.garvira.secid.model;

/**
 * server_port is held as text; action_name and display_info are display caches derived from
 * push_msg.
 */
public class PushHistory {
	public String user        = ""; //用户级分组
	public String server_addr = ""; //服务器地址
	public String server_port = ""; //服务器端口
	public String push_msg    = ""; //推送消息原始消息包
	public int action         = 0;
	public String action_name = ""; //cache for history listview
	public String display_info = ""; //cache for history listview
}
