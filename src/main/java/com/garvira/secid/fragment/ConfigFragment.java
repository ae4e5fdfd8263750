/*
 * Builds and drives a settings page hosted in HomeActivity. onInflateView binds the rows of the
 * page_config layout and reads the host's user_info to hide or gate the gesture, face and password
 * rows. Each row then opens a popup, starts another activity or runs a data-wiping flow. Face
 * login goes from checkFacePermission to onRequestPermissionsResult to faceSwitch, which opens the
 * liveness capture screen; refreshFace takes the result intent, and faceEnable keeps the switch,
 * the app flag and SPGestureData in step. For some OEM builds, a consent line gets two tappable
 * spans that open HTML assets in a styled AlertDialog.
 */
package com.garvira.secid.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.log;
import com.pribevel.common.utils.FileUtil;
import com.pribevel.common.utils.OnQuickClickListener;
import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.activity.DeviceManagementActivity;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.activity.LoginActivity;
import com.garvira.secid.activity.LoginGetConfig;
import com.garvira.secid.activity.PasswordActivity;
import com.garvira.secid.activity.PushHistoryActivity;
import com.garvira.secid.activity.SdkAppBindListActivity;
import com.garvira.secid.activity.UserManagementActivity;
import com.garvira.secid.model.SQLiteAccount;
import com.garvira.secid.model.SQLiteAppBind;
import com.garvira.secid.model.SQLitePushHistory;
import com.garvira.secid.model.SQLiteUser;
import com.garvira.secid.utils.LivenessCapture2;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.sdk.gesture.SPGestureControl;
import com.garvira.sportal.sdk.gesture.SPGestureData;
import com.garvira.sportal.secid.SPSecIDUID;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * onInflateView reads every view from mRootView, so the base class must already hold the layout
 * returned by layoutResID when it calls that method.
 */
public class ConfigFragment extends BaseFragment{
    public final static int REQUEST_FACE_REGISTER = 6619;
    public final static int REQUEST_FACE_DEL = 6620;

    private LinearLayout gesture = null;
    private LinearLayout face = null;
    private LinearLayout device_management_linear = null;
    private LinearLayout clear_data = null;
    private LinearLayout exit_linear = null;
    private LinearLayout change_pass_linear = null;
    private LinearLayout user_management_linear = null;
    private LinearLayout push_linear = null; // 消息推送
    private LinearLayout appbind_linear = null;
    private TextView version = null;
    private TextView title = null;
    private TextView logout_tv = null;
    private ImageView face_switch = null;

    /**
     * Cached copy of user_info.gesture; it decides whether the gesture and face rows stay visible
     * and what a tap on the gesture row does. It is reset at inflation and again by the delayed
     * runnable.
     */
    private boolean gestureOpen = false;

    //相机权限
    public static final int REQUEST_CAMERA = 123;

    /**
     * Set in onInflateView by casting the host activity, so this fragment can only be hosted by
     * HomeActivity; any other host throws ClassCastException there.
     */
    private HomeActivity home_activity = null;

    private LinearLayout linear_config_secrecy;
    private TextView tv_config_secrecy_content;

    @Override
    protected void onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onInflateView");

        gesture = mRootView.findViewById(R.id.gesture_linear);
        face = mRootView.findViewById(R.id.face_linear);
        clear_data = mRootView.findViewById(R.id.clear_data_linear);
        exit_linear = mRootView.findViewById(R.id.exit_linear);
        change_pass_linear = mRootView.findViewById(R.id.password_linear);
        user_management_linear =  mRootView.findViewById(R.id.user_linear);
        device_management_linear =  mRootView.findViewById(R.id.device_linear);
        push_linear = mRootView.findViewById(R.id.push_linear);
        appbind_linear = mRootView.findViewById(R.id.appbind_linear);
        version = mRootView.findViewById(R.id.version);
        title = mRootView.findViewById(R.id.title_text);
        face_switch = mRootView.findViewById(R.id.img_face_id);

        title.setText(getResources().getString(R.string.title_config));
        home_activity = (HomeActivity)getActivity();

