package com.garvira.comm.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.garvira.comm.app.SPApplication;
import com.garvira.secid.utils.OkHttpUtil;
import com.pribevel.common.base.MainHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file (the update APK) with a progress dialog, then optionally starts its install.
 */
public class SPHttpDownloadPopup {
    private static final String APK_MIME = "application/vnd.android.package-archive";

    public interface OnDownloadListener {
        /** On the UI thread when the download ends; ok is false on failure. */
        void onDownloadDone(String path, boolean ok);
    }

    /**
     * Downloads url to savePath on a worker thread (HTTPS trusted like OkHttpUtil, since the
     * gateway's certificate is self-made). Call on the UI thread.
     */
    @SuppressWarnings("deprecation")
    public static void download(final Context ctx, final String url, final String savePath,
                                final boolean installWhenDone, final OnDownloadListener listener) {
        final Context app = ctx.getApplicationContext();
        final boolean en = SPApplication.isLocale_En();
        ProgressDialog pd = null;
        if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
            pd = new ProgressDialog(ctx);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(en ? "Downloading..." : "正在下载...");
            pd.setMax(100);
            pd.setCancelable(false);
            pd.show();
        }
        final ProgressDialog progress = pd;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = fetch(url, savePath, progress);
                finish(ok);
            }

            private void finish(final boolean ok) {
                MainHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null && progress.isShowing()) {
                            try {
                                progress.dismiss();
                            } catch (RuntimeException ignored) {
                            }
                        }
                        if (!ok) {
                            Toast.makeText(app, en ? "Download failed" : "下载失败", Toast.LENGTH_LONG).show();
                        } else if (installWhenDone) {
                            install(ctx, savePath);
                        }
                        if (listener != null) listener.onDownloadDone(savePath, ok);
                    }
                });
            }
        }, "SPHttpDownload").start();
    }

    @SuppressWarnings("deprecation")
    private static boolean fetch(String url, String savePath, final ProgressDialog progress) {
        File f = new File(savePath);
        Request req;
        try {
            req = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            return false;
        }
        try (Response rsp = OkHttpUtil.getInstance().newCall(req).execute()) {
            ResponseBody body = rsp.body();
            if (!rsp.isSuccessful() || body == null) return false;
            File dir = f.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            long total = body.contentLength();
            long done = 0;
            int shown = -1;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    final int pct = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != null && pct != shown) {
                        shown = pct;
                        MainHandler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.setProgress(pct);
                            }
                        });
                    }
                }
            }
            return true;
        } catch (IOException e) {
            f.delete();
            return false;
        }
    }

    /** Opens the package installer on the APK, through the FileProvider on N and later. */
    private static void install(Context ctx, String path) {
        try {
            File apk = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileProvider", apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, APK_MIME);
            if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (RuntimeException e) {
            Toast.makeText(ctx.getApplicationContext(),
                    SPApplication.isLocale_En() ? "Cannot open the installer" : "无法打开安装程序", Toast.LENGTH_LONG).show();
        }
    }
}
