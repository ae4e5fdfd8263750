/*
 * Holds the log rotation size limit and the buffer-flush marker text.
 */
package com.pribevel.common.base;

public class Constants {
    public static final int MAX_LOG_SIZE=512*1024;//512K
    public static final String LOG_FLUSH_TAG = "flush";

}
