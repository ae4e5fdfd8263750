/*
 * Shows the active user's time-based one-time code as six digit views with a seconds countdown,
 * and switches the page between ready, network-error, refreshing and user-switch states that the
 * hosting HomeActivity reports. A main-thread Handler ticks roughly once a second: each tick
 * lowers time_desc, and when it reaches zero a new code is built with SPSecID.totpGenerateToken.
 * onResume starts that ticking through setOtpEnable(true), and onPause hides the code through
 * setOtpEnable(false) unless ignoreHideOtp was set by a tap that opens TotpActivity. The page also
 * shows the stored antivirus scan result, lets the user copy the code to the clipboard, and offers
 * a popup menu to switch accounts or add one.
 */
package com.garvira.secid.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.log;
import com.garvira.PLog;
import com.garvira.secid.ImageTextView;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.activity.TotpActivity;
import com.garvira.secid.model.ScanDB;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.sdk.gesture.SPGestureHolder;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDSessionBox;
import com.garvira.sportal.secid.SPSecIDUID;
import com.garvira.sportal.secid.SPTOtpTokenInfo;

import java.util.List;

public class SecTokenFragment extends BaseFragment {
    /**
     * What of the Handler message that drives the one-second countdown; each one handled
     * reschedules the next.
     */
    private static final int MSG_OTP_TIMER = 567;

    private FrameLayout title = null;
    private TextView av_time_tv = null;
    private TextView username_tv = null;
    private TextView address_tv = null;
    private TextView av_result_tv = null;
    private TextView av_scan_tv = null;
    private RelativeLayout qr_scan_img = null;
    private ImageView scan_progress = null;
    private ImageView scan_btn = null;
    private TextView time_tv = null;
    private TextView token_number1 = null;
    private TextView token_number2 = null;
    private TextView token_number3 = null;
    private TextView token_number4 = null;
    private TextView token_number5 = null;
    private TextView token_number6 = null;
    private TextView copy_otp_tv = null;
    private TextView waitting_msg = null;
    private ImageView loading_status = null;
    private ImageView refresh_circle = null;
    private LinearLayout status_linear = null;
    private LinearLayout circleLinear = null;
    private Button cancel_btn = null;
    private Button retry_btn = null;
    private ImageView account_img = null;
    private PopupWindow account_menu = null;

    private SPTOtpTokenInfo token_info;
    private String otp_key = null;
    /**
     * Seconds of validity reported with the last generated code; it seeds time_desc.
     */
    private int time_left = 0;
    /**
     * Countdown shown beside the code. A value of zero or less makes the next tick generate a new
     * code.
     */
    private int time_desc = 0;
    private ScanDB scan_db = null;
    private boolean scan_run = false;
    private Context mContext = null;
    private HomeActivity home = null;

    public List<SPSecIDUID> user_uid_list = null;
    public SPSecIDUID switch_user = null;
    private int pageStatus = -1;
    private boolean isNotifySuccess = false;
    private LinearLayout process_bar = null;
    private LinearLayout white_cover = null;
    private boolean allow_offline = false;

    private ImageTextView external_otp;
    private LinearLayout linearBottom;

    /**
     * Copied from the active user's gesture_enable; when false, disableVGClickEvent always enables
     * the bottom controls.
     */
    private boolean gestureEnable = false;
    //ignoreHideOtp, 不触发隐藏操作
    public boolean ignoreHideOtp = false;
    private LinearLayout ll_token_hint_show;
    private TextView tv_menu_totp;

    @Override
    protected int layoutResID() {
        int layoutId = -1;
        // Chooses between two layouts. Both must contain every view id looked up in onInflateView,
        // or findViewById returns null.
        if (TokenApplication.isOemDongAo()){
            layoutId = R.layout.page_token_dongao;
        }else {
            layoutId = R.layout.page_token;
        }
        return layoutId;
    }

