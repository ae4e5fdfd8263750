package com.garvira.secid.model;

import com.garvira.sportal.secid.SPSecIDUID;

import java.io.Serializable;

/**
 * Serializable so it can be passed in intents; every field type, including SPSecIDUID, must stay
 * serializable.
 */
public class PushData implements Serializable{
	 
	 private static final long serialVersionUID = 1L;
	 
     public String json_message = ""; //push message

     public SPSecIDUID userinfo = null;
     
     public String sid = "";         //auth session id
     public long create_time = 0;
     public long expires_in = 0;
     
     public String username = "";    //auth user name
     public String appname  = "";    //service appname
     
     public String device_type = "";
     public String push_title = "";  //push title 
     public String push_action = ""; //push action
     public boolean   displayed = false;
}
