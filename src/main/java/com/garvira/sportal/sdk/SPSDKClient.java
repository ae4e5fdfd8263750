/*
 * Logs in to a remote gateway, then exposes the local proxy that carries traffic through it. login
 * claims a single-flight lock and prepares the native library, session and tunnel service. It then
 * runs an SPLoginTask on a LoginThread, or inline for synchronous callers off the main thread, and
 * reports the result to the one stored listener, either directly or posted to the main-thread
 * handler. After a successful login that handler polls the native last error every ten seconds and
 * sends a local broadcast for one error code. The other static methods read or set the proxy port,
 * bypass lists, services and SSL fingerprint rules through SPLibBridge and PortalSession, and
 * sconnect opens tunnels with an HTTP CONNECT handshake to 127.0.0.1.
 */
package com.garvira.sportal.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.comm.utils.SPWebViewUtil;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.app.SPLoginTask;
import com.garvira.sportal.sdk.app.SPLogoutTask;
import com.garvira.sportal.sdk.app.SPTunnelService;
import com.garvira.sportal.service.PortalSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * All state is static, so there is one login flow, one listener and one heartbeat loop per
 * process.
 */
public class SPSDKClient {

    /**
     * 登录成功
     */
    public static final int MSGID_LOGIN_SUCC = 0;

    /**
     * 登录失败
     */
    public static final int MSGID_LOGIN_FAIL = 256;

    /**
     * 需要短信认证
     */
    public static final int MSGID_LOGIN_SECOND_SMS = 33;

    /**
     * 需要邮件认证
     */
    public static final int MSGID_LOGIN_SECOND_EMAIL = 34;

    /**
     * 需要令牌认证
     */
    public static final int MSGID_LOGIN_SECOND_TOKEN = 35;

    /**
     * What-value of the delayed heartbeat message on mainHandler; fireMsg only ever sends the
     * success and failure ids, so a listener never receives this one.
     */
    private static final int MSGID_RUNTIME_ERROR = 272;

    public static final String ACTION_RUNTIME_ERROR = "com.garvira.sdk.runtime_error";
    public static final String ACTION_SESSION_NOTIFY = "com.garvira.sdk.session.notification";

    public static final String KEY_ERR_CODE = "KEY_error.code";
    public static final String KEY_ERR_MSG = "KEY_error.message";

    // 心跳(检查是否有登录失活)
    private static final long HEARTBEAT_TIMEOUT = 10 * 1000;

    /**
     * True from the moment a login wins compareAndSet until LoginThread.run finishes; while it is
     * set, each further login call fails at once.
     */
    private static AtomicBoolean mLoginLock = new AtomicBoolean(false);
    /**
     * Start time in milliseconds of the latest accepted login; loginSecond compares its sessionID
     * argument against it.
     */
    private static AtomicLong mLoginSessionID = new AtomicLong(0);
    private static AtomicReference<SPUserInfo> mLoginCached = new AtomicReference<SPUserInfo>();

    /**
     * One listener shared by all login results; each accepted login overwrites it, and MsgTask
     * reads it when it runs, so a posted message goes to whichever listener is current at that
     * time.
     */
    private static OnSPortalListener sdkListener = null;

    /**
     * Created on the first login and bound to the main looper; it delivers posted MsgTasks and
     * also carries the heartbeat loop.
     */
    private static Handler mainHandler = null;

    /**
     * Set by every accepted login; isSDK reports it, and nothing here sets it back to false.
     */
    private static AtomicBoolean _ISSDK = new AtomicBoolean(false);

    /**
     * 监听器回调接口
     */
    public interface OnSPortalListener {
        public void onSPortalMessage(int msgid, String msgtext);
    }

    public interface OnVpnLoginResponser {
        public void onVpnLoginResponse(int msgid, String msgtext, long sessionid);
    }

    /**
     * 登录（异步回调登录结果）
     *
     * @param props    登录所需的配置项
     * @param listener 登录消息回调接口
     */
    public static void login(Context ctx, Properties props, OnSPortalListener listener) {
        SPortalConf conf = SPortalConf.parse(props);

        login(ctx, conf, listener, false);

    }

    /**
     * Runs one login attempt, either as a new thread or through a direct call to run, and is the
     * only place that releases mLoginLock.
     */
    private static class LoginThread extends Thread {
        private SPortalConf conf;
        private boolean sync;
        private SPLoginTask task;

        public LoginThread(SPortalConf conf, boolean sync, SPLoginTask task) {
            this.conf = conf;
            this.sync = sync;
            this.task = task;
        }