    @Override
    protected void onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onInflateView");
        title = mRootView.findViewById(R.id.title_frag);
        av_time_tv = mRootView.findViewById(R.id.scan_time_tv);
        username_tv = mRootView.findViewById(R.id.username_tv);
        address_tv = mRootView.findViewById(R.id.address_tv);
        av_result_tv = mRootView.findViewById(R.id.scan_result_tv);
        av_scan_tv = mRootView.findViewById(R.id.av_scan);
        qr_scan_img = mRootView.findViewById(R.id.qr_begin_relative);
        scan_progress = mRootView.findViewById(R.id.scan_img_progress);
        scan_btn = mRootView.findViewById(R.id.scan_btn);
        time_tv = mRootView.findViewById(R.id.timeup_tv);
        token_number1 = mRootView.findViewById(R.id.token_number1);
        token_number2 = mRootView.findViewById(R.id.token_number2);
        token_number3 = mRootView.findViewById(R.id.token_number3);
        token_number4 = mRootView.findViewById(R.id.token_number4);
        token_number5 = mRootView.findViewById(R.id.token_number5);
        token_number6 = mRootView.findViewById(R.id.token_number6);
        waitting_msg = mRootView.findViewById(R.id.waitting_msg_tv);
        copy_otp_tv = mRootView.findViewById(R.id.copy_otp_tv);
        status_linear = mRootView.findViewById(R.id.status_linear);
        circleLinear = mRootView.findViewById(R.id.circle_linear);
        cancel_btn = mRootView.findViewById(R.id.cancel_btn);
        retry_btn = mRootView.findViewById(R.id.retry_btn);
        account_img = mRootView.findViewById(R.id.account_img);
        process_bar = mRootView.findViewById(R.id.process_bar);
        white_cover = mRootView.findViewById(R.id.white_cover);
        loading_status = mRootView.findViewById(R.id.loading_img);
        refresh_circle = mRootView.findViewById(R.id.loading_circle_top);
        external_otp = mRootView.findViewById(R.id.external_otp);
        if(!Tools.getApp(getActivity()).etotpEnable){
            external_otp.setVisibility(View.INVISIBLE);
        }
        linearBottom = mRootView.findViewById(R.id.linear_bottom);
        HomeActivity.rotateAnim(loading_status);
        HomeActivity.rotateAnim(refresh_circle);

        gestureEnable = Tools.getActiveUser(getActivity()).gesture_enable;