        //显示版本
        version.setText(getVersion()+ " Build 2201272111");
        // Tapping the version text merges the log files and shares them through a FileProvider;
        // the authority string must match the provider declared for the app, or the share fails.
        version.setOnClickListener(new OnQuickClickListener(new Runnable() {
            @Override
            public void run() {
                FileUtil.shareFile(getActivity(), "com.garvira.secid.fileProvider", FileUtil.mergeLog(), getString(R.string.title_share_log));
            }
        }));

        logout_tv = mRootView.findViewById(R.id.logout_tv);
        // The logout row shows the active user's display name in quotes, and updateUsername later
        // rewrites it in the same format.
        logout_tv.setText(getString(R.string.tip_logout)+"\""+Tools.getActiveUser(getActivity()).displayUsername()+"\"");

        //设置菜单隐藏或显示
        if(home_activity.user_info != null)
            gestureOpen = home_activity.user_info.gesture;
        else
            gestureOpen = false;

        // Reads user_info again 500 ms after inflation, for the case where it is still null when
        // the view is built. The runnable can only hide the two rows, never show them, so a row
        // hidden at inflation stays hidden.
        gesture.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (home_activity.user_info != null)
                    gestureOpen = home_activity.user_info.gesture;
                else
                    gestureOpen = false;

