package com.garvira.sportal.entry;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Small string map (the "extras" a SecID server sends with the user info).
 */
public class SPLiteBundle implements Serializable {
    private static final long serialVersionUID = 1L;
    private final HashMap<String, String> map = new HashMap<>();

    public void put(String key, String value) {
        map.put(key, value);
    }

    public String getStr(String key, String def) {
        String v = map.get(key);
        return v == null ? def : v;
    }
}
