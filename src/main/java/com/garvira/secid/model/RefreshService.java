/*
 * A bound Android service that runs token refreshes through SPSecID, either for one given user or
 * for every user in the global user list, and sends the results to one registered listener.
 * start() records the requested user, aborts pending requests through stop_thread(), then issues
 * one request per target and keeps each handle in request_list, so a later start() or onDestroy
 * can abort them. Each response comes back to onMsgRspSecIDUserinfo, which stores or removes that
 * user's token, decides whether the response belongs to the active user, and passes user info and
 * push lists to the listener. Clients reach the instance through RefreshBinder; request_list
 * exists only after onCreate.
 */
package com.garvira.secid.model;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.pribevel.common.base.log;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDUID;
import com.garvira.sportal.secid.SPSecIDUserInfo;

import java.util.ArrayList;
import java.util.List;

public class RefreshService extends Service implements SPSecID.SecIDUserinfoCallback {

    /**
     * Only one listener is held, and each setRefreshListener call replaces it. While it is null,
     * responses still update the stored tokens but nothing is forwarded.
     */
    private RefreshListener refreshListener = null;
    /**
     * Holds the list object read from the global instance in onCreate, not a copy made here.
     */
    private List<SPSecIDUID> user_list = null;
    /**
     * Handles of the refresh requests started since the last stop_thread(), kept so they can be
     * aborted.
     */
    private List<SPSecID.SecIDRequest> request_list = null;
    /**
     * The target of the latest start() call. Null means every user was refreshed, which changes
     * how a response is matched to the active user.
     */
    private SPSecIDUID request_user = null;

    public interface RefreshListener {
        void updateUserInfo(SPMsgRsp<SPSecIDUserInfo> msg);
        void pushListComming(String push_list, SPSecIDUID uid);
    }

    public class RefreshBinder extends Binder {
        public RefreshService getService(){
            return RefreshService.this;
        }
    }

    public RefreshService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder, but every binder returns this same service instance.
        return new RefreshBinder();
    }

    @Override
    public void onCreate(){
        super.onCreate();
        log.i("onCreate");
        request_list = new ArrayList<>();
        user_list = Tools.getGlobalInstance(getApplicationContext()).user_list;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        log.i("onStartCommand");
        return START_REDELIVER_INTENT | START_STICKY;
    }

    @Override
    public void onDestroy() {
        log.i("onDestroy");
        super.onDestroy();
        // Aborts every request still tracked in request_list.
        stop_thread();
    }

    public void setRefreshListener(RefreshListener l) {
        refreshListener = l;
    }



    @Override
    public void onMsgRspSecIDUserinfo(SPMsgRsp<SPSecIDUserInfo> rsp) {

        SPSecIDUserInfo u = rsp.data();
        // A response without data cannot be tied to a user, so it is logged and dropped without
        // touching stored tokens or the listener.
        if (u == null) {
            log.e("refresh token userinfo is null");
            return;
        }

        log.d(u.username + "@" + u.host + ":" + u.port + " refreshtoken complete, errcode is " + Integer.toHexString(rsp.errcode));

        // Error code 0 stores the refreshed token. Any other code removes that user's token.
        if (rsp.errcode == 0) {
            Tools.updateTokenList(u, getApplicationContext());
        } else {
            Tools.removeTokenByUid(u, getApplicationContext());
        }

        boolean is_active_user = false;
        // After a refresh of all users, the response counts as active only if Tools reports that
        // user as active. After a single-user refresh, it counts when username, host and port all
        // equal those of the requested user.
        if (request_user == null) {
            is_active_user = Tools.isActiveUser(u.host, u.port, u.username, getApplicationContext());
        } else {
            if (request_user.username.equals(u.username) && request_user.svr_host.equals(u.host) && request_user.svr_port == u.port) {
                is_active_user = true;
            }
        }
        if (is_active_user && refreshListener != null) {
            refreshListener.updateUserInfo(rsp);
        }

        // The push list is forwarded only on success, only when it is longer than 20 characters,
        // and only to a listener, with the stored user it belongs to.
        if (u.push_list.length() > 20 && (rsp.errcode == 0) && refreshListener != null) {
            SPSecIDUID uu;
            // A non-empty secAuthId narrows the lookup of the stored user.
            if (TextUtils.isEmpty(u.secAuthId)) {
                uu = Tools.getUserInfo(u.host, u.port, u.username, getApplicationContext());
            } else {
                uu = Tools.getUserInfo(u.host, u.port, u.username, getApplicationContext(), u.secAuthId);
            }
            if (uu != null) {
                // The stored user object gets the server's OTP offset before it is handed to the
                // listener.
                uu.offset_time = u.otp_offset;
                refreshListener.pushListComming(u.push_list, uu);
            }
        }


    }

    /**
     * Skips null handles, then empties the list so that the same handles are not aborted again by
     * a later call.
     */
    public void stop_thread() {
        for (int i=0; i<request_list.size(); i++) {
            SPSecID.SecIDRequest r = request_list.get(i);
            if (r != null) {
                r.abort();
            }
        }
        request_list.clear();
    }

    private void start_one(SPSecIDUID user) {
        if (TextUtils.isEmpty(user.authId)) {
            log.d("start refreshtoken " + user.username + "@" + user.svr_host + ":" + user.svr_port);
        } else {
            log.d("start refreshtoken " + user.username + "@" + user.svr_host + ":" + user.svr_port + "_" + user.authId);
        }
        // The service passes itself as the callback, so every response arrives in
        // onMsgRspSecIDUserinfo.
        SPSecID.SecIDRequest r = SPSecID.refreshToken(getApplicationContext(), user, this);
        request_list.add(r);
    }

    public void start(SPSecIDUID user) {
        // request_user is set before the old requests are aborted, so any response handled from
        // now on is matched against the new target.
        request_user = user;
        stop_thread();
        // Null refreshes every user in the global list: three users give three requests in
        // request_list.
        if (user == null) {
            for (int i=0; i<user_list.size(); i++) {
                SPSecIDUID u = user_list.get(i);
                start_one(u);
            }
        } else {
            start_one(user);
        }
    }

}
