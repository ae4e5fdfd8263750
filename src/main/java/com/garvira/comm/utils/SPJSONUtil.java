package com.garvira.comm.utils;

import org.json.JSONObject;

public class SPJSONUtil {

    /** JSON text of o that new JSONObject(...) reads back; "{}" for null. */
    public static String toString(JSONObject o) {
        return o == null ? "{}" : o.toString();
    }
}
