/*
 * Shows a modal dialog, inflated from item_dialog, that renames or deletes a stored ExternalOtp
 * and then tells the caller. popup sets the title, icon, text and button label for the mode. The
 * positive button writes the change through SQLiteExternalOtp, dismisses the dialog and calls
 * listener.popupEnd(); the negative button only dismisses. Any mode other than MODE_EDIT is
 * handled as delete.
 */
package com.garvira.secid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.garvira.secid.R;
import com.garvira.secid.activity.TotpActivity;
import com.garvira.secid.model.ExternalOtp;
import com.garvira.secid.model.SQLiteExternalOtp;

/**
 * delete or edit eotp
 */
public class DialogOtp {
    /**
     * Static and shared by every popup: each call overwrites positive_name and each save click
     * overwrites accountname_input.
     */
    private static String positive_name = "";
    private static String accountname_input = "";
    public static final int MODE_EDIT = 1;
    public static final int MODE_DEL = 2;

    public static void popup(int mode, ExternalOtp eotp, Activity ac, TotpActivity.ITotp listener) {
        AlertDialog builder = new AlertDialog.Builder(ac).create();

        // A null name becomes "" so the delete prompt and the edit box never show the text "null".
        if (eotp.accountname == null || TextUtils.isEmpty(eotp.accountname)) {
            eotp.accountname = "";
        }
        View view = View.inflate(ac, R.layout.item_dialog, null);
        // Adds 20 pixels of spacing on the left and right of the custom view inside the dialog.
        builder.setView(view,20,0,20,0);
        ImageView iv_title_img = (ImageView) view.findViewById(R.id.title_img);
        TextView tv_title = (TextView) view.findViewById(R.id.title);
        TextView tv_info = (TextView) view.findViewById(R.id.info);
        EditText et_input = (EditText) view.findViewById(R.id.et_input);
        TextView negative_btn = (TextView) view.findViewById(R.id.negative_btn);
        TextView positive_btn = (TextView) view.findViewById(R.id.positive_btn);
        if (mode == MODE_EDIT) {
            iv_title_img.setImageResource(R.drawable.icon_edit);
            tv_title.setText(ac.getString(R.string.dialog_rename));
            tv_info.setVisibility(View.GONE);
            et_input.setVisibility(View.VISIBLE);
            et_input.setText(eotp.accountname);
            positive_name = ac.getResources().getString(R.string.dialog_btn_save);
        }
        else {
            iv_title_img.setImageResource(R.drawable.icon_del);
            tv_title.setText(ac.getString(R.string.dialog_btn_cancel));
            tv_info.setVisibility(View.VISIBLE);
            tv_info.setText(ac.getString(R.string.dialog_del) + " "+eotp.accountname+"?");
            et_input.setVisibility(View.GONE);
            positive_name = ac.getResources().getString(R.string.dialog_btn_del);
        }
        positive_btn.setText(positive_name);
        negative_btn.setOnClickListener(new View.OnClickListener() { //点击取消按钮
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        positive_btn.setOnClickListener(new View.OnClickListener() { //点击保存或删除按钮
            @Override
            public void onClick(View v) {
                if (mode == MODE_EDIT) {
                    accountname_input = et_input.getText().toString();
                    // Empty input leaves the record unchanged, but the dialog still closes and
                    // popupEnd is still called.
                    if (!TextUtils.isEmpty(accountname_input)) {
                        log.i("Change accountname form " + eotp.accountname + " to " + accountname_input);
                        eotp.accountname = accountname_input;
                        SQLiteExternalOtp sqlEotp = new SQLiteExternalOtp(Tools.getSQLite(ac));
                        sqlEotp.update(eotp);
                    } else {
                        log.e("edit eotp error, input accountname is null");
                    }
                } else {
                    log.i("delete id " + eotp.id + ", accountname " + eotp.accountname);
                    SQLiteExternalOtp sqlEotp = new SQLiteExternalOtp(Tools.getSQLite(ac));
                    // The delete uses only eotp.id; the account name appears only in the log.
                    sqlEotp.delete_by_id(eotp.id);
                }
                builder.dismiss();
                if (listener != null) {
                    listener.popupEnd();
                }
            }
        });

        // The dialog is not cancelable, so the back key and outside taps do not close it; only the
        // two buttons do.
        builder.setCancelable(false);
        builder.show();
    }


}
