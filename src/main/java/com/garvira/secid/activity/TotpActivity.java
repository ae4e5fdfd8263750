/*
 * Shows the user's stored TOTP entries in a list, keeps their codes and countdowns current once a
 * second, and lets the user add entries by QR scan or manual input, copy a code with a long press,
 * and rename or delete entries. otpDataInit reads the rows from SQLite on a worker thread and
 * computes the first codes with updateOtp. It then builds the adapter on the UI thread and starts
 * the MyHandler timer, which calls updateOtp(false) and redraws the list every second. otplist is
 * shared with the adapter and is replaced on every reload, so adapter.otplist is re-pointed each
 * time. On the TokenApplication.isOemTianqin() branch, onPause and onResume hide and show codes
 * through adapter.is_hide, and an edit mode swaps the title buttons. Unless the gesture_enable
 * extra is true, an SPGestureControl check starts shortly after creation and stops in onDestroy.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.log;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.model.ExternalOtp;
import com.garvira.secid.model.SQLiteExternalOtp;
import com.garvira.secid.utils.DialogOtp;
import com.garvira.secid.utils.Tools;
import com.garvira.secid.utils.TotpAdapter;
import com.garvira.sportal.sdk.gesture.SPGestureControl;
import com.garvira.sportal.sdk.gesture.SPGestureHolder;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPTOtpTokenInfo;

import java.lang.ref.WeakReference;
import java.util.List;

public class TotpActivity extends Activity {
    /**
     * Request code matched in onActivityResult for a scan result carrying SCAN_RESULT and
     * SCAN_RESULT_FORMAT extras.
     */
    public static final int REQUEST_SCAN_TOTP = 5617;
    /**
     * Request code used when TotpInputActivity is started from the add popup; a RESULT_OK reply
     * reloads the list from the database.
     */
    public static final int REQUEST_ADD_TOTP = 7654;
    /**
     * Message id that MyHandler re-posts to itself every 1000 ms, forming the refresh loop.
     */
    public static final int MSG_OTP_TIMER = 7497;
    /**
     * Required prefix of a scanned text; isVaildOtpUri only accepts strings that begin with it.
     */
    public static final String OTP_KEY_URI = "otpauth://";
    /**
     * Seconds left in the current code period, shared by all rows. updateOtp recomputes codes only
     * when it drops below 1 and otherwise counts it down by one per call.
     */
    public int otp_left = 0;
    private ImageView title_back = null;
    private TextView title = null;
    private ImageView title_more = null;
    private ImageView title_modify = null;
    private TextView tv_delete = null;
    private RecyclerView recyclerView = null;
    private TotpAdapter adapter = null;
    private PopupWindow popup = null;
    /**
     * Shared with the adapter. Reloads replace this reference rather than refilling it, so
     * adapter.otplist must be reassigned afterwards or the adapter keeps showing the old list.
     */
    private List<ExternalOtp> otplist = null;
    /**
     * Created on the worker thread in otpDataInit and reused by reloadItem and the scan-insert
     * path to re-query all rows.
     */
    private SQLiteExternalOtp sql_otp = null;
    /**
     * When true, this activity neither starts the gesture check in onCreate nor stops it in
     * onDestroy.
     */
    private boolean gestureEnable = false;
    /**
     * Drives the one-second refresh loop; it holds the activity only weakly.
     */
    private MyHandler handler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d("onCreate!");
        setContentView(R.layout.activity_totp);
        title_back = (ImageView) findViewById(R.id.title_back);
        title = (TextView) findViewById(R.id.title_text);
        title_more = (ImageView) findViewById(R.id.img_title_right);
        title_modify = (ImageView) findViewById(R.id.totp_modify);
        tv_delete = (TextView) findViewById(R.id.tv_del);
        recyclerView = (RecyclerView) findViewById(R.id.totplist);

        gestureEnable = getIntent().getBooleanExtra("gesture_enable", false);
        log.i("gesture_enable is " + gestureEnable);

        title_back.setVisibility(View.VISIBLE);
        // Back button: on the OEM branch in edit mode, the first press only leaves edit mode while
        // entries remain; with an empty list, or outside edit mode, it closes the activity.
        title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TokenApplication.isOemTianqin() && adapter.edit_mode) {
                    adapter.edit_mode = false;
                    if (otplist.size() > 0) {
                        tv_delete.setVisibility(View.GONE);
                        title_modify.setVisibility(View.VISIBLE);
                        title_more.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });
        title.setText(getString(R.string.totp_title));

        title_modify.setVisibility(View.VISIBLE);
        title_modify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no entries there is nothing to edit, so the toggle is ignored.
                if(otplist.size() < 1) {
                    return;
                }
                // The adapter draws rows according to edit_mode; only the OEM branch also swaps
                // the title buttons to match.
                adapter.edit_mode = !adapter.edit_mode;
                adapter.notifyDataSetChanged();
                if(TokenApplication.isOemTianqin()) {
                    switchUiMode(adapter.edit_mode);
                }
            }
        });

        // Delete text, visible only in edit mode: popupComfirm deletes the selected rows, then
        // popupEnd re-links the adapter to the trimmed list and redraws it.
        tv_delete.setOnClickListener(new View.OnClickListener() {
            ExternalOtp item = null;
            @Override
            public void onClick(View view) {
                popupComfirm(new ITotp() {
                    @Override
                    public void popupEnd() {
                        adapter.otplist = otplist;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        title_more.setImageResource(R.drawable.icon_add);
        title_more.setVisibility(View.VISIBLE);
        title_more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the add menu slightly offset from the plus icon and dims the window to
                // half opacity; the popup's dismiss listener restores full opacity.
                popup.showAsDropDown(title_more, -40, -10);
                windowsTransparent(0.5f);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The popup must exist before any tap on title_more, so it is built synchronously here,
        // while the list data loads asynchronously next.
        initPopup();
        otpDataInit();

        // start gesture verification
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!gestureEnable)
                    SPGestureControl.startVerify(TotpActivity.this, 1, 10, true, new SPGestureHolder.OnSPGestureCallback() {
                        @Override
                        public void OnGestureClose(int i) {
                            showOtp();
                        }
                    });
            }
        }, 100);
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.d("onStart!");
    }

    /**
     * Static with a weak reference, so pending timer messages do not keep a finished activity
     * strongly reachable; onDestroy also clears the queue.
     */
    private static class MyHandler extends Handler {
        WeakReference<Activity> mWeakReference;

        public MyHandler(Activity activity) {
            mWeakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Casts back to TotpActivity because the only instance is constructed with this
            // activity.
            final TotpActivity activity = (TotpActivity) mWeakReference.get();

            switch (msg.what) {
                // Each tick counts down or regenerates codes, redraws every row and re-posts
                // itself one second later. The loop runs until onDestroy removes all messages.
                case MSG_OTP_TIMER: {
                    activity.updateOtp(false);
                    activity.adapter.notifyDataSetChanged();
                    activity.handler.sendEmptyMessageDelayed(MSG_OTP_TIMER, 1000);
                }
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log.d("onPause");
        // Codes are hidden whenever the activity loses the foreground; see hideOtp.
        hideOtp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.i("onResume");
        // Waits 600 ms and reveals the codes only if no gesture window is showing; otherwise the
        // gesture callback in onCreate reveals them when it closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                log.i("onStart gesture popup " + SPGestureControl.isPopuping());
                if (!SPGestureControl.isPopuping()) {
                    showOtp();
                }
            }
        }, 600);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.d("onDestroy");
        // A null token removes every pending message and callback, which ends the MSG_OTP_TIMER
        // loop.
        handler.removeCallbacksAndMessages(null);
        // Stops the gesture check only in the case where onCreate started it.
        if (!gestureEnable)
            SPGestureControl.stopVerify();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.d("onActivityResult requestCode is " + requestCode + ", resultCode is " + resultCode);
        switch (requestCode) {
            case REQUEST_SCAN_TOTP: {
                // A missing Intent returns early, before resultCode is even checked.
                if (data == null) {
                    log.e("REQUEST_SCAN_TOTP return data is null");
                    return;
                }
                if (resultCode == RESULT_OK) {
                    try {
                        String scanResult = data.getStringExtra("SCAN_RESULT");
                        // the scanned uri carries the otp secret, so it is not logged
                        log.i("Result => received");
                        String scanResultFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
                        log.i("Result_format => " + scanResultFormat);
                        // A null scan result throws inside the try block and ends in the catch
                        // branch, which shows the same invalid-URI toast.
                        if (isVaildOtpUri(scanResult)) {
                            // The URI is parsed once here only to check that it yields a non-empty
                            // token before anything is stored.
                            final SPTOtpTokenInfo otp = SPSecID.otpAuth(scanResult);
                            if (!TextUtils.isEmpty(otp.token)) {
                                // The insert runs on a worker thread with its own database helper,
                                // then the UI thread re-queries all rows the same way reloadItem
                                // does.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ExternalOtp otp_item = new ExternalOtp();
                                        otp_item.copyOtp(otp);
                                        SQLiteExternalOtp sqlEotp = new SQLiteExternalOtp(Tools.getSQLite(getApplicationContext()));
                                        sqlEotp.insert(otp_item);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                otplist.clear();
                                                otplist = sql_otp.query_all();
                                                adapter.otplist = otplist;
                                                // True forces fresh codes for the new list,
                                                // including the entry just added, instead of only
                                                // counting down.
                                                updateOtp(true);
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }).start();

                            } else {
                                Toast.makeText(getApplicationContext(), "获取OTP失败", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.external_otp_uri_invaild), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.external_otp_uri_invaild), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    log.e("REQUEST_SCAN_TOTP result is Error");
                    Toast.makeText(getApplicationContext(), R.string.totp_scan_error, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case REQUEST_ADD_TOTP: {
                if (resultCode == RESULT_OK) {
                    log.d("REQUEST_ADD_TOTP update UI");
                    // The manual input screen stores the entry itself, so only a re-query is
                    // needed here.
                    reloadItem();
                }

            }
            break;
        }
    }

    /**
     * Loads all rows and computes their first codes off the UI thread, then creates the adapter
     * and starts the timer on the UI thread. The timer is started only after the adapter exists,
     * because each tick dereferences it.
     */
    private void otpDataInit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sql_otp = new SQLiteExternalOtp(Tools.getSQLite(TotpActivity.this.getApplicationContext()));
                otplist = sql_otp.query_all();
                // Codes are computed before the adapter is created, so the list first appears with
                // tokens and countdowns already filled.
                updateOtp(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        log.i("prepare data success");
                        adapter = new TotpAdapter(otplist);
                        adapter.setOnItemClickListener(new TotpAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int postion) {
                            }

                            @Override
                            public void onItemLongClick(View view, int position) {
                                log.i("onItemLongClick position " + position);
                                // Long press copies the row's current code, trimmed, to the
                                // clipboard and shows a toast with the code appended to the
                                // clip_ok text.
                                ExternalOtp otp = otplist.get(position);
                                String msg = getResources().getString(R.string.clip_ok) + otp.token;
                                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("simple text", otp.token.trim());
                                cm.setPrimaryClip(clipData);
                                Toast.makeText(TotpActivity.this, msg, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onItemEdit(View view, int position) {
                                log.i("onItemEdit position " + position);
                                ExternalOtp item = otplist.get(position);
                                // On the OEM branch, the edit action records a time for the entry
                                // through updateTime and reloads the whole list; otherwise
                                // DialogOtp.popup is opened with 1 and redraws rows on close.
                                if (TokenApplication.isOemTianqin()) {
                                    SQLiteExternalOtp sqlEotp = new SQLiteExternalOtp(Tools.getSQLite(TotpActivity.this));
                                    sqlEotp.updateTime(item);
                                    reloadItem();
                                } else {
                                    DialogOtp.popup(1, item, TotpActivity.this, new ITotp() {
                                        @Override
                                        public void popupEnd() {
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }

                            }

                            @Override
                            public void onItemDelete(View view, final int position) {
                                log.i("onItemDelete position " + position);
                                ExternalOtp item = otplist.get(position);
                                // On the OEM branch, the delete action opens the rename dialog
                                // popupModify; otherwise DialogOtp.popup is opened with 2 and the
                                // row is removed on close.
                                if (TokenApplication.isOemTianqin()) {
                                    popupModify(item, position);
                                } else {
                                    DialogOtp.popup(2, item, TotpActivity.this, new ITotp() {
                                        @Override
                                        public void popupEnd() {
                                            // Removes only the in-memory row at the position
                                            // captured when the action was tapped.
                                            otplist.remove(position);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }

                            }
                        });
                        recyclerView.setAdapter(adapter);
                        // First tick one second after the list appears; each tick then schedules
                        // the next.
                        handler.sendEmptyMessageDelayed(MSG_OTP_TIMER, 1000);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills each row's token, token_format and time_left. When hide is true, or the shared
     * countdown has run out, every code is regenerated from its stored URI; otherwise only the
     * countdown labels change. Rows with an empty uri are skipped.
     */
    private void updateOtp(boolean hide) {
        StringBuffer sb = new StringBuffer();
        if (hide) {
            otp_left = 0;
        }
        if (otp_left < 1) {
            for (int i = 0; i < otplist.size(); i++) {
                ExternalOtp otp = otplist.get(i);
                if (!TextUtils.isEmpty(otp.uri)) {
                    SPTOtpTokenInfo otp_local = SPSecID.otpAuth(otp.uri);
                    // Tokens shorter than 6 characters are logged and the row keeps its previous
                    // values.
                    if (otp_local.token.length() < 6) {
                        log.e("find invaild otp uri, id " + otp.id + ", token length is " + otp_local.token.length());
                    } else {
                        sb.setLength(0);
                        // Splits the whole token into two groups, so 123456 becomes 123 456 and
                        // 12345678 becomes 1234 5678.
                        int half = otp_local.token.length() / 2;
                        // With an odd length the second group is longer: 1234567 gives half 3 and
                        // becomes 123 4567.
                        sb.append(otp_local.token.substring(0, half)).append(" ").append(otp_local.token.substring(half));
                        otp.token_format = sb.toString();
                        otp.token = otp_local.token.trim();
                        otp.time_left = String.valueOf(otp_local.left) + getString(R.string.second);
                        // Each valid row overwrites otp_left, so the last valid row's remaining
                        // seconds drive the countdown for all rows.
                        otp_left = otp_local.left;
                    }
                }
            }
        } else {
            // Countdown-only path: no codes are recomputed, and every row shows the same otp_left
            // value.
            for (int i = 0; i < otplist.size(); i++) {
                ExternalOtp otp = otplist.get(i);
                otp.time_left = String.valueOf(otp_left) + getString(R.string.second);
            }
        }

        // Also runs after a regeneration. A fresh left of 30 shows 30 now and leaves 29 for the
        // next tick, and so on down to 1. At 0 the next call regenerates.
        otp_left--;
    }

    /**
     * Builds the add menu as two text items separated by a 1 px grey line, wrapped in a ScrollView
     * and sized to its content.
     */
    private void initPopup() {
        popup = new PopupWindow(TotpActivity.this);

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.popup_totp_item, null);
        // first item
        addPopupItem(getString(R.string.totp_add_qr), layout);
        // divide line
        View item_divid = new View(this);
        // A divider 1 px high spanning the full width.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        item_divid.setLayoutParams(params);
        item_divid.setBackgroundColor(Color.parseColor("#bebebe"));
        layout.addView(item_divid);
        // second item
        addPopupItem(getString(R.string.totp_add_input), layout);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        popup.setContentView(scrollView);

        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches together with a background drawable let a tap outside the popup dismiss
        // it; it does not take focus.
        popup.setOutsideTouchable(true);
        popup.setFocusable(false);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // Whatever closes the popup, full window opacity is restored here.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Log.e("test", "action is onDismiss");
                popup.dismiss();
                windowsTransparent(1.0f);
            }
        });

    }

    /**
     * Creates one single-line, centred, end-ellipsized menu item, sized from dimension resources,
     * and appends it to the given layout.
     */
    private void addPopupItem(String text, LinearLayout layout) {
        final TextView popup_item = new TextView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (getResources().getDimension(R.dimen.popup_item_height)));
        popup_item.setLayoutParams(params);
        popup_item.setGravity(Gravity.CENTER);
        popup_item.setSingleLine(true);
        popup_item.setEllipsize(TextUtils.TruncateAt.END);
        popup_item.setPadding((int) (getResources().getDimension(R.dimen.padding_20)), 0,
                (int) (getResources().getDimension(R.dimen.padding_20)), 0);
        popup_item.setTextSize((int) (getResources().getDimension(R.dimen.popup_username_size)));
        popup_item.setText(text);
        popup_item.setTextColor(Color.parseColor("#333333"));
        popup_item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
                windowsTransparent(1.0f);
                String temp = popup_item.getText().toString();
                // The action is chosen by comparing the item's text to the QR label. The QR item
                // launches the scanner, and any other item opens manual input.
                if (temp.equals(getString(R.string.totp_add_qr))) {
                    HomeActivity.scanQR(TotpActivity.this);
                } else {
                    Intent i = new Intent(TotpActivity.this, TotpInputActivity.class);
                    startActivityForResult(i, REQUEST_ADD_TOTP);
                }
            }
        });
        layout.addView(popup_item);

    }

    /**
     * Callback invoked after a dialog finishes so the caller can refresh the adapter.
     */
    public interface ITotp {
        void popupEnd();
    }

    public static boolean isVaildOtpUri(String uri) {
        return uri.indexOf(OTP_KEY_URI) == 0;
    }

    /**
     * Runs the database query on the calling thread, then re-links the adapter and forces fresh
     * codes. The order matters because updateOtp walks the new otplist.
     */
    private void reloadItem() {
        otplist.clear();
        otplist = sql_otp.query_all();
        adapter.otplist = otplist;
        updateOtp(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a confirmation dialog listing every selected entry. If nothing is selected, it shows
     * a message box and returns without showing the dialog. The negative_btn view carries the
     * confirm label and performs the deletion; the positive_btn view carries the cancel label and
     * only dismisses.
     */
    public void popupComfirm(final ITotp listener) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.item_dialog, null);
        dialog.setView(view, 20, 0, 20, 0);

        ImageView title_img = (ImageView) view.findViewById(R.id.title_img);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView info = (TextView) view.findViewById(R.id.info);
        TextView tv_comfirm = (TextView) view.findViewById(R.id.tv_comfirm_tip);
        EditText et_info = (EditText) view.findViewById(R.id.et_input);
        TextView tv_delit = (TextView) view.findViewById(R.id.tv_del_list);
        TextView btn_cancel = (TextView) view.findViewById(R.id.negative_btn);
        TextView btn_confirm = (TextView) view.findViewById(R.id.positive_btn);
        // default hide
        title_img.setVisibility(View.GONE);
        info.setVisibility(View.GONE);
        et_info.setVisibility(View.GONE);
        // show item
        tv_comfirm.setVisibility(View.VISIBLE);
        tv_delit.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.delete));
        tv_comfirm.setText(getString(R.string.eotp_del_comfirm));
        btn_cancel.setText(getString(R.string.btn_confirm));
        btn_confirm.setText(getString(R.string.cancle));

        // 加入选中列表
        String listtxt = "";
        for (int i = 0; i < otplist.size(); i++) {
            ExternalOtp item = otplist.get(i);
            if (item.isSelected) {
                if (TextUtils.isEmpty(listtxt)) {
                    listtxt = item.issuser + " (" + item.accountname + ")";
                } else {
                    listtxt = listtxt + "\n" + item.issuser + " (" + item.accountname + ")";
                }
            }
        }
        if (TextUtils.isEmpty(listtxt)) {
            // popup tips
            SPPopupMsgBox.msgbox(this, "提示", "请选择要删除的项目!", null, "确定", "", "");
            return;
        }
        tv_delit.setText(listtxt);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            ExternalOtp item = null;

            @Override
            public void onClick(View v) {
                // delete item
                for (int i = 0; i < otplist.size(); i++) {
                    item = otplist.get(i);
                    if (item.isSelected) {
                        log.i("delete id " + item.id + ", accountname " + item.accountname);
                        // delete item
                        SQLiteExternalOtp sqlEotp = new SQLiteExternalOtp(Tools.getSQLite(
                                TotpActivity.this));
                        sqlEotp.delete_by_id(item.id);
                        // The adapter is told about the removal at index i before the row is taken
                        // out of the list.
                        adapter.notifyItemRemoved(i);
                        otplist.remove(item);
                        i--;
                        // Once the last entry is gone, the title bar returns to its normal
                        // buttons.
                        if (otplist.size() < 1) {
                            switchUiMode(false);
                        }
                    }
                }
                dialog.dismiss();
                if (listener != null) {
                    listener.popupEnd();
                }
            }
        });
        // Not cancelable, so only the two buttons close the dialog.
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        WindowManager wm = TotpActivity.this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        log.i("screen width * height is " + width + "*" + height);
        // The dialog is one third of the display height, for example 640 px on a 1920 px tall
        // screen.
        params.height = height / 3;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }

    /**
     * Rename dialog for one entry, prefilled with its issuer and account name; saving writes to
     * the database and redraws that row.
     */
    public void popupModify(ExternalOtp item, final int position) {
        final ExternalOtp item_cur = item;
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.layout_eotp_modify, null);
        dialog.setView(view, 20, 0, 20, 0);

        final EditText et_app_name = (EditText) view.findViewById(R.id.et_app_name);
        final EditText et_account_name = (EditText) view.findViewById(R.id.et_account_name);
        TextView btn_cancel = (TextView) view.findViewById(R.id.negative_btn);
        TextView btn_confirm = (TextView) view.findViewById(R.id.positive_btn);
        et_app_name.setText(item_cur.issuser);
        et_account_name.setText(item_cur.accountname);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            String app_name = "";
            String account_name = "";

            @Override
            public void onClick(View v) {
                // modify item
                app_name = et_app_name.getText().toString();
                account_name = et_account_name.getText().toString();
                // An empty field keeps the stored value, so clearing a field never blanks a name.
                item_cur.issuser = TextUtils.isEmpty(app_name) ? item_cur.issuser : app_name;
                item_cur.accountname = TextUtils.isEmpty(account_name) ? item_cur.accountname : account_name;
                SQLiteExternalOtp sqlEotp = new SQLiteExternalOtp(Tools.getSQLite(
                        TotpActivity.this));
                sqlEotp.update(item_cur);
                // The list entry itself was changed above, so notifying its position is enough to
                // redraw it.
                adapter.notifyItemChanged(position);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sets the whole window's alpha; 0.5 dims it behind the popup and 1.0 restores it.
     */
    private void windowsTransparent(float f) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = f;
        getWindow().setAttributes(params);
    }

    /**
     * Only on the OEM branch and only after the adapter exists. Hides codes, leaves edit mode and
     * restores the title buttons.
     */
    private void hideOtp() {
        if (TokenApplication.isOemTianqin() && adapter != null) {
            adapter.is_hide = true;
            adapter.edit_mode = false;
            tv_delete.setVisibility(View.GONE);
            title_modify.setVisibility(View.VISIBLE);
            title_more.setVisibility(View.VISIBLE);
            // Like every updateOtp(false) call, this also lowers otp_left by one.
            updateOtp(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reveals codes after a resume or a closed gesture window; it does nothing before the adapter
     * exists or off the OEM branch.
     */
    private void showOtp() {
        if (TokenApplication.isOemTianqin() && adapter != null) {
            adapter.is_hide = false;
            updateOtp(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Edit mode shows the delete text and hides the modify and add icons; the add icon is only
     * made INVISIBLE, so it keeps its space in the title bar.
     */
    private void switchUiMode(boolean edit_mode) {
        if (edit_mode) {
            tv_delete.setVisibility(View.VISIBLE);
            title_modify.setVisibility(View.GONE);
            title_more.setVisibility(View.INVISIBLE);
        } else {
            tv_delete.setVisibility(View.GONE);
            title_modify.setVisibility(View.VISIBLE);
            title_more.setVisibility(View.VISIBLE);
        }
    }
}
