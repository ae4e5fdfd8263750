package com.garvira.sportal.secid;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A portal application the server grants to the user.
 */
public class SPSecIDExtAppInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String appid = "";
    public String title = "";
    public String pkgname = "";
    public String sighash = "";
    public String icon = "";
    public String url = "";
    public transient Bitmap icon_bitmap;
}
