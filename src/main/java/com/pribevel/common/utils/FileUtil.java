/*
 * Helpers for files on local storage: finding the external storage path, deleting files by a name
 * pattern, checking for a non-empty file, building one export from two log files, and sending a
 * file to another app through the system share chooser. mergeLog calls deleteFileLike to clear
 * earlier exports before it writes the new one.
 */
package com.pribevel.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.pribevel.common.base.log;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.libcommon.R;
import com.garvira.sportal.sdk.SPVPNTool;

import java.io.File;

public class FileUtil {

    public static String getSdCardPath() {
        boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        File sdDir = null;
        // Media mounted read-only still yields a path, and any other storage state gives null.
        if (exist || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            sdDir = Environment.getExternalStorageDirectory();
        } else {
            return null;
        }

        return sdDir.getAbsolutePath();
    }

    public static void deleteFileLike(String dir, String prefix) {
        StringBuffer sb = new StringBuffer();
        File file = new File(dir);
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            sb.setLength(0);
            sb.append(dir);
            sb.append("/");
            sb.append(files[i].getName());
            // The test is contains on the joined path rather than on the name alone, so a dir
            // whose own path includes prefix matches every entry. A missing dir makes listFiles
            // return null, and then nothing is deleted.
            if (sb.toString().contains(prefix)) {
                file = new File(sb.toString());
                file.delete();
            }
        }
    }

    public static boolean fileExists(String filePath) {
        boolean ret = false;
        File f = new File(filePath);

        // An empty file counts as absent, the same rule that shareFile applies.
        if (f.exists() && f.length() !=0) {
            ret = true;
        }
        return ret;
    }

    public static String mergeLog() {
        StringBuffer sb = new StringBuffer();
        StringBuffer vpnLogPath = new StringBuffer();

        sb.append(log.logDir);
        sb.append("/");
        sb.append(log.exportLogPrefix);
        sb.append(TimeUtil.getCurrentTimeFileName());
        sb.append(".txt");

        vpnLogPath.append(log.logDir);
        vpnLogPath.append("/vpncore.log");

        SPVPNTool spvpnTool = new SPVPNTool();
        spvpnTool.setLogFlush();

        // Old exports are removed before the appends, because the new file's name also starts with
        // exportLogPrefix and deleting afterwards would remove it too.
        deleteFileLike(log.logDir, log.exportLogPrefix);

        // The VPN core log goes into the new export first and the Java log after it; setLogFlush
        // is called before either file is read.
        SPFileUtil.appendFile(sb.toString(), SPFileUtil.readFile(vpnLogPath.toString()));
        SPFileUtil.appendFile(sb.toString(), SPFileUtil.readFile(log.javaLogPath));

        return sb.toString();
    }


    public static void shareFile(final Activity activity, String provider,
                                        String filepath, String subject) {
        File newFile = new File(filepath);
        if(!newFile.exists() || newFile.length() == 0) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sharefile_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        Uri imgUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imgUri = FileProvider.getUriForFile(activity, provider, newFile);
        } else {
            imgUri = Uri.fromFile(newFile);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_STREAM, imgUri);
        intent.setType("text/plain");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // This has to come after setFlags, which replaces all flags. In the other order the read
        // grant that the receiving app needs for the content URI would be lost.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public static String removeWhitespace(String str) {
        // trim strips only leading and trailing characters up to the space character, so inner
        // whitespace stays: " a b " becomes "a b".
        return str.trim();
    }
}
