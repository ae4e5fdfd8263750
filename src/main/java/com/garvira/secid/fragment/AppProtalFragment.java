/*
 * Shows the apps in the hosting HomeActivity's app_portal_list as a grid of icon and title tiles,
 * and on a tap requests an auth code for that app and launches it. onCreate takes the list and
 * starts a background thread. That thread fetches each missing icon over HTTPS from the active
 * user's server, stores it on the app entry and sends message 5 so handler redraws the grid. A tap
 * runs authAppTask, which shows a waiting popup only if the request takes longer than 500 ms. On
 * success it either starts the app by package name with the code or opens its URL with the code
 * appended. The userinfo field is shared with the icon thread, and onDestroy clears it so later
 * icon fetches return early.
 */
package com.garvira.secid.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.pribevel.common.utils.NetUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDExtAppInfo;
import com.garvira.sportal.secid.SPSecIDUID;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AppProtalFragment extends BaseFragment {
    private TextView title = null;
    private GridView apps_gv = null;
    /**
     * Same list object as HomeActivity.app_portal_list when that is set, so bitmaps stored here
     * stay on the activity's entries; otherwise an empty list and the grid shows no tiles.
     */
    private List<SPSecIDExtAppInfo> apps_list = null;
    private AppPortalAdapter adapter = null;
    /**
     * Assigned only when open_dialog actually runs, so it can still be null when onPostExecute
     * checks it.
     */
    private AlertDialog dialog_waitting = null;
    private double screen_inch = 0;
    private SPSecIDUID userinfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.d(" onCreate");
        adapter = new AppPortalAdapter();

        apps_list = ((HomeActivity) getActivity()).app_portal_list;
        if(apps_list == null){
            log.e("init app portal list");
            apps_list = new ArrayList<>();
        }

        userinfo = Tools.getActiveUser(getActivity());
        log.d("protal app size is " + apps_list.size());
        // Icons are downloaded off the main thread because getUrlIcon blocks on network I/O.
        new Thread(new Runnable() {
            Bitmap result = null;
            SPSecIDExtAppInfo info = null;

            @Override
            public void run() {
                for (int i = 0; i < apps_list.size(); i++) {
                    info = apps_list.get(i);
                    log.d("title[" + info.title + "], appid[" + info.appid +
                            "], pkgname[" + info.pkgname + "], sighash[" + info.sighash + "], icon[" + info.icon + "], url[" + info.url + "]");

                    // Only entries without a bitmap are fetched, so entries decoded on an earlier
                    // visit keep their icon and cost no request.
                    if (info.icon_bitmap == null) {
                        result = getUrlIcon(info);
                        if (result != null) {
                            log.d(info.title + " get icon success");
                            info.icon_bitmap = result;
                            // The grid is not touched from this thread; the redraw goes through
                            // handler, whose handleMessage runs on the looper of the thread that
                            // built the fragment. One message is sent per icon.
                            handler.sendEmptyMessage(5);
                        }else{
                            log.e(info.title + " get icon fail");
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onInflateView");

        title = mRootView.findViewById(R.id.title_text);
        title.setText(getResources().getString(R.string.app_protal));

        apps_gv = mRootView.findViewById(R.id.apps_gridview);
        apps_gv.setAdapter(adapter);
        apps_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SPSecIDExtAppInfo appinfo = (SPSecIDExtAppInfo) parent.getItemAtPosition(position);
                // A new task per tap, since an AsyncTask instance can execute only once.
                new authAppTask().execute(appinfo);
            }
        });


        screen_inch = Tools.getScreenPhysicalSize(getActivity());
        log.d("screen_inch is " + screen_inch);
        // With a 5.0-inch screen the grid gets 4 columns; with 4.7 inches it gets 3.
        if (screen_inch > 4.8) {
            apps_gv.setNumColumns(4);
        } else {
            apps_gv.setNumColumns(3);
        }

    }
    @Override
    protected int layoutResID() {
        return R.layout.page_app_protal;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.d("onDestroy");
        // Once this is null, any later getUrlIcon call logs and returns null before opening a
        // connection.
        userinfo = null;
    }

    /**
     * Only message 5 is handled; it makes the grid re-read apps_list after an icon arrives.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 5) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Posted with a delay by onPreExecute and removed in onPostExecute, so the waiting popup
     * appears only for requests slower than 500 ms. The cancel listener is empty, so it does not
     * stop the request.
     */
    private Runnable open_dialog = new Runnable() {

        @Override
        public void run() {
            SPPopupWaiting msgbox = SPPopupWaiting.create(getActivity(),
                    getResources().getText(R.string.loading_data), new SPPopupClosedListener() {

                        @Override
                        public void onDismissNegative(DialogInterface dialog) {

                        }
                    }, null, getResources().getText(R.string.cancle), null);
            dialog_waitting = msgbox.dialog();
            dialog_waitting.show();
        }
    };

    static class viewHolder {
        TextView app_name = null;
        ImageView app_img = null;
    }

    /**
     * Reads apps_list directly, so count and items follow that shared list. Item ids are all 0,
     * and clicks look entries up by position instead.
     */
    private class AppPortalAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return apps_list.size();
        }

        @Override
        public Object getItem(int position) {
            return apps_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            viewHolder holder;
            SPSecIDExtAppInfo appinfo = apps_list.get(position);
            // Recycled tiles carry their viewHolder in the tag, so findViewById runs only when a
            // tile is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_app_protal, null);
                holder = new viewHolder();
                holder.app_img = convertView.findViewById(R.id.app_img);
                holder.app_name = convertView.findViewById(R.id.app_name);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }
            holder.app_name.setText(appinfo.title);
            // The default drawable is set when no icon is loaded yet, so a recycled tile never
            // keeps another app's image.
            if (appinfo.icon_bitmap != null) {
                holder.app_img.setImageBitmap(appinfo.icon_bitmap);
            } else {
                holder.app_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_app_default));
            }
            return convertView;
        }
    }

    private class authAppTask extends AsyncTask<SPSecIDExtAppInfo, String, SPMsgRsp<String>>{
        /**
         * Saved in doInBackground so onPostExecute knows which app to launch.
         */
        SPSecIDExtAppInfo appInfo = null;
        @Override
        protected void onPreExecute() {
            handler.postDelayed(open_dialog, 500);
        }

        @Override
        protected SPMsgRsp<String> doInBackground(SPSecIDExtAppInfo... inputAppinfo) {
            appInfo = inputAppinfo[0];
            // The active user is read again here rather than from the userinfo field.
            return SPSecID.secidRequestAuthCode(getActivity(), Tools.getActiveUser(getActivity()), appInfo.appid,null);
        }

        @Override
        protected void onPostExecute(SPMsgRsp<String> result) {
            // Removing the pending runnable first keeps the popup from opening after the result is
            // in; if it already ran, the shown popup is dismissed.
            handler.removeCallbacks(open_dialog);
            if (dialog_waitting != null) {
                dialog_waitting.dismiss();
            }
            if (result.errcode == 0) {
                String authCode = result.data();
                log.d("authCode received");

                // A non-empty pkgname launches that package with the code. Otherwise the code
                // becomes a query parameter on appInfo.url: a url X with code C gives X?code=C.
                if(!TextUtils.isEmpty(appInfo.pkgname)){
                    // if pkgname is not null, start a share app
                    SPSecID.startApp(getActivity(), appInfo.pkgname, authCode);
                }else{
                    // if pkgname is null, start a outside app
                    String startUrl = appInfo.url + "?code=" + authCode;
                    log.d("start url: " + appInfo.url);

                    // startActivity throws when no activity handles the built URI; the catch shows
                    // a fixed message with only a confirm button.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(startUrl));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SPPopupMsgBox.msgbox(getActivity(), getResources().getText(R.string.title_info), "应用URI格式错误", new SPPopupClosedListener() {
                            @Override
                            public void onDismissPositive(DialogInterface dialog) {

                            }

                            @Override
                            public void onDismissNegative(DialogInterface dialog) {

                            }
                        }, getResources().getText(R.string.btn_confirm), "", "");
                    }
                }
            }else{
                String errmsg = ErrorBox.getError(result.errcode);

                // Only the low 24 bits of errcode are compared, so 0x01000416 matches 1046 (0x416)
                // just as 1046 does. A match replaces the ErrorBox text with a fixed message.
                if ((result.errcode & 0xFFFFFF) == 1046) {
                    errmsg = "无效应用，请联系管理员";
                }

                SPPopupMsgBox.msgbox(getActivity(), getResources().getText(R.string.title_info), errmsg, new SPPopupClosedListener() {
                    @Override
                    public void onDismissPositive(DialogInterface dialog) {
                        // After the user confirms, low-24-bit codes 1028 or 1042 send the activity
                        // back to its login view.
                        if ((result.errcode & 0xFFFFFF) == 1028 || (result.errcode & 0xFFFFFF) == 1042) {
                            ((HomeActivity) getActivity()).gotoLoginView(false);
                        }
                    }

                    @Override
                    public void onDismissNegative(DialogInterface dialog) {

                    }
                }, getResources().getText(R.string.btn_confirm), "", "");
            }
        }
    }

    public Bitmap getUrlIcon(SPSecIDExtAppInfo appinfo){
        if(TextUtils.isEmpty(appinfo.icon)){
            log.e(appinfo.title+" icon configure is null");
            return null;
        }

        // Local copy, so onDestroy clearing the field during the download cannot null it
        // mid-method.
        SPSecIDUID userinfo = this.userinfo;
        if(userinfo == null){
            log.e("userinfo is null, AppProtalFragment is onDestory");
            return null;
        }

        String icon_url = "https:";
        String svr_hostname = userinfo.svr_host;
        // IPv6 addresses are passed through NetUtil.toIPv6format before being joined with ':' and
        // the port.
        if(NetUtil.isValidIPv6(svr_hostname)){
            svr_hostname = NetUtil.toIPv6format(svr_hostname);
        }
        icon_url = icon_url + "//" + svr_hostname + ":" + userinfo.svr_port + "/admin/images/pic/" + appinfo.icon;

        log.d(appinfo.title+" getIcon from " + icon_url);
        Bitmap bitmap  = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(icon_url);
            conn = (HttpURLConnection) url.openConnection();
            // The connect wait is capped at 1000 ms, so an unreachable server costs each icon
            // about a second.
            conn.setConnectTimeout(1000);//连接超时 单位毫秒
            //设置允许输入
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, which the caller logs as a
            // failed fetch.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the connection whether or not the icon came.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bitmap;
    }
}