        @Override
        public void run() {
            // The gateway address has to be on PortalSession before task.login() contacts it.
            PortalSession.setVpnAddress(conf.vpn_host, conf.vpn_port, conf.vpn_sni, true);

            // An empty or null result means success; any other text is the failure message handed
            // to the listener.
            String msgtext = task.login();

            if (TextUtils.isEmpty(msgtext)) {
                fireMsg(MSGID_LOGIN_SUCC, "");
                // 登录成功后启动心跳检查
                if (mainHandler != null) {
                    // The first heartbeat fires ten seconds after success, and the handler then
                    // re-arms itself each time it runs.
                    mainHandler.sendEmptyMessageDelayed(MSGID_RUNTIME_ERROR, HEARTBEAT_TIMEOUT);
                }
            } else {
                fireMsg(MSGID_LOGIN_FAIL, msgtext);
            }

            // The lock is released only after the listener has been called or the message posted,
            // so a login started from inside a synchronous callback is still rejected.
            mLoginLock.set(false);
        }

        private void fireMsg(int msgid, String msgtext) {
            PLog.i("LOGIN RSP[%d, %s]", msgid, msgtext);
            
            if (sdkListener != null) {
                // Synchronous requests call the listener on the login thread itself; otherwise the
                // result is posted to the main thread.
                if (sync || mainHandler == null) {
                    sdkListener.onSPortalMessage(msgid, msgtext);
                } else {
                    mainHandler.post(new MsgTask(msgid, msgtext));
                }
            }
        }
    }

    /**
     * Runnable posted to the main handler; it rereads sdkListener when it runs instead of keeping
     * a copy.
     */
    private static class MsgTask implements Runnable {
        private int msgid;
        private String msgtext;

        public MsgTask(int msgid, String msgtext) {
            this.msgid = msgid;
            this.msgtext = msgtext;
        }

        @Override
        public void run() {
            if (sdkListener != null) {
                sdkListener.onSPortalMessage(msgid, msgtext);
            }
        }
    }

