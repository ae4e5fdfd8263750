package com.garvira.sportal.sdk;

/**
 * Log access of the VPN core. This app has no VPN core, so nothing is ever buffered for
 * vpncore.log.
 */
public class SPVPNTool {

    /** Flushes the VPN core's buffered log; without a VPN core there is nothing to write. */
    public void setLogFlush() {
    }
}
