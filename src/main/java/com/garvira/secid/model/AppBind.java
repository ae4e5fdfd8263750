/*
 * Plain holder for a package name and its bind address, port, uid and user; it has no behavior.
 */
package com.garvira.secid.model;

public class AppBind {
	public String package_name;
	public String bind_addr;
	public int bind_port;
	public String bind_uid;
	public String bind_user;
}
