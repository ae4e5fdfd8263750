package com.garvira.sportal.entry;

/**
 * Result of a SecID request: errcode 0 is success, anything else is an error code (-1 when no
 * answer was produced). data() is the payload.
 */
public class SPMsgRsp<T> {
    public int errcode = -1;
    public String errmsg = "";
    private T data;

    public SPMsgRsp() {
    }

    public SPMsgRsp(int errcode, String errmsg, T data) {
        this.errcode = errcode;
        this.errmsg = errmsg == null ? "" : errmsg;
        this.data = data;
    }

    public T data() {
        return data;
    }
}
