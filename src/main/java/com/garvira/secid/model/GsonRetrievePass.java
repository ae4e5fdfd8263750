/*
 * Three string fields, method, value and hint, each empty by default; there is no behavior.
 */
package com.garvira.secid.model;

public class GsonRetrievePass {
	
	public String method = "";
	public String value = "";
	public String hint = "";
	
}
