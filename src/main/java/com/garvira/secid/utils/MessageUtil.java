/*
 * Runs SPSecID.loginServer on a cached pool thread and hands its response to the caller's callback
 * on the main thread. A missing addr or port skips the server and hands back an empty SPMsgRsp,
 * also on the main thread.
 */
package com.garvira.secid.utils;

import android.content.Context;
import android.text.TextUtils;

import com.pribevel.common.base.MainHandler;
import com.pribevel.common.base.log;
import com.pribevel.common.utils.ThreadUtil;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDUserInfo;

import java.util.Properties;

public class MessageUtil {
    public static void loginMessage(Context context, Properties authdata, IMessageutil iMessageutil) {
        ThreadUtil.getCachedThreadPool().execute(new Runnable() {
            // Kept as a field of the Runnable, not a local, so the main-thread runnables below can
            // assign and read it; a captured local would have to be effectively final.
            SPMsgRsp<SPSecIDUserInfo> msgRsp = null;

            @Override
            public void run() {
                String serverAddr = authdata.getProperty("addr", "");
                String serverPort = authdata.getProperty("port", "");
                if (TextUtils.isEmpty(serverAddr) || TextUtils.isEmpty(serverPort)) {
                    MainHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            log.e("input addr or port error");
                            msgRsp = new SPMsgRsp<>();
                            iMessageutil.loginCallbak(msgRsp);
                        }
                    });
                    return;
                }

                // The port must be a decimal string, for example "8443" parses to 8443. The whole
                // authdata, including addr and port, is passed to the server call.
                msgRsp = SPSecID.loginServer(context.getApplicationContext(),
                        serverAddr, Integer.valueOf(serverPort), authdata);

                // The response is passed back on the UI thread so the callback may update views.
                MainHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iMessageutil.loginCallbak(msgRsp);
                    }
                });
            }
        });
    }

    public interface IMessageutil {
        void loginCallbak(SPMsgRsp<SPSecIDUserInfo> msg);
    }
}
