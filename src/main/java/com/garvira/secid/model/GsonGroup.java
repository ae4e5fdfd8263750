/*
 * Data shape with an organizations array of code and name pairs; toString gives e.g. "code c1,
 * name n".
 */
package com.garvira.secid.model;

public class GsonGroup {
	
	public Groups[] organizations = null;
	
	public class Groups{
		public String code = "";
		public String name = "";
		
		@Override
		public String toString() {
			return "code "+code+", "+"name "+name;
		}
	}
}
