/*
 * Builds and runs the gesture lock dialog. The constructor lays out a title, a message line, the
 * Grid, the confirm action and an optional cancel action. The confirm action and a drag over two
 * or more points both pass the Grid's digit string to submit, which either collects a new pattern
 * twice and saves it through SPGestureData, or checks it and counts failures. finish then
 * dismisses the dialog, reports a RET_ code to the callback and may finish the host activity. The
 * static sCurrent holds at most one showing lock; show replaces it, and close clears it without a
 * callback.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The gesture lock screen: a full-screen dialog with a 3x3 grid of points (content descriptions
 * "1".."9"). Points are joined by dragging, which submits on release, or tapped in order and
 * submitted with "确定".
 */
public class SPGestureHolder {

    public interface OnSPGestureCallback {
        void OnGestureClose(int ret);
    }

    /** Results passed to OnGestureClose; a pattern just created counts as verified. */
    static final int RET_CANCEL = 0;
    static final int RET_OK = 1;
    static final int RET_FAILED = 3;

    /**
     * Each point adds one digit, so the pattern length is the point count, and four points is the
     * fewest accepted.
     */
    private static final int MIN_POINTS = 4;
    private static final int COLOR_ON = 0xFF1E88E5;
    private static final int COLOR_OFF = 0xFFBDBDBD;

    /**
     * The lock on screen, or null. finish clears it only while it still refers to that same lock,
     * so an older lock that finishes late cannot wipe a newer one.
     */
    private static SPGestureHolder sCurrent;

    private final Activity host;
    private final Dialog dialog;
    private final TextView msg;
    private final OnSPGestureCallback cb;
    private final boolean create;
    private final int maxTries;
    private final float density;
    /**
     * failures counts wrong patterns in verify mode; first holds the first drawing in create mode
     * and is null while that drawing is awaited.
     */
    private int failures;
    private String first;

    public static boolean isPopuping() {
        return sCurrent != null && sCurrent.dialog.isShowing();
    }

    /** Replaces any lock that is showing; create asks for a new pattern twice. */
    static void show(Activity activity, boolean create, int maxTries, boolean cancelable,
                     OnSPGestureCallback cb) {
        // The previous lock is dismissed first, and it gets no callback.
        close();
        SPGestureHolder h = new SPGestureHolder(activity, create, maxTries, cancelable, cb);
        sCurrent = h;
        try {
            // If show throws, the lock is forgotten so that isPopuping does not report a dialog
            // that never appeared.
            h.dialog.show();
        } catch (RuntimeException e) {
            sCurrent = null;
        }
    }

    /** Dismisses the lock without a callback. */
    static void close() {
        // The field is cleared before dismissing. Dismissing does not fire the cancel listener, so
        // a lock closed this way never reaches its callback.
        SPGestureHolder h = sCurrent;
        sCurrent = null;
        if (h != null) {
            h.dismiss();
        }
    }

    private SPGestureHolder(Activity activity, boolean create, int maxTries, boolean cancelable,
                            OnSPGestureCallback cb) {
        this.host = activity;
        this.create = create;
        this.maxTries = maxTries;
        this.cb = cb;
        density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = dp(24);
        root.setPadding(pad, pad * 2, pad, pad);

        root.addView(text(activity, create ? "设置手势密码" : "验证手势密码", 20, Color.BLACK));
        msg = text(activity, create ? "请绘制手势密码，至少连接4个点" : "请绘制手势密码", 15, Color.DKGRAY);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, pad, 0, pad);
        root.addView(msg, lp);
        final Grid grid = new Grid(activity);
        root.addView(grid, new LinearLayout.LayoutParams(dp(280), dp(280)));

