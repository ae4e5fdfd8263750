/*
 * Static helpers that fill an AlertDialog.Builder with a title, a message and two buttons and
 * return it without showing it, so the caller still calls show() or create(). Every variant goes
 * through build, so every dialog is non-cancelable and closes only through a button.
 */
package com.pribevel.common.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class PopupDialog  {

    private static final String TITLE = "提示";
    private static final String CONFIRM = "确定";
    private static final String CANCEL = "取消";

    public static AlertDialog.Builder build(Activity activity, CharSequence title, CharSequence message, CharSequence cancel, DialogInterface.OnClickListener cancelListener, CharSequence confirm, DialogInterface.OnClickListener confirmListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(cancel, cancelListener);
        builder.setPositiveButton(confirm, confirmListener);
        // Back and outside touches leave the dialog open. A button with a null listener still
        // closes the dialog when clicked.
        builder.setCancelable(false);
        return builder;
    }

    public static AlertDialog.Builder tip(Activity activity, CharSequence message) {
        // An empty negative label leaves only the confirm button, and its null listener just
        // closes the dialog.
        return  build(activity, TITLE, message, "", null, CONFIRM, null);
    }

    public static AlertDialog.Builder comfirm(Activity activity, CharSequence message,  DialogInterface.OnClickListener confirmListener) {
        return  build(activity, TITLE, message, "", null, CONFIRM, confirmListener);
    }

    public static AlertDialog.Builder choice(Activity activity, CharSequence message, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener confirmListener) {
        // The only helper that shows both buttons, each with its own listener.
        return  build(activity, TITLE, message, CANCEL, cancelListener, CONFIRM, confirmListener);
    }
}
