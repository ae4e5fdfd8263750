/*
 * String helpers for IPv6 addresses: a test that counts colons, and the square-bracket wrapping
 * used for IPv6 hosts in URLs.
 */
package com.pribevel.common.utils;

public class NetUtil {

    public static boolean isValidIPv6(String ip) {
        if (ip.isEmpty()) {
            return false;
        }

        boolean ret = false;
        // 分隔符个数不少于2则认为是ipv6地址
        int idex = ip.indexOf(":");
        int count = 0;
        while (idex != -1 && count < 2) {
            count++;
            idex = ip.indexOf(":", idex + 1);
        }

        if (count >= 2) {
            ret = true;
        }

        return ret;
    }

    public static String toIPv6format(String ip) {
        StringBuffer sb = new StringBuffer();
        if (ip.isEmpty()) {
            return "";
        }

        // Brackets are added unless both are already present, so "::1" becomes "[::1]".
        if(ip.startsWith("[") && ip.endsWith("]")) {
           sb.append(ip);
        }
        else {
            sb.append("[");
            sb.append(ip);
            sb.append("]");
        }

        return sb.toString();
    }
}
