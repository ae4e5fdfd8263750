package com.garvira.sportal.secid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A generated one-time password and the otpauth:// description it came from.
 */
public class SPTOtpTokenInfo {
    /** The code, "" when none could be made. */
    public String token = "";
    /** Seconds until the code changes. */
    public int left = 0;
    public String otpuri = "";
    public String type = "";
    public String label = "";
    public String issuer = "";
    public String accountname = "";
    public String secret = "";

    /**
     * otpauth://totp/[issuer:]accountname?secret=...[&issuer=...]; the label starts at index 15.
     */
    public String buildOtpURI() {
        boolean hasIssuer = issuer != null && !issuer.isEmpty();
        StringBuilder sb = new StringBuilder("otpauth://totp/");
        if (hasIssuer) {
            sb.append(enc(issuer)).append(':');
        }
        sb.append(enc(accountname)).append("?secret=").append(enc(secret));
        if (hasIssuer) {
            sb.append("&issuer=").append(enc(issuer));
        }
        return sb.toString();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
