/*
 * Checks isValidIPv6 on an address with two colons, an IPv4 address, a host with a port and an
 * empty string, and that toIPv6format brackets an address once, keeps an already bracketed one,
 * and leaves an empty string empty.
 */
package com.pribevel.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetUtilTest {

    @Test
    public void ipv6IsTwoColonsOrMoreAndIsBracketedOnce() {
        assertTrue(NetUtil.isValidIPv6("fe80::1"));
        assertFalse(NetUtil.isValidIPv6("127.0.0.1"));
        assertFalse(NetUtil.isValidIPv6("host:443"));
        assertFalse(NetUtil.isValidIPv6(""));
        assertEquals("[::1]", NetUtil.toIPv6format("::1"));
        assertEquals("[::1]", NetUtil.toIPv6format("[::1]"));
        assertEquals("", NetUtil.toIPv6format(""));
    }
}
