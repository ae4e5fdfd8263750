/*
 * Buffers formatted log lines in memory and appends them to log.javaLogPath in batches instead of
 * sending them to logcat. A batch is written once three seconds have passed since the last write,
 * once 20 lines are held, or when a message contains the flush marker. These checks run only when
 * a new message arrives.
 */
package com.pribevel.common.base;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogReleaseTree extends LogDebugTree {
    private static final int CACHE_MAX_COUNT = 20;
    private static final int WRITE_MIN_SECOND = 3;
    /**
     * Keys run from 0 to size-1, which matches the loop that writes them in order.
     */
    private SparseArray<String> saMessage = new SparseArray<String>();
    private long recordTime = 0;
    private long currentTime = 0;


    /**
     * 获取系统时间
     */
    private String getCurrentTime() {
        // Also sets currentTime, which log() reads for the interval, and starts recordTime on the
        // first call.
        currentTime = System.currentTimeMillis();
        if(recordTime == 0)
            recordTime = currentTime;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date curDate = new Date(currentTime);
        String str = formatter.format(curDate);
        return str;
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        if(TextUtils.isEmpty(tag)){
            tag = getCustomTag();
        }

        int curCount = saMessage.size();

        saMessage.put(curCount, getCurrentTime() + " "  + tag + ": " + message + "\n");

        // For example, curCount runs from 0 to 18 without any write; the 20th message (curCount
        // 19) fails the count test and writes all 20 lines.
        int iInterval = (int) (currentTime - recordTime) / 1000;
        if (iInterval < WRITE_MIN_SECOND && curCount < CACHE_MAX_COUNT-1&&!message.contains(Constants.LOG_FLUSH_TAG))
            return;

        FileOutputStream fos = null;
        BufferedWriter bw = null;

        String szDestFile = log.javaLogPath;
        try
        {
            fos = new FileOutputStream(szDestFile, true);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            for (int i = 0; i < saMessage.size(); ++i) {
                bw.write(saMessage.get(i));
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null)
                    bw.close();
                if (fos != null)
                    fos.close();
            } catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        // The buffer is cleared and the timer reset even when the write failed, so those lines are
        // dropped.
        saMessage.clear();
        recordTime = System.currentTimeMillis();

    }
}