        ll_token_hint_show = mRootView.findViewById(R.id.ll_token_hint_show);
        if (TokenApplication.isOemDongAo()) {
            // Left padding that lines up the hint row with the six centred token views, each with
            // a margin on both sides (twelve margins). For example, a width of 1080 with a view
            // width of 120 and a margin of 10 gives diff = 1080 - (720 + 120) = 240, so left = 120
            // + 10 = 130.
            int width = getResources().getDisplayMetrics().widthPixels;
            int tokenWidth = (int) getResources().getDimension(R.dimen.token_view_width) * 6;
            int tokenMarginWidth = (int) getResources().getDimension(R.dimen.token_view_margin) * 12;
            int diff = width - (tokenWidth + tokenMarginWidth);
            int left = (diff / 2) + (int) getResources().getDimension(R.dimen.token_view_margin);
            ll_token_hint_show.setPadding(left, 0, 0, 0);

            tv_menu_totp = mRootView.findViewById(R.id.tv_menu_totp);
            if(!Tools.getApp(getActivity()).etotpEnable){
                tv_menu_totp.setVisibility(View.INVISIBLE);
            }
            tv_menu_totp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keeps the next onPause from hiding the code while TotpActivity is in front;
                    // onPause clears the flag again.
                    ignoreHideOtp = true;
                    Intent i = new Intent(getActivity(), TotpActivity.class);
                    i.putExtra("gesture_enable", home.isGestureEnable());
                    getActivity().startActivity(i);
                }
            });
        }

        qr_scan_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.scanQR(getActivity());
            }
        });

        copy_otp_tv.setOnClickListener(new View.OnClickListener() {
            String info = "";

            @Override
            public void onClick(View view) {
                // The toast shows the key as stored, while the clipboard gets it trimmed.
                info = getResources().getString(R.string.clip_ok) + otp_key;
                ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                ClipData tc = ClipData.newPlainText("simple text", otp_key.trim());
                clip.setPrimaryClip(tc);
                Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
            }
        });

        retry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the activity's auto-refresh countdown before asking it for a new token
                // right away.
                home.refresh_timer_desc = HomeActivity.AUTO_REFRESH_TIME;
                autoRefreshToken();
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's action depends on its current label: switchTokenStatus sets it to
                // relogin by default and to cancel only for STATUS_SWITCH_USER.
                if (cancel_btn.getText().equals(getResources().getString(R.string.btn_relogin))) {
                    ((HomeActivity) getActivity()).gotoLoginView(false);
                } else if (cancel_btn.getText().equals(getResources().getString(R.string.cancle))) {
                    // Cancelling a user switch returns the page to the ready state, clears the
                    // renewal marker and stops the refresh thread.
                    home.loadTokenPage(HomeActivity.STATUS_OK);
                    home.renewToken_working = "";
                    home.refreshService.stop_thread();
                }
            }
        });

        account_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).showGuide1(false);
                ((HomeActivity) getActivity()).showGuide2(false);
                account_menu.showAsDropDown(title, 42, 0);
            }
        });

        // The click listeners above read home and account_menu only when clicked, so setting them
        // here is early enough. account_menu and user_uid_list must be set before
        // initUserListPopup runs.
        home = ((HomeActivity) getActivity());
        account_menu = new PopupWindow(getActivity());
        user_uid_list = Tools.getGlobalInstance(getActivity()).user_list;

        authQRStatus(false);

        init_scan_ui();
        initUserListPopup();

        log.d("refresh working status is [" + home.renewToken_working + "], success tag is " + home.refresh_success);

        initUserTitle();
        time_tv.setText(getResources().getText(R.string.otp_desc) + " --");

        //根据状态更新 TOKEN 界面
        if (home.refresh_success) {
            // The starting state comes from the activity: a finished refresh, a running renewal, a
            // user switch, and otherwise a network error.
            switchTokenStatus(HomeActivity.STATUS_OK);
        } else {
            if (home.renewToken_working.equals(HomeActivity.RENEW_PROCESS_START)) {
                switchTokenStatus(HomeActivity.STATUS_REFRESH_WORKING);
            } else {
                if (home.renewToken_working.equals(HomeActivity.RENEW_SWITCH_USER)) {
                    switchTokenStatus(HomeActivity.STATUS_SWITCH_USER);
                } else {
                    switchTokenStatus(HomeActivity.STATUS_NETWORK_ERR);
                }
            }
        }

        external_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ignoreHideOtp = true;
                Intent i = new Intent(getActivity(), TotpActivity.class);
                i.putExtra("gesture_enable", home.isGestureEnable());
                getActivity().startActivity(i);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        log.d(" onAttach");
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        log.v("onResume");

        // The code is shown again one second after resuming; setOtpEnable clears any pending hide
        // or tick first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setOtpEnable(true);
            }
        }, 1000);

        if (home.sdk_user_switched == true) {
            log.d("user switched, renew Otp");
            home.sdk_user_switched = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log.v("onPause");
        // Hiding is delayed by 100 ms and skipped once when TotpActivity was opened from this
        // page; that skip resets the flag.
        if (!ignoreHideOtp) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setOtpEnable(false);
                }
            }, 100);
        } else {
            ignoreHideOtp = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.d("Destroy!");
        // Drops the pending timer tick and delayed show/hide tasks so nothing runs on a destroyed
        // fragment.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Guard for the public entry points the activity calls: the views must be inflated (time_tv
     * set) and the fragment attached, otherwise callers return early.
     */
    private boolean isLoadOK() {
        if (time_tv == null) {
            log.e("switchTokenStatus is not ready.");
            return false;
        }

        if (isAdded() == false) {
            log.e("switchTokenStatus isAdded false.");
            return false;
        }

        return true;
    }

    public void updateProcessBar(int retry_desc) {
        if (!isLoadOK()) {
            return;
        }

        // Puts the retry countdown on the refresh button, e.g. a retry_desc of 5 gives the refresh
        // label followed by "(5)".
        retry_btn.setText(getResources().getString(R.string.btn_refresh) + "(" + retry_desc + ")");
    }

    /**
     * STATUS_OK hides the progress bar and the white cover. In any other state the cover hides the
     * code unless offline use is allowed. With offline use, the bar stays only for
     * STATUS_SWITCH_USER; for example, a network error with allow_offline hides both, while a user
     * switch shows the bar alone.
     */
    private void loadingUI(int work_status) {
        switch (work_status) {
            case HomeActivity.STATUS_OK:
                process_bar.setVisibility(View.GONE);
                white_cover.setVisibility(View.GONE);
                break;

            default:
                if (allow_offline) {
                    // 如果支持离线使用，就不要盖住 token 信息即可

                    process_bar.setVisibility(View.VISIBLE);
                    white_cover.setVisibility(View.GONE);
                } else {
                    process_bar.setVisibility(View.VISIBLE);
                    white_cover.setVisibility(View.VISIBLE);
                }

                if (allow_offline && work_status != HomeActivity.STATUS_SWITCH_USER) {
                    log.d("hide process bar");
                    process_bar.setVisibility(View.GONE);
                }

                break;
        }
    }

    private boolean enableOfflineUse() {
        if (white_cover.getVisibility() == View.GONE || allow_offline) {
            return true;
        } else {
            return false;
        }
    }

    public void autoRefreshToken() {
        log.i("auto refreshtoken");
        if (!isLoadOK()) {
            return;
        }

        // Hides the retry button and shows the spinner; a request is sent only when the active
        // user has a username.
        retry_btn.setVisibility(View.INVISIBLE);
        circleLinear.setVisibility(View.VISIBLE);
        waitting_msg.setText(getResources().getString(R.string.loading_userdata));

        HomeActivity home = (HomeActivity) getActivity();
        if (!TextUtils.isEmpty(Tools.getActiveUser(getActivity()).username)) {
            home.requestToken(Tools.getActiveUser(getActivity()), HomeActivity.RENEW_FAILED_RETRY, true);
        }
    }

    /**
     * Returns false without changing anything when the views are not ready. Otherwise it records
     * the state, rereads otp_offline for the active user, sets up the message area, redraws the
     * code and then applies the cover.
     */
    public boolean switchTokenStatus(int work_status) {
        if (!isLoadOK()) {
            return false;
        }

        pageStatus = work_status;
        cancel_btn.setText(getResources().getString(R.string.btn_relogin));
        allow_offline = Tools.getActiveUser(getActivity()).otp_offline;
        log.d("change switchTokenStatus status to " + work_status + ", allow_offline value is " + allow_offline);

        showUser(true);
        switch (work_status) {
            case HomeActivity.STATUS_OK:
                initUserTitle();
                // A new code is generated at once, whatever remains of the current countdown.
                otpTimer(true);
                break;

            case HomeActivity.STATUS_NETWORK_ERR:
                waitting_msg.setText(getResources().getString(R.string.network_err));
                circleLinear.setVisibility(View.INVISIBLE);
                retry_btn.setVisibility(View.VISIBLE);

                initUserTitle();

                // Without offline use no code is generated here; the white cover set by loadingUI
                // hides the code area.
                if (allow_offline) {
                    otpTimer(true);
                }
                break;

            case HomeActivity.STATUS_REFRESH_WORKING:
                waitting_msg.setText(getResources().getString(R.string.loading_userdata));
                circleLinear.setVisibility(View.VISIBLE);
                retry_btn.setVisibility(View.INVISIBLE);
                break;

            case HomeActivity.STATUS_SWITCH_USER:
                waitting_msg.setText(getResources().getString(R.string.loading_switch_user));
                circleLinear.setVisibility(View.VISIBLE);
                retry_btn.setVisibility(View.INVISIBLE);
                cancel_btn.setText(getResources().getString(R.string.cancle));

                break;
        }

        // Redraws the digits from the current otp_key; it only logs when no key has been generated
        // yet.
        updateOtpKey(false);
        loadingUI(work_status);

        // For the isOemCetc55 build, the cover and bar are forced on when the active user has no
        // session, overriding loadingUI.
        if (TokenApplication.isOemCetc55()) {
            if (!getCurSession()) {
                PLog.e( " cur session is null!" );
                process_bar.setVisibility(View.VISIBLE);
                white_cover.setVisibility(View.VISIBLE);
            }
        }

        if (!isNotifySuccess && pageStatus == HomeActivity.STATUS_OK) {
            isNotifySuccess = true;
        }
        return true;
    }

    /**
     * True only when there is an active user with a username and SPSecIDSessionBox returns a
     * session for it.
     */
    private boolean getCurSession() {
        SPSecIDUID secIDUID = Tools.getActiveUser(getActivity());
        if (secIDUID == null || TextUtils.isEmpty(secIDUID.username)) {
            return false;
        } else {
            if (SPSecIDSessionBox.instance().get(secIDUID, true) == null) {
                return false;
            }
        }
        return true;
    }

    public void authQRStatus(boolean status) {
        if (status == false) {
            status_linear.setVisibility(View.INVISIBLE);
        } else {
            status_linear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true shows the username and hides the scan time and result; false does the opposite.
     */
    private void showUser(boolean status) {
        if (status == false) {
            av_time_tv.setVisibility(View.VISIBLE);
            av_result_tv.setVisibility(View.VISIBLE);
            username_tv.setVisibility(View.GONE);
        } else {
            av_result_tv.setVisibility(View.GONE);
            av_time_tv.setVisibility(View.GONE);
            username_tv.setVisibility(View.VISIBLE);
        }
    }

    private void init_scan_ui() {
        // Reads the stored scan record and picks one of two coloured HTML labels for it from
        // isIssafe.
        scan_db = new ScanDB(mContext.getApplicationContext());
        scan_db.load();
        String scan_ret;

        if (scan_db.isIssafe()) {
            scan_ret = "<font color='#00FF00'>\u5b89\u5168</font>";
        } else {
            scan_ret = "<font color='#FF0000'>\u6709\u98ce\u9669</font>";
        }

        String scan_time = scan_db.getScan_time();

        // With no recorded scan time, the username is shown in place of the scan details.
        if (scan_time.isEmpty() || scan_time.equals("")) {
            showUser(true);
        }

        av_time_tv.setText(getResources().getText(R.string.av_scan_time) + scan_time);
        av_result_tv.setText(Html.fromHtml(getResources().getText(R.string.av_scan_result) + scan_ret));
    }

    private void cleanOtp() {
        // Resets the countdown so the next tick after re-enabling generates a fresh code rather
        // than showing the old one.
        time_desc = 0;
        time_tv.setText(getResources().getText(R.string.otp_desc) + " --");
        token_number1.setText(getResources().getString(R.string.eight));
        token_number2.setText(getResources().getString(R.string.eight));
        token_number3.setText(getResources().getString(R.string.eight));
        token_number4.setText(getResources().getString(R.string.eight));
        token_number5.setText(getResources().getString(R.string.eight));
        token_number6.setText(getResources().getString(R.string.eight));
    }

    /**
     * otp_key must hold at least six characters: one is shown per digit view, and a shorter
     * non-empty key makes substring throw. A negative countdown is shown as 0. hide shows the
     * placeholder digits and no countdown in place of the code.
     */
    private void updateOtpKey(boolean hide) {
        if (isAdded() == false) {
            return;
        }

        if (hide) {
            cleanOtp();
            return;
        }

        if (!TextUtils.isEmpty(otp_key)) {
            if (time_desc < 0) time_desc = 0;
            time_tv.setText(getResources().getText(R.string.otp_desc) + String.valueOf(time_desc) + "s");
            token_number1.setText(otp_key.substring(0, 1));
            token_number2.setText(otp_key.substring(1, 2));
            token_number3.setText(otp_key.substring(2, 3));
            token_number4.setText(otp_key.substring(3, 4));
            token_number5.setText(otp_key.substring(4, 5));
            token_number6.setText(otp_key.substring(5, 6));
        } else {
            log.e("otp is empty");
        }
    }

    /**
     * Generates a new code when first_timer is set or the countdown has run out (time_desc of zero
     * or less). Otherwise it only redraws the digits and countdown. For example, with time_desc at
     * 1 a tick lowers it to 0 and a new code is built, with its left value, say 30, as the new
     * countdown.
     */
    private void otpTimer(boolean first_timer) {
        boolean await = false;
        if (time_desc > 0 && !first_timer) {
            await = false;
        } else {
            await = true;
        }

        if (await) {
            SPSecIDUID default_user = Tools.getActiveUser(getActivity());
            // Without an active user with a username there is nothing to generate; the countdown
            // stays at zero, so the next tick tries again.
            if (default_user == null || TextUtils.isEmpty(default_user.username)) {
                time_desc = 0;
                return;
            }

            token_info = SPSecID.totpGenerateToken(default_user);
            otp_key = token_info.token;
            time_left = token_info.left;
            time_desc = time_left;

            if (!TextUtils.isEmpty(otp_key)) {
                updateOtpKey(false);
            } else {
                log.e("user " + default_user.username + " rebuild otp key error, allow offline: " + allow_offline);

                // With offline use, a failed generation shows a fixed placeholder key for 30
                // seconds. Without it, the page switches to the network-error state and requests a
                // new token.
                if (allow_offline) {
                    otp_key = "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014";
                    time_left = 30;
                    time_desc = time_left;
                    updateOtpKey(false);
                } else {
                    switchTokenStatus(HomeActivity.STATUS_NETWORK_ERR);
                    autoRefreshToken();
                }
            }
        } else {
            updateOtpKey(false);
        }
    }

    /**
     * Fills the popup with one entry per stored user other than the active one, compared by
     * uidHash, and then an add-user entry. For example, three stored users give two account
     * entries plus the add-user entry.
     */
    public void initUserListPopup() {
        log.i("update switch userlist menu...");
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.popup_menu_item, null);
        SPSecIDUID active_user = Tools.getActiveUser(getActivity());

        if (!user_uid_list.isEmpty()) {
            for (int i = 0; i < user_uid_list.size(); i++) {
                SPSecIDUID user_info = user_uid_list.get(i);
                if (!Tools.uidHash(user_info).equals(Tools.uidHash(active_user))) {
                    addAccountItem(user_info, layout);
                }
            }
        }

        // The switch-user label is hidden when there are fewer than two stored users, since no
        // other account could be listed.
        if (user_uid_list.size() < 2) {
            TextView sw_user_tip = layout.findViewById(R.id.sw_user_tv);
            //单一用户时隐藏切换用户的字样
            sw_user_tip.setVisibility(View.GONE);
        }

        SPSecIDUID add_user = new SPSecIDUID();
        add_user.username = getResources().getString(R.string.add_user);
        addAccountItem(add_user, layout);

        ScrollView sv = new ScrollView(getActivity());
        sv.addView(layout);

        account_menu.setContentView(sv);

        account_menu.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        account_menu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        account_menu.setOutsideTouchable(true);
        account_menu.setFocusable(true);

        // A background drawable is set so that, with outside touches enabled, tapping outside the
        // popup closes it.
        account_menu.setBackgroundDrawable(new BitmapDrawable());

        if (!isNotifySuccess && pageStatus == HomeActivity.STATUS_OK) {
            isNotifySuccess = true;
        }
    }

    /**
     * Builds one popup row for user_info. The add-user entry is recognised by a username equal to
     * the add_user string. That entry gets a plus icon and a hint colour; every other entry gets
     * its username, usually its server address, and a one-pixel divider after it.
     */
    private void addAccountItem(final SPSecIDUID user_info, LinearLayout layout) {
        //添加用户图标操作条目
        LinearLayout item = new LinearLayout(getActivity());
        FrameLayout.LayoutParams menu_params = new FrameLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.popup_menu_width),
                (int) getResources().getDimension(R.dimen.popup_menu_height)
        );
        item.setLayoutParams(menu_params);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);

        ImageView add_icon = new ImageView(getActivity());
        add_icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams add_icon_params = new FrameLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.popup_add_icon_size),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        add_icon.setLayoutParams(add_icon_params);

        LinearLayout linear = new LinearLayout(getActivity());
        FrameLayout.LayoutParams linear_params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        linear.setLayoutParams(linear_params);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setGravity(Gravity.CENTER_VERTICAL);

        TextView username = new TextView(getActivity());
        FrameLayout.LayoutParams username_params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        username.setLayoutParams(username_params);
        username.setGravity(Gravity.CENTER);
        username.setSingleLine(true);
        username.setEllipsize(TextUtils.TruncateAt.END);
        username.setPadding((int) getResources().getDimension(R.dimen.popup_menu_padding),
                0,
                (int) getResources().getDimension(R.dimen.popup_menu_padding),
                0);
        username.setTextSize((int) getResources().getDimension(R.dimen.popup_username_size));
        username.setText(user_info.displayUsername());

        TextView address = new TextView(getActivity());
        FrameLayout.LayoutParams addr_params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        address.setLayoutParams(addr_params);
        address.setGravity(Gravity.CENTER);
        address.setSingleLine(true);
        address.setEllipsize(TextUtils.TruncateAt.END);
        address.setPadding((int) getResources().getDimension(R.dimen.popup_menu_padding),
                0,
                (int) getResources().getDimension(R.dimen.popup_menu_padding),
                0);
        address.setTextSize((int) getResources().getDimension(R.dimen.popup_addr_size));
        address.setTextColor(Color.GRAY);

        if (TextUtils.isEmpty(user_info.authName)) {
            address.setText(user_info.svr_host + ":" + user_info.svr_port);
        } else {
            address.setText(user_info.svr_host + ":" + user_info.svr_port + "_" + user_info.authName);
        }

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                account_menu.dismiss();

                // Tapping a row closes the menu, then either opens the login view for a new
                // account or asks the activity to switch to that user.
                if (user_info.username.equals(getResources().getString(R.string.add_user))) {
                    home.gotoLoginView(true);
                } else {
                    home.switchUser(user_info);
                }
            }
        });

        if (!user_info.username.equals(getResources().getString(R.string.add_user))) {
            add_icon.setImageDrawable(getResources().getDrawable(R.drawable.user));
            add_icon.setVisibility(View.GONE);

            View line = new View(getActivity());
            FrameLayout.LayoutParams line_params = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1
            );
            line.setLayoutParams(line_params);
            line.setBackgroundColor(Color.parseColor("#bebebe"));

            linear.addView(username);
            // The isOemTlfzf build shows only the username in account rows.
            if (TokenApplication.isOemTlfzf()) {
                address.setVisibility(View.GONE);
            } else {
                linear.addView(address);
            }

            item.addView(linear);
            layout.addView(item);
            layout.addView(line); //添加分割线
        } else {
            username.setTextColor(getResources().getColor(R.color.font_hint));
            username.setPadding(
                    0,
                    0,
                    (int) getResources().getDimension(R.dimen.popup_menu_padding),
                    0);
            add_icon.setPadding(20, 0, 0, 0);
            add_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));
            item.addView(add_icon);
            item.addView(username);
            layout.addView(item);
        }
    }

    private void initUserTitle() {
        // The title format depends on the build: the raw username; the display name plus the
        // server host on a separate line; the display name only; or, by default, display name and
        // host in one text view.
        if (TokenApplication.isOemAsbank() || TokenApplication.isOemTlfzf()) {
            username_tv.setText(Tools.getActiveUser(getActivity()).username);
        } else if (TokenApplication.isOemDongAo()) {
            username_tv.setText(Tools.getActiveUser(getActivity()).displayUsername());
            address_tv.setVisibility(View.VISIBLE);
            address_tv.setTextColor(Color.parseColor("#80FFFFFF"));
            address_tv.setText(Tools.getActiveUser(getActivity()).svr_host);
        } else if (TokenApplication.isOemBDGov()) {
            username_tv.setText(Tools.getActiveUser(getActivity()).displayUsername());
        } else {
            username_tv.setText(Tools.getActiveUser(getActivity()).displayUsername() +
                    "\n" + Tools.getActiveUser(getActivity()).svr_host);
        }
    }

    /**
     * Recursively sets enabled and clickable on the group and all its descendants. With gestures
     * off, the controls are always enabled, whatever newEnable says.
     */
    private void disableVGClickEvent(boolean newEnable, ViewGroup viewGroup) {
        if (!gestureEnable) {
            newEnable = true;
        }

        viewGroup.setEnabled(newEnable);
        for (int j = 0; j < viewGroup.getChildCount(); j++) {
            View child = viewGroup.getChildAt(j);
            child.setEnabled(newEnable);
            child.setClickable(newEnable);

            if (child instanceof ViewGroup) {
                disableVGClickEvent(newEnable, (ViewGroup) child);
            }
        }
    }

    private boolean isHideOtp() {
        if (!enableOfflineUse()) {
            return true;
        }

        if (!gestureEnable) {
            return false;
        } else {
            if (SPGestureHolder.isPopuping()) {
                return true;
            }
            return false;
        }
    }

    public void setOtpEnable(boolean enable) {
        // Rereads the gesture setting each time, so a change made elsewhere takes effect on the
        // next show or hide.
        gestureEnable = Tools.getActiveUser(getActivity()).gesture_enable;
        log.v("setOtpEnable " + enable + ", gesture " + gestureEnable);

        // Clears every pending message and runnable, so only one timer chain runs and an earlier
        // delayed show or hide cannot fire afterwards.
        handler.removeCallbacksAndMessages(null);
        if (enable) {
            disableVGClickEvent(true, linearBottom);
            time_desc = 0;
            // With time_desc reset to zero, the first tick lowers it below zero, so otpTimer
            // builds a fresh code after about 10 ms.
            handler.sendEmptyMessageDelayed(MSG_OTP_TIMER, 10);
        } else {
            disableVGClickEvent(false, linearBottom);
            updateOtpKey(true);
        }
    }

    /**
     * Runs on the thread that creates the fragment. Each MSG_OTP_TIMER tick lowers the countdown,
     * lets otpTimer redraw or regenerate, and schedules the next tick 996 ms later. The chain ends
     * only when callbacks are removed.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                return;
            }

            if (msg.what == MSG_OTP_TIMER) {
                time_desc--;
                otpTimer(false);
                handler.sendEmptyMessageDelayed(MSG_OTP_TIMER, 996L);
            }
        }
    };
}
