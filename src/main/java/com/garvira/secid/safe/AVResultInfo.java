/*
 * Serializable holder for one scan result: an id, a time value and a safety flag that starts as
 * safe.
 */
package com.garvira.secid.safe;

import java.io.Serializable;

public class AVResultInfo implements Serializable {
	private static final long serialVersionUID = -2557489298612809259L;
	public int       id     = 0;
	public int       time   = 0;
	public boolean   issafe = true;
}
