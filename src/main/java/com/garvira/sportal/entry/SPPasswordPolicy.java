package com.garvira.sportal.entry;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Password rules of a SecID server: length range, minimum count of digits, upper-case, lower-case
 * and special characters (0 = no rule), and whether the new password may equal the old one.
 */
public class SPPasswordPolicy implements Serializable {
    private static final long serialVersionUID = 1L;
    public int minLen = 0;
    public int maxLen = 128;
    public int digit = 0;
    public int upper = 0;
    public int lower = 0;
    public int special = 0;
    public boolean sameToOld = false;

    /**
     * Reads the policy object of a server answer; null in, null out.
     */
    public static SPPasswordPolicy fromBrokerRsp(JSONObject o) {
        if (o == null) {
            return null;
        }
        SPPasswordPolicy p = new SPPasswordPolicy();
        p.minLen = o.optInt("minLen", p.minLen);
        p.maxLen = o.optInt("maxLen", p.maxLen);
        if (p.maxLen <= 0) {
            p.maxLen = 128;
        }
        p.digit = o.optInt("digit");
        p.upper = o.optInt("upper");
        p.lower = o.optInt("lower");
        p.special = o.optInt("special");
        p.sameToOld = o.optBoolean("sameToOld");
        return p;
    }
}