        TextView ok = text(activity, "确定", 17, COLOR_ON);
        ok.setPadding(pad, pad, pad, pad / 2);
        ok.setOnClickListener(v -> submit(grid.take()));
        root.addView(ok);
        if (cancelable) {
            TextView cancel = text(activity, "取消", 17, Color.GRAY);
            cancel.setPadding(pad, pad / 2, pad, pad);
            cancel.setOnClickListener(v -> finish(RET_CANCEL));
            root.addView(cancel);
        }

        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        dialog.setContentView(root);
        // The back key cancels the dialog only for a cancelable lock; the listener then reports
        // RET_CANCEL through finish, the same as the cancel action.
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(d -> finish(RET_CANCEL));
    }

    private void submit(String pattern) {
        // Confirming with nothing selected is ignored and does not count as a failure.
        if (pattern.isEmpty()) {
            return;
        }
        // Example: points 1, 2 and 3 give "123", length 3. It is rejected with a message and is
        // not counted as a failure, even in verify mode.
        if (pattern.length() < MIN_POINTS) {
            setMsg("至少连接4个点，请重新绘制", true);
        } else if (create) {
            // In create mode the first drawing is kept and the second must equal it; on a mismatch
            // first is reset, so the user starts over with two new drawings.
            if (first == null) {
                first = pattern;
                setMsg("请再次绘制手势密码", false);
            } else if (first.equals(pattern)) {
                SPGestureData.savePattern(dialog.getContext(), pattern);
                finish(RET_OK);
            } else {
                first = null;
                setMsg("两次绘制不一致，请重新绘制", true);
            }
        } else if (SPGestureData.checkPattern(dialog.getContext(), pattern)) {
            finish(RET_OK);
        } else {
            // Example: with maxTries 10, the third wrong pattern leaves 7. With maxTries 0, the
            // first wrong pattern already gives -1 and fails at once.
            int left = maxTries - ++failures;
            if (left <= 0) {
                finish(RET_FAILED);
            } else {
                setMsg("手势密码错误，还可以输入" + left + "次", true);
            }
        }
    }

    private void finish(int ret) {
        if (sCurrent == this) {
            sCurrent = null;
        }
        dismiss();
        // The callback runs after the dialog is gone and before any host finish.
        if (cb != null) {
            cb.OnGestureClose(ret);
        }
        if (ret != RET_OK && maxTries > 0) {
            // a lock that guards a screen (setting a pattern has no limit) leaves that screen,
            // never shows it, when it is cancelled or failed
            host.finish();
        }
    }

    private void dismiss() {
        try {
            // The isShowing check lets finish and close both reach this without dismissing twice.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException e) {
            // the host window is already gone
        }
    }

    private void setMsg(String text, boolean error) {
        msg.setText(text);
        msg.setTextColor(error ? Color.RED : Color.DKGRAY);
    }

    private TextView text(Context ctx, String s, int sp, int color) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: 24 dp at density 1.33 gives 31.92 + 0.5, which truncates to
        // 32.
        return (int) (v * density + 0.5f);
    }

    private static GradientDrawable dot(boolean on) {
        // Each call builds a new drawable, so no two points share one.
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(on ? COLOR_ON : COLOR_OFF);
        return d;
    }

    /** The nine points; takes all touches itself, while performClick on a point also selects it. */
    private class Grid extends ViewGroup {
        /**
         * Points in the order chosen; that order gives both the digit string and the lines drawn
         * between points.
         */
        private final List<View> selected = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect rect = new Rect();
        /**
         * Points newly selected since the last ACTION_DOWN; this count decides whether a release
         * submits.
         */
        private int strokeHits;

        Grid(Context ctx) {
            super(ctx);
            setWillNotDraw(false);
            paint.setColor(COLOR_ON);
            paint.setStrokeWidth(dp(4));
            for (int i = 1; i <= 9; i++) {
                View p = new View(ctx);
                p.setContentDescription(String.valueOf(i));
                p.setBackground(dot(false));
                // A click, for example from performClick, selects through the same path as a
                // touch; the boolean result is dropped here.
                p.setOnClickListener(this::select);
                addView(p);
            }
        }

        /** Returns the selected points as digits and clears the grid. */
        String take() {
            // Each call clears the selection and greys the points, so a pattern is handed over
            // once, whether by confirm or by release.
            StringBuilder sb = new StringBuilder();
            for (View p : selected) {
                sb.append(p.getContentDescription());
                p.setBackground(dot(false));
            }
            selected.clear();
            invalidate();
            return sb.toString();
        }

        private boolean select(View p) {
            // A point already chosen is not added again, so a pattern never repeats a digit and
            // has at most nine digits.
            if (selected.contains(p)) {
                return false;
            }
            selected.add(p);
            p.setBackground(dot(true));
            invalidate();
            return true;
        }

        private View hit(float x, float y) {
            for (int i = 0; i < getChildCount(); i++) {
                View p = getChildAt(i);
                p.getHitRect(rect);
                // Negative insets grow the rectangle by a quarter of the point on each side.
                // Example: a 93 px point gets a 139 px hit area inside a 186 px cell.
                rect.inset(-p.getWidth() / 4, -p.getHeight() / 4);
                if (rect.contains((int) x, (int) y)) {
                    return p;
                }
            }
            return null;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent e) {
            // Taking every event keeps the points from consuming touches, so drags across them
            // reach onTouchEvent.
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                strokeHits = 0;
            }
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_UP) {
                View p = hit(e.getX(), e.getY());
                if (p != null && select(p)) {
                    strokeHits++;
                }
            }
            // a stroke over two or more points is a drawing; a single tap waits for "确定"
            if (action == MotionEvent.ACTION_UP && strokeHits > 1) {
                submit(take());
            }
            return true;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The grid is square at the smaller offered size, and each point is one sixth of that,
            // half a cell. With the 280 dp layout params the size is 280 dp.
            int size = Math.min(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
            int spec = MeasureSpec.makeMeasureSpec(size / 6, MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(spec, spec);
            }
            setMeasuredDimension(size, size);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Example: at width 560, cell is 186 and points are 93. Child index 4, digit 5, is at
            // row 1, column 1, so x = 186 + (186 - 93) / 2 = 232.
            int cell = (r - l) / 3;
            for (int i = 0; i < getChildCount(); i++) {
                View p = getChildAt(i);
                int x = (i % 3) * cell + (cell - p.getMeasuredWidth()) / 2;
                int y = (i / 3) * cell + (cell - p.getMeasuredHeight()) / 2;
                p.layout(x, y, x + p.getMeasuredWidth(), y + p.getMeasuredHeight());
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (int i = 1; i < selected.size(); i++) {
                View a = selected.get(i - 1);
                View b = selected.get(i);
                // getLeft and the other edges are relative to the Grid, so each line joins the
                // centres of two consecutive selected points in the Grid's own coordinates.
                canvas.drawLine((a.getLeft() + a.getRight()) / 2f, (a.getTop() + a.getBottom()) / 2f,
                        (b.getLeft() + b.getRight()) / 2f, (b.getTop() + b.getBottom()) / 2f, paint);
            }
        }
    }
}
