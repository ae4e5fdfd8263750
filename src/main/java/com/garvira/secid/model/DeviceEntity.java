/*
 * Builds a device record from JSON and compares records by device id alone. optString turns a
 * missing key into an empty string, so every field is non-null after parse.
 */
package com.garvira.secid.model;

import org.json.JSONObject;

public class DeviceEntity {
	public String dev_id = "";
	public String dev_model = "";
	public String dev_os = "";
	public String dev_os_version = "";
	
	public static DeviceEntity parse(JSONObject jsonObj) {
		if(jsonObj == null) return null;
		DeviceEntity r = new DeviceEntity();
		
		r.dev_id = jsonObj.optString("dev_id");
		r.dev_model = jsonObj.optString("dev_model");
		r.dev_os = jsonObj.optString("dev_os");
		r.dev_os_version = jsonObj.optString("dev_os_version");
		return r;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof DeviceEntity)) return false;
		// Two entities with the same dev_id are equal even if their model or OS differ.
		return ((DeviceEntity)o).dev_id.equals(this.dev_id);
	}
}
