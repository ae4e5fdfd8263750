package com.garvira.sportal.entry;

/**
 * Result of a SecID request that carries no payload: errcode 0 is success.
 */
public class SPMsgRspEmpty {
    public int errcode = -1;
    public String errmsg = "";

    public SPMsgRspEmpty() {
    }

    public SPMsgRspEmpty(int errcode, String errmsg) {
        this.errcode = errcode;
        this.errmsg = errmsg == null ? "" : errmsg;
    }
}