    /**
     * 登录
     *
     * @param conf     登录所需的配置项
     * @param listener 登录消息回调接口
     * @param sync     指示是否同步回调消息
     */
    public static void login(Context context, SPortalConf conf, OnSPortalListener listener, boolean sync) {
        // A second login is rejected on the caller's thread and does not replace the current
        // listener. Checking and setting the lock is one step, so two callers cannot both pass.
        if (!mLoginLock.compareAndSet(false, true)) {
            if (listener != null) {
                listener.onSPortalMessage(MSGID_LOGIN_FAIL, "[0F000009]另一个登录流程正在进行中");
            }
            return;
        }

        // Each accepted login gets a fresh id, so an id from an earlier login no longer matches.
        mLoginSessionID.set(System.currentTimeMillis());

        _ISSDK.set(true);

        PLog.i("LOGIN");
        try {
            // Logging only; any exception is swallowed so it cannot stop the login.
            PLog.d("pid:%d, name:%s", android.os.Process.myPid(), SPApplication.getPkgName(context));
        } catch (Exception e) {
        }

        SPApplication.setAppContext(context.getApplicationContext());

        // When initLibrary returns true, the login waits one second before going on.
        if (SPLibBridge.initLibrary(context)) {
            SPSystemUtil.sleepEx(1000);
        }

        PortalSession.instance(context);

        SPTunnelService.spStart(context);

        if (mainHandler == null) {
            // Handles only MSGID_RUNTIME_ERROR: it drops any duplicate queued heartbeats, checks
            // once and schedules the next check, which gives a steady ten-second loop. Returning
            // false lets the Handler's own handleMessage see the message too.
            mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == MSGID_RUNTIME_ERROR) {
                        mainHandler.removeMessages(msg.what);

                        heartBeat();

                        mainHandler.sendEmptyMessageDelayed(MSGID_RUNTIME_ERROR, HEARTBEAT_TIMEOUT);
                    }
                    return false;
                }
            });
        }
        // Clears pending heartbeats and undelivered MsgTasks from an earlier session before the
        // new listener is installed.
        mainHandler.removeCallbacksAndMessages(null);

        sdkListener = listener;

        // 确保配置项不为空
        if (conf == null) {
            // A null conf falls back to the configuration loaded for this context.
            conf = SPortalConf.load(context);
        }

        if (conf.extras == null) {
            // extras may be null, and it is created here so the put below has a bundle to write
            // to.
            conf.extras = new SPLiteBundle();
        }
        // set context params
        conf.extras.put("secm", "0");

        SPLoginTask task =
                new SPLoginTask(context, null, conf.auth_emark, conf.auth_server, conf.auth_username, conf.auth_password, conf.extras, null);

        LoginThread loginThread = new LoginThread(conf, sync, task);
        // Runs inline only when sync was asked for and the caller is off the main thread. A sync
        // request from the main thread still gets a new thread, but its callbacks are then called
        // on that thread instead of being posted.
        if (sync && !SPSystemUtil.isRunInMainThread()) {
            loginThread.run();
        } else {
            loginThread.start();
        }

    }

    public static void loginSecond(long sessionID, int authType, String authData) {
        // Returns at once when sessionID is not the id of the latest accepted login.
        if (sessionID != mLoginSessionID.get()) {
            return;
        }
    }

    public static boolean isSDK() {
        return _ISSDK.get();
    }

    /**
     * SDK退出(对于远程服务的访问将不再有效)
     */
    public static void logout() {
        // Stops the heartbeat loop and discards undelivered login messages before logging out;
        // sdkListener and mLoginLock are left unchanged.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        SPLogoutTask.logout(null);
    }

    // 端口劫持是否成功
    public static boolean isNetHooking() {
        return SPLibBridge.isNetHooking();
    }

    // 获取可使用的HTTP代理(用于远程 HTTP/HTTPS 服务)
    public static Proxy getHttpProxy() {
        // The proxy always points at loopback, on whatever port the native library reports at the
        // moment of the call.
        SocketAddress sa = new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort());
        return new Proxy(java.net.Proxy.Type.HTTP, sa);
    }

    // 获取可使用的TCP代理(用于远程 HTTP/HTTPS 服务)
    public static int getProxyPort() {
        return SPLibBridge.getProxyPort();
    }

    // 设置SSL连接超时时间及数据读写超时时间（单位：毫秒）
    public static void setSSLTimeout(int conn_timeout, int so_timeout) {
        // Both values go in as quoted decimal strings in a JSON object, e.g. 5000 and 30000 give
        // {"vpn_timeout_connect":"5000", "vpn_timeout_io":"30000"}.
        String cmdparam = String.format(Locale.ENGLISH, "{\"vpn_timeout_connect\":\"%d\", \"vpn_timeout_io\":\"%d\"}", conn_timeout, so_timeout);
        SPLibBridge.exeCmd("sys_set_timeout", cmdparam, null);
    }

    //  处理本地软件{@param pkgName}不经过安全代理,而直连目的网站
    public static void addBypassPackageName(String pkgName) {
        // An empty or null name clears the whole bypass list instead of adding an entry.
        if (TextUtils.isEmpty(pkgName)) {
            PortalSession.bypassPkgNames.clear();
        } else {
            PortalSession.bypassPkgNames.add(pkgName);
        }
    }

    // 指定服务地址不经过安全代理,而直连目的网站
    public static void addBypassAddress(String host, int port1, int port2) {
        if (TextUtils.isEmpty(host)) {
            PortalSession.bypassAddresses.clear();
        } else {
            try {
                SPInetAddress addr = new SPInetAddress();
                // The host is resolved now and only the resulting IP is stored; a name that fails
                // to resolve is skipped without any error.
                addr.ip = InetAddress.getByName(host).getHostAddress();
                addr.port1 = port1;
                // port2 is raised to at least port1, so (8080, 0) stores the range 8080 to 8080.
                addr.port2 = (port2 >= port1 ? port2 : port1);

                PortalSession.bypassAddresses.add(addr);
            } catch (Exception e) {
            }
        }
    }

    // 设置WEBVIEW通过安全代理访问远程网站资源
    public static void setWebViewProxy(WebView webview) {
        SPWebViewUtil.setProxy(webview, "127.0.0.1", getProxyPort());
    }

    public static List<SPServiceInfo> getServiceList() {
        List<SPServiceInfo> svcList = new ArrayList<SPServiceInfo>();
        // Proxy services come first, then the second list, both copied into a new list.
        svcList.addAll(PortalSession.instance(SPApplication.appContext()).userdata().proxySvcList);
        svcList.addAll(PortalSession.instance(SPApplication.appContext()).userdata().ncSvcList);
        return svcList;
    }

    public static Socket getServiceSocket(int svcid) throws IOException {
        List<SPServiceInfo> svcList = getServiceList();
        for (SPServiceInfo svc : svcList) {
            if (svc.id == svcid) {
                // Connects to the service's start address on the lower bound of its first port
                // range.
                return SPSDKClient.sconnect(svc.ip_start, svc.ports.get(0).from);
            }
        }

        // Reached when no listed service has that id.
        throw new IOException("Service not fund");
    }

    // 获取安全通道
    public static Socket sconnect(String host, int port, int timeout, int sotimeout) throws IOException {
        // Opens TCP to the local HTTP proxy, then asks it to tunnel to host:port with CONNECT.
        Socket conn = new Socket();
        conn.connect(getHttpProxy().address(), timeout);

        // A zero or negative sotimeout leaves the socket's read timeout as it is.
        if (sotimeout > 0) {
            conn.setSoTimeout(sotimeout);
        }

        String request = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n\r\n";
        conn.getOutputStream().write(request.getBytes());

        byte[] bytes = new byte[128];
        int j = 0;
        InputStream is = conn.getInputStream();
        // Reads one byte at a time until the blank line that ends the proxy's headers, or 128
        // bytes at most, so no tunnel data after the headers is consumed.
        while (j < 128) {
            bytes[j++] = (byte) is.read();
            if (j > 4 && bytes[j - 4] == '\r' && bytes[j - 3] == '\n' && bytes[j - 2] == '\r' && bytes[j - 1] == '\n') {
                break;
            }
        }

        String reason = new String(bytes, 0, Math.min(j, bytes.length), "UTF-8");
        // Only a status line starting with "HTTP/1.1 200 " counts as success, and the returned
        // socket is positioned just after the response headers.
        if (reason.startsWith("HTTP/1.1 200 ")) {
            return conn;
        }

        try {
            // The socket is closed before the exception so a refused tunnel does not keep it open.
            conn.close();
        } catch (Exception e) {
        }

        throw new IOException("Connect failed");

    }

    // 获取安全通道
    public static Socket sconnect(String host, int port, int timeout) throws IOException {
        return sconnect(host, port, timeout, 0);
    }

    public static Socket sconnect(String host, int port) throws IOException {
        // Uses a 6000 ms connect timeout and no read timeout.
        return sconnect(host, port, 1000 * 6);
    }

    /**
     * SDK代理端口映射(非HTTP/HTTPS协议数据访问时需要使用该函数隐射)
     */
    public static int getServiceLoopbackPort(String srcip, int port) {
        return SPLibBridge.openProxyMapping(0, srcip, port);
    }

    // 文件加密
    public static boolean encryptFile(String srcFil, String dstFile, String pub_key) {
        // encryptFile with true encrypts with the given key; decryptFile passes false to the same
        // native call.
        return SPLibBridge.encryptFile(true, srcFil, dstFile, pub_key);
    }

    // 文件解密
    public static boolean decryptFile(String srcFil, String dstFile, String pri_key) {
        return SPLibBridge.encryptFile(false, srcFil, dstFile, pri_key);
    }

    // SSL 证书绑定(参考: echo -n | openssl s_client -connect 127.0.0.1:443 | sed -ne '/-BEGIN
    // CERTIFICATE-/,/-END CERTIFICATE-/p' | openssl
    // x509 -fingerprint -noout -in /dev/stdin)
    public static boolean putSSLFingerprint(String ip, int port, String fingerprint) {
        // An empty ip returns false without a native call; otherwise a native result of 0 means
        // the fingerprint was stored.
        return !TextUtils.isEmpty(ip) && SPLibBridge.putSSLFingerprint(ip, port, fingerprint) == 0;
    }

    // 清除SSL证书绑定(将不做任何绑定检查)
    public static void clearSSLFingerprint() {
        // Passes a null ip, port 0 and an empty fingerprint to the same native call that stores
        // fingerprints.
        SPLibBridge.putSSLFingerprint(null, 0, "");
    }

    // 检查SSL证书绑定
    public static boolean checkSSLFingerprint(String ip, int port, String sn, String fingerprint) {
        return SPLibBridge.checkSSLFingerprint(ip, port, sn, fingerprint);
    }

    /**
     * Only the low 16 bits of the native last error are compared, while the message is looked up
     * from the full value with the sign bit masked off; e.g. 0x80010410 gives vpnerr 0x0410 = 1040
     * and a lookup on 0x00010410.
     */
    private static void heartBeat() {
        int msgcode = SPLibBridge.getLastError();
        int vpnerr = msgcode & 0xffff;

        if (vpnerr == 1040 && SPApplication.appContext() != null) {
            Bundle param = new Bundle();
            param.putInt(KEY_ERR_CODE, vpnerr);
            param.putString(KEY_ERR_MSG, GatewayErrorText.getErrMsg(msgcode & 0x7FFFFFFF));
            // The code and message travel as extras of a local broadcast; any other error value
            // sends nothing.
            SPIntentUtil.sendLocalBroadcast(SPApplication.appContext(), ACTION_RUNTIME_ERROR, param);

        }
    }

}
