/*
 * Reports a stalled main thread. startMonitor schedules one stack dump 500 ms ahead on a private
 * background HandlerThread, and cancelMointor withdraws it, so a dump is logged only when the
 * cancel does not come within that window. getInstance must run first because it creates the
 * thread and handler that both methods use.
 */
package com.pribevel.common.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

/**
 * 用于监控UI线程卡顿，若卡顿超过 interval，则输出当前UI线程堆栈
 */
public class BlockMonitor {
    private static final String TAG = "BlockMonitor";
    private final static int interval = 500;
    private static BlockMonitor blockMonitor;

    private static HandlerThread handlerThread;
    private static Handler handler;

    public static BlockMonitor getInstance() {
        if (blockMonitor == null) {
            blockMonitor = new BlockMonitor();
            handlerThread = new HandlerThread("");
            handlerThread.start();

            handler = new Handler(handlerThread.getLooper());
        }
        return blockMonitor;
    }

    public void startMonitor() {
        // Each call posts another delayed run of the same shared runnable, and cancelMointor
        // removes every pending copy at once.
        handler.postDelayed(runnable, interval);
    }

    public void cancelMointor() {
        handler.removeCallbacks(runnable);
    }

    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            StringBuilder sb = new StringBuilder();
            // The stack is read from the background thread, so it shows where the main thread is
            // at the moment the delay runs out.
            StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
            for (StackTraceElement elment : stackTrace) {
                sb.append("\n" + elment.toString());
            }
            sb.append("\n");
            Log.e(TAG, sb.toString());
        }
    };
}