                if(!gestureOpen)
                {
                    gesture.setVisibility(View.GONE);
                    face.setVisibility(View.GONE);
                }
            }
        }, 500);


        // Uses the value read at inflation time; the delayed runnable above may hide the rows
        // again later.
        if(!gestureOpen)
        {
            gesture.setVisibility(View.GONE);
            face.setVisibility(View.GONE);
        }

        //人脸开关初始化
        face_switch.setSelected(Tools.getApp(this.getActivity()).face_auth_on);

        //设置手势密码
        gesture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // gestureOpen is checked again at tap time because the row can be tapped before
                // the delayed runnable has run.
                if(gestureOpen)
                    SPGestureControl.configGesture(getActivity());//设置手势图案
                else
                    SPPopupMsgBox.popup(getActivity(), getResources().getText(R.string.title_info), getResources().getText(R.string.gesture_off));
            }
        });

        //人脸启用
        face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)ConfigFragment.this.getActivity()).showGuide1(false);
                ((HomeActivity)ConfigFragment.this.getActivity()).showGuide2(false);
                // The guides are dismissed first, then the camera permission check decides whether
                // faceSwitch runs now or after the permission dialog.
                checkFacePermission();
            }
        });

        //清空数据
        clear_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button does anything; it wipes local data, logs out and
                // restarts at a login screen.
                SPPopupMsgBox.msgbox(getActivity(), getResources().getText(R.string.title_info), getResources().getText(R.string.clear_data_ok),
                        new SPPopupClosedListener() {
                            @Override
                            public void onDismissPositive(DialogInterface dialog) {
                                // onPreExecute clears the SharedPreferences on the main thread
                                // before the table deletions start on the background thread.
                                DeleteDBAllAsyncTask clearDB = new DeleteDBAllAsyncTask();
                                clearDB.execute("");

                                // The background pull service is stopped, the in-memory face flag
                                // is cleared and the gesture preferences are removed. These steps
                                // run right away and do not wait for the database task.
                                Tools.loadPullService(false, getActivity().getApplicationContext());
                                Tools.getApp(getContext()).face_auth_on = false;
                                SPGestureData.cleanSp(getContext());

                                // Push history is deleted on a separate plain thread, so it runs
                                // at the same time as DeleteDBAllAsyncTask; the switch to the
                                // login screen waits for neither of them.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //清空推送历史
                                        SQLitePushHistory sql_push_history = new SQLitePushHistory(Tools.getSQLite(getActivity()));
                                        sql_push_history.delete_all();
                                    }
                                }).start();

                                //退出登录
                                HomeActivity.logout(getActivity(), Tools.getActiveUser(getActivity()));
                                Intent intent ;
                                // OEM standard builds restart at LoginGetConfig; all other builds
                                // go straight to LoginActivity. The current activity is finished
                                // so the back key cannot return to this page.
                                if(TokenApplication.isOemStandard())
                                    intent = new Intent(ConfigFragment.this.getActivity(), LoginGetConfig.class);
                                else
                                    intent = new Intent(ConfigFragment.this.getActivity(), LoginActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            }

                            @Override
                            public void onDismissNegative(DialogInterface dialog) {
                            }
                        }, getString(R.string.yes), getString(R.string.cancle),"");
            }
        });

        //更改密码
        if(home_activity.user_info != null && !home_activity.user_info.pass_resetable)
            change_pass_linear.setVisibility(View.GONE);
        change_pass_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(home_activity.user_info == null || !home_activity.user_info.pass_resetable)
                    SPPopupMsgBox.popup(getActivity(), getResources().getText(R.string.title_info), getResources().getText(R.string.pass_cannt_change));
                else{
                    //跳转到更改密码界面
                    Intent intent = new Intent(getActivity(), PasswordActivity.class);
                    // The user's password policy is passed on so PasswordActivity can apply it to
                    // the new password.
                    intent.putExtra("pass_policy", home_activity.user_info.pass_policy);
                    startActivity(intent);
                }
            }
        });

        user_management_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到用户管理界面
                Intent intent = new Intent(getActivity(), UserManagementActivity.class);
                // Started through the activity rather than the fragment, so the result goes to
                // HomeActivity's onActivityResult under REQUEST_USER_MANAGER.
                getActivity().startActivityForResult(intent, HomeActivity.REQUEST_USER_MANAGER);
            }
        });

        push_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PushHistoryActivity.class);
                getActivity().startActivity(intent);
            }
        });

        appbind_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SdkAppBindListActivity.class);
                getActivity().startActivity(intent);
            }
        });

        device_management_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到设备管理界面
                Intent intent = new Intent(getActivity(), DeviceManagementActivity.class);
                // Device management reuses REQUEST_USER_MANAGER, so HomeActivity gets the same
                // request code back from both screens.
                getActivity().startActivityForResult(intent, HomeActivity.REQUEST_USER_MANAGER);
            }
        });

        //退出
        exit_linear.setOnClickListener(new View.OnClickListener() {
            // Listener fields: name_list is filled when the row is tapped, before the dialog
            // opens, and userinfo is filled in the dialog callback.
            List<String> name_list = null;
            SPSecIDUID userinfo = null;

            @Override
            public void onClick(View v) {

                name_list = Tools.getUsernameList(getActivity(), null);
                // In the clear-data dialog the first label is the button that triggers
                // onDismissPositive. Here the cancel label takes that slot and the confirm label
                // the second one, so the logout work is in onDismissNegative.
                SPPopupMsgBox.msgbox(getActivity(), getResources().getText(R.string.title_info), getResources().getText(R.string.logout_info),
                        new SPPopupClosedListener() {
                            @Override
                            public void onDismissNegative(DialogInterface dialog) {
                                // A clone of the active user is taken before its token is removed,
                                // so gotoLoginView and switchUserDialog get a copy that does not
                                // depend on the removed state.
                                userinfo = Tools.cloneUserinfo(Tools.getActiveUser(getActivity()));
                                HomeActivity home = (HomeActivity)getActivity();

                                // Marks the session offline in the app's preference file; apply
                                // writes it to disk in the background.
                                getActivity().getSharedPreferences(Tools.getApp(getActivity()).sp_db_name, Context.MODE_PRIVATE).edit().putBoolean("is_online", false).apply();
                                Tools.removeTokenBySecIDUid(userinfo, getActivity());

                                //切换还是登出
                                if(name_list.size() < 2)
                                {
                                    //退出登录
                                    HomeActivity.logout(getActivity(), Tools.getActiveUser(getActivity()));
                                    home.gotoLoginView(false, userinfo);
                                }
                                else
                                    home.switchUserDialog(userinfo);

                            }
                        }, getResources().getText(R.string.cancle), getResources().getText(R.string.comfirm_btn),"");
            }
        });

        linear_config_secrecy = mRootView.findViewById(R.id.linear_config_secrecy);
        tv_config_secrecy_content = mRootView.findViewById(R.id.tv_config_secrecy_content);
        // The consent line with its two links is shown only for the standard and DongAo OEM
        // builds; on all other builds the row keeps its layout visibility.
        if (TokenApplication.isOemStandard() || TokenApplication.isOemDongAo()) {
            linear_config_secrecy.setVisibility(View.VISIBLE);

            String content_secrecy = getResources().getString(R.string.read_and_agree);
            tv_config_secrecy_content.setText(content_secrecy);
            SpannableStringBuilder style = new SpannableStringBuilder();
            style.append(content_secrecy);

            // The first link starts at the first 《 if the text has one, otherwise at the first
            // double quote. With 《 at index 7 the span covers 7 to 13 (6 characters); with a quote
            // at 7 it covers 7 to 23. The text must contain one of these markers and be long
            // enough, or setSpan throws.
            int indexFirstStart;
            if (content_secrecy.contains("《")) {
                indexFirstStart = content_secrecy.indexOf("《");
            } else {
                indexFirstStart = content_secrecy.indexOf("\"");
            }
            // Clicks go to showContentAlertDialog with a key string that must match the one
            // compared there exactly, or the dialog falls back to the default text.
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showContentAlertDialog("奇安信令牌隐私政策");

                    // A transparent highlight color stops the tapped span from staying tinted
                    // after the click.
                    if (widget instanceof TextView) {
                        ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The default link style is kept (color and similar), but the underline is
                    // turned off.
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false); // 去除下划线
                }
            }, indexFirstStart, content_secrecy.contains("《") ? indexFirstStart + 6 : indexFirstStart + 16, 0);

            // Colors the same range as the first link. SPAN_EXCLUSIVE_INCLUSIVE only matters if
            // text is inserted at the span's end, which never happens here.
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_hint)), //设置文字颜色
                    indexFirstStart,
                    content_secrecy.contains("《") ? indexFirstStart + 6 : indexFirstStart + 16, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            // The second link is found from the end of the text. With 《, the span starts at the
            // last 《 and covers 8 characters. Without it, the span ends just after the last quote
            // and starts 24 characters before it. A last quote at 40 gives 16 to 41.
            int indexSecondStart;
            if (content_secrecy.contains("《")) {
                indexSecondStart = content_secrecy.lastIndexOf("《");
            } else {
                indexSecondStart = content_secrecy.lastIndexOf("\"");
            }
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showContentAlertDialog("奇安信令牌用户许可协议");

                    if (widget instanceof TextView) {
                        ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false); // 去除下划线
                }
            }, content_secrecy.contains("《") ? indexSecondStart : indexSecondStart - 24, content_secrecy.contains("《") ? indexSecondStart + 8 : indexSecondStart + 1, 0);

            // Colors the same range as the second clickable span.
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_hint)),  //设置文字颜色
                    content_secrecy.contains("《") ? indexSecondStart : indexSecondStart - 24,
                    content_secrecy.contains("《") ? indexSecondStart + 8 : indexSecondStart + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            // Without LinkMovementMethod the TextView does not send taps to ClickableSpan, so
            // neither link would respond.
            tv_config_secrecy_content.setMovementMethod(LinkMovementMethod.getInstance());
            tv_config_secrecy_content.setText(style, TextView.BufferType.SPANNABLE);
        }


        initOemView();
    }

    /**
     * The title argument is a key: it picks the dialog heading and the asset whose name comes from
     * a string resource. Both locale branches read the same resource ids, so any language
     * difference comes from the resource values. An unknown key keeps the agreeAll text and sets
     * no title.
     */
    private void showContentAlertDialog(final String title) {
        final AlertDialog alertContent = new AlertDialog.Builder(getContext()).create();  // 初始化当前Dialog
        if ("奇安信令牌隐私政策".equals(title)) {
            alertContent.setTitle(getResources().getString(R.string.privacy_hint));
        }
        if ("奇安信令牌用户许可协议".equals(title)) {
            alertContent.setTitle(getResources().getString(R.string.agree_hint));
        }
        alertContent.setCanceledOnTouchOutside(false); // 点击外部不关闭Dialog
        String agreeAllContent = getResources().getString(R.string.agreeAll);
        if (SPApplication.isLocale_En()) {
            switch (title) {
                case "奇安信令牌隐私政策":
                    agreeAllContent = getAssetsContent(getResources().getString(R.string.privacy_html));
                    break;
                case "奇安信令牌用户许可协议":
                    agreeAllContent = getAssetsContent(getResources().getString(R.string.agree_html));
                    break;
            }
        } else {
            switch (title) {
                case "奇安信令牌隐私政策":
                    agreeAllContent = getAssetsContent(getResources().getString(R.string.privacy_html));
                    break;
                case "奇安信令牌用户许可协议":
                    agreeAllContent = getAssetsContent(getResources().getString(R.string.agree_html));
                    break;
            }
        }
        // Removes the bold heading that matches the key from the HTML, since the dialog title
        // already shows it. replaceAll reads its first argument as a regular expression, so the
        // key must contain no regex metacharacters.
        String removeTitle = agreeAllContent.replaceAll("<b>" + title + "</b>" , "");
        alertContent.setMessage(Html.fromHtml(removeTitle));  // 设置显示内容
        alertContent.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.read), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertContent.cancel();
            }
        });
        // show() must come first. AlertDialog builds its views when it is first shown, so the
        // lookups and reflection below would find nothing before it.
        alertContent.show();  // 展示弹框

        // 修改弹框样式
        try {
            // If the platform has no titleDivider view, the lookup gives null and the
            // NullPointerException is caught. The styling below is then skipped and the dialog
            // keeps its default look.
            View titleDivider = alertContent.findViewById(alertContent.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
            titleDivider.setBackgroundColor(getResources().getColor(R.color.transparent));

            // Reads the private AlertController fields mAlert, mMessageView and mTitleView by
            // reflection. If a field name does not exist on the running platform,
            // NoSuchFieldException is caught and the remaining styling is skipped.
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(alertContent);
            Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
            mMessage.setAccessible(true);
            TextView mMessageView = (TextView) mMessage.get(mAlertController);
            // setTextSize(float) uses scaled pixels, so the message is drawn at 10sp.
            mMessageView.setTextSize(10);

            Field mTitle = mAlertController.getClass().getDeclaredField("mTitleView");
            mTitle.setAccessible(true);
            TextView mTitleView = (TextView) mTitle.get(mAlertController); // 获取title的View实例
            mTitleView.setTextColor(getResources().getColor(R.color.black)); // 改变title字体颜色
            mTitleView.setGravity(Gravity.CENTER);
        } catch (IllegalAccessException | NoSuchFieldException | NullPointerException e){
            e.printStackTrace();
        }

        // Only the height is changed, to 70% of the display height, for example 1920 px gives 1344
        // px; the width keeps the dialog default. This runs after show() so the window attributes
        // apply to the visible dialog.
        Window dialogWindow = alertContent.getWindow();
        Display display = getActivity().getWindowManager().getDefaultDisplay(); // 获取屏幕
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        lp.height = (int) (display.getHeight() * 0.7); // 高度设置为屏幕的0.7
        dialogWindow.setAttributes(lp);
    }

    /**
     * Reads an entire asset as UTF-8. The size comes from available() and the data from a single
     * read into a buffer of that size. Any failure is logged and returns an empty string, which
     * then shows an empty dialog body.
     */
    private String getAssetsContent(String content) {
        InputStream cur_stream = null;
        byte [] cur_byte = null;
        try {
            cur_stream = getContext().getAssets().open(content);
            int cur_size = cur_stream.available();  // 获取文件内容大小
            cur_byte = new byte[cur_size];
            cur_stream.read(cur_byte);
            cur_stream.close();
            return new String(cur_byte, StandardCharsets.UTF_8);  // 返回文件内容
        } catch (Exception e) {
            PLog.e( " cur assets not file " + content + " , exception " + e.toString());
            return "";
        } finally {
            // The finally block runs on both paths and closes the stream again. Any exception from
            // that close is only logged, so the method itself never throws.
            try {
                cur_stream.close();
            } catch (Exception e2) {
                PLog.e( " cur InputStream close failed " + e2.toString());
            }
        }
    }

    /**
     * tipscode 0 enables face login. Any other value, including a missing extra (default -1),
     * turns it off and clears the switch.
     */
    public void refreshFace(Intent intent) {
        int iRet = intent.getIntExtra("tipscode", -1);
        if(0==iRet)
            faceEnable(true);
        else{
            faceEnable(false);
            face_switch.setSelected(false);
        }
    }

    public void updateUsername(String username) {
        logout_tv.setText(getString(R.string.tip_logout)+"\""+username+"\"");
    }

    /**
     * Returns the package versionName, or "0" if the package lookup fails.
     */
    public String getVersion() {
        PackageManager manager = getActivity().getPackageManager();
        String version = "0";
        try {
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Keeps three copies in step: the switch view, the app object's face_auth_on flag and the
     * value persisted through SPGestureData.
     */
    private void faceEnable(boolean newSwitchValue) {
        face_switch.setSelected(newSwitchValue);

        Tools.getApp(getActivity()).face_auth_on=newSwitchValue;
        SPGestureData.setFaceAuth(getContext(),newSwitchValue);
    }

    /**
     * The switch view is flipped first. Turning it off disables face login at once. Turning it on
     * only opens the capture screen, so the stored flag stays unchanged until refreshFace gets a
     * result; a tipscode of 3, for example, resets all three copies to false.
     */
    private void faceSwitch(){
        boolean newSwitchValue = !face_switch.isSelected();
        face_switch.setSelected(newSwitchValue);
        if(!newSwitchValue){
            faceEnable(false);
            return;
        }

        //人脸识别注册
        Intent intent = new Intent(getActivity(), LivenessCapture2.class);
        // Opens LivenessCapture2 in registration mode with the stored face id; startActivity is
        // used, so no result comes back to this fragment.
        intent.putExtra("arg_page", 0);
        intent.putExtra("face_id", SPGestureData.getFaceId(getContext(),true));
        intent.putExtra("is_register", true);
        startActivity(intent);
    }

    /**
     * Requests camera access through the fragment's own requestPermissions, so the answer arrives
     * in this fragment's onRequestPermissionsResult. Both rationale branches send the same
     * request.
     */
    private void checkFacePermission(){
        //检查拍照权限是否被授予
        int permisionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if(permisionCheck != PackageManager.PERMISSION_GRANTED)
        {
            //如果没有授予，判断是否显示用户已拒绝索要权限的对话框
            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA))
            {
                //当用户拒绝后，再次弹出系统的权限弹框
                this.requestPermissions(new String [] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }else
            {
                //如果没有，弹出系统的权限弹框
                this.requestPermissions(new String [] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        }else
        {
            // Permission is already granted, so the switch toggles right away without a dialog.
            faceSwitch();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_CAMERA)
        {
            // Only the first result is checked, since the request holds only the camera
            // permission. An interrupted request has no result and counts as not granted.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                faceSwitch();
            }else
            {
                //判断用户是否彻底拒绝了该权限
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA) == false)
                {
                    //拒绝了，提示如何手动开启权限，因为彻底拒绝权限后，再次请求权限系统并不会弹出系统的弹框
                    Toast.makeText(getActivity(), "获取相机权限失败,请到系统设置中手动开启权限.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Non-static inner task, so it holds this fragment and calls getActivity from both the main
     * and the background thread.
     */
    private class DeleteDBAllAsyncTask extends AsyncTask<String, String, String> {
        SQLiteAccount sql_account = null;
        SQLiteUser sql_user = null;
        SQLiteAppBind sql_bind = null;

        @Override
        protected void onPreExecute() {
            // commit writes synchronously, so the preferences are empty before doInBackground
            // starts.
            SharedPreferences sdk_pre = getActivity().getSharedPreferences(Tools.getApp(getActivity()).sp_db_name, Context.MODE_PRIVATE);
            sdk_pre.edit().clear().commit();
        }

        @Override
        protected String doInBackground(String... params) {
            // Account rows are deleted through the global instance's sqlite handle, while user and
            // bind rows go through Tools.getSQLite.
            sql_account = new SQLiteAccount(Tools.getGlobalInstance(getActivity()).sqlite);
            sql_user = new SQLiteUser(Tools.getSQLite(getActivity()));
            sql_bind = new SQLiteAppBind(Tools.getSQLite(getActivity()));

            // One try covers all three deletes. If deleting accounts throws, the user and bind
            // tables are left as they are and the error is only logged.
            try {
                sql_account.delete_all();
                sql_user.delete_all();
                sql_bind.delete_all();
            } catch (Exception e)
            {
                log.i("delete SQLite failed:"+e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Hides the push row for the Pbc and Chd OEM builds. It runs last in onInflateView, after the
     * other visibility rules.
     */
    private void initOemView() {
        if (TokenApplication.isOemPbc()) { // 不显示推送设置
            push_linear.setVisibility(View.GONE);
        } else if (TokenApplication.isOemChd()) { // 不显示推送设置
            push_linear.setVisibility(View.GONE);
        }
    }

    @Override
    protected int layoutResID() {
        return R.layout.page_config;
    }
}
