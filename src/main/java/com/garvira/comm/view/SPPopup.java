package com.garvira.comm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.garvira.comm.app.SPAppLifecycleHandler;

/**
 * Base of the popups: the dialog and the HTML templates for message and button text.
 */
public class SPPopup {
    private static volatile String msgFormat;
    private static volatile String buttonFormat;

    protected AlertDialog mDialog;

    /** Template such as "<font color='#808080'>%s</font>" for every later popup message. */
    public static void setMSGText(String htmlFormat) {
        msgFormat = htmlFormat;
    }

    /** Template for every later popup button label. */
    public static void setButtonText(String htmlFormat) {
        buttonFormat = htmlFormat;
    }

    /** The dialog; null while it is still to be built on the UI thread, or if it could not be. */
    public AlertDialog dialog() {
        return mDialog;
    }

    static CharSequence msgText(CharSequence text) {
        return styled(msgFormat, text);
    }

    static CharSequence buttonText(CharSequence text) {
        return styled(buttonFormat, text);
    }

    @SuppressWarnings("deprecation")
    private static CharSequence styled(String fmt, CharSequence text) {
        if (TextUtils.isEmpty(fmt) || text == null) return text;
        String html = String.format(fmt, TextUtils.htmlEncode(text.toString()).replace("\n", "<br>"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /** An activity that can show a dialog: ctx itself, else the one in front; null if none. */
    static Activity host(Context ctx) {
        Activity a = ctx instanceof Activity ? (Activity) ctx : SPAppLifecycleHandler.currentActivity();
        if (a == null || a.isFinishing()) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && a.isDestroyed()) return null;
        return a;
    }

    /** Sets the button of a slot when its label is not empty; a press calls the listener. */
    static void button(AlertDialog.Builder b, final int which, CharSequence label, final SPPopupClosedListener l) {
        if (TextUtils.isEmpty(label)) return;
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int w) {
                dialog.dismiss();
                if (l == null) return;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    l.onDismissPositive(dialog);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    l.onDismissNegative(dialog);
                } else {
                    l.onDismissNeutral(dialog);
                }
            }
        };
        CharSequence text = buttonText(label);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            b.setPositiveButton(text, click);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            b.setNegativeButton(text, click);
        } else {
            b.setNeutralButton(text, click);
        }
    }
}
