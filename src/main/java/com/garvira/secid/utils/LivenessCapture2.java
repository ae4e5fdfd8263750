/*
 * The screen is built in code: a tip line, a black preview, a capture button and, when verifying,
 * a button that switches to the gesture password. Every exit goes through answer(), which
 * broadcasts and finishes. Codes sent: registration RESULT_REGISTER with tipscode 0 after capture
 * or 1 on back. Verification RESULT_AUTH with 0 on a match and 1 on a mismatch.
 * RESULT_SWITCH_GESTURE with 0 when the gesture button or back is pressed.
 */
package com.garvira.secid.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import standin.face.FaceEngine;
import standin.face.StillCamera;

/**
 * Face registration (is_register) or verification of the face id passed in: a still from the
 * camera is enrolled or matched, and the result goes back as the local broadcast
 * ACTION_FACE_AUTH_BACK with ARG_CODE, "tipscode" (0 = success) and the caller's ARG_HASHCODE.
 */
public class LivenessCapture2 extends Activity {

    public static final String ACTION_FACE_AUTH_BACK = "face.result.back";
    public static final String ARG_CODE = "arg_code";

    public static final String ARG_METHOD = "method";
    public static final String ARG_FACE_ID = "face_id";

    public static final String ARG_HASHCODE = "hashcode";
    public static final String ARG_PAGE = "arg_page";
    public static final String ARG_IS_REGISTER = "is_register";

    private int mPage = 0;
    public static final int DATA_GUIDE = 0;
    public static final int DATA_COMPARE = 1;
    public static final int DATA_REGISTER = 2;

    /**
     * Values written to ARG_CODE in the result broadcast.
     */
    public static final int RESULT_AUTH = 0;
    public static final int RESULT_REGISTER = 1;
    public static final int RESULT_SWITCH_GESTURE = 70001;

    private boolean register;
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        register = getIntent().getBooleanExtra(ARG_IS_REGISTER, false);
        // Sizes are given in dp and scaled by density: at density 2.0 the preview is 480 by 640
        // pixels and the top padding is 64 pixels.
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(0, (int) (32 * dp), 0, 0);
        TextView tips = new TextView(this);
        tips.setText(register ? "人脸注册：请正对屏幕" : "人脸识别：请正对屏幕");
        tips.setTextSize(18);
        root.addView(tips);
        preview = new ImageView(this);
        preview.setBackgroundColor(Color.BLACK);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(preview, new LinearLayout.LayoutParams((int) (240 * dp), (int) (320 * dp)));
        Button capture = new Button(this);
        capture.setText(register ? "拍照" : "开始识别");
        capture.setOnClickListener(v -> capture());
        root.addView(capture);
        // Only verification offers the gesture button; registration has no alternative but capture
        // or back.
        if (!register) {
            Button gesture = new Button(this);
            gesture.setText("使用手势密码");
            gesture.setOnClickListener(v -> answer(RESULT_SWITCH_GESTURE, 0));
            root.addView(gesture);
        }
        setContentView(root);
    }

    private void capture() {
        Bitmap still = StillCamera.capture();
        // The captured still is shown in the preview before it is enrolled or matched.
        preview.setImageBitmap(still);
        String faceId = getIntent().getStringExtra(ARG_FACE_ID);
        if (register) {
            // Registration answers RESULT_REGISTER with tipscode 0 once enrol returns.
            FaceEngine.enrol(this, faceId, still);
            answer(RESULT_REGISTER, 0);
        } else if (FaceEngine.match(this, faceId, still)) {
            answer(RESULT_AUTH, 0);
        } else {
            // On a mismatch a toast is shown and the screen still closes, reporting RESULT_AUTH
            // with tipscode 1.
            Toast.makeText(this, "人脸识别失败", Toast.LENGTH_SHORT).show();
            answer(RESULT_AUTH, 1);
        }
    }

    /** Leaving registration keeps the face off; leaving verification falls back to the gesture. */
    @Override
    public void onBackPressed() {
        if (register) {
            answer(RESULT_REGISTER, 1);
        } else {
            answer(RESULT_SWITCH_GESTURE, 0);
        }
    }

    /**
     * The caller's ARG_HASHCODE is echoed back (-1 if it was not given), so the receiver can match
     * the reply to its request. The broadcast is local, so only receivers in this app get it, and
     * finish() closes the screen after sending.
     */
    private void answer(int code, int tipscode) {
        Intent result = new Intent(ACTION_FACE_AUTH_BACK);
        result.putExtra(ARG_CODE, code);
        result.putExtra("tipscode", tipscode);
        result.putExtra(ARG_HASHCODE, getIntent().getIntExtra(ARG_HASHCODE, -1));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        finish();
    }
}
