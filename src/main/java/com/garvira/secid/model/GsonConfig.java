/*
 * Data shape holding an auth_list array of Configs entries, each with authid, name and type;
 * toString gives e.g. Configs{authid='a1', name='n', type='t'}.
 */
package com.garvira.secid.model;

public class GsonConfig {
	
	public Configs[] auth_list = null;
	
	public class Configs{
		public String authid = "";
		public String name = "";
		public String type = "";
		
		@Override
		public String toString() {
			return "Configs{"+
		          "authid='"+authid+'\''+
		          ", name='"+name + '\''+
		          ", type='"+type+'\''+
		          '}';
		}
	}
}
