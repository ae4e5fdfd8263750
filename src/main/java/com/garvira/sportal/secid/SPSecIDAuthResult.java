package com.garvira.sportal.secid;

/**
 * Payload of a successful application authorisation.
 */
public class SPSecIDAuthResult {
}
