/*
 * Static holder for the Java log file's name, path and export prefix. init builds the prefix and
 * creates the logs directory. It then prepares the file, rolling it over to a ".1" file past 512
 * KB, and writes appFlavor as a header into a new empty file.
 */
package com.pribevel.common.base;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import timber.log.Timber;

public class log {
    public static final String TAG = "log";
    public static String exportLogPrefix="";//日志文件名的前缀用来加上时间合成导出的日志
    public static String javaLogName = "";//当前正在写的java log文件名称
    public static String javaLogPath = "";//当前正在写的java log文件路径
    public static String logDir = "";

    public static void init(String appName, String appVersion, String appFlavor,Context appContext) {
        //日志文件名的前缀用来加上时间合成导出的日志
        StringBuffer sb = new StringBuffer();
        // For example, "demo" with version "1.2" gives "demo-1.2-log-"; without a version it gives
        // "demo-log-".
        sb.append(appName);
        sb.append("-");
        if(!TextUtils.isEmpty(appVersion)){
            sb.append(appVersion);
            sb.append("-log-");//有版本号的情况版本号和log之间需要加上"-log"
        }
        else {
            sb.append("log-");//没有版本号，变成 appName + "-log-"
        }
        exportLogPrefix = sb.toString();


        logDir =appLogDir(appContext);

        File javaLogFileDir = new File(logDir);
        if(!javaLogFileDir.exists()){
            javaLogFileDir.mkdirs();
            Timber.i("create javaLogFileDir %s",logDir);
        }

        // For example, appName "demo" gives the file "demoapp.log" inside logDir.
        javaLogName = appName + "app.log";
        javaLogPath = logDir + "/" + javaLogName;
        //创建java日志文件
        try {
            long logSize = 0;
            File f = new File(javaLogPath);
            if (f.exists()) {
                logSize = f.length();
            } else {
                logSize = 0;
                f.createNewFile();
            }

            // logSize/1024 is integer division, so a file of 1536 bytes is reported as 1.0 KB.
            Timber.i( "log size is " + (float)(logSize/1024) + " KB");

            //如果已经大于512K了就重命名为*.log.1覆盖之前的
            if(logSize>Constants.MAX_LOG_SIZE){
                Timber.i( "scroll log file to " + javaLogPath +".1");
                // f still names the original path after renameTo, so createNewFile makes a fresh
                // empty file there.
                f.renameTo(new File(javaLogPath +".1"));
                f.createNewFile();
                logSize = 0;
            }

            //判断文件大小是0才写 即新 文件，如果是上次的文件就不写标题了
            if(logSize==0) {
                FileWriter fw = new FileWriter(f);
                fw.write(appFlavor);
                fw.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得日志目录
     */
    public static String appLogDir(Context appContext) {
        String dir = appContext.getExternalFilesDir(null).getAbsolutePath();
        // Replaces the last path segment with "logs", so "/x/files" becomes "/x/logs".
        dir = dir.substring(0, dir.lastIndexOf('/')) + "/logs";
        return dir;
    }


    // 以下日志方法为空实现，不输出任何内容
    public static void e(String format, Object... args) {
    }

    public static void w(String format, Object... args) {
    }
    public static void d(String format, Object... args) {
    }
    public static void v(String format, Object... args) {
    }
    public static void i(String format, Object... args) {
    }

}
