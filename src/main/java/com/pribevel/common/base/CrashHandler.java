/*
 * Sets up xCrash to capture Java and native crashes, and on each crash copies xCrash's report into
 * the app's Java log file before ending the process. A separate uncaught-exception path formats a
 * throwable and its causes and appends them, with a timestamp, to the same file. Both paths write
 * to log.javaLogPath, so log.init must have set that path first.
 */
package com.pribevel.common.base;

import android.content.Context;
import android.text.TextUtils;

import com.pribevel.common.utils.TimeUtil;
import com.garvira.comm.utils.SPFileUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import xcrash.ICrashCallback;
import xcrash.XCrash;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static CrashHandler instance;
    public static final boolean XCRASH_ENABLE = true;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public  void setDefault(Context context) {
        // Crash reports from xCrash go into a "tombstones" folder under the app's external files
        // directory.
        String crashLogDir = context.getExternalFilesDir("tombstones").getAbsolutePath();
        XCrash.InitParameters params = new XCrash.InitParameters();
        // Keeps at most three Java and three native reports, and leaves out logcat lines, other
        // threads, open file descriptors and memory maps, so each report holds little more than
        // the crashing thread.
        params.setJavaLogCountMax(3);
        params.setJavaLogcatEventsLines(0);
        params.setJavaLogcatMainLines(0);
        params.setJavaLogcatSystemLines(0);
        params.setJavaDumpAllThreads(false);
        params.setNativeLogCountMax(3);
        params.setNativeDumpFds(false);
        params.setNativeDumpMap(false);
        params.setNativeDumpAllThreads(false);
        params.setNativeLogcatMainLines(0);
        params.setNativeLogcatSystemLines(0);
        params.setNativeLogcatEventsLines(0);
        params.setLogDir(crashLogDir);
        // Java and native crashes share one callback, so both kinds end up appended to the same
        // log file.
        params.setJavaCallback(new ICrashCallback() {
            @Override
            public void onCrash(final String logPath, final String emergency) throws Exception {
                crashCallback(logPath);
            }
        });
        params.setNativeCallback(new ICrashCallback() {
            @Override
            public void onCrash(final String logPath, final String emergency) throws Exception {
                crashCallback(logPath);
            }
        });
        // xCrash returns 0 on success; any other code only leads to a log call.
        final int code = XCrash.init(context, params);
        if (code != 0) {
            log.e("xcrash init failed");
        } else {
            log.d("xcrash init success");
        }
    }


    /**
     * Reads the whole xCrash report at logPath as UTF-8, appends it to the Java log, then ends the
     * process with status 0.
     */
    private void crashCallback(String logPath) {
        log.i( Constants.LOG_FLUSH_TAG);
        String content = new String(SPFileUtil.readFile(logPath), java.nio.charset.StandardCharsets.UTF_8);
        SPFileUtil.appendFile(log.javaLogPath, content);
        System.exit(0);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        //获取发生异常的信息
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Walks the cause chain so each nested throwable's trace is printed into the same buffer.
        while (e != null) {
            //回溯异常的栈信息 并把信息打印出来
            e.printStackTrace(pw);
            e = e.getCause();
        }
        log.e("app crashed with uncaughtException\n======================================\n" + sw.toString() + "======================================\n");
        saveException(sw.toString());
        log.i(Constants.LOG_FLUSH_TAG);
        System.exit(0);
    }

    private void saveException(String exception) {
        // Empty text is skipped so no blank separator block is written.
        if(TextUtils.isEmpty(exception))return;
        try {
            log.d("write exception to log file " + log.javaLogPath);
            // Append mode keeps the earlier log lines; the block is framed by separator lines with
            // a millisecond timestamp on top.
            FileWriter fw = new FileWriter(log.javaLogPath, true);
            fw.append("\n======================================\n" + TimeUtil.getCurrentTimeSSS() + "\n");
            fw.append(exception);
            fw.append("======================================\n\n");
            fw.close();
        } catch (IOException e) {
            log.e("get uncaughtException error!");
        }
    }

}
