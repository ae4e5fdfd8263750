package com.garvira.comm.view;

import android.content.DialogInterface;

/**
 * Called after a popup button is pressed: positive for the first label, negative for the
 * second, neutral for the third. Override only what is needed.
 */
public class SPPopupClosedListener {

    public void onDismissPositive(DialogInterface dialog) {
    }

    public void onDismissNegative(DialogInterface dialog) {
    }

    public void onDismissNeutral(DialogInterface dialog) {
    }
}
