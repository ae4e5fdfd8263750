package com.garvira.comm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvira.comm.app.SPApplication;
import com.pribevel.common.base.MainHandler;

/**
 * Message boxes, shown at once on the UI thread. Without an activity that can show them, the
 * message goes to a Toast.
 */
public class SPPopupMsgBox extends SPPopup {

    /** Information box with one "OK" button. */
    public static SPPopupMsgBox popup(Context ctx, CharSequence title, CharSequence msg) {
        return show(ctx, title, msg, null, null, null, null);
    }

    /** One button with the given label; a press calls onDismissPositive. */
    public static SPPopupMsgBox popup(Context ctx, CharSequence title, CharSequence msg,
                                      SPPopupClosedListener l, CharSequence btnLabel) {
        return show(ctx, title, msg, l, btnLabel, null, null);
    }

    /** Up to three buttons; an empty or null label leaves its button out. */
    public static SPPopupMsgBox msgbox(Context ctx, CharSequence title, CharSequence msg, SPPopupClosedListener l,
                                       CharSequence positive, CharSequence negative, CharSequence neutral) {
        return show(ctx, title, msg, l, positive, negative, neutral);
    }

    private static SPPopupMsgBox show(final Context ctx, final CharSequence title, final CharSequence msg,
                                      final SPPopupClosedListener l, final CharSequence positive,
                                      final CharSequence negative, final CharSequence neutral) {
        final SPPopupMsgBox box = new SPPopupMsgBox();
        MainHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                box.build(ctx, title, msg, l, positive, negative, neutral);
            }
        });
        return box;
    }

    private void build(Context ctx, CharSequence title, CharSequence msg, SPPopupClosedListener l,
                       CharSequence positive, CharSequence negative, CharSequence neutral) {
        Activity a = host(ctx);
        if (a == null) {
            Context app = ctx != null ? ctx.getApplicationContext() : SPApplication.appContext();
            if (app != null && !TextUtils.isEmpty(msg)) {
                Toast.makeText(app, msg, Toast.LENGTH_LONG).show();
            }
            return;
        }
        boolean plain = positive == null && negative == null && neutral == null && l == null;
        AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle(title).setMessage(msgText(msg));
        button(b, DialogInterface.BUTTON_POSITIVE, plain ? a.getText(android.R.string.ok) : positive, l);
        button(b, DialogInterface.BUTTON_NEGATIVE, negative, l);
        button(b, DialogInterface.BUTTON_NEUTRAL, neutral, l);
        boolean noButton = TextUtils.isEmpty(positive) && TextUtils.isEmpty(negative) && TextUtils.isEmpty(neutral);
        b.setCancelable(plain || noButton);
        try {
            mDialog = b.create();
            mDialog.show();
        } catch (RuntimeException e) {
            // The window went away meanwhile (BadTokenException).
        }
    }
}
